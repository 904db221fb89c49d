/*
 * The teams tab: the selected team's matches over all its seasons, in a SchemaRecycleFragment
 * built from a TeamState.
 */
package nl.renmelix.wk2014_base;

import android.content.Context;
import android.content.Intent;

import nl.renmelix.activity.StandardFragmentActivity;
import nl.renmelix.fragment.SchemaRecycleFragment;
import nl.renmelix.state.TeamState;

public class TeamActivity extends StandardFragmentActivity<TeamState, SchemaRecycleFragment<TeamState>> {

	public static Intent newIntent(final Context context) {
		final Intent i = new Intent(context, TeamActivity.class);
		i.putExtra("state", new TeamState(FootballApplication.getApplication().getSelectedTeam()));
		return i;
	}

	@Override
	protected SchemaRecycleFragment<TeamState> createFragment() {
		return SchemaRecycleFragment.newInstance(state);
	}
}

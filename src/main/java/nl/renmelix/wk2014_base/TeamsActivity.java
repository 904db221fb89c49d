/*
 * Lists the teams of a competition season in a TeamsRecycleFragment built from a SeasonTeamsState.
 */
package nl.renmelix.wk2014_base;

import android.app.Activity;
import android.content.Intent;

import nl.renmelix.activity.StandardFragmentActivity;
import nl.renmelix.fragment.TeamsRecycleFragment;
import nl.renmelix.state.SeasonTeamsState;
import nl.renmelix.utils.Callback;

/**
 * Gets its state from the "state" extra that show builds from a competition id and season id.
 * createFragment passes that state on unchanged.
 */
public class TeamsActivity extends StandardFragmentActivity<SeasonTeamsState, TeamsRecycleFragment> {

	/**
	 * Both ids go into a new SeasonTeamsState; they are not checked here.
	 */
	public static void show(final Activity activity, final String cid, final String sid) {
		final Intent i = new Intent(activity, TeamsActivity.class);
		i.putExtra("state", new SeasonTeamsState(cid, sid));
		activity.startActivity(i);
	}

	@Override
	protected TeamsRecycleFragment createFragment() {
		return TeamsRecycleFragment.newInstance(state);
	}

	@Override
	public void doRefresh(final Callback<Throwable> callback) {
		notifyRefetch(callback);
	}
}

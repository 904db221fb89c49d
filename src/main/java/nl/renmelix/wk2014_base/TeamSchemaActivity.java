/*
 * Shows one team's matches of one season in a SchemaRecycleFragment built from a TeamSchemaState.
 */
package nl.renmelix.wk2014_base;

import android.content.Context;
import android.content.Intent;

import nl.renmelix.activity.StandardFragmentActivity;
import nl.renmelix.fragment.SchemaRecycleFragment;
import nl.renmelix.state.TeamSchemaState;
import nl.renmelix.utils.Callback;

/**
 * Gets its state from the "state" extra that show puts in, and passes that same state to the
 * fragment.
 */
public class TeamSchemaActivity extends StandardFragmentActivity<TeamSchemaState, SchemaRecycleFragment<TeamSchemaState>> {

	/**
	 * Starts the screen from any Context, not only from an Activity.
	 */
	public static void show(final Context context, final TeamSchemaState state) {
		final Intent i = new Intent(context, TeamSchemaActivity.class);
		i.putExtra("state", state);
		context.startActivity(i);
	}

	@Override
	protected SchemaRecycleFragment<TeamSchemaState> createFragment() {
		return SchemaRecycleFragment.newInstance(state);
	}

	@Override
	public void doRefresh(final Callback<Throwable> callback) {
		notifyRefetch(callback);
	}
}

/*
 * Shows a competition's standings table in one StandingsRecycleFragment built from a TableState of
 * cid, sid and display name. Refreshing asks the base class to refetch. The menu offers back
 * navigation and a toggle between sensor-driven portrait and landscape.
 */
package nl.renmelix.wk2014_base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import nl.renmelix.activity.StandardFragmentActivity;
import nl.renmelix.fragment.StandingsRecycleFragment;
import nl.renmelix.state.TableState;
import nl.renmelix.utils.Callback;
import nl.renmelix.utils.LogUtils;

public class StandingsActivity extends StandardFragmentActivity<TableState, StandingsRecycleFragment> {

	private static final String TAG = LogUtils.makeLogTag(StandingsActivity.class);

	public static void show(final Context context, final String cid, final String sid, final String name) {
		context.startActivity(newIntent(context, new TableState(cid, sid, name)));
	}

	public static Intent newIntent(final Context context, final TableState state) {
		final Intent i = new Intent(context, StandingsActivity.class);
		i.putExtra("state", state);
		return i;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Title and detail strings for the empty-table message on this screen.
		emptyTitleResId = R.string.empty_message_standings;
		emptyDescriptionResId = R.string.empty_message_standings_detail;
	}

	@Override
	protected StandingsRecycleFragment createFragment() {
		return StandingsRecycleFragment.newInstance(state);
	}

	@Override
	public void doRefresh(final Callback<Throwable> callback) {
		// Delegates to notifyRefetch, passing on the callback that receives any error.
		notifyRefetch(callback);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_standings, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		final int id = item.getItemId();
		// The home arrow acts like the back key.
		if (id == android.R.id.home) {
			super.onBackPressed();
		} else if (id == R.id.landscape_portrait) {
			// Only an explicit SENSOR_PORTRAIT counts as portrait: from the default orientation
			// the first tap sets portrait and the second sets landscape.
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}
		// Every item is reported as handled, including ones neither branch matches, and
		// super.onOptionsItemSelected is never called.
		return true;
	}
}

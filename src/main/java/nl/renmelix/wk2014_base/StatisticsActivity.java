/*
 * Shows competition statistics as swipeable pages, one StatisticsRecycleFragment per statistic
 * type. show builds one StatsState for each entry of StatsState.STAT_TYPES, all with the same cid
 * and sid, and passes the list along with the page to open first. The base pager activity calls
 * createFragment for each state.
 */
package nl.renmelix.wk2014_base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import nl.renmelix.activity.StandardFragmentViewPagerActivity;
import nl.renmelix.fragment.StatisticsRecycleFragment;
import nl.renmelix.state.StatsState;
import nl.renmelix.utils.LogUtils;

public class StatisticsActivity extends StandardFragmentViewPagerActivity<StatsState, StatisticsRecycleFragment> {

	private static final String TAG = LogUtils.makeLogTag(StatisticsActivity.class);

	public static void show(final Activity activity, final String cid, final String sid, final int selectedIndex) {
		final ArrayList<StatsState> stateList = new ArrayList<StatsState>();
		// The list follows STAT_TYPES order, so selectedIndex is an index into that array, e.g. 0
		// opens the first type; it is not range-checked here.
		for (int i = 0; i < StatsState.STAT_TYPES.length; i++) {
			stateList.add(new StatsState(cid, sid, StatsState.STAT_TYPES[i]));
		}

		activity.startActivity(newIntent(activity, stateList, selectedIndex));
	}

	public static Intent newIntent(final Context context, final ArrayList<StatsState> stateList, int selectedIndex) {
		final Intent i = new Intent(context, StatisticsActivity.class);
		i.putParcelableArrayListExtra("states", stateList);
		i.putExtra("selectedIndex", selectedIndex);
		return i;
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Pull-to-refresh stays off on every statistics page.
		enableDisableSwipeRefresh(false);
	}

	@Override
	protected StatisticsRecycleFragment createFragment(final StatsState state) {
		return StatisticsRecycleFragment.newInstance(state);
	}
}

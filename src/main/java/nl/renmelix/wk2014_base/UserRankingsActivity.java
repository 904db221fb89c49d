/*
 * Shows the overall pool ranking of one season in a PoolRankingsRecycleFragment, with the user's own
 * rank kept above the bottom app bar.
 */
package nl.renmelix.wk2014_base;

import android.app.Activity;
import android.content.Intent;

import nl.renmelix.activity.StandardFragmentActivity;
import nl.renmelix.fragment.PoolRankingsRecycleFragment;
import nl.renmelix.state.UserRankingsState;
import nl.renmelix.utils.Callback;

public class UserRankingsActivity extends StandardFragmentActivity<UserRankingsState, PoolRankingsRecycleFragment<UserRankingsState>> {

	public static void show(final Activity activity, final UserRankingsState state) {
		final Intent i = new Intent(activity, UserRankingsActivity.class);
		i.putExtra("state", state);
		activity.startActivity(i);
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.activity_fragment_bottom_app_bar);
	}

	@Override
	protected PoolRankingsRecycleFragment<UserRankingsState> createFragment() {
		return PoolRankingsRecycleFragment.newInstance(state);
	}

	@Override
	public void doRefresh(final Callback<Throwable> callback) {
		notifyRefetch(callback);
	}
}

/*
 * Pages through player detail fragments, one per PlayerState, starting at a selected index. Helper
 * methods build the intent either from a full list of states or from a single player and team id.
 * Swipe-to-refresh is turned off once creation has finished.
 */
package nl.renmelix.wk2014_base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import nl.renmelix.activity.StandardFragmentViewPagerActivity;
import nl.renmelix.fragment.PlayerDetailFragment;
import nl.renmelix.state.PlayerState;
import nl.renmelix.utils.ListUtils;

public class PlayerDetailActivity extends StandardFragmentViewPagerActivity<PlayerState, PlayerDetailFragment>
{
	public static Intent newIntent(final Context context, final ArrayList<PlayerState> states, final int selectedIndex) {
		final Intent intent = new Intent(context, PlayerDetailActivity.class);
		intent.putParcelableArrayListExtra("states", states);
		intent.putExtra("selectedIndex", selectedIndex);
		return intent;
	}

	/**
	 * Wraps one player in a one-item list with position 0 and opens the pager at index 0.
	 */
	public static Intent newIntent(final Context context, final String playerId, final String teamId) {
		return newIntent(context, ListUtils.singletonArrayList(new PlayerState(playerId, teamId, 0)), 0);
	}

	public static void showPlayer(final Context context, final String playerId, final String teamId) {
		context.startActivity(newIntent(context, playerId, teamId));
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.activity_view_pager);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after super.onPostCreate so that the parent's setup is finished before swipe
		// refresh is disabled.
		enableDisableSwipeRefresh(false);
	}

	@Override
	protected PlayerDetailFragment createFragment(PlayerState item) {
		return PlayerDetailFragment.newInstance(item);
	}

}

/*
 * Pages through team player lists, one TeamPlayersState per team in a competition and season. The
 * intent can be built from ready-made states, from one team id, or from a list of team ids plus
 * the team to select. Swipe-to-refresh and the toolbar image detail are turned off.
 */
package nl.renmelix.wk2014_base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import nl.renmelix.activity.StandardFragmentViewPagerActivity;
import nl.renmelix.fragment.PlayersRecycleFragment;
import nl.renmelix.state.TeamPlayersState;
import nl.renmelix.utils.ListUtils;

public class PlayersActivity extends StandardFragmentViewPagerActivity<TeamPlayersState, PlayersRecycleFragment>
{
	public static Intent newIntent(final Context context, final ArrayList<TeamPlayersState> states, final int selectedIndex) {
		final Intent intent = new Intent(context, PlayersActivity.class);
		intent.putParcelableArrayListExtra("states", states);
		intent.putExtra("selectedIndex", selectedIndex);
		return intent;
	}

	public static Intent newIntent(final Context context, final String cid, final String sid, final String t_id) {
		// Adds the "tid_" prefix only when it is missing, e.g. "12" becomes "tid_12" and "tid_12"
		// is kept as it is.
		final String tid = !t_id.startsWith("tid_") ? String.format("tid_%s", t_id) : t_id;
		return newIntent(context, ListUtils.singletonArrayList(new TeamPlayersState(cid, sid, tid, 0)), 0);
	}

	/**
	 * These ids are used as given, with no "tid_" prefix added. Each state records its position i
	 * in t_ids.
	 */
	public static Intent newIntent(final Context context, final String cid, final String sid, final List<String> t_ids, final String t_sel_id) {
		final ArrayList<TeamPlayersState> states = new ArrayList<>();
		for (int i = 0; i < t_ids.size(); i++) {
			states.add(new TeamPlayersState(cid, sid, t_ids.get(i), i));
		}
		// indexOf returns the first match, and -1 when t_sel_id is not in t_ids; that value is
		// passed on as selectedIndex unchanged.
		return newIntent(context, states, t_ids.indexOf(t_sel_id));
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.activity_team_players);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		enableDisableSwipeRefresh(false);
	}

	@Override
	protected PlayersRecycleFragment createFragment(TeamPlayersState state) {
		return PlayersRecycleFragment.newInstance(state);
	}

	@Override
	protected boolean isToolbarImageDetailEnabled() {
		// Returning false turns off the toolbar image detail for this screen.
		return false;
	}
}

/*
 * The teams tab: the selected team's matches over all its seasons, in a SchemaRecycleFragment
 * that reads them through the TeamState held here. The toolbar shows the team's name, kind and
 * logo and a bell for the team's notifications. The toolbar search and the drawer's teams item
 * open the team picker; its result (SELECT_TEAM_REQUEST) replaces the state with the chosen team.
 */
package nl.renmelix.wk2014_base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

import nl.renmelix.activity.StandardActivity;
import nl.renmelix.activity.StandardFragmentActivity;
import nl.renmelix.fragment.SchemaRecycleFragment;
import nl.renmelix.state.TeamState;

public class TeamActivity extends StandardFragmentActivity<TeamState, SchemaRecycleFragment> {

	public static Intent newIntent(final Context context) {
		final Intent i = new Intent(context, TeamActivity.class);
		i.putExtra("state", new TeamState(FootballApplication.getApplication().getSelectedTeam()));
		return i;
	}

	@Override
	protected int getBottomMenuItem() {
		return R.id.action_teams;
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.activity_main_team);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		emptyTitleResId = R.string.empty_message_matches;
		emptyDescriptionResId = R.string.empty_message_matches_detail;
	}

	@Override
	protected SchemaRecycleFragment createFragment() {
		// The fragment asks this activity for its data, so a new team needs only a new state.
		return SchemaRecycleFragment.newInstance(new StandardActivity.ActivityState<>(state.pageIndex()));
	}

	@Override
	protected void updateHeader() {
		super.updateHeader();
		updateFavoriteButton();
	}

	@Override
	protected void inflateMenu(final NavigationView navigationView) {
		super.inflateMenu(navigationView);
		navigationView.inflateMenu(R.menu.menu_team_navigation);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main_search, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			onRefresh(true, showMessageWhenError);
			return true;
		}
		if (item.getItemId() == R.id.search) {
			SelectTeamActivity.show(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker has already made the team the selected one; here the tab switches to it.
		if (requestCode == SelectActivity.SELECT_TEAM_REQUEST && resultCode == Activity.RESULT_OK) {
			final String tid = data.getStringExtra("tid");
			if (tid != null) {
				state = new TeamState(tid);
				notifyRefetch(showMessageWhenError);
				updateHeader();
			}
		}
	}

	/**
	 * Without a team there is nothing to be notified about.
	 */
	@Override
	protected boolean hasFavorite() {
		return state != null && state.getTid() != null;
	}

	@Override
	protected boolean isFavorite() {
		return state != null && Preferences.containsFavoriteTeam(this, state.getTid());
	}

	@Override
	protected void toggleCurrentAsFavorite() {
		if (hasFavorite()) {
			if (isFavorite()) {
				Preferences.removeNotificationTid(this, state.getTid());
			} else {
				Preferences.addNotificationTid(this, state.getTid());
			}
		}
	}
}

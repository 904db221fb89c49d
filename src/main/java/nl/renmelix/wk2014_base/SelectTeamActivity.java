/*
 * Team picker that opens at the root team level and reloads team data once the screen is set up. A
 * tapped team records its tid on the application, returns it under "tid" and finishes.
 */
package nl.renmelix.wk2014_base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.SelectRecycleAdapter;
import nl.renmelix.data.TeamsManager;
import nl.renmelix.state.SelectTeamState;

public class SelectTeamActivity extends SelectActivity<SelectTeamState> {

	public static void show(final Activity activity) {
		final SelectTeamState state = new SelectTeamState("root", "root",
				activity.getString(R.string.teams_menu_label), false);
		activity.startActivityForResult(newIntent(activity, state), SELECT_TEAM_REQUEST);
	}

	public static Intent newIntent(final Context context, final SelectTeamState state) {
		final Intent i = new Intent(context, SelectTeamActivity.class);
		i.putExtra("state", state);
		return i;
	}

	@Override
	public void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The reload runs after the base setup and on every creation, including recreation.
		TeamsManager.getInstance().reload();
	}

	@Override
	public void onItemSelected(final ItemDataProvider itemDataProvider) {
		// Only team items end the picker; other items do nothing here.
		if (itemDataProvider instanceof SelectRecycleAdapter.TeamItemDataProvider) {
			final String tid = ((SelectRecycleAdapter.TeamItemDataProvider) itemDataProvider).tid;
			FootballApplication.getApplication().setSelectedTeam(tid);
			final Intent intent = new Intent();
			intent.putExtra("tid", tid);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
}

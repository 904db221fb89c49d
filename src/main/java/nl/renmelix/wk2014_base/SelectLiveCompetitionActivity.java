/*
 * Multi-select picker for live competitions. The caller passes the current preferred live cids in
 * the intent under RESULT_LIVE_CIDS, and the activity keeps them in selectedLiveCids. Taps toggle
 * entries in that list, onSaveInstanceState keeps it across recreation, and it is handed back
 * under the same key.
 */
package nl.renmelix.wk2014_base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.SelectRecycleAdapter;
import nl.renmelix.state.SelectLiveCompetitionState;

public class SelectLiveCompetitionActivity extends SelectActivity<SelectLiveCompetitionState> {

	/**
	 * One key serves for the launch extra, the saved instance state and the result.
	 */
	public static final String RESULT_LIVE_CIDS = "LIVE_CIDS";

	public static void show(final Activity activity) {

		final SelectLiveCompetitionState state = new SelectLiveCompetitionState("root",
				"root", activity.getString(R.string.competitions_menu_label), false);

		activity.startActivityForResult(
				newIntent(activity, state, Preferences.getPreferredLiveCompetitions(activity)),
				SELECT_LIVE_COMPETITION_REQUEST);
	}

	public static Intent newIntent(final Context context, final SelectLiveCompetitionState state,
			final Collection<String> liveCids) {
		final Intent i = new Intent(context, SelectLiveCompetitionActivity.class);
		i.putExtra("state", state);
		// Copied into an ArrayList because the extra requires that type; a null collection throws
		// here.
		i.putStringArrayListExtra(RESULT_LIVE_CIDS, new ArrayList<String>(liveCids));
		return i;
	}

	private ArrayList<String> selectedLiveCids;

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList(RESULT_LIVE_CIDS, selectedLiveCids);
	}

	@Override
	protected void readBundle(final Bundle savedInstanceState) {
		super.readBundle(savedInstanceState);
		// Reads the list from the bundle the base class passes, under the same key used for the
		// launch extra and the saved state.
		selectedLiveCids = savedInstanceState.getStringArrayList(RESULT_LIVE_CIDS);
	}

	@Override
	public void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The result is set once here with selectedLiveCids; onItemSelected changes only the list
		// and never calls setResult.
		final Intent intent = new Intent();
		intent.putStringArrayListExtra(RESULT_LIVE_CIDS, selectedLiveCids);
		setResult(Activity.RESULT_OK, intent);
	}

	/**
	 * Returns the field itself, not a copy.
	 */
	public Collection<String> getSelectedLiveCids() {
		return selectedLiveCids;
	}

	@Override
	public void onItemSelected(final ItemDataProvider itemDataProvider) {
		if (itemDataProvider instanceof SelectRecycleAdapter.CompetitionItemDataProvider) {
			final SelectRecycleAdapter.CompetitionItemDataProvider competition = (SelectRecycleAdapter.CompetitionItemDataProvider) itemDataProvider;
			final String cid = competition.cid;
			// A selected item's cid is appended even if it is already present; deselecting removes
			// only its first occurrence.
			if (competition.selected) {
				selectedLiveCids.add(cid);
			} else {
				selectedLiveCids.remove(cid);
			}
		}
	}
}

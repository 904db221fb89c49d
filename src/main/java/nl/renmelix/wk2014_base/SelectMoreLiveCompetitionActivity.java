/*
 * Single-pick picker for an extra live competition. It opens with a SelectMoreLiveCompetitionState
 * built with false; the first competition item tapped returns its cid under RESULT_CID and
 * finishes. Unlike SelectCompetitionActivity, it neither stores the choice on the application nor
 * touches Preferences.
 */
package nl.renmelix.wk2014_base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.SelectRecycleAdapter;
import nl.renmelix.state.SelectMoreLiveCompetitionState;

public class SelectMoreLiveCompetitionActivity extends SelectActivity<SelectMoreLiveCompetitionState> {

	public static final String RESULT_CID = "cid";

	public static void show(final Activity activity) {

		final SelectMoreLiveCompetitionState state = new SelectMoreLiveCompetitionState(false);

		activity.startActivityForResult(newIntent(activity, state), SELECT_MORE_LIVE_COMPETITION_REQUEST);
	}

	public static Intent newIntent(final Context context, final SelectMoreLiveCompetitionState state) {
		final Intent i = new Intent(context, SelectMoreLiveCompetitionActivity.class);
		i.putExtra("state", state);
		return i;
	}

	@Override
	public void onItemSelected(final ItemDataProvider itemDataProvider) {
		// Other item kinds are ignored and leave the picker open.
		if (itemDataProvider instanceof SelectRecycleAdapter.CompetitionItemDataProvider) {
			final SelectRecycleAdapter.CompetitionItemDataProvider competition = (SelectRecycleAdapter.CompetitionItemDataProvider) itemDataProvider;
			final String cid = competition.cid;
			final Intent intent = new Intent();
			intent.putExtra(RESULT_CID, cid);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

}

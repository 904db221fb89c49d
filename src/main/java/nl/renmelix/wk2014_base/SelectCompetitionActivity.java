/*
 * Competition picker that opens at the "root" level under the competitions menu title. When a
 * competition item is tapped, it records the choice on the application, returns cid and sid as the
 * result and closes.
 */
package nl.renmelix.wk2014_base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.SelectRecycleAdapter;
import nl.renmelix.state.SelectCompetitionState;

public class SelectCompetitionActivity extends SelectActivity<SelectCompetitionState> {

	public static void show(final Activity activity) {

		final SelectCompetitionState state = new SelectCompetitionState("root", "root",
				activity.getString(R.string.competitions_menu_label), false);

		activity.startActivityForResult(newIntent(activity, state), SELECT_COMPETITION_REQUEST);
	}

	public static Intent newIntent(Context context, SelectCompetitionState state) {
		final Intent i = new Intent(context, SelectCompetitionActivity.class);
		i.putExtra("state", state);
		return i;
	}

	@Override
	public void onItemSelected(final ItemDataProvider itemDataProvider) {
		// Other item kinds have no effect here and leave the picker open.
		if (itemDataProvider instanceof SelectRecycleAdapter.CompetitionItemDataProvider) {
			final SelectRecycleAdapter.CompetitionItemDataProvider competition = (SelectRecycleAdapter.CompetitionItemDataProvider) itemDataProvider;
			final String cid = competition.cid;
			final String sid = competition.sid;
			// The choice is stored on the application as well as returned, so it holds even if the
			// caller ignores the result.
			FootballApplication.getApplication().setSelectedCompetition(cid, sid);
			final Intent intent = new Intent();
			intent.putExtra("cid", cid);
			intent.putExtra("sid", sid);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
}

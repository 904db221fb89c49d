/*
 * Shows another member's predictions for one pool season, read-only, in a
 * UserPoolSchemaRecycleFragment built from a UserPoolState. The header shows the member's name and
 * image, and the subtitle adds the member's rank and score to the competition name.
 */
package nl.renmelix.wk2014_base;

import android.content.Context;
import android.content.Intent;

import nl.renmelix.activity.StandardFragmentActivity;
import nl.renmelix.adapters.UserRankingItemDataProvider;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.fragment.UserPoolSchemaRecycleFragment;
import nl.renmelix.state.UserPoolState;
import nl.renmelix.utils.Callback;

public class UserPoolSchemaActivity extends StandardFragmentActivity<UserPoolState, UserPoolSchemaRecycleFragment> {

	public static Intent newIntent(final Context context, final String sid, final UserRankingItemDataProvider member) {
		final Intent i = new Intent(context, UserPoolSchemaActivity.class);
		i.putExtra("state", new UserPoolState(member.uid, sid, member.name, member.imageUrl, member.score, member.rank, member.locale));
		return i;
	}

	@Override
	protected UserPoolSchemaRecycleFragment createFragment() {
		return UserPoolSchemaRecycleFragment.newUserPoolInstance(state);
	}

	/**
	 * Ranks are zero-based in the data and shown one-based with a trailing dot, as in the ranking
	 * list, e.g. "Nations Cup · 2. · 7 points".
	 */
	@Override
	protected void updateToolbarTitle() {
		super.updateToolbarTitle();
		if (state != null) {
			final String points = CommonDataManager.getInstance().i18n().translateKey("points");
			setToolbarSubtitle(String.format("%s · %d. · %d %s", state.headerSubTitle(), state.getRank() + 1, state.getScore(), points));
		}
	}

	@Override
	public void doRefresh(final Callback<Throwable> callback) {
		notifyRefetch(callback);
	}
}

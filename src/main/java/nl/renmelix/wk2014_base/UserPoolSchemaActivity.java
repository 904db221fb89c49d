/*
 * Shows another member's predictions for one pool season, read-only, in a
 * UserPoolSchemaRecycleFragment built from a UserPoolState.
 */
package nl.renmelix.wk2014_base;

import android.content.Context;
import android.content.Intent;

import nl.renmelix.activity.StandardFragmentActivity;
import nl.renmelix.adapters.UserRankingItemDataProvider;
import nl.renmelix.fragment.UserPoolSchemaRecycleFragment;
import nl.renmelix.state.UserPoolState;
import nl.renmelix.utils.Callback;

public class UserPoolSchemaActivity extends StandardFragmentActivity<UserPoolState, UserPoolSchemaRecycleFragment> {

	public static Intent newIntent(final Context context, final String sid, final UserRankingItemDataProvider m) {
		final Intent i = new Intent(context, UserPoolSchemaActivity.class);
		i.putExtra("state", new UserPoolState(m.uid, sid, m.name, m.imageUrl, m.score, m.rank, m.locale));
		return i;
	}

	@Override
	protected UserPoolSchemaRecycleFragment createFragment() {
		return UserPoolSchemaRecycleFragment.newUserPoolInstance(state);
	}

	@Override
	public void doRefresh(final Callback<Throwable> callback) {
		notifyRefetch(callback);
	}
}

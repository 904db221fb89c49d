/*
 * Shows the members' ranking of one pool in a PoolMembersRecycleFragment.
 */
package nl.renmelix.wk2014_base;

import android.app.Activity;
import android.content.Intent;

import nl.renmelix.activity.StandardFragmentActivity;
import nl.renmelix.fragment.PoolMembersRecycleFragment;
import nl.renmelix.state.PoolMembersState;

public class PoolMembersActivity extends StandardFragmentActivity<PoolMembersState, PoolMembersRecycleFragment> {

	public static void show(final Activity activity, final PoolMembersState state) {
		final Intent i = new Intent(activity, PoolMembersActivity.class);
		i.putExtra("state", state);
		activity.startActivity(i);
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.activity_fragment_bottom_app_bar);
	}

	@Override
	protected PoolMembersRecycleFragment createFragment() {
		return PoolMembersRecycleFragment.newInstance(state);
	}
}

/*
 * Base screen for pickers opened with startActivityForResult; the request-code constants tell the
 * caller which picker returned. Each navigation level is a new SelectRecycleFragment pushed onto
 * the fragment back stack. A back stack listener copies the visible fragment's state into the
 * activity so the header matches the level shown, and subclasses decide in onItemSelected what a
 * tap does.
 */
package nl.renmelix.wk2014_base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import nl.renmelix.activity.StandardFragmentActivity;
import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.fragment.SelectRecycleFragment;
import nl.renmelix.state.SelectState;
import nl.renmelix.utils.LogUtils;

public abstract class SelectActivity<S extends SelectState> extends StandardFragmentActivity<S, SelectRecycleFragment<S>> {

	public static final int SELECT_COMPETITION_REQUEST = 1;
	public static final int SELECT_LIVE_COMPETITION_REQUEST = 2;
	public static final int SELECT_MORE_LIVE_COMPETITION_REQUEST = 3;
	public static final int SELECT_TEAM_REQUEST = 4;

	private static final String TAG = LogUtils.makeLogTag(SelectActivity.class);

	public abstract void onItemSelected(final ItemDataProvider itemData);

	@Override
	public void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Pickers never offer pull-to-refresh.
		enableDisableSwipeRefresh(false);

		// Fires after both push and back navigation; without it, state would still describe the
		// level just left.
		getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            final Fragment entry = getSupportFragmentManager().findFragmentById(R.id.activity_fragment);
            if (entry instanceof SelectRecycleFragment) {
                // Unchecked cast: the fragment's state is assumed to have the activity's type S.
                state = ((SelectRecycleFragment<S>) entry).state;
                updateHeader();
            }
        });
	}

	@Override
	public SelectRecycleFragment<S> createFragment() {
		return SelectRecycleFragment.newInstance(state);
	}

	public void push(final S newState) {
		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		final SelectRecycleFragment<S> newFragment = SelectRecycleFragment.newInstance(newState);
		transaction.replace(R.id.activity_fragment, newFragment);
		// The back stack entry is named after the state's key.
		transaction.addToBackStack(newState.key);
		transaction.commit();
	}

}

/*
 * Pages through match detail fragments, one for each MatchItemDataProvider passed in the intent,
 * starting at a chosen index. It adds an options menu whose refresh entry is handed to the parent
 * class and triggers a refresh.
 */
package nl.renmelix.wk2014_base;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import nl.renmelix.activity.StandardActivity;
import nl.renmelix.activity.StandardFragmentViewPagerActivity;
import nl.renmelix.adapters.MatchItemDataProvider;
import nl.renmelix.fragment.MatchDetailRecycleFragment;
import nl.renmelix.utils.LogUtils;

public class MatchRecycleActivity extends StandardFragmentViewPagerActivity<MatchItemDataProvider, MatchDetailRecycleFragment>
{
	private static final String TAG = LogUtils.makeLogTag(MatchRecycleActivity.class);
	
	/**
	 * Starts the pager at selectedIndex among the given states, using the intent built by
	 * newIntent.
	 */
	public static void show(final StandardActivity context, final int selectedIndex, final ArrayList<MatchItemDataProvider> states) {
		context.startActivity(newIntent(context, selectedIndex, states));
	}

	public static Intent newIntent(final Context context, final int selectedIndex, final ArrayList<MatchItemDataProvider> states) {
		final Intent intent = new Intent(context, MatchRecycleActivity.class);
		// The "states" and "selectedIndex" extra keys are the same ones the other pager activities
		// use.
		intent.putParcelableArrayListExtra("states", states);
		intent.putExtra("selectedIndex", selectedIndex);
		return intent;
	}

	/**
	 * Stays null until onCreateOptionsMenu has run, so getRefreshItem can return null before then.
	 */
	private MenuItem refreshItem;
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu is inflated before super is called, so the parent class already sees the
		// refresh item.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected MenuItem getRefreshItem() {
		return refreshItem;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// Home calls super.onBackPressed, so up navigation acts exactly like the back key.
			super.onBackPressed();
		} else if (itemId == R.id.refresh) {
			// true marks a refresh the user asked for, and any error goes to the inherited
			// showMessageWhenError.
			onRefresh(true, showMessageWhenError);
		}
		// Returns true for every item, even unknown ones, so no menu selection is passed on to
		// other handlers.
		return true;
	}

	@Override
	protected MatchDetailRecycleFragment createFragment(final MatchItemDataProvider itemState) {
		return MatchDetailRecycleFragment.newInstance(itemState);
	}

}

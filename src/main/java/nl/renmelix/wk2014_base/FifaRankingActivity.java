/*
 * Full-screen activity showing the ranking list fragment for the RankingsState passed in the
 * "state" extra. Swipe-to-refresh is turned off. A search action filters the fragment's adapter on
 * each keystroke.
 */
package nl.renmelix.wk2014_base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;

import nl.renmelix.activity.StandardActivity;
import nl.renmelix.activity.StandardFragmentActivity;
import nl.renmelix.adapters.AbstractRecycleAdapter;
import nl.renmelix.fragment.RankingRecycleFragment;
import nl.renmelix.state.RankingsState;

public class FifaRankingActivity extends StandardFragmentActivity<RankingsState,RankingRecycleFragment>
{
	public static void show(StandardActivity activity, RankingsState state)
	{
		activity.startActivity(newIntent(activity, state));
	}

	public static Intent newIntent(Context context, RankingsState state)
	{
		Intent i = new Intent(context, FifaRankingActivity.class);
		i.putExtra("state", state);
		return i;
	}


	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Swipe refresh is disabled here, after the base class has finished creating its views.
		enableDisableSwipeRefresh(false);
	}

	@Override
	protected RankingRecycleFragment createFragment()
	{
		return RankingRecycleFragment.newInstance(this.state);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_search, menu);
		final MenuItem item = menu.findItem(R.id.action_search);
		final SearchView actionView = (SearchView) item.getActionView();
		SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextChange(String newText)
			{
				// The fragment is looked up on every keystroke. If no fragment or adapter exists
				// yet, the text is ignored.
				RankingRecycleFragment fragment = (RankingRecycleFragment) getSupportFragmentManager().findFragmentById(R.id.activity_fragment);
				if (fragment != null)
				{
					AbstractRecycleAdapter listAdapter = fragment.getAdapter();
					if (listAdapter != null)
					{
						listAdapter.getFilter().filter(newText);
					}
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query)
			{
				// Returning false leaves submit handling to the SearchView, since filtering
				// already happens as the user types.
				return false;
			}
		};
		actionView.setOnQueryTextListener(textChangeListener);
		actionView.setOnQueryTextFocusChangeListener((v, hasFocus) ->
		{
			// When the search field loses focus, the action view collapses and the query is
			// cleared.
			if (!hasFocus)
			{
				item.collapseActionView();
				actionView.setQuery("", false);
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

}

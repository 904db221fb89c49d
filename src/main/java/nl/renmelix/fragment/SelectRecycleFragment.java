/*
 * Shows a selectable list driven by a SelectState, offers a search action in the options menu and
 * hands a tapped item to the hosting SelectActivity. Loading runs through a LoaderTask that
 * captures the state's enableSearch flag when it is created. When the task sets its items, it
 * copies that flag into searching, and searching gates whether typed query text reaches the
 * adapter filter. Expanding or collapsing the search action flips enableSearch, resets the adapter
 * and reloads. Filtering therefore starts only after the reload for search mode has delivered its
 * items.
 */
package nl.renmelix.fragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import nl.renmelix.adapters.AbstractRecycleAdapter;
import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.SelectRecycleAdapter;
import nl.renmelix.state.SelectState;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.R;
import nl.renmelix.wk2014_base.SelectActivity;

public class SelectRecycleFragment<S extends SelectState> extends NewStandardRecycleFragment<S, ItemDataProvider> implements AbstractRecycleAdapter.OnItemSelectedListener<SelectRecycleAdapter> {

    private static final String TAG = LogUtils.makeLogTag(SelectRecycleFragment.class);

    /**
     * Becomes true only when a LoaderTask created with search enabled has set its items. While it
     * is false, query changes are not sent to the filter.
     */
    private boolean searching;

    public static <S extends SelectState> SelectRecycleFragment<S> newInstance(S state) {
        SelectRecycleFragment<S> fragment = new SelectRecycleFragment<>();
        fragment.state = state;

        return fragment;
    }

    @Override
    protected void onSetAdapter(@NonNull AbstractRecycleAdapter<ItemDataProvider, ? extends AbstractRecycleAdapter.ViewHolder> adapter, @NonNull RecyclerView recyclerView) {
        super.onSetAdapter(adapter, recyclerView);
        // Both dimension arguments are 0, unlike the keyline values the other lists pass.
        recyclerView.addItemDecoration(new SelectRecycleAdapter.SelectDecoration(recyclerView.getContext(), 0, 0));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final SelectRecycleAdapter recycleAdapter = new SelectRecycleAdapter(getActivity());
        recycleAdapter.setOnItemSelectedListener(this);

        setAdapter(recycleAdapter);
        // A quiet load: the empty view is not shown for it.
        reloadData(false, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Required for onCreateOptionsMenu to run and the search item to appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void reloadData(boolean notifyLoaded, boolean clearItems, Object... args) {
        // Each call starts a new task with args passed to execute. startSearching is taken from
        // state.enableSearch at this moment, or false when state is null.
        new SelectRecycleFragment.LoaderTask<>(state, this, notifyLoaded, state != null && state.enableSearch).execute(args);
    }

    /**
     * Does nothing when state is null. Otherwise it stores the flag, resets the adapter and
     * reloads, so the new task's searching value follows the flag just set.
     */
    private void enableSearch(boolean enable) {
        if (state != null) {
            state.enableSearch = enable;
            mAdapter.reset();
            reloadData(false, false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);

        final MenuItem item = menu.findItem(R.id.action_search);
        final SearchView actionView = (SearchView) item.getActionView();

        actionView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, since
                // filtering already happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Text typed before the search-mode reload has set its items is not filtered,
                // because searching is still false then.
                if (mAdapter != null && searching) {
                    mAdapter.getFilter().filter(newText);
                }
                // Reports the change as handled even when no filtering ran.
                return true;
            }
        });

        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                enableSearch(true);
                // Returning true lets the expand go ahead. The collapse listener below does the
                // same for collapse.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                enableSearch(false);
                return true;
            }
        });

        // When the field loses focus, the action collapses, which disables search through the
        // collapse listener above. The query is then cleared without submitting.
        actionView.setOnQueryTextFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                item.collapseActionView();
                actionView.setQuery("", false);
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onItemSelected(SelectRecycleAdapter recycleAdapter, RecyclerView recyclerView, View view, int position) {
        final ItemDataProvider item = recycleAdapter.getItem(position);
        FragmentActivity activity = getActivity();

        // Only a host that is a SelectActivity and reports isActive receives the item. With any
        // other host, the tap has no effect.
        if (activity instanceof SelectActivity) {
            final SelectActivity selectActivity = (SelectActivity) activity;
            if (selectActivity.isActive()) {
                selectActivity.onItemSelected(item);
            }
        }
    }

    /**
     * Adds to the base loader by recording whether search was enabled when the task was built.
     */
    public static class LoaderTask<S extends SelectState> extends NewStandardRecycleFragment.NewLoaderTask<S, ItemDataProvider, SelectRecycleFragment<S>> {

        private boolean startSearching;

        LoaderTask(S state, SelectRecycleFragment<S> fragment, boolean notifyLoaded, boolean startSearching) {
            super(state, fragment, notifyLoaded, true);
            this.startSearching = startSearching;
        }

        @Override
        protected void onItemsSet(SelectRecycleFragment<S> fragment) {
            super.onItemsSet(fragment);
            // Runs after the base has applied the items, so searching turns on only once the items
            // for search mode are in place.
            fragment.searching = startSearching;
        }
    }
}

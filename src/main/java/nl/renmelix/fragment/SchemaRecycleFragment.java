/*
 * Lists schedule items from a FragmentState holding ItemDataProvider lists, and opens a match
 * screen when a match row is tapped. After the activity is created, it installs a
 * SchemaRecycleAdapter, registers itself for selections and fetches with visible error messages.
 * Each resume fetches again but only logs failures. Between resume and pause it also listens for
 * the local "ON_UPDATE_LIVE_MATCHES" broadcast, so live updates trigger a refresh only while the
 * fragment is in the foreground.
 */
package nl.renmelix.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.renmelix.adapters.AbstractRecycleAdapter;
import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.MatchItemDataProvider;
import nl.renmelix.adapters.SchemaRecycleAdapter;
import nl.renmelix.state.FragmentState;
import nl.renmelix.utils.ListUtils;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.FootballApplication;

public class SchemaRecycleFragment<S extends FragmentState<List<ItemDataProvider>>> extends GeneralSchemaRecycleFragment<S> implements AbstractRecycleAdapter.OnItemSelectedListener<SchemaRecycleAdapter> {

    private static final String TAG = LogUtils.makeLogTag(SchemaRecycleFragment.class);

    public static <S extends FragmentState<List<ItemDataProvider>>> SchemaRecycleFragment<S> newInstance(S state) {
        SchemaRecycleFragment<S> fragment = new SchemaRecycleFragment<>();
        fragment.state = state;

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final SchemaRecycleAdapter recycleAdapter = new SchemaRecycleAdapter(getActivity());
        recycleAdapter.setOnItemSelectedListener(this);

        setAdapter(recycleAdapter);
        // This first fetch uses showMessageWhenError, so failures reach the user. The fetch in
        // onResume only logs them.
        fetch(showMessageWhenError);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refetches on every resume with ignoreMessageWhenError, so errors from these repeat loads
        // are logged and not shown.
        fetch(ignoreMessageWhenError, false);

        // Paired with the unregister in onPause, so the receiver is active only while the fragment
        // is resumed.
        LocalBroadcastManager.getInstance(FootballApplication.getContext()).registerReceiver(onRefreshReceiver, new IntentFilter("ON_UPDATE_LIVE_MATCHES"));
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(FootballApplication.getContext()).unregisterReceiver(onRefreshReceiver);
    }

    /**
     * Reads the "fromBackground" extra, which defaults to false when absent, and passes it to
     * fetchOnRefresh.
     */
    private BroadcastReceiver onRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean fromBackground = intent.getBooleanExtra("fromBackground", false);
            fetchOnRefresh(fromBackground);
        }
    };

    @Override
    public void onItemSelected(SchemaRecycleAdapter recycleAdapter, RecyclerView recyclerView, View view, int position) {
        final ItemDataProvider item = recycleAdapter.getItem(position);
        // Only match cells are matches. Any other type, or a null item, is ignored, and the
        // cast below depends on this check.
        if (item != null && item.type == SchemaRecycleAdapter.TYPE_MATCH_CELL) {
            final MatchItemDataProvider provider = (MatchItemDataProvider) item;
            // With more rows than MAX_PAGER_MATCHES, the match screen gets a one-item list.
            // Otherwise it gets all grouped match items, starting at the tapped one.
            if (recycleAdapter.getItemCount() > MAX_PAGER_MATCHES) {
                // Large lists: open only the selected match
                final ArrayList<MatchItemDataProvider> items = ListUtils.singletonArrayList(provider);
                // The index is set to 0 to match the provider's position in its one-item list.
                provider.index = 0;

                openMatch(0, items);
            } else {
                final ArrayList<MatchItemDataProvider> allMatches = recycleAdapter.getGroupItems();
                // indexOf finds the tapped provider in the grouped list. For example, tapping the
                // third match of the list opens the pager at position 2 with all matches
                // available.
                openMatch(allMatches.indexOf(provider), allMatches);
            }
        }

    }
}

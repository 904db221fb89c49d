/*
 * Shows a pool's match cells with editable predictions and relays editing to its host.
 * onActivityCreated builds an editable PoolSchemaRecycleAdapter that reports taps and prediction
 * changes back to this fragment, then fetches. Each resume fetches again while ignoring errors,
 * and until the next pause a local "ON_UPDATE_LIVE_MATCHES" broadcast triggers fetchOnRefresh. A
 * tapped match opens its match view once the pool is closed for it, and otherwise asks a
 * PoolSchemaEditActivity host to start editing. That host reads pending edits with
 * updatedPredictions and ends them with onSavedPredictions or cancelPredictions.
 */
package nl.renmelix.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.renmelix.adapters.AbstractRecycleAdapter;
import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.MatchItemDataProvider;
import nl.renmelix.adapters.PoolSchemaRecycleAdapter;
import nl.renmelix.state.FragmentState;
import nl.renmelix.utils.ListUtils;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.FootballApplication;

public class PoolSchemaRecycleFragment<S extends FragmentState<List<ItemDataProvider>>>
        extends GeneralSchemaRecycleFragment<S>
        implements AbstractRecycleAdapter.OnItemSelectedListener<PoolSchemaRecycleAdapter>,
        PoolSchemaRecycleAdapter.OnUpdatedPredictionsChangedListener {

    private static final String TAG = LogUtils.makeLogTag(PoolSchemaRecycleFragment.class);

    public static <S extends FragmentState<List<ItemDataProvider>>> PoolSchemaRecycleFragment<S> newInstance(S state) {
        PoolSchemaRecycleFragment<S> ret = new PoolSchemaRecycleFragment<>();
        ret.state = state;
        return ret;
    }

    private BroadcastReceiver onRefreshReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "fromBackground" extra counts as false.
            boolean fromBackground = intent.getBooleanExtra( "fromBackground", false);
            fetchOnRefresh( fromBackground );
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PoolSchemaRecycleAdapter adapter = new PoolSchemaRecycleAdapter(getActivity());
        adapter.setEditable(true);
        adapter.setOnItemSelectedListener(this);
        adapter.setOnUpdatedPredictionsChangedListener(this);
        setAdapter( adapter );

        // Errors from this fetch are shown. Since onResume follows, a first display fetches twice,
        // and the second fetch ignores errors.
        fetch(showMessageWhenError);
    }

    @Override
    public void onResume() {
        super.onResume();
        fetch(ignoreMessageWhenError, false);
        // The receiver is registered only between onResume and onPause, so live updates only reach
        // a resumed fragment. Both calls use the application context, so they reach the same
        // manager.
        LocalBroadcastManager.getInstance(FootballApplication.getContext()).registerReceiver( onRefreshReceiver, new IntentFilter("ON_UPDATE_LIVE_MATCHES"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(FootballApplication.getContext()).unregisterReceiver( onRefreshReceiver );
    }


    @Override
    public void onItemSelected(PoolSchemaRecycleAdapter adapter, RecyclerView recyclerView, View view, int position) {
        ItemDataProvider item = adapter.getItem( position );
        // Only pool match cells are cast to MatchItemDataProvider.
        if (item != null && item.type == PoolSchemaRecycleAdapter.TYPE_POOL_MATCH_CELL) {
            MatchItemDataProvider match = (MatchItemDataProvider) item;

            if (PoolSchemaRecycleAdapter.isPoolClosedForMid(match.dateTime, match.matchId)) {
                // With more than MAX_PAGER_MATCHES items, the tapped match opens alone, with its
                // index set to 0 for the one-item list. Otherwise the whole group opens at the
                // match's place in it.
                if (adapter.getItemCount()>MAX_PAGER_MATCHES) {
                    ArrayList<MatchItemDataProvider> single = ListUtils.singletonArrayList(match);
                    match.index = 0;
                    openMatch(0, single);
                }
                else {
                    ArrayList<MatchItemDataProvider> group = adapter.getGroupItems();
                    int index = group.indexOf( match );
                    openMatch(index, group);
                }
            }
            else {
                FragmentActivity activity = getActivity();
                // Editing only starts in a live PoolSchemaEditActivity host, which receives the
                // adapter position.
                if (activity instanceof PoolSchemaEditActivity && !activity.isDestroyed() && !activity.isFinishing()) {
                    ((PoolSchemaEditActivity)activity).onStartEditingPrediction(position);
                }
            }
        }
    }

    @Override
    public void onUpdatedPredictionsChanged(Collection<PoolSchemaRecycleAdapter.MatchPrediction> updatedPredictions) {

        FragmentActivity activity = getActivity();
        // Prediction changes are forwarded to the host under the same checks, and any other host
        // receives nothing.
        if (activity instanceof PoolSchemaEditActivity && !activity.isDestroyed() && !activity.isFinishing()) {
            ((PoolSchemaEditActivity)activity).onUpdatedPredictionsChanged(updatedPredictions);
        }
    }

    public Collection<PoolSchemaRecycleAdapter.MatchPrediction> updatedPredictions() {
        PoolSchemaRecycleAdapter adapter = (PoolSchemaRecycleAdapter) getAdapter();
        return adapter.getUpdatedPredictions();
    }

    /**
     * Selection and pending edits are dropped first. Then each saved prediction with a "match_id"
     * is keyed by that id, and a later entry with the same id replaces an earlier one.
     */
    public void onSavedPredictions(List<Map> predictions) {
        PoolSchemaRecycleAdapter adapter = (PoolSchemaRecycleAdapter) getAdapter();
        adapter.clearSelection(mRecyclerView, true);
        adapter.clearUpdatedPredictions();
        Map<String, Map> prediMap = new HashMap<>();
        for (Map prediction : predictions) {
            String mid = (String) prediction.get("match_id");
            if (mid!=null) {
                // Server match ids may lack the "mid_" prefix. They are prefixed so they match
                // match.matchId, e.g. "42" becomes "mid_42".
                if (!mid.startsWith("mid_")) {
                    mid = "mid_"+mid;
                }
                prediMap.put(mid, prediction);
            }
        }
        if (prediMap.size()>0) {
            // Each match cell whose id has a saved prediction gets it, and cells without one are
            // left alone.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                ItemDataProvider item = adapter.getItem(i);
                if (item.type == PoolSchemaRecycleAdapter.TYPE_POOL_MATCH_CELL) {
                    MatchItemDataProvider match = (MatchItemDataProvider) item;
                    Map pred = prediMap.get( match.matchId );
                    if (pred!=null) {
                        match.setPrediction(pred);
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Drops the selection and pending edits, then redraws the list.
     */
    public void cancelPredictions() {
        PoolSchemaRecycleAdapter adapter = (PoolSchemaRecycleAdapter) getAdapter();
        adapter.clearSelection(mRecyclerView, true);
        adapter.clearUpdatedPredictions();
        adapter.notifyDataSetChanged();
    }

    /**
     * Contract for hosts that edit predictions: besides change events, they receive the adapter
     * position of a match to edit.
     */
    public interface PoolSchemaEditActivity extends PoolSchemaRecycleAdapter.OnUpdatedPredictionsChangedListener {

        void onStartEditingPrediction(int position);

    }
}

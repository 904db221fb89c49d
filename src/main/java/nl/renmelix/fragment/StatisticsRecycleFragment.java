/*
 * Lists player statistics for a StatsState and opens a player's detail screen on tap. Once the
 * activity exists, it installs a StatisticsRecycleAdapter with itself as listener and fetches with
 * visible error messages. The empty-state texts are set for players, and a statistics decoration
 * adds spacing between rows.
 */
package nl.renmelix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import nl.renmelix.adapters.AbstractRecycleAdapter;
import nl.renmelix.adapters.StatisticsRecycleAdapter;
import nl.renmelix.adapters.StatsItemDataProvider;
import nl.renmelix.state.StatsState;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.PlayerDetailActivity;
import nl.renmelix.wk2014_base.R;

public class StatisticsRecycleFragment extends NewStandardRecycleFragment<StatsState, StatsItemDataProvider> implements AbstractRecycleAdapter.OnItemSelectedListener<StatisticsRecycleAdapter> {

    private static final String TAG = LogUtils.makeLogTag(NewStandardRecycleFragment.class);

    public static StatisticsRecycleFragment newInstance(StatsState state) {
        StatisticsRecycleFragment fragment = new StatisticsRecycleFragment();
        fragment.state = state;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set after super.onCreate, before any view is created, so the empty view uses the player
        // texts.
        emptyTitleResId = R.string.empty_message_players;
        emptyDescriptionResId = R.string.empty_message_players_detail;
    }

    @Override
    protected void onSetAdapter(@NonNull AbstractRecycleAdapter<StatsItemDataProvider, ? extends AbstractRecycleAdapter.ViewHolder> adapter, @NonNull RecyclerView recyclerView) {
        super.onSetAdapter(adapter, recyclerView);
        // Uses keyline_3 and keyline_1 as the dimension arguments.
        recyclerView.addItemDecoration(new StatisticsRecycleAdapter.StatisticsDecoration(recyclerView.getContext(), R.dimen.keyline_3, R.dimen.keyline_1));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final StatisticsRecycleAdapter recycleAdapter = new StatisticsRecycleAdapter();
        recycleAdapter.setOnItemSelectedListener(this);

        setAdapter(recycleAdapter);
        fetch(showMessageWhenError);
    }

    @Override
    public void onItemSelected(StatisticsRecycleAdapter recycleAdapter, RecyclerView recyclerView, View view, int position) {
        final StatsItemDataProvider item = recycleAdapter.getItem(position);
        // A null item from getItem is ignored.
        if (item != null) {
            final FragmentActivity activity = getActivity();
            // The player screen opens only when the host activity exists, is not finishing and has
            // not been destroyed. Otherwise the tap does nothing.
            if (activity != null && !activity.isFinishing()) {
                if (!activity.isDestroyed()) {
                    // The intent carries the row's pid and playerName.
                    final Intent intent = PlayerDetailActivity.newIntent(activity, item.pid, item.playerName);
                    activity.startActivity(intent);
                }
            }
        }

    }
}

/*
 * Shows group standings for a GroupState and opens a team's schedule when a team row is tapped. It
 * sets standings texts for the empty state, adds a standings decoration, installs a
 * StandingsAdapter with itself as listener and fetches with visible error messages. When the
 * orientation changes to landscape or portrait, it detaches and re-attaches itself in a single
 * transaction so its views are rebuilt.
 */
package nl.renmelix.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nl.renmelix.adapters.AbstractRecycleAdapter;
import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.StandingsAdapter;
import nl.renmelix.adapters.StandingsItemDataProvider;
import nl.renmelix.state.FragmentState;
import nl.renmelix.state.GroupState;
import nl.renmelix.state.TeamSchemaState;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.R;
import nl.renmelix.wk2014_base.TeamSchemaActivity;

public class StandingsGroupRecycleFragment<S extends FragmentState<List<ItemDataProvider>>> extends NewStandardRecycleFragment<GroupState, StandingsItemDataProvider> implements AbstractRecycleAdapter.OnItemSelectedListener<StandingsAdapter> {

    private static final String TAG = LogUtils.makeLogTag(StandingsGroupRecycleFragment.class);

    public static StandingsGroupRecycleFragment newInstance(GroupState state) {
        StandingsGroupRecycleFragment fragment = new StandingsGroupRecycleFragment();
        // The state goes straight into the field, so callers must supply it through this factory.
        fragment.state = state;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set after super.onCreate, before any view is created, so the empty view picks up the
        // standings texts.
        emptyTitleResId = R.string.empty_message_standings;
        emptyDescriptionResId = R.string.empty_message_standings_detail;
    }

    @Override
    protected void onSetAdapter(@NonNull AbstractRecycleAdapter<StandingsItemDataProvider, ? extends AbstractRecycleAdapter.ViewHolder> adapter, @NonNull RecyclerView recyclerView) {
        super.onSetAdapter(adapter, recyclerView);
        // Uses keyline_2 and 0 as the dimension arguments.
        recyclerView.addItemDecoration(new StandingsAdapter.StandingsDecoration(recyclerView.getContext(), R.dimen.keyline_2, 0));
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Other orientation values, such as undefined, skip the re-attach.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            try {
                // Re-attach the fragment so its views are rebuilt for the new orientation
                final FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    final FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        // Reordering is turned off on API 26 (O) and later, so the operations run
                        // in the order written.
                        fragTransaction.setReorderingAllowed(false);
                    }
                    // Detach and attach go into one transaction, which commit schedules
                    // asynchronously.
                    fragTransaction.detach(this).attach(this).commit();
                }
            } catch (Exception e) {
                // Any exception from building or committing the transaction, such as committing
                // after state was saved, is logged and not rethrown.
                LogUtils.LOGE(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final StandingsAdapter recycleAdapter = new StandingsAdapter();
        recycleAdapter.setOnItemSelectedListener(this);

        setAdapter(recycleAdapter);
        // The adapter is set before this fetch, and failures are shown to the user.
        fetch(showMessageWhenError);
    }

    @Override
    public void onItemSelected(StandingsAdapter recycleAdapter, RecyclerView recyclerView, View view, int position) {
        final StandingsItemDataProvider item = recycleAdapter.getItem(position);
        // Only team cells open a team schedule. There is no null check, so getItem must return
        // a row for every tapped position.
        if (item.type == StandingsAdapter.TYPE_CELL) {
            // Builds the schedule state from the row's cid, sid, team id, logo id and team name.
            TeamSchemaActivity.show(getActivity(), new TeamSchemaState(item.cid, item.sid, item.teamId, item.teamIdLogo, item.teamName));
        }
    }
}

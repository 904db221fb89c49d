/*
 * Shows a list of teams for a RankingsState in a RecyclerView with the standard recycle layout.
 * The factory stores the state on the new fragment. Once the activity exists, a
 * TeamsRecycleAdapter is installed and a reload starts. This fragment registers no item-selection
 * listener on the adapter.
 */
package nl.renmelix.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import nl.renmelix.adapters.AbstractRecycleAdapter;
import nl.renmelix.adapters.TeamItemDataProvider;
import nl.renmelix.adapters.TeamsRecycleAdapter;
import nl.renmelix.decorators.SimpleItemDecoration;
import nl.renmelix.state.RankingsState;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.R;

public class RankingRecycleFragment extends NewStandardRecycleFragment<RankingsState, TeamItemDataProvider> {

    private static final String TAG = LogUtils.makeLogTag(RankingRecycleFragment.class);

    public static RankingRecycleFragment newInstance(RankingsState state) {
        RankingRecycleFragment fragment = new RankingRecycleFragment();
        // The state goes straight into the field, not into arguments, so callers must supply it
        // through this factory.
        fragment.state = state;
        return fragment;
    }

    @Override
    protected int contentLayout() {
        return R.layout.fragment_recycle_standard;
    }

    @Override
    protected void onSetAdapter(@NonNull AbstractRecycleAdapter<TeamItemDataProvider, ? extends AbstractRecycleAdapter.ViewHolder> adapter, @NonNull RecyclerView recyclerView) {
        super.onSetAdapter(adapter, recyclerView);
        // Adds spacing after the base class has attached the adapter, using keyline_3 and
        // keyline_1 as the dimension arguments.
        recyclerView.addItemDecoration(new SimpleItemDecoration(recyclerView.getContext(), R.dimen.keyline_3, R.dimen.keyline_1));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final TeamsRecycleAdapter recycleAdapter = new TeamsRecycleAdapter();
        setAdapter(recycleAdapter);
        // Passes notifyLoaded true and clearItems false, following the parameter names of
        // reloadData.
        reloadData(true, false);
    }
}

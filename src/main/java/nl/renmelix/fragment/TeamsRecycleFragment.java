/*
 * Lists a season's teams for a SeasonTeamsState and opens the players screen on tap. When a row is
 * tapped, it collects the teamKey of every row in adapter order. It then passes that list, the
 * tapped team's key and the state's cid and sid to PlayersActivity.
 */
package nl.renmelix.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import nl.renmelix.adapters.AbstractRecycleAdapter;
import nl.renmelix.adapters.TeamItemDataProvider;
import nl.renmelix.adapters.TeamsRecycleAdapter;
import nl.renmelix.decorators.SimpleItemDecoration;
import nl.renmelix.state.SeasonTeamsState;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.PlayersActivity;
import nl.renmelix.wk2014_base.R;

public class TeamsRecycleFragment extends NewStandardRecycleFragment<SeasonTeamsState, TeamItemDataProvider> implements AbstractRecycleAdapter.OnItemSelectedListener<TeamsRecycleAdapter> {

    private static final String TAG = LogUtils.makeLogTag(TeamsRecycleFragment.class);

    public static TeamsRecycleFragment newInstance(SeasonTeamsState state) {
        TeamsRecycleFragment fragment = new TeamsRecycleFragment();
        fragment.state = state;
        return fragment;
    }

    @Override
    protected int contentLayout() {
        // Uses the same standard recycle layout as the rankings list.
        return R.layout.fragment_recycle_standard;
    }

    @Override
    protected void onSetAdapter(@NonNull AbstractRecycleAdapter<TeamItemDataProvider, ? extends AbstractRecycleAdapter.ViewHolder> adapter, @NonNull RecyclerView recyclerView) {
        super.onSetAdapter(adapter, recyclerView);
        // Passes keyline_2 and keyline_1, where the rankings list passes keyline_3 and keyline_1.
        recyclerView.addItemDecoration(new SimpleItemDecoration(recyclerView.getContext(), R.dimen.keyline_2, R.dimen.keyline_1));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final TeamsRecycleAdapter recycleAdapter = new TeamsRecycleAdapter();
        recycleAdapter.setOnItemSelectedListener(this);

        setAdapter(recycleAdapter);
        fetch(showMessageWhenError);
    }

    @Override
    public void onItemSelected(TeamsRecycleAdapter recycleAdapter, RecyclerView recyclerView, View view, int position) {
        final TeamItemDataProvider item = recycleAdapter.getItem(position);
        final ArrayList<String> teamKeys = new ArrayList<>();

        // Example: with rows A, B and C and B tapped, teamKeys becomes [A, B, C] and B is the
        // selected key. Every row up to getItemCount must return an item with a teamKey.
        for (int i = 0; i < recycleAdapter.getItemCount(); i++) {
            final TeamItemDataProvider teamItem = recycleAdapter.getItem(i);
            teamKeys.add(teamItem.teamKey);
        }

        // state must be set here, because cid and sid are read from it.
        startActivity(PlayersActivity.newIntent(getActivity(), state.cid, state.sid, teamKeys, item.teamKey));
    }
}

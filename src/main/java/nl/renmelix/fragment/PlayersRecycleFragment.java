/*
 * Lists the players of a team, backed by a TeamPlayersState. onCreate sets the empty-list message
 * resources. onActivityCreated builds a PlayersRecycleAdapter with this fragment as its selection
 * listener, attaches it and fetches. Tapping a player row opens the player detail screen with the
 * states of every player row, starting at the tapped player.
 */
package nl.renmelix.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Objects;

import nl.renmelix.adapters.AbstractRecycleAdapter;
import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.PlayerItemDataProvider;
import nl.renmelix.adapters.PlayersRecycleAdapter;
import nl.renmelix.state.PlayerState;
import nl.renmelix.state.TeamPlayersState;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.PlayerDetailActivity;
import nl.renmelix.wk2014_base.R;

public class PlayersRecycleFragment extends NewStandardRecycleFragment<TeamPlayersState, ItemDataProvider>
        implements AbstractRecycleAdapter.OnItemSelectedListener<PlayersRecycleAdapter> {

    private static final String TAG = LogUtils.makeLogTag(PlayersRecycleFragment.class);

    public static PlayersRecycleFragment newInstance(TeamPlayersState state) {
        PlayersRecycleFragment f = new PlayersRecycleFragment();
        f.state = state;
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any view exists, so setupEmptyView has them the first time the empty list is
        // shown.
        emptyTitleResId = R.string.empty_message_players;
        emptyDescriptionResId = R.string.empty_message_players_detail;
    }

    @Override
    protected void onSetAdapter(AbstractRecycleAdapter<ItemDataProvider, ? extends AbstractRecycleAdapter.ViewHolder> adapter, RecyclerView recyclerView) {
        super.onSetAdapter(adapter, recyclerView);
        // Runs on every setAdapter call, so each call adds one more decoration to the same
        // RecyclerView.
        recyclerView.addItemDecoration(new PlayersRecycleAdapter.PlayersItemDecoration(recyclerView.getContext(), R.dimen.keyline_2, R.dimen.keyline_1));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle save) {
        super.onActivityCreated(save);
        PlayersRecycleAdapter adapter = new PlayersRecycleAdapter();
        // The listener is set before attaching, and the fetch comes after setAdapter, so the
        // loader's onReady finds mAdapter in place.
        adapter.setOnItemSelectedListener(this);
        setAdapter(adapter);
        fetch(showMessageWhenError);
    }

    @Override
    public void onItemSelected(PlayersRecycleAdapter adapter, RecyclerView recyclerView, View view, int position) {
        int type = adapter.getItemViewType(position);

        // Rows of other view types are ignored.
        if (type == PlayersRecycleAdapter.TYPE_ITEM) {
            // The tapped row is found again by pid in the loop below. If no row matches, selected
            // stays 0; with duplicate pids, the last match wins.
            String pid = ((PlayerItemDataProvider) adapter.getItem(position)).pid;

            int count = adapter.getItemCount();
            // Only player rows become PlayerStates. pos counts player rows only, so selected
            // is an index into playerStates, not an adapter position. For example, with a header
            // at 0 and players at 1 and 2, selecting position 2 gives selected 1.
            ArrayList<PlayerState> playerStates = new ArrayList<>();
            int pos = 0;
            int selected = 0;
            for (int i = 0; i < count; i++) {
                if (adapter.getItemViewType(i) == PlayersRecycleAdapter.TYPE_ITEM) {
                    PlayerItemDataProvider playerData = (PlayerItemDataProvider) adapter.getItem(i);
                    playerStates.add(new PlayerState(playerData.pid, playerData.playerName, pos));
                    if (Objects.equals(playerData.pid, pid)) {
                        selected = pos;
                    }
                    pos++;
                }
            }
            // Start detail activity only if the activity is still alive.
            FragmentActivity activity = getActivity();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                // Passes every player's state together with the index to start at.
                startActivity(PlayerDetailActivity.newIntent(activity,
                        playerStates,
                        selected));
            }
        }


    }


}

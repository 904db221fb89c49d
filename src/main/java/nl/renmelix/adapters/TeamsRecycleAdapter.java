/*
 * Binds team rows of two kinds: a name-and-logo row for the plain team list, and a ranking row
 * that adds the rank and the points. onCreateViewHolder picks the layout and holder class from the
 * view type. bind then switches on the item's own type field. An item of TYPE_TEAM_RANKINGS must
 * therefore reach a holder created for that same view type. The base adapter calls these two
 * methods and supplies the item for each position.
 */
package nl.renmelix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import nl.renmelix.data.CommonDataManager;
import nl.renmelix.utils.ImageLoaderUtils;
import nl.renmelix.wk2014_base.R;

public class TeamsRecycleAdapter extends AbstractRecycleAdapter<TeamItemDataProvider,TeamsRecycleAdapter.TeamsViewHolder> {

    /**
     * These values serve both as RecyclerView view types and as TeamItemDataProvider.type, so the
     * two must agree for every item.
     */
    public static final int TYPE_TEAMS = 0;
    public static final int TYPE_TEAM_RANKINGS = 1;

    static class TeamsViewHolder extends ViewHolder {

        TextView teamNameView;
        ImageView logoView;

        TeamsViewHolder(View itemView, int viewType) {
            super(itemView);

            teamNameView = itemView.findViewById(R.id.label);
            logoView = itemView.findViewById(R.id.image);
        }
    }

    public static class TeamRankingsViewHolder extends TeamsViewHolder {

        TextView rankView;
        TextView pointsView;

        TeamRankingsViewHolder(View itemView, int viewType) {
            super(itemView, viewType);

            rankView = itemView.findViewById(R.id.rank);
            pointsView = itemView.findViewById(R.id.value);
        }
    }

    @Override
    protected void bind(TeamsViewHolder holder, TeamItemDataProvider dataProvider, int position) {
        switch(dataProvider.type) {
            case TYPE_TEAM_RANKINGS:
                // The cast only succeeds for holders built under TYPE_TEAM_RANKINGS; a ranking
                // item bound to a plain TeamsViewHolder throws ClassCastException.
                TeamRankingsViewHolder vh = (TeamRankingsViewHolder)holder;
                vh.teamNameView.setText(dataProvider.teamName);
                ImageLoaderUtils.displayImage(dataProvider.teamLogo, vh.logoView, null);
                // A missing rank or missing points shows as 0, so rank 7 reads "7." and a null
                // rank reads "0.".
                vh.rankView.setText(String.format("%d.", dataProvider.rank == null?0L:dataProvider.rank.longValue()));
                vh.pointsView.setText(String.format("%d", dataProvider.points == null?0L:dataProvider.points.longValue()));
                break;
            case TYPE_TEAMS:
                // The blur setting is read again on each bind, so a change shows as soon as rows
                // are rebound.
                boolean shouldBlurLogos = CommonDataManager.getInstance().shouldBlurIcons();
                holder.teamNameView.setText(dataProvider.teamName);
                ImageLoaderUtils.displayTeamIcon(dataProvider.teamLogo, holder.logoView, shouldBlurLogos);
                break;
        }
    }

    @Override
    public TeamsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TeamsViewHolder vh = null;
        switch(viewType) {
            case TYPE_TEAM_RANKINGS:
                View vtr = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_label_rank, parent, false);
                vh = new TeamRankingsViewHolder(vtr, viewType);
                break;
            case TYPE_TEAMS:
                View vt = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_label, parent, false);
                vh = new TeamsViewHolder(vt, viewType);
                break;
            default:
                // Any view type other than the two constants fails at once instead of returning a
                // null holder.
                throw new IllegalStateException("Unexpected value: " + viewType);
        }
        return vh;
    }

}

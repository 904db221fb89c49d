/*
 * Lists per-player statistics; each row shows a rank, the player name, the club name, a count and
 * the club icon. There is a single row type, and both onCreateViewHolder and bind throw
 * IllegalStateException for any other type. StatisticsDecoration reads rows back through the
 * list's adapter and draws a divider only where the rank changes, so players who share a rank
 * appear as one block. It also adds top padding above the first row.
 */
package nl.renmelix.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.TeamsInfo;
import nl.renmelix.decorators.SimpleItemDecoration;
import nl.renmelix.utils.ImageLoaderUtils;
import nl.renmelix.wk2014_base.R;

public class StatisticsRecycleAdapter extends AbstractRecycleAdapter<StatsItemDataProvider, StatisticsRecycleAdapter.StatViewHolder> {
    static final int TYPE_STAT = 0;

    protected void bind(StatViewHolder viewHolder, StatsItemDataProvider itemDataProvider, int i) {
        switch (itemDataProvider.type) {
            case TYPE_STAT: {
                viewHolder.statisticsPlayerNameTextView.setText(itemDataProvider.playerName);
                viewHolder.statisticsPlayerClubNameTextView.setText(itemDataProvider.teamName);

                viewHolder.statisticsPlayerCountTextView.setText(itemDataProvider.count);

                // The rank is printed as a whole number with a dot: a pos of 2.0 gives "2.", and a
                // missing pos gives "0.".
                viewHolder.statisticsPlayerPositionTextView.setText(String.format("%d.", itemDataProvider.pos == null ? 0L : itemDataProvider.pos.longValue()));

                TeamsInfo teamsInfo = CommonDataManager.getInstance().teamsInfo();
                // Here the team is looked up by tid, not by team id as in the standings rows. The
                // icon is blurred only when the blur setting is on, teams info is loaded and the
                // team is not national. It is loaded again on every bind.
                boolean shouldBlur = CommonDataManager.getInstance().shouldBlurIcons() && teamsInfo != null &&
                        !teamsInfo.isNational(teamsInfo.teamByTid(itemDataProvider.tid));
                ImageLoaderUtils.displayTeamIcon(itemDataProvider.teamLogo, viewHolder.statisticsClubImageView, shouldBlur);

                break;
            }

            default:
                throw new IllegalStateException("Unexpected value: " + itemDataProvider.type);
        }
    }

    /**
     * Looks up the row's views once per holder, so bind only sets the text and the icon.
     */
    static class StatViewHolder extends ViewHolder {
        TextView statisticsPlayerNameTextView;
        TextView statisticsPlayerCountTextView;
        TextView statisticsPlayerPositionTextView;
        TextView statisticsPlayerClubNameTextView;

        ImageView statisticsClubImageView;

        StatViewHolder(View itemView) {
            super(itemView);

            statisticsPlayerNameTextView= itemView.findViewById(R.id.label);
            statisticsPlayerCountTextView= itemView.findViewById(R.id.value);
            statisticsPlayerPositionTextView = itemView.findViewById(R.id.rank);

            statisticsPlayerClubNameTextView = itemView.findViewById(R.id.detail_label);

            statisticsClubImageView = itemView.findViewById(R.id.image);
        }
    }

    public static class StatisticsDecoration extends SimpleItemDecoration {

        int default_padding = 0;

        public StatisticsDecoration(Context context, int leftInset, int rightInset) {
            super(context, leftInset, rightInset);

            default_padding = context.getResources().getDimensionPixelSize(R.dimen.default_padding);
        }

        @Override
        protected void drawOver(Canvas c, View child, RecyclerView recyclerView, int left, int right, int index, boolean lastChild) {
            final int childAdapterPosition = recyclerView.getChildAdapterPosition(child);

            // Position 0 never gets a divider. The check also excludes NO_POSITION (-1), so
            // getItem(childAdapterPosition - 1) always has a row before it.
            if (childAdapterPosition > 0) {
                StatisticsRecycleAdapter a = (StatisticsRecycleAdapter) recyclerView.getAdapter();

                if (a != null) {
                    StatsItemDataProvider item = a.getItem(childAdapterPosition);
                    StatsItemDataProvider previous = a.getItem(childAdapterPosition - 1);

                    // Dividers separate rank groups. For ranks 1, 2, 2, 3 at positions 0 to 3,
                    // dividers go above positions 1 and 3 but not above position 2, which ties
                    // with the row before it. Objects.equals also treats two null ranks as equal.
                    if (!Objects.equals(item.pos, previous.pos)) {
                        super.drawInsetDivider(c, child, left, right, 0, SimpleItemDecoration.Location.Top);
                    }
                }
            }
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                   @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {

            outRect.bottom = 0;
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = 0;

            final int childAdapterPosition = parent.getChildAdapterPosition(view);

            // Only the first row is pushed down, by default_padding; every side of every other row
            // is 0.
            if (childAdapterPosition == 0) {
                outRect.top = default_padding;
            }
        }
    }

    @NonNull
    @Override
    public StatViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        // Inflates image_label_detail_rank without attaching it, because RecyclerView adds the row
        // to the list itself.
        switch (type) {
            case TYPE_STAT: {
                View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.image_label_detail_rank, viewGroup, false);
                return new StatViewHolder(view);
            }
            default:
                throw new IllegalStateException("Unexpected value: " + type);
        }
    }
}

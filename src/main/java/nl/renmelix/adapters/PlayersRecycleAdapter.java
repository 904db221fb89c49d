/*
 * Lists players and trophy results in one RecyclerView with four row types: player rows, trophy
 * rows and one header type for each group. onCreateViewHolder inflates the layout for the type,
 * and the ViewHolder looks up only the views that layout has. bind casts each item to its data
 * class by item.type and fills the views, taking translations and team data from
 * CommonDataManager. An item decoration adds space around both header types and draws a divider
 * under them.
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

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.Map;

import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.I18nData;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.data.TeamsInfo;
import nl.renmelix.decorators.SimpleItemDecoration;
import nl.renmelix.utils.ImageLoaderUtils;
import nl.renmelix.utils.UIUtils;
import nl.renmelix.wk2014_base.R;

import org.apache.commons.lang3.StringUtils;

public class PlayersRecycleAdapter extends AbstractRecycleAdapter<ItemDataProvider, PlayersRecycleAdapter.ViewHolder> {
    /**
     * Each value is both the item.type of a row kind and the viewType of its holder. bind casts by
     * it, so TYPE_ITEM needs a PlayerItemDataProvider, TYPE_TROPHY a TropyItemDataProvider and
     * both header types a HeaderItemDataProvider.
     */
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_TROPHY = 1;
    public static final int TYPE_HEADER = 2;
    public static final int TYPE_TROPHY_HEADER = 3;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder;
        // An unknown viewType throws rather than returning a holder whose views were never looked
        // up.
        switch (viewType) {
            case TYPE_ITEM: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_label_detail, parent, false);
                viewHolder = new ViewHolder(view, viewType);
            }
            break;

            case TYPE_TROPHY: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trophy_item, parent, false);
                viewHolder = new ViewHolder(view, viewType);
            }
            break;

            case TYPE_HEADER: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.players_header, parent, false);
                viewHolder = new ViewHolder(view, viewType);
            }
            break;

            case TYPE_TROPHY_HEADER: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trophy_header, parent, false);
                viewHolder = new ViewHolder(view, viewType);
            }
            break;

            default:
                throw new IllegalStateException("Unexpected value: " + viewType);
        }
        return viewHolder;
    }

    private void setOutfitDrawable(String path, ImageView imageView) {
        ImageLoaderUtils.displayImage(path, imageView, DrawableTransitionOptions.withCrossFade());
    }

    @Override
    protected void bind(ViewHolder holder, ItemDataProvider item, int position) {
        int type = item.type;

        I18nData i18n = CommonDataManager.getInstance().i18n();
        NamesI18nData namesI18nData = CommonDataManager.getInstance().namesI18n();

        String name_text = null;
        String position_text = null;
        String image_url = null;

        TeamsInfo teamsInfo = CommonDataManager.getInstance().teamsInfo();
        // A type outside the four constants matches no case and leaves the holder as it was.
        switch (type) {
            case TYPE_ITEM: {
                PlayerItemDataProvider playerItem = (PlayerItemDataProvider) item;

                Map teamInfo = teamsInfo.teamByTid(playerItem.tid);
                String playerType = playerItem.playerType;
                String playerPosition = playerItem.position;
                // A player type that is neither empty nor "player" is shown as it stands;
                // otherwise the position is used. Example: type "player" with position "defender"
                // gives "defender", and an empty type with a null position gives null, which
                // clears the position text.
                String t_player_type = !StringUtils.isEmpty(playerType) && !"player".equals(playerType) ? playerType : playerPosition;
                String outfit_path = teamsInfo.outfitPlayer(teamInfo, playerType, t_player_type);

                name_text = playerItem.playerName;
                // The chosen value is a translation key, so the text shown comes from i18n.
                position_text = t_player_type != null ? i18n.translateKey(t_player_type) : null;
                image_url = outfit_path;

                holder.titleTextView.setText(name_text);
                holder.positionTextView.setText(position_text);
                setOutfitDrawable(image_url, holder.outfitImageView);
            }
            break;

            case TYPE_TROPHY: {
                TropyItemDataProvider trophyItem = (TropyItemDataProvider) item;

                String title = "";
                String detail_text = "";
                // pos "w" puts the winner label and the year in the title and the runner-up as
                // detail, and "ru" does the reverse; any other pos leaves the title empty and the
                // detail view as it was.
                if (trophyItem.pos.equals("w")) {
                    title = i18n.translate("%winner") + " - " + trophyItem.year;
                    if (trophyItem.runnerup != null) {
                        detail_text = i18n.translate("%runner-up") + ": " + namesI18nData.translateArea(trophyItem.runnerup);
                        holder.positionTextView.setText(detail_text);
                        // Visibility is set on both branches because holders are reused, so a
                        // detail hidden for one trophy must be shown again for the next.
                        holder.positionTextView.setVisibility(View.VISIBLE);
                    } else {
                        holder.positionTextView.setVisibility(View.GONE);
                    }
                } else if (trophyItem.pos.equals("ru")) {
                    title = i18n.translate("%runner-up") + " - " + trophyItem.year;
                    if (trophyItem.winner != null) {
                        detail_text = i18n.translate("%winner") + ": " + namesI18nData.translateArea(trophyItem.winner);
                        holder.positionTextView.setText(detail_text);
                        holder.positionTextView.setVisibility(View.VISIBLE);
                    } else {
                        holder.positionTextView.setVisibility(View.GONE);
                    }
                }

                holder.titleTextView.setText(title);
            }
            break;

            case TYPE_HEADER: {
                HeaderItemDataProvider header_data = (HeaderItemDataProvider) item;

                holder.titleTextView.setText(header_data.title);
            }
            break;

            case TYPE_TROPHY_HEADER: {
                HeaderItemDataProvider header_data = (HeaderItemDataProvider) item;

                holder.titleTextView.setText(header_data.title);
            }
            break;
        }
    }

    /**
     * viewType decides which fields are set. Only player and trophy rows get positionTextView,
     * only player rows get outfitImageView, and imageView is never assigned here, so the others
     * stay null.
     */
    public static class ViewHolder extends AbstractRecycleAdapter.ViewHolder {
        TextView titleTextView;
        TextView positionTextView;
        ImageView outfitImageView;
        protected ImageView imageView;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);

            switch (viewType) {
                case TYPE_ITEM: {
                    titleTextView = itemView.findViewById(R.id.label);
                    positionTextView = itemView.findViewById(R.id.detail_label);
                    outfitImageView = itemView.findViewById(R.id.image);

                }
                break;

                case TYPE_TROPHY: {
                    titleTextView = itemView.findViewById(R.id.label);
                    positionTextView = itemView.findViewById(R.id.detail_label);

                    // Trophy rows and both header types are passed to
                    // UIUtils.setAccessibilityIgnore; player rows are not.
                    UIUtils.setAccessibilityIgnore(itemView);
                }
                break;

                case TYPE_HEADER: {
                    titleTextView = itemView.findViewById(R.id.label);

                    UIUtils.setAccessibilityIgnore(itemView);
                }
                break;

                case TYPE_TROPHY_HEADER: {
                    titleTextView = itemView.findViewById(R.id.label);

                    UIUtils.setAccessibilityIgnore(itemView);
                }
                break;
            }
        }
    }

    /**
     * Serves both header types; only title is shown.
     */
    public static class HeaderItemDataProvider extends ItemDataProvider {
        public String title;

        public HeaderItemDataProvider(Integer type, String title) {
            super(type);
            this.title = title;
        }
    }

    public static class TeamItemDataProvider extends ItemDataProvider {
        public String tid;

        public TeamItemDataProvider(Integer type, String tid) {
            super(type);
            this.tid = tid;
        }
    }

    /**
     * pos chooses whether winner or runnerup fills the detail line, and year goes into the title;
     * the two names are passed to translateArea before display.
     */
    public static class TropyItemDataProvider extends ItemDataProvider {
        public String winner;
        public String runnerup;
        public String year;
        public String pos;
        public String cid;

        public TropyItemDataProvider(Integer type) {
            super(type);
        }
    }

    /**
     * Gives both header types extra space and an inset divider underneath; player and trophy rows
     * get neither.
     */
    public static class PlayersItemDecoration extends SimpleItemDecoration {
        int space = 0;

        public PlayersItemDecoration(Context ctx, int inset_left, int inset_right) {
            super(ctx, inset_left, inset_right);

            // One default padding in pixels, the unit for header spacing and the divider offset.
            space = ctx.getResources().getDimensionPixelSize(R.dimen.default_padding);
        }

        @Override
        // Called after item has been drawn (and decorated) and decoration is drawn over
        protected void drawOver(Canvas canvas, View child, RecyclerView parent, int left, int right, int index, boolean last) {
            int pos = parent.getChildAdapterPosition(child);
            if (pos >= 0) {
                PlayersRecycleAdapter adapter = (PlayersRecycleAdapter) parent.getAdapter();
                if (adapter != null) {

                    ItemDataProvider item = adapter.getItem(pos);
                    // Only headers draw here, with half the padding as offset; a child with
                    // position -1, such as one being removed, draws nothing.
                    if (item.type.intValue() == TYPE_HEADER || item.type.intValue() == TYPE_TROPHY_HEADER) {
                        super.drawInsetDivider(canvas, child, left, right, space / 2, Location.Bottom);
                        return;
                    }
                }
            }
        }

        @Override
        // Called before item has been drawn (and decorated)
        public void getItemOffsets(Rect outRect, View child, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = 0;
            outRect.top = 0;
            outRect.left = 0;
            outRect.right = 0;

            int pos = parent.getChildAdapterPosition(child);
            if (pos >= 0) {
                PlayersRecycleAdapter adapter = (PlayersRecycleAdapter) parent.getAdapter();
                if (adapter != null) {

                    ItemDataProvider item = adapter.getItem(pos);
                    // Headers get twice the padding above and one padding below: with a padding of
                    // 16 px that is 32 px above and 16 px below. All other rows keep zero offsets.
                    if (item.type.intValue() == TYPE_HEADER || item.type.intValue() == TYPE_TROPHY_HEADER) {
                        outRect.top = 2 * space;
                        outRect.bottom = space;
                    }
                }
            }
        }
    }

}

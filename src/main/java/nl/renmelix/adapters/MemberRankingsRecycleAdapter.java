/*
 * Shows a ranking of users in a RecyclerView and tracks indexMe, the adapter position of the row
 * whose id equals myId. The adapter observes its own range notifications. Removals and insertions
 * shift or clear indexMe, and insertions search the new rows for the user when no match is known.
 * An insertion whose first row has a nonzero version that differs from the row before it sets the
 * invalidated flag, and setItems, clear and reset restart that state. Static helpers fill the
 * name, rank, score and avatar views for in-list rows and for a standalone pinned row, and an item
 * decoration draws dividers around the user's row.
 */
package nl.renmelix.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import java.util.List;
import java.util.Objects;

import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.UserManager;
import nl.renmelix.decorators.SimpleItemDecoration;
import nl.renmelix.utils.ListUtils;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.utils.UIUtils;
import nl.renmelix.wk2014_base.R;

import org.apache.commons.lang3.StringUtils;

public class MemberRankingsRecycleAdapter extends AbstractRecycleAdapter<UserRankingItemDataProvider, AbstractRecycleAdapter.ViewHolder> {
    private static final String TAG = LogUtils.makeLogTag(MemberRankingsRecycleAdapter.class);

    /**
     * bind reads these values from item.type and onCreateViewHolder receives them as viewType, so
     * a row of type 1 gets the highlighted layout and holder.
     */
    public static final int TYPE_USER_RANKING = 0;
    public static final int TYPE_USER_RANKING_ME = 1;

    /**
     * Set when an insertion joins rows of two versions, as checked in the observer; cleared by
     * setItems, clear and reset.
     */
    private boolean invalidated = false;

    private String myId;
    /**
     * Holds -1 when no row matches myId; the observer keeps it pointing at the same row as rows
     * are inserted or removed around it.
     */
    private int indexMe = -1;

    public MemberRankingsRecycleAdapter(String myid) {
        super();

        this.myId = myid;
        // The observer field is already set here, because Java runs instance field initialisers
        // right after super() and before the rest of the constructor body, whatever their textual
        // order.
        registerAdapterDataObserver(itemsObserver);
    }

    private final RecyclerView.AdapterDataObserver itemsObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);

            // A removal that covers the user's row forgets it, and a removal wholly before the row
            // shifts it up. Example: with indexMe 10, removing 4 rows from 3 (positions 3 to 6)
            // gives 10 >= 7, so indexMe becomes 6; with indexMe 5 it becomes -1.
            if (indexMe >= positionStart && indexMe < positionStart + itemCount) {
                indexMe = -1;
            } else if (indexMe >= positionStart + itemCount) {
                indexMe -= itemCount;
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // Rows inserted at or before the user's row shift it down by itemCount.
            if (indexMe >= positionStart) {
                indexMe += itemCount;
            }
            // Only the newly inserted rows are searched, and positionStart is passed so a match
            // becomes an adapter position. The inserted rows must already be in getItems, or
            // subList throws IndexOutOfBoundsException.
            List<UserRankingItemDataProvider> items = getItems();
            if (items != null) {
                findMe(items.subList(positionStart, positionStart + itemCount), positionStart);
            }

            // The first inserted row is compared with the row just before it; a version of 0 never
            // invalidates, and an insertion at position 0 has no previous row. Example: previous
            // version 3 and new version 4 set invalidated, while new version 0 or 3 leaves it as
            // it was.
            UserRankingItemDataProvider item = getItem(positionStart);
            UserRankingItemDataProvider itemLast = positionStart > 0 ? getItem(positionStart - 1) : null;
            if (item != null && itemLast != null) {
                int last_version = itemLast.version;
                int current_version = item.version;
                if (current_version != 0 && current_version != last_version) {
                    invalidated = true;
                }
            }
        }
    };

    public int getIndexMe() {
        return indexMe;
    }

    /**
     * The search runs only while indexMe is -1 and myId is set, so a known index is never
     * overwritten; Objects.equals compares null ids without throwing.
     */
    private void findMe(List<UserRankingItemDataProvider> items, int offset) {
        if (indexMe == -1 && myId != null) {
            indexMe = ListUtils.indexOf(items, item -> {
                return Objects.equals(item.id, myId);
            });
            // The offset is added only on a match, turning a sublist index into an adapter
            // position: a match at 2 among rows inserted from 20 gives 22.
            if (indexMe >= 0) {
                indexMe += offset;
            }
        }
    }

    @Override
    void clear() {
        super.clear();
        invalidated = false;
        indexMe = -1;
    }

    @Override
    public void setItems(List<UserRankingItemDataProvider> items) {
        super.setItems(items);
        invalidated = false;
        // The whole new list is searched from position 0, but only if indexMe is -1 at this point.
        findMe(items, 0);
    }

    @Override
    public void reset() {
        super.reset();
        invalidated = false;

        indexMe = -1;
    }

    public boolean isInvalidated() {
        return invalidated;
    }

    public static class MemberRankingViewHolder extends ViewHolder {
        TextView nameView;
        ImageView avatarView;
        TextView rankView;
        TextView scoreView;

        MemberRankingViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.label);
            avatarView = itemView.findViewById(R.id.image);
            rankView = itemView.findViewById(R.id.rank);
            scoreView = itemView.findViewById(R.id.value);
        }

        public void bind(UserRankingItemDataProvider item) {
            MemberRankingsRecycleAdapter.setValues(false, nameView, rankView, scoreView, item);
            MemberRankingsRecycleAdapter.setAvatarView(avatarView, item);
        }
    }

    public static class MemberRankingMeViewHolder extends MemberRankingViewHolder {
        public MemberRankingMeViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(UserRankingItemDataProvider item) {
            setValues(true, this.nameView, this.rankView, this.scoreView, item);
            setAvatarViewMe(this.avatarView, item, null);
        }
    }

    /**
     * Standalone copy of the current user's row with its own layout, outside the adapter's
     * recycling, filled by the same helpers as the in-list row.
     */
    public static class MemberRankingViewMe {
        public View itemView;
        RecyclerView recyclerView;
        TextView nameView;
        ImageView avatarView;
        TextView rankView;
        TextView scoreView;

        public MemberRankingViewMe(RecyclerView recyclerView) {
            // The view is inflated with the RecyclerView as its layout parent but not attached, so
            // the caller decides where itemView goes.
            itemView = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.pool_rank_value_me_fixed, recyclerView, false);
            this.recyclerView = recyclerView;

            nameView = itemView.findViewById(R.id.label);
            avatarView = itemView.findViewById(R.id.image);
            rankView = itemView.findViewById(R.id.rank);
            scoreView = itemView.findViewById(R.id.value);
        }

        public void bind(UserRankingItemDataProvider item) {
            setValues(true, this.nameView, this.rankView, this.scoreView, item);
            setAvatarViewMe(this.avatarView, item, new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // Returning false here and in onResourceReady leaves Glide to handle the
                    // result as usual, including setting the drawable on the ImageView.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Refresh the first list item once the avatar has been loaded
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (resource != null && adapter != null && adapter.getItemCount() > 0) {
                        // The payload marks the change as partial, so RecyclerView can rebind row
                        // 0 in place instead of treating it as a full change.
                        adapter.notifyItemChanged(0, Boolean.FALSE);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * A null item returns before any view is touched, so the views keep their earlier text. With
     * me_values, a non-empty profile nickname replaces item.name and a bracketed, translated "you"
     * label follows it.
     */
    private static void setValues(boolean me_values, TextView nameView, TextView rankView, TextView scoreView, UserRankingItemDataProvider item) {
        if (item == null) { return; }

        String name = item.name;
        if (me_values) {
            String you = CommonDataManager.getInstance().i18n().translateKey("you");
            String youDisplayName = "(" + you + ")";
            int color = UIUtils.getColorForAttribute(nameView.getContext(), android.R.attr.textColorSecondary);

            UserManager.Profile userProfile = UserManager.getInstance().getUserProfile();
            String user_profile_name = userProfile == null ? null : userProfile.getNickname();
            if (userProfile != null && StringUtils.isNotEmpty(user_profile_name)) {
                name = user_profile_name;
            }

            // The format "name %s" is filled with the bracketed label and two span factories, one
            // for the textColorSecondary colour and one for 0.6 relative size; a null name clears
            // the text.
            nameView.setText(name == null ? null : UIUtils.buildFormatStyleSnippet(name + " %s", youDisplayName, new UIUtils.StyleFactory[]{
                    (style) -> {return new ForegroundColorSpan(color);},
                    (style) -> {return new RelativeSizeSpan(0.6f);}}));
        } else {
            nameView.setText(name);
        }

        // Ranks are 0-based in the data, so rank 0 shows as "1." and rank 4 as "5."; a negative
        // rank or score clears its view, while a score of 0 shows "0".
        String rank = item.rank >= 0 ? Integer.toString(item.rank + 1) : null;
        rankView.setText(rank == null ? null : String.format("%s.", rank));

        String score = item.score >= 0 ? Integer.toString(item.score) : null;
        scoreView.setText(score);
    }

    private static void setAvatarViewMe(ImageView view, UserRankingItemDataProvider item, RequestListener<Drawable> listener) {
        if (item == null) { return; }

        String url = item.imageUrl;
        String lastModified = null;

        UserManager.Profile userProfile = UserManager.getInstance().getUserProfile();
        String user_profile_picture_url = userProfile == null ? null : userProfile.getPictureURL();
        // A profile picture URL replaces the item's URL, and the profile's last-modified value is
        // used only in that case.
        if (user_profile_picture_url != null) {
            lastModified = userProfile.getLastModified();
            url = user_profile_picture_url;
        }

        RequestOptions options = RequestOptions.circleCropTransform();
        // The value goes into both the URL and the Glide signature, so a changed value yields a
        // new cache key and the new picture is loaded instead of the cached one. Example: value V
        // turns url into url?signature=V.
        if (lastModified != null) {
            url += "?signature=" + lastModified;
            options = options.signature(new ObjectKey(lastModified));
        }

        RequestBuilder<Drawable> builder = Glide
                .with(view)
                .load(url);
        if (listener != null) {
            builder = builder.listener(listener);
        }
        builder
                .placeholder(R.drawable.dummy_user)
                .apply(options)
                .into(view);
    }

    private static void setAvatarView(ImageView view, UserRankingItemDataProvider item) {
        if (item == null) { return; }

        String url = item.imageUrl;

        RequestOptions options = RequestOptions.circleCropTransform();

        Glide.with(view)
                .load(url)
                .apply(options)
                .into(view);

    }

    @Override
    protected void bind(ViewHolder holder, UserRankingItemDataProvider item, int position) {
        int type = item.type;
        switch (type) {
            case TYPE_USER_RANKING:
            case TYPE_USER_RANKING_ME: {
                MemberRankingViewHolder view_holder = (MemberRankingViewHolder) holder;
                view_holder.bind(item);
            }
                break;
        }
    }

    @Override
    public MemberRankingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MemberRankingViewHolder viewHolder;
        switch (viewType) {
            case TYPE_USER_RANKING: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pool_rank_value, parent, false);
                viewHolder = new MemberRankingViewHolder(view);
            }
            break;

            case TYPE_USER_RANKING_ME: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pool_rank_value_me, parent, false);
                viewHolder = new MemberRankingMeViewHolder(view);
            }
            break;

            default:
                throw new IllegalStateException("Unexpected value: " + viewType);
        }
        return viewHolder;
    }

    /**
     * Frames the current user's row with full-width lines at its bottom and, unless it is row 0,
     * at its top; ordinary rows get an indented line below them.
     */
    public static class PoolRankinsItemDecoration extends SimpleItemDecoration {
        int default_padding = 0;

        public PoolRankinsItemDecoration(Context context, int inset_left, int inset_right) {
            super(context, inset_left, inset_right);

            default_padding = context.getResources().getDimensionPixelSize(R.dimen.default_padding);
        }

        @Override
        // Called after item has been drawn (and decorated)
        protected void drawOver(Canvas canvas, View child, RecyclerView parent, int left, int right, int index, boolean last) {
            boolean drawn = false;

            int pos = parent.getChildAdapterPosition(child);
            if (pos >= 0) {
                MemberRankingsRecycleAdapter adapter = (MemberRankingsRecycleAdapter) parent.getAdapter();
                if (adapter != null) {

                    UserRankingItemDataProvider item = adapter.getItem(pos);
                    if (item.type.intValue() == TYPE_USER_RANKING_ME) {
                        drawDivider(canvas, child, left, right, 0, Location.Bottom);
                        if (pos > 0) {
                            drawDivider(canvas, child, left, right, 0, Location.Top);
                        }
                        drawn = true;

                    } else {
                        // The row directly above the user's row skips its own bottom line, because
                        // the user's row draws a full-width top line at the same place.
                        int nextPos = pos + 1;
                        if (nextPos < adapter.getItemCount()) {
                            UserRankingItemDataProvider nextItem = adapter.getItem(nextPos);
                            if (nextItem.type.intValue() == TYPE_USER_RANKING_ME) {
                                drawn = true;
                            }
                        }
                    }
                }
            }

            if (last || drawn) {
                // no further divider needed

            } else {
                RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
                if (holder instanceof MemberRankingViewHolder) {
                    // The divider starts at the left edge of nameView, so it lines up under the
                    // name text, and it ends insetRight before the right edge; other holders use
                    // the base inset divider.
                    drawDivider(canvas, child, ((MemberRankingViewHolder) holder).nameView.getLeft(), right - insetRight, 0, Location.Bottom);
                } else {
                    drawInsetDivider(canvas, child, left, right, 0, Location.Bottom);
                }
            }
        }

        @Override
        // Called before item has been drawn (and decorated)
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = 0;
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = 0;

            parent.getChildAdapterPosition(view);
        }
    }
}

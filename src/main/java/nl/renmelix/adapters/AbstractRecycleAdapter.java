/*
 * Base RecyclerView adapter that keeps its rows as ItemDataProvider items. It applies click
 * handling and the selected state itself, and subclasses bind each row's content through bind. Two
 * lists share one lock. mItems is what is shown, and mOriginalItems is the full list, which exists
 * only from the first filter pass until reset(). While the full list exists, every mutator writes
 * to it, so the shown rows change only when the next filter result or reset() swaps mItems. Nested
 * classes add a holder that moves a shared ad view into its row, a parcelable ad item, and a
 * swipe-to-delete callback that draws a colored background and an icon.
 */
package nl.renmelix.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import nl.renmelix.utils.LogUtils;
import nl.renmelix.utils.UIUtils;
import nl.renmelix.wk2014_base.R;

public abstract class AbstractRecycleAdapter<T extends ItemDataProvider, RVH extends AbstractRecycleAdapter.ViewHolder> extends RecyclerView.Adapter<RVH> {
    private static final String TAG = LogUtils.makeLogTag(AbstractRecycleAdapter.class);
    /**
     * Guards both lists and the choice between them. The filter's worker thread and the main
     * thread both take it.
     */
    private final Object mLock = new Object();
    public Fragment fragment;
    private List<T> mItems;
    private List<T> mOriginalItems;
    private AbstractRecycleAdapter<T, RVH>.ItemFilter mFilter;
    private OnItemSelectedListener mOnItemSelectedListener;
    private RecyclerView mRecyclerView;
    int selectedPosition = -1;

    public AbstractRecycleAdapter() {
        mItems = new ArrayList<>();
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public Fragment getFragment() {
        return fragment;
    }

    //Usage to clear items before you add new ones.
    void clear() {
        // While filtering, only the full list is emptied and the shown rows stay until the next
        // filter or reset(). No notify call is made, so the caller must notify.
        synchronized (mLock) {
            if (mOriginalItems != null) {
                mOriginalItems.clear();
            } else {
                mItems.clear();
            }
        }
    }

    public int getItemViewType(int position) {
        // The view type comes from the item's type field, which is unboxed here, so a null type
        // throws.
        return mItems.get(position).type;
    }

    protected abstract void bind(RVH holder, T item, int pos);

    public void setItem(int position, T dataItem) {
        synchronized (mLock) {
            if (mOriginalItems != null) {
                mOriginalItems.set(position, dataItem);
            } else {
                mItems.set(position, dataItem);
            }
        }
    }

    public void setItems(List<T> items) {
        synchronized (mLock) {
            if (mOriginalItems != null) {
                // Swaps the list reference, not its contents. During filtering the shown list is
                // unchanged, and no notify is sent.
                mOriginalItems = items;
            } else {
                mItems = items;
            }
        }
    }

    /**
     * Ends filtering: the full list becomes the shown list again, and the next filter pass takes a
     * fresh snapshot. Nothing is notified here.
     */
    public void reset() {
        synchronized (mLock) {
            if (mOriginalItems != null) {
                mItems = mOriginalItems;
            }
            mOriginalItems = null;
        }
    }

    /**
     * Final, so the click wiring and the selected state are applied before every subclass bind.
     */
    public final void onBindViewHolder(RVH holder, int pos) {
        final ItemDataProvider item = mItems.get(pos);
        // A new listener is set on each bind and replaces the one left from the holder's previous
        // item.
        holder.itemView.setOnClickListener(view -> {
            // The position is read at click time, so rows inserted or removed above this one
            // since its bind are counted; a row on its way out has none.
            final int adapterPosition = holder.getAdapterPosition();
            // Clicks that arrive after the adapter has been detached are ignored.
            final RecyclerView recyclerView = mRecyclerView;
            if (recyclerView != null && adapterPosition != RecyclerView.NO_POSITION) {
                onItemSelected(this, recyclerView, view, adapterPosition);
            }
        });
        holder.itemView.setSelected(item.selected);
        bind(holder, mItems.get(pos), pos);
    }

    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    int getItemPosition(T item) {
        synchronized (mLock) {
            if (mOriginalItems != null) {
                // While filtering, the result is an index in the full list, which can differ from
                // the shown row index.
                return mOriginalItems.indexOf(item);
            } else {
                return mItems.indexOf(item);
            }
        }
    }

    public T getItem(int pos) {
        // Out-of-range positions, negative ones included, give null rather than throwing.
        return (mItems.size() <= pos || pos < 0) ? null : mItems.get(pos);
    }

    public List<T> getItems() {
        // Returns the live shown list, not a copy. During filtering this is the filtered result.
        return mItems;
    }

    public void insert(T item, int position, boolean notify) {
        synchronized (mLock) {
            if (mOriginalItems != null) {
                mOriginalItems.add(position, item);
            } else {
                mItems.add(position, item);
            }
        }
        // The notified position is an index in whichever list was written, so during filtering it
        // is a full-list index.
        if (notify) {
            notifyItemInserted(position);
        }
    }

    public void insert(List<T> _items, int position, boolean notify) {
        synchronized (mLock) {
            if (mOriginalItems != null) {
                mOriginalItems.addAll(position, _items);
            } else {
                mItems.addAll(position, _items);
            }
        }
        if (notify) {
            notifyItemRangeInserted(position, _items.size());
        }
    }

    public void insert(List<T> _items, boolean notify) {
        int position;
        synchronized (mLock) {
            if (mOriginalItems != null) {
                // The position is taken before appending: with 5 items, adding 3 notifies an
                // insert of 3 starting at 5.
                position = mOriginalItems.size();
                mOriginalItems.addAll(_items);
            } else {
                position = mItems.size();
                mItems.addAll(_items);
            }
        }
        if (notify) {
            notifyItemRangeInserted(position, _items.size());
        }
    }

    public void remove(int position, boolean notify) {
        synchronized (mLock) {
            if (mOriginalItems != null) {
                mOriginalItems.remove(position);
            } else {
                mItems.remove(position);
            }
        }
        if (notify) {
            notifyItemRemoved(position);
        }
    }

    public void remove(T item, boolean notify) {
        int position;
        synchronized (mLock) {
            if (mOriginalItems != null) {
                // The index is read before removal, because it cannot be found afterwards. Removal
                // uses equals, so the first equal item is the one removed.
                position = mOriginalItems.indexOf(item);
                mOriginalItems.remove(item);
            } else {
                position = mItems.indexOf(item);
                mItems.remove(item);
            }
        }
        if (notify) {
            notifyItemRemoved(position);
        }
    }

    public void remove(List<T> _items, boolean notify) {
        int position;
        synchronized (mLock) {
            if (mOriginalItems != null) {
                // The notified range starts at the first given item's index and spans the given
                // count, so items at 4, 5 and 6 notify (4, 3). An empty list throws from next().
                position = mOriginalItems.indexOf(_items.iterator().next());
                mOriginalItems.removeAll(_items);
            } else {
                position = mItems.indexOf(_items.iterator().next());
                mItems.removeAll(_items);
            }
        }
        if (notify) {
            notifyItemRangeRemoved(position, _items.size());
        }
    }

    public OnItemSelectedListener getOnItemSelectedListener() {
        return mOnItemSelectedListener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        mOnItemSelectedListener = onItemSelectedListener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so that clicks and scrolling can reach the list. It is cleared again on detach.
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setSelected(int pos) {
        // pos must be in range, since getItem gives null outside it. Items that are already
        // selected stay selected.
        getItem(pos).selected = true;
        notifyItemChanged(pos);
    }

    public void clearSelections() {
        // Only rows whose flag actually changes are notified, so rows that were not selected are
        // not rebound.
        for (int i = 0; i < mItems.size(); i++) {
            final ItemDataProvider item = mItems.get(i);
            if (item.selected) {
                item.selected = false;
                notifyItemChanged(i);
            }
        }
    }

    public void clearSelections(int itemType) {
        for (int i = 0; i < mItems.size(); i++) {
            final ItemDataProvider item = mItems.get(i);
            // The Integer type is unboxed for the comparison with itemType.
            if (item.selected && item.type == itemType) {
                item.selected = false;
                notifyItemChanged(i);
            }
        }
    }

    protected void onItemSelected(AbstractRecycleAdapter adapter, RecyclerView parent, View view, int position) {
        // Reading the field once means the null check and the call use the same listener.
        final OnItemSelectedListener mOnItemSelectedListener = this.mOnItemSelectedListener;
        if (mOnItemSelectedListener != null) {
            mOnItemSelectedListener.onItemSelected(this, parent, view, position);
        }
    }

    public Filter getFilter() {
        // One filter is created on first use and reused for every search.
        if (mFilter == null) {
            mFilter = new ItemFilter();
        }
        return mFilter;
    }

    private List<T> getSearchDomain() {
        synchronized (mLock) {
            // Copied under the lock, so the filter loop runs on a snapshot that insert or remove
            // calls cannot change.
            return new ArrayList<>(mOriginalItems);
        }
    }

    public void scrollToPosition(int position, int offset) {
        // Does nothing for negative positions, while detached, or with a layout manager that is
        // not a LinearLayoutManager; subclasses of it also pass.
        if (position >= 0 && mRecyclerView != null) {
            RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                // A running fling is stopped first, so it cannot move the list after the jump.
                mRecyclerView.stopScroll();
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, offset);
            }
        }
    }

    public void scrollToPosition(int position) {
        if (position >= 0 && mRecyclerView != null) {
            RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                mRecyclerView.stopScroll();
                layoutManager.scrollToPosition(position);
            }
        }
    }

    public interface OnItemSelectedListener<T extends AbstractRecycleAdapter> {
        void onItemSelected(T adapter, RecyclerView parent, View view, int position);
    }

    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    abstract static class ItemDataViewHolder<T extends ItemDataProvider> extends ViewHolder {
        ItemDataViewHolder(View itemView) {
            super(itemView);
        }

        abstract void bind(Context context, T item);
    }

    static class AdViewHolder extends ViewHolder {
        AdViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * One ad view is moved between holders. If it is already in this row there is nothing to
         * do. Otherwise it is detached from its old parent, because a view can have only one
         * parent, then resumed and added. itemView must be a ViewGroup.
         */
        void bindAd(AdItemDataProvider item) {
            final AdView adView = item.adView;
            if (adView != null) {
                if (adView.getParent() == itemView) {
                    return;
                }
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                adView.resume();
                ((ViewGroup) itemView).addView(adView);
            }
        }
    }

    public static class AdItemDataProvider extends ItemDataProvider implements Parcelable {
        public static final Creator<AdItemDataProvider> CREATOR = new Creator<AdItemDataProvider>() {
            @Override
            public AdItemDataProvider createFromParcel(Parcel in) {
                return new AdItemDataProvider(in);
            }

            @Override
            public AdItemDataProvider[] newArray(int size) {
                return new AdItemDataProvider[size];
            }
        };
        private AdView adView;

        public AdItemDataProvider() {
        }

        public AdItemDataProvider(Integer type, AdView adView) {
            super(type);
            this.adView = adView;
        }

        public AdItemDataProvider(Parcel in) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    /**
     * performFiltering runs on a background thread, and publishResults swaps the shown list on the
     * main thread.
     */
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults results = new FilterResults();

            // The first filter pass snapshots the visible list as the full list. This runs on the
            // filter's worker thread, so the check and the copy are made under the lock, where a
            // reset() on the main thread cannot clear the full list between them.
            final List<T> _items;
            synchronized (mLock) {
                if (mOriginalItems == null) {
                    mOriginalItems = new ArrayList<>(mItems);
                }
                _items = getSearchDomain();
            }

            // A null or empty constraint yields a copy of the whole full list, which shows every
            // item again while filtering stays on.
            if (constraint == null || constraint.length() == 0) {
                results.values = _items;
                results.count = _items.size();
            } else {
                // Matching is a case-insensitive prefix test on each item's toString(). For the
                // text "real madrid" and the constraint "mad", the whole text fails, but the word
                // "madrid" matches, so the item is kept.
                String prefixString = constraint.toString().toLowerCase();

                final int count = _items.size();

                final ArrayList<T> newValues = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    final T value = _items.get(i);
                    final String valueText = value.toString().toLowerCase();

                    // First match against the whole, non-splitted value
                    if (valueText.startsWith(prefixString)) {
                        newValues.add(value);
                    } else {
                        final String[] words = valueText.split(" ");

                        // Then match against each single word
                        for (String word : words) {
                            if (word.startsWith(prefixString)) {
                                newValues.add(value);
                                // Stopping at the first matching word means each item is added at
                                // most once.
                                break;
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The result list replaces the shown list, and the full list stays in mOriginalItems
            // until reset().
            mItems = (List<T>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Meant to be used with ItemTouchHelper. The callback only reports swipes and draws the area
     * the swipe reveals.
     */
    public static class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
        private final ColorDrawable background;
        private Drawable icon;
        private OnDeleteListener mOnDeleteListener;

        public SwipeToDeleteCallback(Context context, OnDeleteListener onDeleteListener) {
            // Passes no drag directions and a left swipe, but getMovementFlags below supplies the
            // flags that are actually returned.
            super(0, ItemTouchHelper.LEFT);
            mOnDeleteListener = onDeleteListener;
            icon = ContextCompat.getDrawable(context, R.drawable.ic_action_delete);
            // The icon and background colors come from the theme's colorOnError and colorError
            // attributes.
            if (icon != null) icon.setTint(UIUtils.getColorForAttribute(context, R.attr.colorOnError));
            background = new ColorDrawable(UIUtils.getColorForAttribute(context, R.attr.colorError));
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Drag reordering is not supported.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            // The row is not removed here. The listener must update the adapter, for example with
            // remove(position, true), or the swiped row stays off screen.
            final int position = viewHolder.getAdapterPosition();
            final OnDeleteListener onDeleteListener = mOnDeleteListener;
            if (onDeleteListener != null) onDeleteListener.onItemDelete(position);
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Returning 0 disables swiping for that holder, and canDelete is the hook subclasses
            // override to decide this.
            return canDelete(viewHolder) ? makeMovementFlags(0, ItemTouchHelper.START) : 0;
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // super moves the row by dX, and the background and icon are then drawn in the area
            // the row uncovers.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            final View itemView = viewHolder.itemView;
            final int backgroundCornerOffset = 20;

            // The same margin is used horizontally and vertically. A 120 px row with a 48 px icon
            // gives 36 px, so the icon sits 36 px from the edge and is centered top to bottom.
            final int iconMargin = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
            final int iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
            final int iconBottom = iconTop + icon.getIntrinsicHeight();

            if (dX > 0) { // Swiping to the right
                final int iconLeft = itemView.getLeft() + iconMargin;
                final int iconRight = itemView.getLeft() + iconMargin + icon.getIntrinsicWidth();
                icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

                // The background reaches 20 px past the row's moving edge, so it also fills the
                // area under that edge.
                background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + backgroundCornerOffset, itemView.getBottom());
            } else if (dX < 0) { // Swiping to the left
                final int iconLeft = itemView.getRight() - iconMargin - icon.getIntrinsicWidth();
                final int iconRight = itemView.getRight() - iconMargin;
                icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

                // For example, a right edge of 1080 and a dX of -300 give a background from 760 to
                // 1080.
                background.setBounds(itemView.getRight() + ((int) dX) - backgroundCornerOffset, itemView.getTop(), itemView.getRight(), itemView.getBottom());
            } else { // view is unSwiped
                // Zero bounds make both draws paint nothing while the row is at rest.
                background.setBounds(0, 0, 0, 0);
                icon.setBounds(0, 0, 0, 0);
            }

            background.draw(c);
            icon.draw(c);
        }

        /**
         * Allows every row by default.
         */
        public boolean canDelete(RecyclerView.ViewHolder viewHolder) {
            return true;
        }

        public interface OnDeleteListener {
            void onItemDelete(int position);
        }
    }
}

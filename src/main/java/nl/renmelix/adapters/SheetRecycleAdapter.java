/*
 * Binds sheet items, each a text label and a drawable resource id, to rows of a single cell
 * layout. onCreateViewHolder inflates the same layout for every view type, and bind sets the label
 * and loads the icon through the row's own context.
 */
package nl.renmelix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import nl.renmelix.wk2014_base.R;

/**
 * Provides a binding from modeling data sets to recycle item views that are
 * presented within a RecycleView.
 *
 * @see RecyclerView
 */
public class SheetRecycleAdapter
        extends AbstractRecycleAdapter<SheetRecycleAdapter.SheetItemDataProvider, SheetRecycleAdapter.SheetItemViewHolder> {

    @Override
    protected void bind(SheetItemViewHolder holder, SheetItemDataProvider provider, int position) {
        holder.labelView.setText(provider.statItem);
        // icon must be a valid drawable resource id; an invalid one makes getDrawable throw.
        holder.imageView.setImageDrawable(holder.itemView.getContext().getDrawable(provider.icon));
    }

    @Override
    public SheetItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sheet_item_cell, parent, false);

        return new SheetItemViewHolder(v);
    }

    public static class SheetItemDataProvider extends ItemDataProvider {
        public String statItem;
        public int icon;

        public SheetItemDataProvider(int icon, String statItem) {
            this.statItem = statItem;
            this.icon = icon;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SheetItemDataProvider that = (SheetItemDataProvider) o;

            // Equality and hashCode use only the label, with two null labels equal, so two items
            // with the same text but different icons compare equal.
            return statItem != null ? statItem.equals(that.statItem) : that.statItem == null;
        }

        @Override
        public int hashCode() {
            return statItem != null ? statItem.hashCode() : 0;
        }
    }

    public static class SheetItemViewHolder extends ViewHolder {
        protected TextView labelView;
        protected ImageView imageView;

        public SheetItemViewHolder(View v) {
            super(v);
            labelView = this.itemView.findViewById(R.id.label);
            imageView = this.itemView.findViewById(R.id.image);
        }
    }

}

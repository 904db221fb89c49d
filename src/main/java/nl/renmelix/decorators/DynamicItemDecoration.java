/*
 * Draws list-divider lines over a RecyclerView's visible items, chosen per item view type from
 * four registries: below the item, above it, across its middle, or at both its top and bottom
 * edges. Callers register view types with dimension resource ids for the left and right insets,
 * which are resolved to pixels once at registration. onDrawOver then checks each visible child
 * against every registry, so one view type registered in several of them gets several lines. All
 * lines use the theme's listDivider drawable at its intrinsic height.
 */
package nl.renmelix.decorators;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

public class DynamicItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Resolved against the context's theme in the constructor, where only this drawable is read.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };
    /**
     * In each of the four maps the keys are adapter view types and the values are left and right
     * insets in pixels. Registering a type again replaces its insets.
     */
    private Map<Integer, Pair<Integer, Integer>> mBottomDividers = new HashMap<Integer, Pair<Integer, Integer>>();
    private Map<Integer, Pair<Integer, Integer>> mTopDividers = new HashMap<Integer, Pair<Integer, Integer>>();
    private Map<Integer, Pair<Integer, Integer>> mMiddleDividers = new HashMap<Integer, Pair<Integer, Integer>>();
    private Map<Integer, Pair<Integer, Integer>> mEncloseDividers = new HashMap<Integer, Pair<Integer, Integer>>();
    private Drawable mDivider;
    /**
     * Kept to resolve inset dimension resources when a divider is registered.
     */
    private Context context;

    public DynamicItemDecoration(Context context) {
        this.context = context;
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        mDivider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    /**
     * A resource id of 0 means no inset. Any other id is read with getDimension and truncated by
     * the int cast, so 16.5 px becomes 16.
     */
    public void registerBottomDivider(int viewType, int leftInset, int rightInset) {
        Pair<Integer, Integer> p = new Pair<Integer, Integer>(leftInset == 0 ? 0 : (int) context.getResources().getDimension(leftInset), rightInset == 0 ? 0 : (int) context.getResources().getDimension(rightInset));
        mBottomDividers.put(viewType, p);
    }

    public void registerTopDivider(int viewType, int leftInset, int rightInset) {
        Pair<Integer, Integer> p = new Pair<Integer, Integer>(leftInset == 0 ? 0 : (int) context.getResources().getDimension(leftInset), rightInset == 0 ? 0 : (int) context.getResources().getDimension(rightInset));
        mTopDividers.put(viewType, p);
    }


    public void registerEncloseDivider(int viewType, int leftInset, int rightInset) {
        Pair<Integer, Integer> p = new Pair<Integer, Integer>(leftInset == 0 ? 0 : (int) context.getResources().getDimension(leftInset), rightInset == 0 ? 0 : (int) context.getResources().getDimension(rightInset));
        mEncloseDividers.put(viewType, p);
    }


    public void registerMiddleDivider(int viewType, int leftInset, int rightInset) {
        Pair<Integer, Integer> p = new Pair<Integer, Integer>(leftInset == 0 ? 0 : (int) context.getResources().getDimension(leftInset), rightInset == 0 ? 0 : (int) context.getResources().getDimension(rightInset));
        mMiddleDividers.put(viewType, p);
    }





    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The horizontal bounds follow the parent's padding, so lines stop inside that padding
        // before the insets are taken off.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        // Every visible child gets its dividers, but the first one no top divider, which would sit
        // on the list's top edge.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            // Only the view type decides which lines are drawn; the item's adapter position plays
            // no part.
            final int viewType = parent.getChildViewHolder(child).getItemViewType();
            if (mBottomDividers.containsKey(viewType)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The line starts just below the item's bottom margin and grows downward by the
                // drawable's intrinsic height. Adding the rounded translationY keeps it aligned
                // with an item that is shifted vertically.
                final int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                Pair<Integer, Integer> inset = mBottomDividers.get(viewType);
                final int bottom = top + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left + (inset == null ? 0 : inset.first), top, right - (inset == null ? 0 : inset.second), bottom);
                mDivider.draw(canvas);
            }
            if (i > 0 && mTopDividers.containsKey(viewType)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Unlike SimpleItemDecoration's top line, the top margin is added here, so the
                // line starts topMargin below the item's top edge and extends downward into the
                // item.
                final int top = child.getTop() + params.topMargin + Math.round(child.getTranslationY());
                Pair<Integer, Integer> inset = mTopDividers.get(viewType);
                final int bottom = top + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left + (inset == null ? 0 : inset.first), top, right - (inset == null ? 0 : inset.second), bottom);
                mDivider.draw(canvas);
            }
            if (mMiddleDividers.containsKey(viewType)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                final int bottom = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                final int top = child.getTop() + params.topMargin + Math.round(child.getTranslationY());

                // The midpoint uses integer division; for example, top 100 and bottom 181 give 100
                // + 40 = 140. The line's top edge sits there, so the line hangs just below the
                // exact centre.
                final int middle = top + (bottom - top) / 2;
                Pair<Integer, Integer> inset = mMiddleDividers.get(viewType);
                final int bottomDiv = middle + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left + (inset == null ? 0 : inset.first), middle, right - (inset == null ? 0 : inset.second), bottomDiv);
                mDivider.draw(canvas);
            }
            if (mEncloseDividers.containsKey(viewType)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                final int bottom = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                final int top = child.getTop() + params.topMargin + Math.round(child.getTranslationY());
                Pair<Integer, Integer> inset = mEncloseDividers.get(viewType);
                // Both lines extend downward from where they start, so the bottom one lies just
                // below the item and the top one lies inside the item's top edge. Unlike top
                // dividers, the first visible child gets its top line too.
                final int bottomDiv = bottom + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left + (inset == null ? 0 : inset.first), bottom, right - (inset == null ? 0 : inset.second), bottomDiv);
                mDivider.draw(canvas);

                final int topDiv = top + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left + (inset == null ? 0 : inset.first), top, right - (inset == null ? 0 : inset.second), topDiv);
                mDivider.draw(canvas);


            }
        }
    }


}

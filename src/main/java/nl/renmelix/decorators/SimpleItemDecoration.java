/*
 * Draws the theme's list divider below every visible RecyclerView item except the last, moved in
 * from both sides by insets resolved from dimension resources in the constructor. onDrawOver
 * passes each child, with its index and a last flag, to drawOver. Subclasses can override drawOver
 * to pick other items, a Top, Middle or Bottom location and a pixel offset. drawInsetDivider
 * applies the insets and drawDivider places the line.
 */
package nl.renmelix.decorators;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SimpleItemDecoration extends RecyclerView.ItemDecoration {
    protected int insetLeft;
    protected int insetRight;
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };
    private Drawable mDivider;

    public SimpleItemDecoration(Context context, int leftInset, int rightInset) {
        // An id of 0 means no inset; other ids are read in pixels and truncated by the int cast.
        insetLeft = leftInset == 0 ? 0 : (int) context.getResources().getDimension(leftInset);
        insetRight = rightInset == 0 ? 0 : (int) context.getResources().getDimension(rightInset);
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        mDivider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            drawOver(canvas, child, parent, left, right, i, i == childCount - 1);
        }
    }

    protected void drawOver(Canvas canvas, View child, RecyclerView parent, int left, int right, int index, boolean last) {
        // The last visible child gets no line, even when it is not the adapter's last item.
        if (last) {
            return;
        }
        drawInsetDivider(canvas, child, left, right, 0f, Location.Bottom);
    }

    protected void drawInsetDivider(Canvas canvas, View view, int left, int right, float offset, Location location) {
        drawDivider(canvas, view, left + insetLeft, right - insetRight, offset, location);
    }

    public static enum Location {
        Top, Bottom, Middle
    }

    protected void drawDivider(Canvas canvas, View view, int left, int right, float offset, Location location) {
        // Nothing is drawn when the theme defines no listDivider drawable.
        if (mDivider == null) {
            return;
        }
        final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        final float translation = view.getTranslationY();
        final int bottom = view.getBottom();
        final int top = view.getTop();
        final int marginBottom = params.bottomMargin;
        final int marginTop = params.topMargin;

        // The bottom position is the starting value, so a null location also draws at the bottom.
        int pos = bottom + marginBottom + Math.round(translation);
        if (location == Location.Bottom) {
            pos = bottom + marginBottom + Math.round(translation);
        }
        if (location == Location.Top) {
            // Here the top margin is subtracted, so the line starts above the item's margin and
            // extends down toward the item.
            pos = top - marginTop + Math.round(translation);
        }
        if (location == Location.Middle) {
            int bottomPos = bottom + marginBottom + Math.round(translation);
            int topPos = top - marginTop + Math.round(translation);
            // For example, topPos 50 and bottomPos 131 give 50 + 40 = 90.
            pos = topPos + (bottomPos - topPos) / 2;
        }
        // The offset is in pixels and moves the line down, or up when negative.
        pos = Math.round(pos + offset);

        final int bottomDiv = pos + mDivider.getIntrinsicHeight();
        mDivider.setBounds(left, pos, right, bottomDiv);
        mDivider.draw(canvas);
    }
}

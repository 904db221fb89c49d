/*
 * Caps the width this frame layout is measured with at a maximum read from the maxWidth layout
 * attribute, keeping the parent's measure mode and passing the height through unchanged.
 */
package nl.renmelix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import nl.renmelix.wk2014_base.R;

public class MaxWidthFrameLayout extends FrameLayout {

    private final int mMaxWidth;

    public MaxWidthFrameLayout(Context context) {
        super(context);
        // A max width of 0 is treated by onMeasure as no limit.
        mMaxWidth = 0;
    }

    public MaxWidthFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.MaxWidthFrameLayout);
        // Without the attribute the maximum is Integer.MAX_VALUE, which no measured width can
        // exceed, so nothing is capped.
        mMaxWidth = a.getDimensionPixelSize(R.styleable.MaxWidthFrameLayout_maxWidth,
                Integer.MAX_VALUE);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: with a max of 600px and a spec size of 1080, the spec is rebuilt at 600 in the
        // same mode; a spec size of 480 is left as is.
        if (mMaxWidth > 0 && mMaxWidth < width) {
            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, widthMode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

/*
 * Replaces the inherited nested-scroll handling of a BottomAppBar. The bar hides when content
 * scrolls down by more than 20 pixels in one step and reappears on any upward scroll.
 */
package nl.renmelix.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomappbar.BottomAppBar;

public class MemberBottomAppBarBahaviour extends BottomAppBar.Behavior {

    private static final String TAG = LogUtils.makeLogTag(MemberBottomAppBarBahaviour.class);

    public MemberBottomAppBarBahaviour() {
        super();
    }

    public MemberBottomAppBarBahaviour(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull BottomAppBar child,
                               @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                               int type, @NonNull int[] consumed) {
        // Downward steps of 1 to 20 pixels and zero-distance steps leave the bar where it is.
        if (dyConsumed > 20) {

            slideDown(child);

        } else if (dyConsumed < 0) {

            slideUp(child);

        }
    }

}

/*
 * ImageView subclass that adds no behaviour. All four standard constructors pass straight to
 * ImageView, so it can be inflated from layout XML and referred to by its own type.
 */
package nl.renmelix.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HeaderImage extends ImageView {
	public HeaderImage(Context context) {
		super(context);
	}

	public HeaderImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderImage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public HeaderImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
}

/*
 * View and text helpers: theme colours and sizes, styled titles and format snippets, accessibility.
 */
package nl.renmelix.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class UIUtils {
	private static final float SUBTITLE_SIZE = 0.8f;

	/**
	 * Makes one span per use, because a span object can be attached only once. The argument is
	 * the text the span is attached to.
	 */
	public interface StyleFactory {
		CharacterStyle create(String text);
	}

	public static final StyleFactory BOLD_STYLE = text -> new StyleSpan(Typeface.BOLD);

	/**
	 * The colour of a theme attribute; for a colour state list its default colour.
	 */
	public static int getColorForAttribute(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/**
	 * The size in pixels of a theme dimension attribute, 0 when the theme has none.
	 */
	public static int calculateSize(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		int size = a.getDimensionPixelSize(0, 0);
		a.recycle();
		return size;
	}

	public static int dip(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	/**
	 * The title, then the subtitle (when there is one) smaller and in the given colour.
	 */
	public static CharSequence createTitleWithSubTitle(String title, String subTitle, int color) {
		SpannableStringBuilder sb = new SpannableStringBuilder(title == null ? "" : title);
		if (subTitle != null) {
			sb.append(" ");
			sb.append(createTitleWithColor(subTitle, color, SUBTITLE_SIZE));
		}
		return sb;
	}

	public static CharSequence createTitleWithColor(String title, int color, float relSize) {
		SpannableStringBuilder sb = new SpannableStringBuilder(title);
		sb.setSpan(new ForegroundColorSpan(color), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new RelativeSizeSpan(relSize), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sb;
	}

	/**
	 * Fills each %s of the format with the next argument, styled by the factory.
	 */
	public static Spannable buildFormatStyleSnippet(String format, StyleFactory style, String... args) {
		return buildFormatStyleSnippet(format, args, style);
	}

	/**
	 * Fills the %s of the format with the argument, styled by all the factories.
	 */
	public static Spannable buildFormatStyleSnippet(String format, String arg, StyleFactory... styles) {
		return buildFormatStyleSnippet(format, new String[]{arg}, styles);
	}

	private static Spannable buildFormatStyleSnippet(String format, String[] args, StyleFactory... styles) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		String[] parts = format.split("%s", -1);
		for (int i = 0; i < parts.length; i++) {
			sb.append(parts[i]);
			if (i < parts.length - 1 && i < args.length) {
				int start = sb.length();
				sb.append(args[i]);
				for (StyleFactory style : styles) {
					sb.setSpan(style.create(args[i]), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return sb;
	}

	/**
	 * Screen readers skip the view and everything in it.
	 */
	public static void setAccessibilityIgnore(View view) {
		view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
	}

	public static void setAlphaCompoundDrawables(TextView textView, int alpha) {
		for (Drawable drawable : textView.getCompoundDrawables()) {
			if (drawable != null) {
				drawable.setAlpha(alpha);
			}
		}
	}
}

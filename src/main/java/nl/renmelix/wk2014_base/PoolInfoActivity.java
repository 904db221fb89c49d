/*
 * Downloads an HTML info page in the user's language and shows it as styled text. onCreate finds
 * the text view, then onPostCreate sets the title, builds the URL and queues a GET request with
 * Volley. The response handler turns the HTML into spans, restyles bullet points and sets the
 * text. poolInfoLanguage picks the language part of the URL.
 */
package nl.renmelix.wk2014_base;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.List;

import nl.renmelix.activity.StandardActivity;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.utils.UIUtils;

import org.apache.commons.lang3.StringUtils;

public class PoolInfoActivity extends StandardActivity
{
	private static final String TAG = LogUtils.makeLogTag(PoolInfoActivity.class);

	public static Intent newIntent(final Context context) {
		return new Intent(context, PoolInfoActivity.class);
	}

	public static void show(final Context context) {
		context.startActivity(newIntent(context));
	}
	
	/**
	 * Set in onCreate and only written later, from the response callback.
	 */
	private TextView textView;
	
	private RequestQueue queue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.textView = findViewById(R.id.textView);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setToolbarTitle(getString(R.string.info_menu_label));
		// For example, with language "nl" the URL is the cloud URL followed by
		// "/pool_info/nl.html?t=3".
		final String infoUrl = String.format("%s/pool_info/%s.html?t=3", CommonDataManager.getInstance().cloudUrl(), poolInfoLanguage());
		// A new queue is created each time onPostCreate runs, and stopped in onDestroy.
		queue = Volley.newRequestQueue(this);
		
		// Resolved once, before the request is sent, and captured by the response listener for the
		// bullet color.
		final int bulletColor = UIUtils.getColorForAttribute(this, android.R.attr.textColorPrimary);
		
		final Request<String> request = new StringRequest(Request.Method.GET, infoUrl, new Response.Listener<String>() {
														@Override
														public void onResponse(String response) {
															// API 24 and later use the compact HTML mode; older
															// releases use the one-argument fromHtml.
															final Spanned spanned = Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(response, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(response);
															// Copied into a builder because the spans have to be
															// removed and replaced.
															final SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);
															final int textLength = ssb.length();
															final BulletSpan[] spans = ssb.getSpans(0, textLength, BulletSpan.class);
															// Every bullet span is removed. Only on API 28 and
															// later is it replaced, by a bullet with a 16dp gap,
															// the primary text color and a 3dp radius, over the
															// same range. Below 28 the items show no bullet
															// marks.
															for (final BulletSpan span : spans) {
																final int start = ssb.getSpanStart(span);
																final int end = ssb.getSpanEnd(span);
																ssb.removeSpan(span);
																if (Build.VERSION.SDK_INT >= 28) {
																	ssb.setSpan(new BulletSpan(UIUtils.dip(PoolInfoActivity.this, 16), bulletColor, UIUtils.dip(PoolInfoActivity.this, 3)), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
																}
															}
															textView.setText(ssb);
														}
													}, new Response.ErrorListener() {
														@Override
														public void onErrorResponse(VolleyError error) {
															showMessageWhenError.onCallback(error);
														}
													});
		queue.add(request);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (queue != null) {
			queue.stop();
		}
	}
	
	@Override
	protected void setContentLayout() {
		setContentView(R.layout.activity_info);
	}

	/**
	 * Takes the locale's language, cut at the first "-", and uses it if it is in poolLangs;
	 * otherwise it falls back to "en". For example, "fr" with poolLangs [nl, en] gives "en".
	 */
	private static String poolInfoLanguage() {
		final List<String> poolLangs = CommonDataManager.getInstance().poolLangs();
		final String languageCode = StringUtils.substringBefore(FootballApplication.getApplication().getResources().getConfiguration().locale.getLanguage(), "-");
		return poolLangs.contains(languageCode) ? languageCode : "en";
	}
	
}

/*
 * Shows live commentary for one match as a web page, under a native header with team icons, score
 * and a status caption. The language and match data arrive as intent extras or saved state. The
 * WebView is configured in onCreate, and the page URL is built and loaded in onPostCreate, once
 * the views and data are ready. While the activity is resumed, a local broadcast receiver for
 * live-match updates refreshes the header from the content provider. For updates flagged as coming
 * from the background, it also asks the page to refresh through its JavaScript refresh() function.
 * doRefresh likewise calls that function before handing over to the base refresh flow.
 */
package nl.renmelix.wk2014_base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import nl.renmelix.activity.StandardActivity;
import nl.renmelix.adapters.MatchItemDataProvider;
import nl.renmelix.contentproviders.MatchContentProvider;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.utils.Callback;
import nl.renmelix.utils.ImageLoaderUtils;
import nl.renmelix.utils.LogUtils;

import org.apache.commons.lang3.StringUtils;

public class CommentaryActivity extends StandardActivity {
    private static final String TAG = LogUtils.makeLogTag(CommentaryActivity.class);

    private static final String KEY_LANGUAGE = "lang";
    private String lang;
    private static final String KEY_MATCH_INFO = "matchinfo";
    /**
     * Static, so one provider instance is shared by every instance of this activity.
     */
    private static final MatchContentProvider contentProvider = new MatchContentProvider();
    private MatchItemDataProvider matchItemDataProvider;
    private WebView myWebView;

    private ImageView mIcon1;
    private TextView mStand1;
    private TextView mStandDelimiter;
    private ImageView mIcon2;
    private TextView mStand2;
    private TextView mWs;

    private MenuItem refreshItem;

    /**
     * The extras use the same keys that onSaveInstanceState writes and readBundle reads.
     */
    public static Intent newIntent(Context context, String lang, final MatchItemDataProvider dataProvider) {
        Intent intent = new Intent(context, CommentaryActivity.class);
        intent.putExtra(KEY_LANGUAGE, lang);
        intent.putExtra(KEY_MATCH_INFO, dataProvider);

        return intent;
    }

    public static void show(Context context, String lang, final MatchItemDataProvider dataProvider) {
        context.startActivity(newIntent(context, lang, dataProvider));
    }

    /**
     * Both values are needed again after recreation, because onPostCreate builds the page URL from
     * them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_LANGUAGE, lang);
        outState.putParcelable(KEY_MATCH_INFO, matchItemDataProvider);
    }

    @Override
    protected void readBundle(Bundle bundle) {
        lang = bundle.getString(KEY_LANGUAGE);
        matchItemDataProvider = bundle.getParcelable(KEY_MATCH_INFO);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myWebView = findViewById(R.id.webview);
        mIcon1 = findViewById(R.id.icon1);
        mIcon2 = findViewById(R.id.icon2);
        mStand1 = findViewById(R.id.stand1);
        mStand2 = findViewById(R.id.stand2);
        mStandDelimiter = findViewById(R.id.standDelimiter);
        mWs = findViewById(R.id.wsLabel);

        myWebView.setBackgroundColor(getColor(R.color.colorBackground));

        WebSettings webSettings = myWebView.getSettings();

        // JavaScript must stay enabled, because doRefresh and updateData drive the page through
        // evaluateJavascript("refresh();").
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Lays the page out at its own viewport width, zoomed out to fit the screen; pinch zoom
        // works while the on-screen zoom buttons stay hidden.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setDefaultTextEncodingName("utf-8");
    }

    @Override
    public void doRefresh(final Callback<Throwable> doRefreshCallback) {
        // The result of the script is ignored (null callback), and the base refresh continues
        // without waiting for the page.
        myWebView.evaluateJavascript("refresh();", null);
        super.doRefresh(doRefreshCallback);
     }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        boolean blurIcons = CommonDataManager.getInstance().shouldBlurIcons();
        String appVersion = Preferences.getAppVersion(this);
        String bundle = getApplicationContext().getPackageName();
        String baseUrl = CommonDataManager.getInstance().commUrl();
        // The page receives 1 when the system is in night mode and 0 otherwise.
        int dark = ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) ? 1 : 0;

        // Example: with lang "nl" and match id 42, the query starts "?lang=nl&mid=42&os=Android"
        // and ends with the version, the package name and the dark flag.
        String url = String.format("%s?lang=%s&mid=%s&os=Android&version=%s&bundle=%s&dark=%s", baseUrl, lang, matchItemDataProvider.matchId, appVersion, bundle, dark);

        // The progress shown here is hidden in onPageCommitVisible, once the loaded page's content
        // is first ready to draw.
        showProgress();
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // hide the progress dialog
                hideProgress(false);
            }
        });

        myWebView.loadUrl(url);

        // The icons are set only here; updateData changes only the scores and the caption, not the
        // icons.
        ImageLoaderUtils.displayTeamIcon(matchItemDataProvider.t1_logo, mIcon1, blurIcons);
        ImageLoaderUtils.displayTeamIcon(matchItemDataProvider.t2_logo, mIcon2, blurIcons);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_commentary);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // Kept for getRefreshItem; it stays null until the options menu has been created.
        refreshItem = menu.findItem(R.id.refresh);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected MenuItem getRefreshItem() {
        return refreshItem;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home leaves the screen the same way the back button does.
            super.onBackPressed();
        }
        else if (id == R.id.refresh) {
            onRefresh(true, showMessageWhenError);
        }

        // Returns true for every item, so unrecognised ids are consumed as well.
        return true;
    }

    /**
     * Example: a live match with minuteInfo set shows the minute in the secondary caption style;
     * otherwise ws is shown in the normal caption style and hidden when empty.
     */
    private void updateData(boolean updateWebView) {
        contentProvider.updateLiveMatch(matchItemDataProvider);

        if(matchItemDataProvider.live) {
            mStand1.setTextAppearance(R.style.TextAppearance_Football_MatchLiveScoreLabel);
            mStand2.setTextAppearance(R.style.TextAppearance_Football_MatchLiveScoreLabel);
            mStandDelimiter.setTextAppearance(R.style.TextAppearance_Football_MatchLiveScoreLabel);
        }
        else {
            mStand1.setTextAppearance(R.style.TextAppearance_Football_MatchScoreLabel);
            mStand2.setTextAppearance(R.style.TextAppearance_Football_MatchScoreLabel);
            mStandDelimiter.setTextAppearance(R.style.TextAppearance_Football_MatchScoreLabel);
        }
        if(!matchItemDataProvider.live || StringUtils.isEmpty(matchItemDataProvider.minuteInfo)) {
            mWs.setText(matchItemDataProvider.ws);
            mWs.setTextAppearance(R.style.TextAppearance_Football_Caption);
            mWs.setVisibility(StringUtils.isEmpty(matchItemDataProvider.ws) ? View.GONE : View.VISIBLE);
        }
        else {
            mWs.setText(matchItemDataProvider.minuteInfo);
            mWs.setTextAppearance(R.style.TextAppearance_Football_Caption_Secondary);
            mWs.setVisibility(View.VISIBLE);
        }

        String score1 = matchItemDataProvider.normalizedScore1();
        String score2 = matchItemDataProvider.normalizedScore2();
        mStand1.setText(score1);
        mStand2.setText(score2);

        // When both scores are empty, the delimiter turns INVISIBLE, which keeps its space, and
        // each score field shows the dash string instead.
        if(!StringUtils.isEmpty(score1) || !StringUtils.isEmpty(score2)) {
            mStandDelimiter.setVisibility(View.VISIBLE);
        }
        else {
            mStandDelimiter.setVisibility(View.INVISIBLE);
            mStand1.setText(getString(R.string.streepje));
            mStand2.setText(getString(R.string.streepje));
        }

        // Only broadcasts flagged as coming from the background pass true; onResume passes false.
        if(updateWebView) {
            myWebView.evaluateJavascript("refresh();", null);
        }

        // Perform force dark
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            boolean isDarkTheme =
                    (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            // Force dark is turned on when the system is in night mode and the WebView supports
            // it; this is checked on every update.
            if(isDarkTheme) {
                WebSettingsCompat.setForceDark(myWebView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the header each time the screen comes back to the foreground; this covers
        // broadcasts missed while paused.
        updateData(false);
        // Registered here and removed in onPause, so updates are received only while the activity
        // is resumed.
        LocalBroadcastManager.getInstance(FootballApplication.getContext()).registerReceiver(onRefreshReceiver,
                new IntentFilter("ON_UPDATE_LIVE_MATCHES"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(FootballApplication.getContext()).unregisterReceiver(onRefreshReceiver);
    }

    private final BroadcastReceiver onRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // pass extra to indicate if the data receive is triggered from background or not
            boolean fromBackground = intent.getBooleanExtra("fromBackground", false);
            // A missing extra counts as false, so the header updates but the page is not
            // refreshed.
            updateData(fromBackground);
        }
    };

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        // Reports that the page can still scroll up once it is more than 10 pixels from the top;
        // from 0 to 10 it reports false.
        return myWebView.getScrollY() > 10;
    }
}

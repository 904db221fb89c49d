/*
 * Lazily created singleton that fetches period results and then live results through
 * CommonDataManager.fetchCommon, using the cloud URL from its versions data. Both data objects are
 * created once and reused for every fetch.
 */
package nl.renmelix.data;

import android.content.Context;
import android.content.Intent;

import nl.renmelix.state.FetchCallBack;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.FootballApplication;

public class LiveDataManager {
    private static final String TAG = LogUtils.makeLogTag(LiveDataManager.class);

    /**
     * Cache lifetimes in milliseconds handed to fetchCommon: ten seconds for live results, one
     * hour for period results.
     */
    private static final int TEN_SECONDS = 10 * 1000;
    private static final int MINUTE = 60 * 1000;
    private static final int HOUR = 60 * MINUTE;
    private static Context context;
    private static LiveDataManager Instance = null;

    public static synchronized LiveDataManager getInstance() {
        if (Instance == null) {
            Instance = new LiveDataManager(FootballApplication.getContext());
        }
        return Instance;
    }

    private LiveDataManager(Context context) {
        LiveDataManager.context = context.getApplicationContext();
    }

    public void fetchData(final boolean fromBackground, FetchCallBack onFetch) {
        final CommonDataManager dataManager = CommonDataManager.getInstance();
        String cloudurl = dataManager.versionsData().cloudUrl();

        final PeriodResultData periodResultData = getPeriodResultData();
        final LiveResultData liveResultData = getLiveResultData();

        // Period results first, then the live results with an update broadcast
        dataManager.fetchCommon(cloudurl, periodResultData, HOUR, true,
                (error, results) -> {
                    Intent intent = new Intent("ON_UPDATE_LIVE_MATCHES");
                    // The caller's fromBackground flag travels in the intent passed to the live
                    // fetch.
                    intent.putExtra("fromBackground", fromBackground);
                    dataManager.fetchCommon(cloudurl, liveResultData, TEN_SECONDS, true, intent, onFetch);
                });
    }

    private LiveResultData liveResultData;
    private PeriodResultData periodResultData;

    /**
     * Created on first use and reused afterwards; the name given becomes its data name.
     */
    public LiveResultData getLiveResultData() {
        if (liveResultData == null) {
            liveResultData = new LiveResultData("compressed-liveresultaten");
        }
        return liveResultData;
    }

    public PeriodResultData getPeriodResultData() {
        if (periodResultData == null) {
            periodResultData = new PeriodResultData("periodresultaten");
        }
        return periodResultData;
    }


}

/*
 * Keeps one shared instance that builds smart-banner AdViews, caches one per caller-given id, and
 * decides when to load a full-screen interstitial. The interstitial decision uses a counter kept
 * in the default SharedPreferences. Each showInterstitial call that the application allows reads
 * that counter, increments it and writes it back, and only some counts, relative to the configured
 * ad frequency, trigger a load. The interstitial object is created once and reused, and its
 * listener shows the ad as soon as a load completes.
 */
package nl.renmelix.wk2014_base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Map;

import nl.renmelix.data.CommonDataManager;
import nl.renmelix.utils.LogUtils;

public class AdManager {

    private Map<Integer, AdView> adViews = new HashMap<>();
    private InterstitialAd interstitial;
    private static final String TAG = LogUtils.makeLogTag(AdManager.class);
    /**
     * Created lazily by adInstance; every caller shares its banner cache and interstitial.
     */
    private static AdManager instance;
    /**
     * Holds the value last written by updateAdCounter; showInterstitial reads it right after that
     * update.
     */
    private Integer adCounter;
    private static final String KEY_AD_COUNTER = "ad_counter";

    public static AdManager adInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Repeated calls with the same id return the cached AdView, so its first context and first
     * load stand and later calls do not reload it.
     */
    public AdView createBannerAd(Context context, int bannerAdId) {
        if (!adViews.containsKey(bannerAdId)) {
            // Built on the application context, so the cached view keeps no reference to the
            // calling activity.
            AdView adView = new AdView(context.getApplicationContext());
            AdSize adSize = AdSize.SMART_BANNER;
            adView.setAdSize(adSize);
            adView.setAdUnitId(context.getString(R.string.admob_pub_id_banner));
            adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            adViews.put(bannerAdId, adView);
            loadAd(adView);
        }
        return adViews.get(bannerAdId);
    }

    public void loadAd(AdView adView) {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("01C979D2F8BF82A6A393BC930C8A9B43")
                .addTestDevice("5F23F80A43AB7D3FAADAAB2E2B185D7D").build();
        adView.loadAd(adRequest);
    }

    /**
     * commit writes synchronously, so the next read in updateAdCounter sees this value.
     */
    private void updateAdCounterSharedPreference(Context context, Integer adCounter) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = sharedPrefs.edit();
        prefEditor.putInt(KEY_AD_COUNTER, adCounter);
        LogUtils.LOGD(TAG, "adCounter: " + adCounter);
        prefEditor.commit();
    }

    private Integer getAdCounterSharedPreference(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getInt(KEY_AD_COUNTER, 0);
    }

    /**
     * Reads the stored value rather than the field, so the count survives process restarts; with
     * nothing stored it starts from 0 and the first call yields 1.
     */
    private void updateAdCounter(Context context) {
        adCounter = getAdCounterSharedPreference(context);
        adCounter++;
        updateAdCounterSharedPreference(context, adCounter);
    }

    public void showInterstitial(Context context) {
        FootballApplication footballApplication = (FootballApplication) context.getApplicationContext();
        // When the application says no interstitial should show, the counter is not advanced
        // either.
        if(footballApplication.shouldShowInterstitial()) {
            updateAdCounter(footballApplication);
            int adFreq = CommonDataManager.getInstance().getAdFrequency();
            // Each cycle of adFreq calls loads one interstitial. With adFreq 5, counts 2, 7 and 12
            // load one; with adFreq 2, counts 1, 3 and 5 do; with adFreq 1, every count does. An
            // adFreq of 0 throws ArithmeticException.
            if(adCounter % adFreq == (adFreq <= 2 ? adFreq - 1 : 2)) {
                // Created once on the application context; later qualifying calls reuse it and its
                // listener and only issue a new load.
                if(interstitial == null) {
                    interstitial = new InterstitialAd(footballApplication);
                    // Set the ad unit ID.
                    interstitial.setAdUnitId(footballApplication.getString(R.string.admob_pub_id));
                    // set the ad listener.
                    interstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            // The ad is shown from the load callback, whenever loading finishes,
                            // not when showInterstitial returns.
                            if (interstitial.isLoaded()) {
                                interstitial.show();
                            }
                        }
                    });
                }

                AdRequest interstitialRequest = new AdRequest.Builder()
                        .addTestDevice("01C979D2F8BF82A6A393BC930C8A9B43")
                        .addTestDevice("5F23F80A43AB7D3FAADAAB2E2B185D7D").build();
                interstitial.loadAd(interstitialRequest);
            }
        }
    }
}

/*
 * Keeps the app's global state in one place. The static instance is set at the start of onCreate
 * and read by the static accessors. onCreate then runs its steps in this order: notification
 * channels, preference defaults and validation, choosing the start competition, restoring the live
 * area and team, registering for push, and a first refresh whose errors are only logged. Area and
 * team setters also write to Preferences, but competition and season live only in memory and are
 * chosen again at each launch. onError and onMessage show a snackbar when given a view and a toast
 * otherwise.
 */
package nl.renmelix.wk2014_base;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.LiveDataManager;
import nl.renmelix.data.SharedPreferencesSettings;
import nl.renmelix.utils.Callback;
import nl.renmelix.utils.ListUtils;
import nl.renmelix.utils.LogUtils;

/**
 * The application: holds the competition, season, live area and team the user has selected, starts
 * the data on launch and shows messages and errors for the screens.
 */
public class FootballApplication extends Application {
    private static final String TAG = LogUtils.makeLogTag(FootballApplication.class);

    /**
     * Set in onCreate; getApplication, getContext and checkInternetConnection depend on onCreate
     * having run first.
     */
    private static FootballApplication instance;

    /**
     * Competition and season are not persisted; selectStartCompetition picks them at launch. Area
     * and team are restored from Preferences in onCreate.
     */
    private String selectedCompetition;
    private String selectedSeason;
    private String selectedArea;
    private String selectedTeam;

    public static FootballApplication getApplication() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static boolean checkInternetConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both end in false.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True once the competitions are known, from the shipped data or the network.
     */
    public static boolean isDataAvailable() {
        return !CommonDataManager.getInstance().competitionsInfo().allCids().isEmpty();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the other steps, so any static accessor used while they run sees this
        // instance.
        instance = this;
        FirebaseApp.initializeApp(this);
        createNotificationChannels();

        CommonDataManager data = CommonDataManager.getInstance();
        Preferences.setDefaultNotifications(this);
        Preferences.validatePreferredCompetitions(this);
        // Validation runs before selectStartCompetition because that method reads the preferred
        // competitions.
        Preferences.validatePreferenceTeams(this, data.includeMen(), data.includeYouth(), data.includeWomen());
        selectStartCompetition(data);
        selectedArea = Preferences.getLastSelectedLiveArea(this);
        selectedTeam = Preferences.getLastSelectedTeam(this);
        // The bells may have changed since the token was registered.
        FCMMessageService.registerForFCM(this, SharedPreferencesSettings.registeredPushToken());

        // At launch there is no screen to show an error on, so failures are only logged.
        refreshLive(false, error -> {
            if (error != null) {
                LogUtils.LOGE(TAG, error.getMessage(), error);
            }
        });
    }

    /**
     * The channels that push messages name in android_channel_id: scores, and starts and ends of
     * matches.
     */
    private void createNotificationChannels() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        manager.createNotificationChannel(new NotificationChannelCompat.Builder("score", NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(getString(R.string.channel_score)).build());
        manager.createNotificationChannel(new NotificationChannelCompat.Builder("start_end", NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(getString(R.string.channel_start_end)).build());
    }

    /**
     * The start competition of the app's config is shown once per app version, which also seeds
     * the live competitions; after that the competition shown last.
     */
    private void selectStartCompetition(CommonDataManager data) {
        // Trace: startComp "X" not yet used selects "X", marks it used and seeds the live
        // competitions. If "X" was already used, the first preferred competition wins. With no
        // preferred ones the selection stays "X". A null startComp and an empty preferred list
        // leave nothing selected.
        String cid = data.startComp();
        if (cid == null || Preferences.didAlreadyUseStartupCompetition(this, cid)) {
            List<String> preferred = Preferences.getPreferredCompetitions(this);
            if (!preferred.isEmpty()) {
                cid = preferred.get(0);
            }
        } else {
            Preferences.setDidStartupCompetition(this, cid);
            Preferences.initPreferredLiveCompetitions(this);
        }
        if (cid != null) {
            // The season is always the competition's current one.
            setSelectedCompetition(cid, data.competitionsInfo().currentSid(cid));
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only fires when all of the app's UI is hidden; the data manager is told first, then
        // local receivers get ON_APP_BACKGROUNDED.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            CommonDataManager.getInstance().onAppBackgrounded();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ON_APP_BACKGROUNDED"));
        }
    }

    /**
     * Refreshes the versions and the data whose versions changed, then the live results.
     */
    public void refreshLive(boolean fromBackground, Callback<Throwable> callback) {
        // The live fetch starts only after the refresh ends, whether or not it failed. The live
        // error takes precedence: if the refresh fails and the live fetch succeeds, the callback
        // gets the refresh error.
        CommonDataManager.getInstance().refresh(refreshError ->
                LiveDataManager.getInstance().fetchData(fromBackground, (error, data) ->
                        callback.onCallback(error != null ? error : refreshError)));
    }

    public void onMessage(String message, View view) {
        if (view != null) {
            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Network failures get the app's own message; others their (translated) message.
     */
    public void onError(Throwable throwable, View view) {
        String message = throwable.getLocalizedMessage();
        // A VolleyError gets the connection message even when it has a message of its own; so does
        // any error with a null or empty message.
        if (throwable instanceof VolleyError || StringUtils.isEmpty(message)) {
            message = getString(R.string.error_connection);
        }
        onMessage(message, view);
    }

    public boolean shouldShowAdBanner() {
        // The ad type is a string of letters checked independently, so "bf" enables both banner
        // and interstitial.
        return CommonDataManager.getInstance().getAdType().contains("b");
    }

    public boolean shouldShowInterstitial() {
        return CommonDataManager.getInstance().getAdType().contains("f");
    }

    /**
     * The user's country as lower case code, as competition areas are written, or null.
     */
    public String getMainCountry() {
        String country = getResources().getConfiguration().locale.getCountry();
        // Locale.ROOT keeps the lowercasing independent of the user's language, e.g. "NL" becomes
        // "nl"; an empty country gives null.
        return StringUtils.isEmpty(country) ? null : country.toLowerCase(Locale.ROOT);
    }

    public Drawable getDefaultCometitionLogo() {
        return getDrawable(R.drawable.ic_action_competitions);
    }

    public String getSelectedArea() {
        return selectedArea;
    }

    public void setSelectedArea(String area) {
        selectedArea = area;
        Preferences.setLastSelectedLiveArea(this, area);
    }

    public String getSelectedCompetition() {
        return selectedCompetition;
    }

    public String getSelectedSeason() {
        return selectedSeason;
    }

    public void setSelectedCompetition(String cid, String sid) {
        selectedCompetition = cid;
        // Competition and season must be set as a pair, since the season belongs to the
        // competition.
        selectedSeason = sid;
    }

    public String getSelectedTeam() {
        return selectedTeam;
    }

    public void setSelectedTeam(String tid) {
        selectedTeam = tid;
        Preferences.setLastSelectedTeam(this, tid);
        // The preferred teams are copied before insertHead puts the new team first, then the
        // result is saved back.
        List<String> teams = new ArrayList<>(Preferences.getPreferredTeams(this));
        ListUtils.insertHead(teams, tid);
        Preferences.setPreferredTeams(this, teams);
    }

    /**
     * The first active pool season, with its competition.
     */
    public String getSelectedPoolSeason() {
        List<String> sids = CommonDataManager.getInstance().getPoolSeasons();
        // Null when there are no pool seasons.
        return sids.isEmpty() ? null : sids.get(0);
    }

    public String getSelectedPoolCompetition() {
        String sid = getSelectedPoolSeason();
        // Null when there is no pool season; otherwise the competition that owns it.
        return sid == null ? null : CommonDataManager.getInstance().competitionsInfo().cidForSid(sid);
    }
}

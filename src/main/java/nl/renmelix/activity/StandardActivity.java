/*
 * Base activity that screens extend to share data plumbing, toolbar imagery, navigation and
 * refresh behaviour. Fragments reach activity-owned data through ActivityState, which finds the
 * hosting StandardActivity and calls its index-based hooks. Local broadcasts drive updates: the
 * backgrounded receiver lives from onCreate to onDestroy, while the version-data and live-match
 * receivers are registered only between onResume and onPause. The header image loads through
 * Glide, and its source is saved across recreation so a tap can open it full screen. Refreshes run
 * through onRefresh, which can animate a refresh menu item, and a main-thread handler can delay a
 * progress Loader so that short loads never show it.
 */
package nl.renmelix.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.CompetitionsInfo;
import nl.renmelix.data.LiveDataManager;
import nl.renmelix.data.LiveResultData;
import nl.renmelix.data.UpdateResult;
import nl.renmelix.state.FetchCallBack;
import nl.renmelix.state.FragmentState;
import nl.renmelix.state.RankingsState;
import nl.renmelix.utils.Callback;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.utils.PoolUtils;
import nl.renmelix.utils.UIUtils;
import nl.renmelix.wk2014_base.FifaRankingActivity;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.ImageActivity;
import nl.renmelix.wk2014_base.LiveActivity;
import nl.renmelix.wk2014_base.PoolSchemaActivity;
import nl.renmelix.wk2014_base.Preferences;
import nl.renmelix.wk2014_base.R;
import nl.renmelix.wk2014_base.SchemaActivity;
import nl.renmelix.wk2014_base.SelectCompetitionActivity;
import nl.renmelix.wk2014_base.SelectTeamActivity;
import nl.renmelix.wk2014_base.TeamActivity;

import org.apache.commons.lang3.StringUtils;

import static nl.renmelix.utils.LogUtils.LOGD;
import static nl.renmelix.utils.LogUtils.LOGE;
import static nl.renmelix.utils.UIUtils.createTitleWithSubTitle;
import static org.apache.commons.lang3.StringUtils.capitalize;

public abstract class StandardActivity extends BaseActivity {
    /**
     * Parcelable fragment state that holds only a page index. Each call looks up the fragment's
     * hosting StandardActivity and delegates to its index hooks while that activity is active.
     * Otherwise it returns a neutral result: -1 for the hash, a null callback for fetch, or null
     * data.
     */
    public static class ActivityState<T> implements FragmentState<T> {

        int index;

        public ActivityState(int index) {
            this.index = index;
        }

        /**
         * Reads the single int that writeToParcel writes, so the two must keep the same order and
         * content if fields are added.
         */
        private ActivityState(Parcel in) {
            index = in.readInt();
        }

        /**
         * Uses the raw type because a Parcelable creator cannot carry the generic parameter T; a
         * restored state has only its index back.
         */
        public static final Parcelable.Creator<ActivityState> CREATOR = new Parcelable.Creator<ActivityState>() {
            @Override
            public ActivityState createFromParcel(Parcel in) {
                return new ActivityState(in);
            }

            @Override
            public ActivityState[] newArray(int size) {
                return new ActivityState[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(index);
        }

        /**
         * Equality and hash depend only on the index, so two states for the same page compare
         * equal whatever their type argument.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ActivityState that = (ActivityState) o;
            return index == that.index;
        }

        @Override
        public int hashCode() {
            return Objects.hash(index);
        }

        /**
         * Defaults to the activity's getHashForIndex, which returns the index itself unless a
         * subclass overrides it. For example, index 2 on an active activity gives 2. It returns -1
         * when the fragment is null, is hosted by some other activity, or the host is not active.
         */
        @Override
        public int hashForState(Fragment fragment) {
            if (fragment != null) {
                FragmentActivity activity = fragment.getActivity();
                if (activity instanceof StandardActivity) {
                    final StandardActivity myActivity = (StandardActivity) activity;
                    if (myActivity.isActive()) {
                        return myActivity.getHashForIndex(index);
                    }
                }
            }
            return -1;
        }

        /**
         * When no active StandardActivity hosts the fragment, the callback still fires, with null,
         * so the caller is not left waiting.
         */
        @Override
        public void fetch(Fragment fragment, FetchCallBack callBack) {
            if (fragment != null) {
                FragmentActivity activity = fragment.getActivity();
                if (activity instanceof StandardActivity) {
                    final StandardActivity myActivity = (StandardActivity) activity;
                    if (myActivity.isActive()) {
                        myActivity.fetchForIndex(fragment, index, callBack);
                        return;
                    }
                }
            }
            callBack.onCallback(null);
        }

        /**
         * The result is cast unchecked to T, so a subclass returning the wrong type fails only
         * where the caller uses the value, not here.
         */
        @Override
        public T getData(Fragment fragment, Object... args) {
            if (fragment != null) {
                FragmentActivity activity = fragment.getActivity();
                if (activity instanceof StandardActivity) {
                    final StandardActivity myActivity = (StandardActivity) activity;
                    if (myActivity.isActive()) {
                        return (T) myActivity.getDataForIndex(fragment, index, args);
                    }
                }
            }
            return null;
        }

        @Override
        public int pageIndex() {
            return index;
        }
    }

    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = LogUtils.makeLogTag(StandardActivity.class);

    /**
     * Last source given to setToolbarImage, together with its cache signature. Both are saved in
     * onSaveInstanceState and restored in readBundle so a header tap can still open the image
     * after recreation.
     */
    private String mToolbarImageUri;
    private String mToolbarImageSignature;

    /**
     * Zero means the text already in the empty-view layout is kept; setupEmptyView overwrites it
     * only for a non-zero resource.
     */
    protected int emptyTitleResId = 0;
    protected int emptyDescriptionResId = 0;
    protected ImageView mImageView;
    /**
     * Favorite icons are loaded on first use by updateFavoriteButton and then reused.
     */
    private Drawable mDrawableFavoriteOn;
    private Drawable mDrawableFavoriteOff;
    private View mEmptyView;
    /**
     * Handler on the main looper, used to post mLoaderRunner with a delay and to cancel it.
     */
    private Handler mLoaderHandler;
    private ImageView mFavoriteButton;
    private boolean mLoading;

    /**
     * When true, the header image is shown or hidden by the load outcome, the toolbar inset
     * follows it, and no placeholder is set.
     */
    protected boolean autoToolbarAvatarImage() {
        return false;
    }

    /**
     * Subclasses return true to make updateFavoriteButton show the favorite button; with false it
     * stays hidden.
     */
    protected boolean hasFavorite() {
        return false;
    }

    /**
     * Selects which of the two favorite icons updateFavoriteButton shows; it is read only when
     * hasFavorite is true.
     */
    protected boolean isFavorite() {
        return false;
    }

    /**
     * Gate for onHeaderImageClicked; returning false stops the header tap from opening the
     * full-screen image.
     */
    protected boolean isToolbarImageDetailEnabled() {
        return true;
    }

    /**
     * Shows a message only when the result carries one and the activity is still active, so
     * results that arrive late after leaving the screen stay silent.
     */
    protected void onUpdateResultMessage(UpdateResult updateResult) {
        if (updateResult.hasMessage() && isActive()) {
            showMessage(updateResult.localizedErrorMessage());
        }
    }

    protected void showMessage(String message) {
        FootballApplication.getApplication().onMessage(message, findViewById(R.id.main_content));
    }

    /**
     * The default only refreshes the bottom-bar live badge. Overrides should call super to keep
     * the badge current, and fromBackground is unused here.
     */
    protected void onUpdateLiveData(LiveResultData data, boolean fromBackground) {
        updateLiveBadge(data);
    }

    protected void onUpdateVersionData() {
        updatePoolMenuItemVisibility();
    }

    /**
     * Records when the app went to the background; onResume resets it to zero.
     */
    protected void onAppBackgrounded() {
        backgroundedSince = System.currentTimeMillis();
    }

    /**
     * Zero means not backgrounded since the last resume, which always gives false. Otherwise the
     * elapsed time must strictly exceed millis: backgrounded at 10000, now 16000, millis 5000
     * gives 6000 > 5000, so true.
     */
    public boolean hasBeenOnBackground(long millis) {
        return backgroundedSince == 0 ? false : System.currentTimeMillis() - backgroundedSince > millis;
    }

    /**
     * Registered in onCreate rather than onResume so it still receives the broadcast while the
     * activity is paused, which is when backgrounding happens.
     */
    private BroadcastReceiver onAppBackgrounded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAppBackgrounded();
        }
    };
    /**
     * Active only while resumed; a version-data change then re-evaluates whether the pool tab may
     * be shown.
     */
    private BroadcastReceiver onRefreshVersionData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onUpdateVersionData();
        }
    };
    /**
     * Reads the current data from LiveDataManager instead of the intent; the only extra used is
     * fromBackground, which defaults to false.
     */
    private BroadcastReceiver onRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean fromBackground = intent.getBooleanExtra("fromBackground", false);
            onUpdateLiveData(LiveDataManager.getInstance().getLiveResultData(), fromBackground);
        }
    };

    /**
     * A null throwable means success and is ignored. Errors are logged and reported through the
     * application against the main content view, but only while the activity is active.
     */
    public Callback<Throwable> showMessageWhenError = (t) -> {
        if (t != null && isActive()) {
            LOGE(TAG, t.getMessage(), t);
            FootballApplication.getApplication().onError(t, findViewById(R.id.main_content));
        }
    };
    /**
     * Millisecond timestamp of the last background event, or 0 when none has happened since the
     * last resume.
     */
    private long backgroundedSince = 0;

    /**
     * The keys written here must match those read in readBundle.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("toolbarImageUri", mToolbarImageUri);
        outState.putString("toolbarImageSignature", mToolbarImageSignature);
    }

    /**
     * Restores the header-image source saved by onSaveInstanceState so onHeaderImageClicked keeps
     * working after recreation.
     */
    @Override
    protected void readBundle(@NonNull Bundle savedInstanceState) {
        super.readBundle(savedInstanceState);
        mToolbarImageUri = savedInstanceState.getString("toolbarImageUri");
        mToolbarImageSignature = savedInstanceState.getString("toolbarImageSignature");
    }

    /**
     * Views are looked up after super.onCreate. Each may be missing from a given layout, which is
     * why every field set here is null-checked wherever it is used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoaderHandler = new Handler(Looper.getMainLooper());
        mEmptyView = findViewById(android.R.id.empty);
        mImageView = findViewById(R.id.header_image);
        if (mImageView != null) {
            mImageView.setOnClickListener((v) -> {
                onHeaderImageClicked();
            });
        }
        // The button starts hidden until updateFavoriteButton decides. A click toggles first and
        // then redraws, so the icon shows the new state.
        mFavoriteButton = findViewById(R.id.favorite_button);
        if (mFavoriteButton != null) {
            mFavoriteButton.setVisibility(View.GONE);
            mFavoriteButton.setOnClickListener((v) -> {
                toggleCurrentAsFavorite();
                updateFavoriteButton();
            });
        }
        // Paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(onAppBackgrounded, new IntentFilter("ON_APP_BACKGROUNDED"));
    }

    /**
     * Resolves a dynamic link from the intent and reads its query. For ...?pid=a&pid=b only "a",
     * the first value, is used, and an empty pid is ignored. Both listeners are bound to this
     * activity, so the Tasks API drops them once the activity stops. Failures are only logged as
     * warnings.
     */
    protected void handleDynamicLink(Intent intent) {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        if (pendingDynamicLinkData != null) {
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            if (deepLink != null) {
                                try {
                                    Map<String, List<String>> parts = PoolUtils.splitQuery(deepLink);
                                    if (parts.containsKey("pid")) {
                                        List<String> pids = parts.get("pid");
                                        if (pids != null && pids.size() > 0) {
                                            String pid = pids.get(0);
                                            if (StringUtils.isNotEmpty(pid)) {
                                                onPoolInvitation(pid);
                                            }
                                        }
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    LOGE(TAG, e.getMessage(), e);
                                }
                            }
                        }
                    }
                })
                .addOnFailureListener(this, (e) -> LogUtils.LOGW(TAG, e.getMessage(), e));
    }

    /**
     * No-op hook that subclasses override to act on a pool invitation id taken from a dynamic
     * link.
     */
    protected void onPoolInvitation(String pid) {
    }

    /**
     * Fills the title and description only when the view exists and a non-zero resource id was
     * set; otherwise the layout text stays.
     */
    protected void setupEmptyView(View emptyView) {
        TextView emptyTitle = emptyView.findViewById(R.id.empty_title);
        if (emptyTitle != null && emptyTitleResId != 0)
            emptyTitle.setText(getResources().getString(emptyTitleResId));

        TextView emptyDescription = emptyView.findViewById(R.id.empty_description);
        if (emptyDescription != null && emptyDescriptionResId != 0)
            emptyDescription.setText(getResources().getString(emptyDescriptionResId));

    }

    public String getToolbarImageUri() {
        return mToolbarImageUri;
    }

    /**
     * Opens ImageActivity with a shared-element transition named "transistionImage" and says
     * whether the header is circular so the detail screen can match it. Images set from a resource
     * clear the uri, so tapping them does nothing.
     */
    protected void onHeaderImageClicked() {
        if (isToolbarImageDetailEnabled() && mToolbarImageUri != null) {
            Intent intent = ImageActivity.newIntent(this, mToolbarImageUri, mToolbarImageSignature, mImageView instanceof CircleImageView);
            startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, mImageView, "transistionImage").toBundle());
        }
    }

    /**
     * Common loading path for all setToolbarImage variants. Both listener methods return false, so
     * Glide still puts the result or placeholder into the view; the listener only adjusts
     * visibility and the toolbar inset when autoToolbarAvatarImage is on.
     */
    private void drawToolbarImage(@NonNull RequestBuilder<Drawable> request, int placeholderResId) {
        boolean autoToolbarAvatarImage = autoToolbarAvatarImage();
        if (placeholderResId != 0 && !autoToolbarAvatarImage)
            request = request.placeholder(placeholderResId);
        request = request.dontAnimate();
        request = request.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (autoToolbarAvatarImage) {
                    mImageView.setVisibility(View.GONE);
                    setToolbarInset(R.attr.actionBarInsetStart);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (autoToolbarAvatarImage) {
                    mImageView.setVisibility(View.VISIBLE);
                    setToolbarInset(R.attr.actionBarInsetStartImage);
                }
                return false;
            }
        });
        // An effectively final copy is needed because request was reassigned above and the lambda
        // cannot capture it.
        @NonNull RequestBuilder<Drawable> finalRequest = request;
        // runOnUiThread runs at once when already on the main thread and posts otherwise, because
        // Glide's into must run on the main thread.
        runOnUiThread(() -> finalRequest.into(mImageView));
    }

    /**
     * Stores only the Uri's path, not its scheme or query, so the full-screen view receives the
     * path. The signature is cleared.
     */
    protected void setToolbarImage(Uri uri, int placeholderResId) {
        if (mImageView != null) {
            mToolbarImageUri = uri.getPath();
            mToolbarImageSignature = null;
            RequestBuilder<Drawable> request = Glide.with(this).load(uri);
            drawToolbarImage(request, placeholderResId);
        }
    }

    /**
     * With both values present, the signature is appended as a query parameter and also used as
     * Glide's cache key, so a new signature forces a reload: "img/a.png" with "7" loads
     * "img/a.png?signature=7" keyed by "7". If either value is null, the uri loads plainly.
     */
    protected void setToolbarImage(String uri, String signature, int placeholderResId) {
        if (mImageView != null) {
            mToolbarImageUri = uri;
            mToolbarImageSignature = signature;
            RequestBuilder<Drawable> request;
            if (signature != null && uri != null) {
                final String glideUri = uri + "?signature=" + signature;
                request = Glide.with(this).load(glideUri).signature(new ObjectKey(signature));
            } else {
                request = Glide.with(this).load(uri);
            }
            drawToolbarImage(request, placeholderResId);
        }
    }

    /**
     * Resource images clear the stored source, so they cannot be opened full screen, and they use
     * no placeholder.
     */
    protected void setToolbarImage(int resId) {
        if (mImageView != null) {
            mToolbarImageUri = null;
            mToolbarImageSignature = null;
            RequestBuilder<Drawable> request = Glide.with(this).load(resId);
            drawToolbarImage(request, 0);
        }
    }

    /**
     * No-op hook that the favorite button's click calls; subclasses override it to toggle the
     * current item.
     */
    protected void toggleCurrentAsFavorite() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onAppBackgrounded);
    }

    /**
     * Returning to the foreground clears the background timestamp. The two update receivers are
     * registered only while resumed, paired with onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        backgroundedSince = 0;
        LocalBroadcastManager.getInstance(this).registerReceiver(onRefreshVersionData, new IntentFilter("ON_UPDATE_VERSION_DATA"));
        LocalBroadcastManager.getInstance(this).registerReceiver(onRefreshReceiver, new IntentFilter("ON_UPDATE_LIVE_MATCHES"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onRefreshVersionData);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onRefreshReceiver);
    }


    /**
     * The badge counts only live games in the selected competitions. For example, 5 live game keys
     * of which 2 belong to those competitions give a badge of 2. The competitions come from user
     * preferences when the include_live resource is true, and otherwise from every live
     * competition. With no live games, the existing badge is cleared and hidden; getBadge is used
     * there so no badge is created.
     */
    public void updateLiveBadge(LiveResultData liveData) {
        int liveMatchesCount = liveData.gameKeys().size();
        BottomNavigationView bottomNavigationView = getBottomNavigationView();
        if (bottomNavigationView != null) {
            if (liveMatchesCount > 0) {
                boolean includeLive = getResources().getBoolean(R.bool.include_live);
                int liveGamesCount;
                Collection<String> liveCids;
                if (includeLive) {
                    liveCids = Preferences.getPreferredLiveCompetitions(this);
                } else {
                    CompetitionsInfo competitionsInfo = CommonDataManager.getInstance().competitionsInfo();
                    liveCids = competitionsInfo.liveCids(competitionsInfo.allCids());
                }
                Collection<String> liveGameKey = liveData.liveGameKeysForCids(liveCids);
                liveGamesCount = liveGameKey.size();

                if (liveGamesCount > 0) {
                    BadgeDrawable liveBadge = bottomNavigationView.getOrCreateBadge(R.id.action_live);
                    liveBadge.setBadgeTextColor(getColor(R.color.colorOnSecondary));
                    liveBadge.setBackgroundColor(getColor(R.color.colorSecondary));
                    liveBadge.setNumber(liveGamesCount);
                    liveBadge.setVisible(true);
                    return;
                }
            }
            BadgeDrawable liveBadge = bottomNavigationView.getBadge(R.id.action_live);
            if (liveBadge != null) {
                liveBadge.clearNumber();
                liveBadge.setVisible(false);
            }
        }
    }

    /**
     * Ranking items follow which genders the data includes. When both show, each gets a
     * secondary-colored subtitle so the two entries can be told apart.
     */
    @Override
    protected void setupMenu(@NonNull NavigationView navView) {
        super.setupMenu(navView);
        navView.setItemIconSize(getMenuIconSize());
        Menu menu = navView.getMenu();
        MenuItem menMenu = menu.findItem(R.id.menu_men_ranking);
        MenuItem womenMenu = menu.findItem(R.id.menu_women_ranking);
        CommonDataManager commonDataManager = CommonDataManager.getInstance();
        if (menMenu != null) menMenu.setVisible(commonDataManager.includeMen());
        if (womenMenu != null) womenMenu.setVisible(commonDataManager.includeWomen());
        if (commonDataManager.includeMen() && commonDataManager.includeWomen() && menMenu != null && womenMenu != null) {
            int colorForAttribute = UIUtils.getColorForAttribute(this, android.R.attr.textColorSecondary);
            CharSequence men = createTitleWithSubTitle(menMenu.getTitle().toString(), getResources().getString(R.string.men), colorForAttribute);
            CharSequence women = createTitleWithSubTitle(womenMenu.getTitle().toString(), getResources().getString(R.string.women), colorForAttribute);
            menMenu.setTitle(men);
            womenMenu.setTitle(women);
        }
    }

    protected int getMenuIconSize() {
        return getResources().getDimensionPixelSize(R.dimen.nav_menu_icon_size);
    }

    /**
     * Drawer handling. Notification settings use the official action and package extra from API
     * 26, and older systems get the string action with package and uid extras.
     */
    @Override
    public boolean navigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.menu_competitions) {
            SelectCompetitionActivity.show(this);
            return true;
        }
        if (id == R.id.menu_teams) {
            SelectTeamActivity.show(this);
            return true;
        }
        if (id == R.id.menu_men_ranking) {
            FifaRankingActivity.show(this, new RankingsState(false));
            return true;
        }
        if (id == R.id.menu_women_ranking) {
            FifaRankingActivity.show(this, new RankingsState(true));
            return true;
        }
        if (id == R.id.menu_notifications) {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            } else {
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", getPackageName());
                intent.putExtra("app_uid", getApplicationInfo().uid);
            }
            startActivity(intent);
        }
        if (id == R.id.menu_info) {
            showInfoDialog();
            return true;
        }
        return super.navigationItemSelected(menuItem);
    }

    /**
     * Returns false while finishing or destroyed. Tapping the current tab does nothing but still
     * returns true. Any other known tab starts its activity with a fade and finishes this one, so
     * tabs replace each other instead of stacking.
     */
    @Override
    public boolean onBottomNavigationItemSelected(@NonNull MenuItem item) {
        if (!isFinishing() && !isDestroyed()) {
            int id = item.getItemId();
            if (getBottomMenuItem() != id) {
                Intent intent = null;
                if (id == R.id.action_competitions) {
                    intent = SchemaActivity.newIntent(this);
                }
                if (id == R.id.action_live) {
                    intent = LiveActivity.newIntent(this);
                }
                if (id == R.id.action_teams) {
                    intent = TeamActivity.newIntent(this);
                }
                if (id == R.id.action_pool) {
                    intent = PoolSchemaActivity.newIntent(this);
                }
                if (intent != null) {
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Zero matches no menu id, so no tab is checked and the pool redirect in
     * updatePoolMenuItemVisibility never applies.
     */
    protected int getBottomMenuItem() {
        return 0;
    }

    /**
     * Checks the tab for this screen, sets the translated pool title, and then applies pool
     * visibility, which may redirect away.
     */
    @Override
    protected void initBottomNavigationView(BottomNavigationView navigationView) {
        Menu menu = navigationView.getMenu();
        int selectedItem = getBottomMenuItem();
        for (int i = 0, menuSize = menu.size(); i < menuSize; i++) {
            MenuItem mi = menu.getItem(i);
            if (mi.getItemId() == selectedItem) {
                mi.setChecked(true);
            }
            if (mi.getItemId() == R.id.action_pool) {
                mi.setTitle(CommonDataManager.getInstance().i18n().translateKey("pool"));
            }
        }
        updatePoolMenuItemVisibility();
    }

    /**
     * If the pool is no longer included and this screen is the pool tab, the user goes to
     * SchemaActivity and this activity finishes. That check runs even when there is no bottom bar.
     */
    protected void updatePoolMenuItemVisibility() {
        BottomNavigationView bottomNavigationView = getBottomNavigationView();
        boolean poolVisible = CommonDataManager.getInstance().includePool();
        if (bottomNavigationView != null) {
            MenuItem poolItem = bottomNavigationView.getMenu().findItem(R.id.action_pool);
            if (poolItem != null) {
                poolItem.setVisible(poolVisible);
            }
        }
        if (!poolVisible && getBottomMenuItem() == R.id.action_pool) {
            SchemaActivity.show(this);
            finish();
        }
    }

    /**
     * Returns the drawer's first header view, or null when the layout has no drawer.
     */
    protected View getNavigationBannerView() {
        NavigationView navigationView = getNavigationView();
        if (navigationView != null)
            return navigationView.getHeaderView(0);
        return null;
    }

    /**
     * Sets the live badge from the data already held, so it is correct before the first live
     * broadcast arrives.
     */
    @Override
    protected void setupBottomVNavigationView() {
        super.setupBottomVNavigationView();
        updateLiveBadge(LiveDataManager.getInstance().getLiveResultData());
    }

    /**
     * Texts are applied only when showing, so resource ids set after creation still take effect
     * the next time it appears.
     */
    public void setEmptyVisibility(boolean visible) {
        if (mEmptyView != null) {
            if (visible) setupEmptyView(mEmptyView);
            mEmptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The toolbar home button is treated as back.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }
        return true;
    }

    /**
     * Does nothing without the button. Otherwise it shows the on or off icon according to
     * isFavorite, or hides the button when hasFavorite is false.
     */
    protected void updateFavoriteButton() {
        if (mFavoriteButton != null) {
            if (hasFavorite()) {
                mFavoriteButton.setVisibility(View.VISIBLE);
                if (isFavorite()) {
                    if (mDrawableFavoriteOn == null)
                        mDrawableFavoriteOn = getDrawable(R.drawable.ic_notification_on);
                    mFavoriteButton.setImageDrawable(mDrawableFavoriteOn);
                } else {
                    if (mDrawableFavoriteOff == null)
                        mDrawableFavoriteOff = getDrawable(R.drawable.ic_notification_off);
                    mFavoriteButton.setImageDrawable(mDrawableFavoriteOff);
                }
            } else {
                mFavoriteButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Signature suited to an XML onClick; the view is ignored. It runs a user refresh, with the
     * spinner, whose errors are shown as messages.
     */
    public final void refresh(View target) {
        onRefresh(true, showMessageWhenError);
    }

    /**
     * Skipped while isLoading is true. The spinner runs only for a user refresh, and on completion
     * it stops before the throwable, null meaning success, goes to onCompleted.
     */
    public void onRefresh(boolean userRefresh, Callback<Throwable> onCompleted) {
        if (!isLoading()) {
            RefreshAnimatedMenuItem refreshAnimatedMenuItem = userRefresh ? startRefreshAnimation() : null;
            doRefresh((t) -> {
                stopRefreshAnimation(refreshAnimatedMenuItem);
                onCompleted.onCallback(t);
            });
        } else {
            LOGD(TAG, "already logging");
        }
    }

    /**
     * Delegates to the application's live refresh; the callback gets the throwable, or null on
     * success.
     */
    public void doRefresh(Callback<Throwable> callback) {
        ((FootballApplication) getApplication()).refreshLive(false, callback);
    }

    /**
     * Accepts null, which is what startRefreshAnimation returns when there is no refresh item or
     * the refresh was not started by the user.
     */
    public void stopRefreshAnimation(RefreshAnimatedMenuItem refreshAnimatedMenuItem) {
        if (refreshAnimatedMenuItem != null)
            refreshAnimatedMenuItem.stopAnimation();
    }

    /**
     * Returns null when the subclass exposes no refresh item; callers pass that straight to
     * stopRefreshAnimation.
     */
    public RefreshAnimatedMenuItem startRefreshAnimation() {
        RefreshAnimatedMenuItem refreshAnimatedMenuItem = null;
        MenuItem refreshItem = getRefreshItem();
        if (refreshItem != null) {
            refreshAnimatedMenuItem = new RefreshAnimatedMenuItem(refreshItem);
            refreshAnimatedMenuItem.startAnimation();
        }
        return refreshAnimatedMenuItem;
    }

    /**
     * Subclasses return their refresh menu item to get the spinning animation; null disables it.
     */
    protected MenuItem getRefreshItem() {
        return null;
    }

    /**
     * Swaps a menu item's action view for an inflated icon that rotates until stopped, then
     * restores the plain item.
     */
    public class RefreshAnimatedMenuItem {
        MenuItem mRefreshItem;
        Animation mAnimation;

        private RefreshAnimatedMenuItem(MenuItem refreshItem) {
            mRefreshItem = refreshItem;
        }

        /**
         * Repeats without end until stopAnimation lowers the repeat count.
         */
        void startAnimation() {
            View rootView = getLayoutInflater().inflate(R.layout.refresh_item, null);
            ImageView iconView = rootView.findViewById(R.id.icon);
            mAnimation = AnimationUtils.loadAnimation(StandardActivity.this, R.anim.rotate_refresh);
            mAnimation.setRepeatCount(Animation.INFINITE);
            iconView.startAnimation(mAnimation);
            mRefreshItem.setActionView(rootView);
        }

        /**
         * Cancels whatever animation is on the icon in the current action view, then removes the
         * action view so the normal menu icon returns.
         */
        void cancel() {
            View actionView = mRefreshItem.getActionView();
            if (actionView != null) {
                Animation animation = ((ImageView) actionView.findViewById(R.id.icon)).getAnimation();
                if (animation != null)
                    animation.cancel();
            }
            mRefreshItem.setActionView(null);
            mAnimation = null;
        }

        /**
         * A repeat count of 0 makes the running cycle the last one, and onAnimationEnd then
         * removes the view. If the animation was never started, the view is removed at once.
         */
        void stopAnimation() {
            if (mAnimation != null) {
                // let the current rotation finish before removing the action view
                mAnimation.setRepeatCount(0);
                mAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        cancel();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            } else {
                cancel();
            }
        }

    }

    /**
     * Background refresh without the spinner. On completion it ends the refreshing state first and
     * then reports any error.
     */
    @Override
    protected final void requestDataRefresh() {
        onRefresh(false, (t) -> {
            onRefreshingStateChanged(false);
            showMessageWhenError.onCallback(t);
        });
    }

    public boolean isLoading() {
        return mLoading;
    }

    /**
     * Uses the default Loader, which shows and hides the base progress indicator.
     */
    public void startLoading(boolean delay) {
        startLoading(delay, new Loader());
    }


    /**
     * Any pending start is removed first so repeated calls never queue two starts. With a delay, a
     * stopLoading within 300 ms cancels the runner, so quick loads never flash progress.
     */
    public void startLoading(boolean delay, Loader loader) {
        mLoaderHandler.removeCallbacks(mLoaderRunner);
        mLoader = loader;
        if (delay)
            mLoaderHandler.postDelayed(mLoaderRunner, 300);
        else
            mLoaderRunner.run();
    }


    /**
     * Cancels a pending delayed start and stops and drops the current loader. stop is called even
     * if start never ran.
     */
    public void stopLoading(boolean animate) {
        mLoaderHandler.removeCallbacks(mLoaderRunner);
        mLoading = false;
        if (mLoader != null) {
            mLoader.stop(animate);
            mLoader = null;
        }
    }


    /**
     * Read when the runner fires, not when it is posted, so replacing it before the delay ends
     * changes which loader starts.
     */
    private Loader mLoader = null;

    /**
     * Exceptions from a loader's start are caught and dropped so a failing loader does not crash
     * the main thread.
     */
    private Runnable mLoaderRunner = () -> {
        try {
            if (mLoader != null)
                mLoader.start();
        } catch (Exception ignore) {
        }
    };


    /**
     * Subclasses override start and stop to show custom progress in place of the base indicator.
     */
    public class Loader {
        protected void start() {
            showProgress();
        }

        protected void stop(boolean animate) {
            hideProgress(animate);
        }
    }

    /**
     * Defaults behind ActivityState: the hash equals the index, fetch completes with null, and no
     * data is returned. Subclasses override them to serve their pages.
     */
    int getHashForIndex(int index) {
        return index;
    }

    /**
     * Completes at once with null so a fetching fragment always gets a callback when this is not
     * overridden.
     */
    void fetchForIndex(Fragment fragment, int index, FetchCallBack callBack) {
        callBack.onCallback(null);
    }

    <T> T getDataForIndex(Fragment fragment, int index, Object... args) {
        return null;
    }

    /**
     * The dialog is shown even if filling a field fails. The error is logged, and fields set
     * before the failure keep their values.
     */
    public void showInfoDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.info_form);

        try {
            TextView tmezone = dialog.findViewById(R.id.timezone);
            TextView version = dialog.findViewById(R.id.version);
            TextView info01 = dialog.findViewById(R.id.info_01);
            info01.setText(getResources().getString(R.string.info_general));
            tmezone.setText(" " + Calendar.getInstance().getTimeZone().getID());
            version.setText("v." + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);

            ImageButton mailButton = dialog.findViewById(R.id.mail_image_button);
            mailButton.setOnClickListener((v) -> mailContact());

        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage(), e);
        }

        dialog.show();
    }

    /**
     * Builds a plain-text mail to the address in the string resource. The body has app version,
     * package, device name and OS release, sent through a chooser. Any failure, such as package
     * lookup, is logged and shown as a toast.
     */
    public void mailContact() {
        try {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/plain");
            String to[] = {getString(R.string.mail_renmelix)};

            email.putExtra(Intent.EXTRA_EMAIL, to);
            email.putExtra(Intent.EXTRA_SUBJECT, "Contact");
            String body = "\n" + "\n";
            body += "version:\t\t\t\t" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "\n";
            String packageName = getApplicationContext().getPackageName();

            body += "identifier:\t\t\t" + packageName + "\n";
            body += "model:\t\t\t\t\t" + "Android\n";
            body += "type:\t\t\t\t\t\t\t" + getDeviceName() + "\n";
            body += "os version:\t\t" + Build.VERSION.RELEASE + "\n";
            body += "\n";
            body += "\n";
            body += "\n";
            body += "Sent from my Android phone";
            email.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(Intent.createChooser(email, "Mail..."));
        } catch (Exception e) {
            LOGE(TAG, e.getMessage(), e);
            Toast.makeText(this, "Cannot send mail!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The match is case-sensitive. Manufacturer "acme" with model "acme X1" gives "Acme X1", and
     * with model "X1" it gives "Acme X1" by prefixing the capitalized manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Ignored when the layout has no header image.
     */
    public void setImageViewVisibility(int visibility) {
        if (mImageView != null) {
            mImageView.setVisibility(visibility);
        }
    }

    /**
     * True only when the layout has the android.R.id.empty view that setEmptyVisibility controls.
     */
    public boolean canShowEmptyView() {
        return mEmptyView != null;
    }

}

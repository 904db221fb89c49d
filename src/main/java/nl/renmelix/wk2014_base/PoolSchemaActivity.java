/*
 * Shows the pool prediction schedule for one competition and season, lets a signed-in user edit
 * and save match predictions, and drives a navigation drawer listing the available seasons and the
 * user's member pools. onCreate builds a PoolSchemaState from the application's selected pool
 * competition and season, and the fragment created from that state renders the schedule. Each edit
 * the fragment reports through the PoolSchemaEditActivity callbacks shows or hides a bottom sheet
 * whose save and cancel buttons push the edits through PoolDataManager or discard them. Sign-in
 * state is held by the UserManager singleton: onResume, loggedIn and the drawer re-sync the user
 * and pools, then rebuild the drawer menu. In that menu, season items use their list index as item
 * id and pool items use 1000 plus their index, which navigationItemSelected decodes.
 */
package nl.renmelix.wk2014_base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.auth0.android.result.Credentials;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nl.renmelix.activity.StandardActivity;
import nl.renmelix.activity.StandardFragmentActivity;
import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.PoolSchemaRecycleAdapter;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.CompetitionsInfo;
import nl.renmelix.data.CompsI18nData;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.data.PoolDataManager;
import nl.renmelix.data.UserManager;
import nl.renmelix.fragment.PoolSchemaRecycleFragment;
import nl.renmelix.state.FragmentState;
import nl.renmelix.state.PoolMembersState;
import nl.renmelix.state.PoolSchemaState;
import nl.renmelix.state.UserRankingsState;
import nl.renmelix.utils.Callback;
import nl.renmelix.utils.ImageLoaderUtils;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.utils.PoolUtils;

public class PoolSchemaActivity extends StandardFragmentActivity<PoolSchemaState,PoolSchemaRecycleFragment> implements PoolSchemaRecycleFragment.PoolSchemaEditActivity {
    /**
     * Request code for the profile screen started in onProfileClicked; onActivityResult matches it
     * and reads the profile screen's result codes for logout, account deletion and profile update.
     */
    private static final int USER_PROFILE_REQUEST = 2;
    private static final String TAG = LogUtils.makeLogTag(PoolSchemaActivity.class);
    /**
     * Menu group id for season items; within the group each item id equals the season's index in
     * getPoolSeasons, which navigationItemSelected and onSeasonsClicked rely on.
     */
    private static int MENU_SEASONS = 1;
    private static int MENU_POOLS = 2;
    /**
     * Offset added to a pool's list index to form its menu item id, keeping pool ids apart from
     * season ids; e.g. the pool at index 2 gets id 1002, and navigationItemSelected maps 1002 back
     * to index 2. Any id at or above this value is treated as a pool id.
     */
    private static int MENU_POOLS_START_INDEX = 1000;

    protected TextView createPoolButton;
    protected TextView rankingsButton;
    private ProfileBanner banner;
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Pool id to open on start, taken from the intent extra or saved state; onResume uses it once
     * after a user sync and then sets it to null.
     */
    private String startUpWithPid;
    /**
     * Whether the seasons group in the drawer is expanded; toggled by onSeasonsClicked and reset
     * to false by closeMenuSeasons and updateMenuSeasons.
     */
    private boolean menuSeasonsOpen;

    public static void show(final Context context) {
        context.startActivity(newIntent(context));
    }


    public static Intent newIntent(final Context context) {
        return newIntent(context, null);
    }

    public static void show(final Context context, String pid) {
        context.startActivity(newIntent(context, pid));
    }


    /**
     * The extra uses the same "startUpWithPid" key that onSaveInstanceState writes and readBundle
     * reads; a null pid is stored as-is, meaning no pool to open.
     */
    public static Intent newIntent(final Context context, String pid) {
        Intent intent =  new Intent(context, PoolSchemaActivity.class);
        intent.putExtra("startUpWithPid", pid);
        return intent;
    }

    @Override
    protected int getBottomMenuItem() {
        return R.id.action_pool;
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_main_pool);
    }

    @Override
    protected int getMenuIconSize() {
        return getResources().getDimensionPixelSize(R.dimen.nav_menu_icon_size_pool);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keeps a pending start-up pool across recreation so it is still handled if onResume had
        // not consumed it yet.
        bundle.putString("startUpWithPid", startUpWithPid);
    }

    @Override
    protected void readBundle(Bundle savedInstanceState) {
        super.readBundle(savedInstanceState);
        // Bundle.getString returns null when the key is absent, which leaves no pool to open.
        startUpWithPid = savedInstanceState.getString("startUpWithPid");
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        emptyTitleResId = R.string.empty_message_matches;
        emptyDescriptionResId = R.string.empty_message_matches_detail;

        createPoolButton = findViewById(R.id.create_pool_button);
        rankingsButton = findViewById(R.id.rankings_button);
        // The button listeners read state when clicked, not now, so creating them before state is
        // assigned below is fine.
        createPoolMenu();
        createRankingsMenu();

        final FootballApplication app = (FootballApplication) getApplicationContext();
        String cid = app.getSelectedPoolCompetition();
        String sid = app.getSelectedPoolSeason();
        // Either id may be null; the create-pool, rankings and pool-member actions then do nothing
        // because they all require both.
        this.state = new PoolSchemaState(cid, sid);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        // The sheet starts hidden and is only shown once the fragment reports at least one edited
        // prediction.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View view, int newState) {
                // A drag is forced back to expanded, so the user cannot swipe the sheet away; it
                // is hidden only by a save result or when no edits remain.
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onSlide(View view, float v) {
            }
        });

        MaterialButton saveButton = findViewById(R.id.save_button);
        if (saveButton != null) {
            // The label comes from the app's translation table rather than a string resource.
            saveButton.setText(CommonDataManager.getInstance().i18n().translateKey("save"));
        }
        MaterialButton cancelButton = findViewById(R.id.cancel_button);
        // Both buttons delegate to the fragment-facing handlers below.
        cancelButton.setOnClickListener(view -> cancelClicked());
        saveButton.setOnClickListener(view -> saveClicked());
    }

    @Override
    protected void onResume() {
        super.onResume();

        final UserManager userManager = UserManager.getInstance();
        // Without stored credentials nothing is synced and the schedule stays anonymous.
        if (userManager.hasValidCredentials()) {
            userManager.getCredentials(new UserManager.CredentialsCallback() {
                @Override
                public void onSuccess(final Credentials credentials) {
                    // isActive is checked at every asynchronous step because each callback can
                    // arrive after the activity stopped being active.
                    if (isActive())
                        syncUser(credentials, (error) -> {
                            if (isActive()) {
                                if (error == null) {
                                    // The start-up pool is opened only when the sync succeeded,
                                    // the pid is among the user's member pools and the state has
                                    // both a competition and a season.
                                    if (startUpWithPid != null) {
                                        //go to pool members of this pool
                                        PoolDataManager.MemberPool pool = userManager.findMemberPoolWithPid(startUpWithPid);
                                        if (state != null && pool != null && state.cid != null && state.sid != null) {
                                            PoolMembersActivity.show(PoolSchemaActivity.this, new PoolMembersState(state.cid, state.sid, pool));
                                        }
                                    }
                                } else {
                                    showMessageWhenError.onCallback(error);
                                }
                                // Cleared whether or not the sync succeeded, so the start-up jump
                                // is attempted only once.
                                startUpWithPid = null;
                                updateMenu();

                                // Pools are fetched here only when none are cached yet; opening
                                // the drawer syncs them again.
                                if (userManager.getMemberPools() == null) {
                                    syncPools(credentials, showMessageWhenError);
                                }
                            }
                        });
                }

                @Override
                public void onFailure(Exception error) {
                    if (isActive()) {
                        // Credentials could not be obtained, so the user is asked to log in, and
                        // cancelling that login clears the stored credentials.
                        login(userManager::clearCredentials);
                    }
                }
            });
        }
    }

    /**
     * Collects the fragment's edited predictions and sends them in one request; a null or empty
     * collection sends nothing and leaves the sheet as it is.
     */
    protected void saveClicked() {
        Fragment fragment = getFragment();
        if (fragment instanceof PoolSchemaRecycleFragment) {
            PoolSchemaRecycleFragment fragmentSched = (PoolSchemaRecycleFragment) fragment;
            Collection<PoolSchemaRecycleAdapter.MatchPrediction> matchUpdated = fragmentSched.updatedPredictions();
            if (matchUpdated != null) {
                if (matchUpdated.size() > 0) {
                    final List<Map> matchPredictions = new ArrayList<>();
                    for (PoolSchemaRecycleAdapter.MatchPrediction mp: matchUpdated) {
                        // Predictions for closed pools are dropped; e.g. three edits with one
                        // closed pool send two maps. If all are closed the request is still made
                        // with an empty list.
                        if (!mp.isPoolClosed()) {
                            matchPredictions.add(mp.toMap());
                        }
                    }
                    final UserManager userManager = UserManager.getInstance();
                    userManager.getCredentials(new UserManager.CredentialsCallback() {
                        @Override
                        public void onSuccess(final Credentials credentials) {
                            if (isActive()) {
                                // Competition and season ids are sent without the prefix that
                                // PoolUtils removes.
                                PoolDataManager.getInstance().updatePredictions(
                                        credentials,
                                        PoolUtils.removePrefixCid(state.cid),
                                        PoolUtils.removePrefixSid(state.sid),
                                        matchPredictions,
                                        (result) -> {
                                            if (isActive()) {
                                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                                                onUpdateResultMessage(result);
                                                Object val = result.value();
                                                // The result value, a list of the saved predictions
                                                // (maps with "match_id"), is handed to the fragment
                                                // when it is a List; any other value gives an empty list.
                                                fragmentSched.onSavedPredictions(val instanceof List ? (List<Map>) val : Collections.emptyList());
                                            }
                                        },(error) -> {
                                            if (isActive()) {
                                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                                                // On failure the fragment still gets a call, with an
                                                // empty list, and the sheet is hidden.
                                                fragmentSched.onSavedPredictions(Collections.emptyList());
                                                showMessageWhenError.onCallback(error);
                                            }
                                        });
                            }
                        }

                        @Override
                        public void onFailure(Exception error) {
                            if (isActive()) {
                                // Login is requested with a no-op cancel; after logging in the
                                // predictions are not sent again, so the user has to save once
                                // more.
                                login(() -> {
                                });
                            }
                        }

                    });
                }
            }
        }
    }

    protected void cancelClicked() {
        Fragment fragment = getFragment();
        if (fragment instanceof PoolSchemaRecycleFragment) {
            PoolSchemaRecycleFragment fragmentSched = (PoolSchemaRecycleFragment) fragment;
            // The fragment discards its edits; the sheet is not hidden here directly.
            fragmentSched.cancelPredictions();
        }
    }

    @Override
    public void onStartEditingPrediction(int position) {
        // Collapsing the toolbar leaves more room for the row being edited.
        collapseToolbar();
    }

    @Override
    public void onUpdatedPredictionsChanged(Collection<PoolSchemaRecycleAdapter.MatchPrediction> matches) {
        // Expands the sheet when at least one edited prediction exists and hides it when the
        // collection is null or empty.
        if (matches != null && matches.size() > 0) {
            if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                // Posted with a 100 ms delay through the base class handler, and only when the
                // sheet is not already expanded.
                handler.postDelayed(() -> bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED), 100);
            }
        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * Sets the translated label and opens CreatePoolActivity with a new empty Pool for the current
     * competition and season; without valid credentials it starts a login instead.
     */
    public void createPoolMenu() {
        CommonDataManager data = CommonDataManager.getInstance();

        createPoolButton.setText(data.i18n().translateKey("new_pool_team"));
        createPoolButton.setOnClickListener(view -> {
            if (UserManager.getInstance().hasValidCredentials()) {
                if (state.cid != null && state.sid != null) {
                    PoolDataManager.Pool pool = new PoolDataManager.Pool();
                    startActivity(CreatePoolActivity.newIntent(PoolSchemaActivity.this, state.cid, state.sid, pool));
                }
            } else {
                login(() -> {
                });
            }
        });
    }

    /**
     * Same gating as createPoolMenu, but opens the overall user rankings for the current
     * competition and season.
     */
    public void createRankingsMenu() {
        CommonDataManager data = CommonDataManager.getInstance();

        rankingsButton.setText(data.i18n().translateKey("overall_rank"));
        rankingsButton.setOnClickListener(view -> {
            if (UserManager.getInstance().hasValidCredentials()) {
                if (state.cid != null && state.sid != null) {
                    UserRankingsActivity.show(PoolSchemaActivity.this, new UserRankingsState(state.cid, state.sid));
                }
            } else {
                login(() -> {
                });
            }
        });
    }


    @Override
    protected void onHeaderImageClicked() {
        // Logged-in users get their profile; others are sent through login.
        if (UserManager.getInstance().hasValidCredentials()) {
            onProfileClicked();
        } else {
            login(() -> {
            });
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result codes come from the profile screen; any other code, or any other request, is
        // ignored here.
        if (requestCode == USER_PROFILE_REQUEST) {
            // logged out in the profile screen
            if (resultCode == UserProfileActivity.USER_PROFILE_LOGGED_OUT) {
                loggedOut();
            }
            // user deleted in the profile screen
            if ( resultCode == UserProfileActivity.USER_PROFILE_DELETED) {
                deleteUser();
            }
            // profile updated
            if (resultCode == UserProfileActivity.USER_PROFILE_UPDATED) {
                closeNavDrawer();
                updateMenuBanner();
            }
        }
    }

    /**
     * The user is cleared even when the activity is inactive; only the UI refresh and refetch
     * depend on isActive.
     */
    private void loggedOut() {
        final UserManager userManager = UserManager.getInstance();
        userManager.clearUser();
        if (isActive()) {
            closeNavDrawer();
            updateHeader();
            updateMenu();
            notifyRefetch(showMessageWhenError);
        }
    }

    /**
     * Deletes the account on the server, then logs out locally, then runs loggedOut; without a
     * user id only the drawer closes.
     */
    private void deleteUser() {
        closeNavDrawer();

        final UserManager userManager = UserManager.getInstance();
        final String uid = userManager.getUserId();
        if (uid != null) {
            userManager.getCredentials(new UserManager.CredentialsCallback() {
                @Override
                public void onSuccess(final Credentials credentials) {
                    PoolDataManager.getInstance().deleteUser(credentials,
                            uid,
                            (result) -> {
                                // Local logout happens only after the server deletion succeeded; a
                                // deletion error only shows a message.
                                userManager.logout(PoolSchemaActivity.this, (error) -> {
                                   if (error == null) {
                                       loggedOut();
                                   } else {
                                       showMessageWhenError.onCallback(error);
                                   }
                                });
                            }, (error) -> showMessageWhenError.onCallback(error));
                }

                @Override
                public void onFailure(Exception error) {
                    if (isActive()) {
                        login(() -> {
                        });
                    }
                }
            });
        }
    }

    /**
     * After a login, refreshes the header and banner, syncs the user, then optionally opens
     * profile creation. Menu update, pool sync and schedule refetch run whether or not the sync
     * failed.
     */
    private void loggedIn(Credentials credentials, boolean showCreateDialog) {
        if (isActive()) {
            closeNavDrawer();
            updateHeader();
            updateMenuBanner();
            syncUser(credentials, (error) -> {
                if (error != null) {
                    showMessageWhenError.onCallback(error);
                } else {
                    if (showCreateDialog) {
                        UserProfileActivity.show(this, false, showCreateDialog);
                    }
                }
                updateMenu();
                syncPools(credentials, showMessageWhenError);
                notifyRefetch(showMessageWhenError);
            });
        }
    }

    /**
     * Starts the UserManager login flow; success goes through loggedIn, an error shows a message,
     * and onCanceled runs when the user backs out.
     */
    private void login(UserManager.OnCanceled onCanceled) {
        if (isActive()) {
            final UserManager userManager = UserManager.getInstance();
            userManager.login(this, (error, credentials, showCreateDialog) -> {
                if (error == null) {
                    loggedIn(credentials, showCreateDialog);
                } else {
                    showMessageWhenError.onCallback(error);
                }
            }, onCanceled);
        }
    }

    @Override
    public void doRefresh(Callback<Throwable> onFinished) {
        // The cached data in the state is dropped before the base refresh so the schedule is
        // fetched again.
        if (state != null) state.clearCache();
        super.doRefresh(onFinished);
    }

    /**
     * Decodes drawer item ids: ids from MENU_POOLS_START_INDEX up select a member pool, e.g. 1001
     * selects pools.get(1); lower ids select a season, e.g. 0 selects getPoolSeasons().get(0). Ids
     * matching neither fall through to super.
     */
    @Override
    public boolean navigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id >= MENU_POOLS_START_INDEX) {
            int poolIndex = id - MENU_POOLS_START_INDEX;
            final List<PoolDataManager.MemberPool> pools = UserManager.getInstance().getMemberPools();
            if (pools != null && pools.size() > poolIndex) {
                PoolDataManager.MemberPool pool = pools.get(poolIndex);
                // A valid pool index returns true even when the pool or state is null, so the item
                // counts as handled.
                if (pool != null && state != null) {
                    if (state.cid != null && state.sid != null) {
                        PoolMembersActivity.show(this, new PoolMembersState(state.cid, state.sid, pool));
                    }
                    closeNavDrawerWithDelay();
                }
                return true;
            }
        } else {
            CommonDataManager data = CommonDataManager.getInstance();
            CompetitionsInfo info = data.competitionsInfo();
            List<String> sids = data.getPoolSeasons();
            // Only ids inside the season list are handled; a season whose competition cannot be
            // resolved also falls through to super.
            if (id < sids.size()) {
                String sid = sids.get(id);
                String cid = sid == null ? null : info.cidForSid(sid);
                if (sid != null && cid != null) {
                    changeCompetition(cid, sid);
                    if (banner != null) banner.updateSeasonsDetail(this, state);
                    closeNavDrawer();
                    closeMenuSeasons();
                    return true;
                }
            }
        }
        return super.navigationItemSelected(item);
    }

    /**
     * Replaces the state with a new one, which discards the old cache, and refetches. The
     * application's selected pool competition and season are not changed here.
     */
    protected void changeCompetition(String cid, String sid) {
        LogUtils.LOGI(TAG, "START NEW FETCH: " + sid);
        this.state = new PoolSchemaState(cid, sid);
        notifyRefetch(showMessageWhenError);
        updateHeader();
    }

    /**
     * Banner first, then seasons, then pools; the two menu rebuilds run on the UI thread.
     */
    private void updateMenu() {
        updateMenuBanner();
        updateMenuSeasons();
        updateMenuPools();
    }

    private void updateMenuBanner() {
        if (banner != null) {
            // Posted to the UI thread because this runs from asynchronous callbacks.
            runOnUiThread(() -> banner.update(this, state));
            setSeasonsDropdownIndicator(banner, menuSeasonsOpen);
        }
    }

    protected void closeMenuSeasons() {
        menuSeasonsOpen = false;
        NavigationView navigationView = getNavigationView();
        if (navigationView != null) {
            Menu menu = navigationView.getMenu();
            menu.setGroupVisible(MENU_SEASONS, menuSeasonsOpen);
        }
        setSeasonsDropdownIndicator(banner, menuSeasonsOpen);
    }

    /**
     * Rebuilds the seasons group from scratch on the UI thread and leaves it collapsed. Item ids
     * equal the season index and the order value is 1, so seasons sort before pools.
     */
    protected void updateMenuSeasons() {
        runOnUiThread(() -> {
            menuSeasonsOpen = false;

            NavigationView navigationView = getNavigationView();
            if (navigationView != null) {
                CommonDataManager data = CommonDataManager.getInstance();
                CompetitionsInfo info = data.competitionsInfo();
                NamesI18nData namesi18n = data.namesI18n();
                CompsI18nData compsi18n = data.compsI18n();
                Menu menu = navigationView.getMenu();
                menu.removeGroup(MENU_SEASONS);

                List<String> sids = data.getPoolSeasons();

                // With one season or none no items are added and the seasons button is hidden
                // below, since there is nothing to choose.
                if (sids.size() > 1) {
                    // no competition menu items, no need to show...
                    for (int i = 0; i < sids.size(); i++) {
                        String sid = sids.get(i);
                        String cid = info.cidForSid(sid);
                        String iconFilename = info.logoForCompetition(cid, sid);
                        String title = info.localizedAbbrNameYearForCid(cid, sid, namesi18n, compsi18n);

                        MenuItem menuItem =
                                menu.add(MENU_SEASONS, i, 1, title);
                        menuItem.setTitle(title);
                        menuItem.setCheckable(true);
                        int iconSize = getMenuIconSize();
                        if (iconFilename != null) {
                            // The competition logo is loaded into the menu item; seasons without a
                            // logo get the generic competitions icon.
                            ImageLoaderUtils.displayIcon(this, iconSize, iconSize, iconFilename, null, menuItem);
                        } else {
                            menuItem.setIcon(getDrawable(R.drawable.ic_action_competitions));
                        }
                    }
                }
                if (banner != null) banner.seasonsButton.setVisibility(sids.size() <= 1 ? View.GONE : View.VISIBLE);
                menu.setGroupVisible(MENU_SEASONS, menuSeasonsOpen);
            }
        });
    }

    /**
     * Rebuilds the pool group from the cached member pools on the UI thread; a null list leaves
     * the group empty. Order 2 places pools after seasons.
     */
    protected void updateMenuPools() {
        runOnUiThread(() -> {
            NavigationView navigationView = getNavigationView();
            if (navigationView != null) {
                Menu menu = navigationView.getMenu();
                menu.removeGroup(MENU_POOLS);
                final List<PoolDataManager.MemberPool> pools = UserManager.getInstance().getMemberPools();
                if (pools != null) {
                    for (int i = 0; i < pools.size(); i++) {
                        PoolDataManager.MemberPool pool = pools.get(i);
                        String title = pool.getPoolName();
                        MenuItem menuItem =
                                menu.add(MENU_POOLS, MENU_POOLS_START_INDEX + i, 2, title);
                        menuItem.setTitleCondensed(title);
                        String iconFilename = pool.getPoolImageUrl();
                        String lastModified = pool.getPoolLastModified();
                        int iconSize = getMenuIconSize();
                        // The last-modified value is passed with the image URL, and the empty-pool
                        // drawable is the placeholder.
                        ImageLoaderUtils.displayIcon(this, iconSize, iconSize, iconFilename, lastModified, R.drawable.empty_pool_menu, menuItem);
                    }
                }
                // Re-applies the current seasons visibility after the pool group is rebuilt.
                menu.setGroupVisible(MENU_SEASONS, menuSeasonsOpen);
            }
        });
    }

    /**
     * Toggles the seasons group and its arrow. On opening, the current season is checked; indexOf
     * gives -1 when the state's season is not in the list, and then nothing is checked.
     */
    void onSeasonsClicked(ProfileBanner banner) {
        menuSeasonsOpen = !menuSeasonsOpen;
        NavigationView navigationView = getNavigationView();
        if (navigationView != null) {
            Menu menu = navigationView.getMenu();
            setSeasonsDropdownIndicator(banner, menuSeasonsOpen);
            menu.setGroupVisible(MENU_SEASONS, menuSeasonsOpen);
            if (menuSeasonsOpen) {
                CommonDataManager data = CommonDataManager.getInstance();
                List<String> sids = data.getPoolSeasons();
                int index = sids.indexOf(state.sid);
                if (index >= 0) {
                    // findItem by index works because season item ids are their indices, and pool
                    // ids start at 1000, so they cannot collide.
                    MenuItem item = menu.findItem(index);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }
    }

    /**
     * Arrow points up while the group is open and down while closed.
     */
    void setSeasonsDropdownIndicator(ProfileBanner banner, boolean dropup) {
        if (banner != null) {
            if (dropup) {
                banner.seasonsButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_drop_up));
            } else {
                banner.seasonsButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_drop_down));
            }
        }
    }

    /**
     * Opens the profile only when a profile is cached; its result comes back through
     * onActivityResult with USER_PROFILE_REQUEST.
     */
    void onProfileClicked() {
        final UserManager.Profile userProfile = UserManager.getInstance().getUserProfile();
        if (userProfile != null) {
            Intent intent = UserProfileActivity.newIntent(this, userProfile, false, false);
            startActivityForResult(intent, USER_PROFILE_REQUEST);
            closeNavDrawerWithDelay();
        }
    }

    /**
     * Holds the views of the drawer header: the user's nickname, name and picture, plus the
     * current competition and season with the toggle for the seasons list.
     */
    static class ProfileBanner {
        TextView titleTextView;
        CircleImageView imageView;
        TextView detailTextView1;
        TextView detailSeason;
        TextView detailSeasonDetail;
        ViewGroup mainView;
        ViewGroup seasonsView;
        ImageView seasonsButton;

        ProfileBanner(View view) {
            titleTextView = view.findViewById(R.id.label);
            imageView = view.findViewById(R.id.image);
            detailTextView1 = view.findViewById(R.id.detail_label1);
            detailSeason = view.findViewById(R.id.detail_season);
            detailSeasonDetail = view.findViewById(R.id.detail_season_detail);
            mainView = view.findViewById(R.id.main_view);
            seasonsButton = view.findViewById(R.id.seasons_button);
            seasonsView = view.findViewById(R.id.seasons_view);
        }

        /**
         * Shows the localized competition name and season year, or clears both when either id is
         * null.
         */
        void updateSeasonsDetail(Activity activity, PoolSchemaState state) {
            CommonDataManager data = CommonDataManager.getInstance();
            NamesI18nData namesi18n= data.namesI18n();
            CompsI18nData compsi18nData = data.compsI18n();
            String cid = state.cid;
            String sid = state.sid;

            if (cid != null && sid != null) {
                detailSeason.setText(CommonDataManager.getInstance().competitionsInfo().localizedNameForCid(cid, namesi18n, compsi18nData));
                detailSeasonDetail.setText(CommonDataManager.getInstance().competitionsInfo().getSeasonYear(cid, sid));
            } else {
                detailSeason.setText(null);
                detailSeasonDetail.setText(null);
            }
        }

        /**
         * Fills nickname and name from the cached profile, or clears them when there is no
         * profile, then refreshes the season details and loads the picture with Glide.
         */
        void update(Activity activity, PoolSchemaState state) {
            final UserManager.Profile userProfile = UserManager.getInstance().getUserProfile();
            titleTextView.setText(userProfile == null ? null : userProfile.getNickname());
            detailTextView1.setText(userProfile == null ? null : userProfile.getName());

            updateSeasonsDetail(activity, state);

            String url = userProfile == null ? null : userProfile.getPictureURL();

            RequestManager manager = Glide.with(activity);
            if (url != null) {
                String lastModified = userProfile.getLastModified();
                if (lastModified != null) {
                    // The last-modified value is added to the URL and used as the Glide signature,
                    // so a changed picture does not reuse the cached image.
                    manager.load(url + "?" + "signature=" + lastModified)
                            .signature(new ObjectKey(lastModified))
                            .dontAnimate()
                            .into(imageView);
                } else {
                    manager.load(url).dontAnimate().into(imageView);
                }
            } else {
                // No profile or no picture URL shows the placeholder user image.
                manager.load(activity.getDrawable(R.drawable.dummy_user))
                        .dontAnimate()
                        .into(imageView);
            }
        }
    }

    /**
     * The banner exists only after this header inflation, which is why the other methods check
     * banner for null.
     */
    @Override
    protected void inflateMenu(NavigationView navigationView) {
        super.inflateMenu(navigationView);

        View headerLayout = navigationView.inflateHeaderView(R.layout.navigation_header_pool);
        banner = new ProfileBanner(headerLayout);
        // The seasons area toggles the season list; the rest of the header opens the profile.
        banner.seasonsView.setOnClickListener(view -> onSeasonsClicked(banner));
        banner.mainView.setOnClickListener(view -> onProfileClicked());

        navigationView.inflateMenu(R.menu.menu_pool_navigation);
    }

    // Inflate the Toolbar item list
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pool, menu);
        // Makes the base class image view visible once the toolbar menu exists.
        setImageViewVisibility(View.VISIBLE);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle the Toolbar menu items based on ID
        if (item.getItemId() == R.id.menu_info) {
            PoolInfoActivity.show(this);
        }

        // Returns true for every item, so no toolbar item reaches the base class handler.
        return true;
    }

    @Override
    protected PoolSchemaRecycleFragment<FragmentState<List<ItemDataProvider>>> createFragment() {
        // The fragment starts at the page index given by the current state and has a scroll delta
        // of 12 weeks.
        PoolSchemaRecycleFragment fragment = PoolSchemaRecycleFragment.newInstance(new StandardActivity.ActivityState<>(state.pageIndex()));
        fragment.setScrollDeltaWeeks(12);
        return fragment;
    }

    /**
     * Syncs the profile with the server; the toolbar image is refreshed only on success, and
     * onFinished always gets the error or null.
     */
    private void syncUser(Credentials credentials, Callback<Throwable> onFinished) {
        UserManager userManager = UserManager.getInstance();

        userManager.syncUser(credentials, false, (error, updatedCredentials, updated) -> {
            if (error == null) {
                updateToolbarImage();
            }
            onFinished.onCallback(error);
        });
    }


    /**
     * Syncs the user's pools; the drawer pool group is rebuilt only when the sync reports a
     * change, and onFinished always runs.
     */
    private void syncPools(Credentials credentials, Callback<Throwable> onFinished) {
        UserManager userManager = UserManager.getInstance();
        userManager.syncPools(credentials, (error, updated) -> {
            if (updated) {
                updateMenuPools();
            }
            onFinished.onCallback(error);
        });
    }

    @Override
    protected void openNavDrawer() {
        UserManager userManager = UserManager.getInstance();
        // The drawer opens only for a signed-in user; others are sent to login.
        if (userManager.hasValidCredentials()) {
            super.openNavDrawer();
        } else {
            login(()->{});
        }
    }

    @Override
    protected void onNavDrawerOpened() {
        // Each time the drawer opens the pools are synced again; a failure to get credentials is
        // ignored here.
        onNavDrawerStateChanged(true, false);

        UserManager userManager = UserManager.getInstance();
        userManager.getCredentials(new UserManager.CredentialsCallback() {
            @Override
            public void onSuccess(final Credentials credentials) {
                syncPools(credentials, showMessageWhenError);
            }

            @Override
            public void onFailure(Exception error) {
            }
        });
    }
}

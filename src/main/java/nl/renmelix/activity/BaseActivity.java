/*
 * Sets up the shared chrome of a screen from whatever views the subclass layout contains: toolbar
 * and action bar, collapsing header, navigation drawer, bottom navigation, swipe-to-refresh and a
 * progress bar. Each view is looked up by id, and every later use is guarded by a null check, so a
 * layout may leave any of them out. Setup runs in a fixed order. In onCreate, setContentLayout
 * triggers the toolbar lookup through the overridden setContentView, and readBundle then sees the
 * intent extras and the saved state. onPostCreate wires the drawer, bottom navigation and refresh
 * once the view tree exists. Subclasses change behaviour through the empty hook methods rather
 * than by replacing the setup.
 */
package nl.renmelix.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.util.HashSet;
import java.util.Set;

import nl.renmelix.utils.LogUtils;
import nl.renmelix.utils.UIUtils;
import nl.renmelix.widget.MultiSwipeRefreshLayout;
import nl.renmelix.wk2014_base.R;

/**
 * Base activity that sets up the toolbar, navigation drawer, bottom navigation,
 * swipe-to-refresh and progress indicator when present in the layout.
 * Needs to be extended.
 */
public abstract class BaseActivity
        extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, MultiSwipeRefreshLayout.CanChildScrollUpCallback {

    private static final String TAG = LogUtils.makeLogTag(BaseActivity.class);

    /**
     * Set only by setupActionBarToolbar. It stays null when the layout has no toolbar, and titles
     * then go only to the collapsing header.
     */
    private ActionBar mActionBar;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    /**
     * A separate subtitle view inside the collapsing header; it is written only while that header
     * shows its own title.
     */
    protected TextView mCollapsingToolbarSubtitle;
    private String mToolbarTitle;
    private String mToolbarSubtitle;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private Toolbar mActionBarToolbar;
    private AppBarLayout mAppBarLayout;
    private BottomAppBar mBottomAppBar;

    private BottomNavigationView mBottomNavigationView;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar mProgressBar;
    /**
     * Primary colour read in onCreate and used later in onPostCreate for the refresh spinner, so
     * it is loaded before trySetupSwipeRefresh runs.
     */
    private int themeColor;
    protected ViewGroup mHeaderView;

    /**
     * Milliseconds between starting to close the drawer and dispatching the selected item.
     */
    private static final int NAVDRAWER_CLOSE_DELAY = 300;

    /**
     * Returned by getFragments; StandardFragmentActivity adds its fragment only while this set is
     * empty.
     */
    protected Set<Fragment> mMyFragments = new HashSet<>();

    // Main-thread handler for delayed UI actions
    protected Handler handler = new Handler(Looper.getMainLooper());

    public Set<Fragment> getFragments()
    {
        return mMyFragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.LOGI(TAG, "START onCreate " + getClass().getName());

        // An activity that is already finishing skips layout inflation and all view lookups.
        if (isFinishing()) { // Stop further processing
            return;
        }
        // Subclasses call setContentView here, and the override below finds the toolbar at once,
        // so mActionBar exists before the title reset further down.
        setContentLayout();

        themeColor = getResources().getColor(R.color.colorPrimary);
        mProgressBar = (ProgressBar) findViewById(android.R.id.progress) ;
        mHeaderView = (ViewGroup) findViewById(R.id.headerbar);
        mAppBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
        mCollapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout);
        mCollapsingToolbarSubtitle = (TextView) findViewById(R.id.collapsing_toolbar_subtitle);
        mBottomAppBar = (BottomAppBar) findViewById(R.id.bottom_app_bar);
        // Extras are read first and saved state second, so when both are present a value that
        // readBundle assigns from the saved state replaces the one from the intent.
        Bundle data = getIntent().getExtras();
        if (null != data) {
            readBundle(data);
        }
        if (null != savedInstanceState) {
            readBundle(savedInstanceState);
        }
        // Clears any default title on the header and action bar; subclasses set the real header
        // text later, for example in onPostCreate.
        setToolbarTitle(null);
        setToolbarSubtitle(null);

        if (null != mAppBarLayout)
        {
            mAppBarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("test: "+ v.getTag());
                }
            });
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate so the drawer, bottom navigation and refresh views of the inflated
        // layout can be found; the drawer setup also relies on the toolbar found during
        // setContentView.
        setupNavDrawer();
        setupBottomVNavigationView();
        trySetupSwipeRefresh();
    }

    protected void setupMenu(NavigationView navigationView)
    {
        inflateMenu(navigationView);
    }
    protected void setupNavigationDrawerIcon() {
        if (null != mActionBarToolbar) {
            setNavigationDrawerIcon(mActionBarToolbar);
            // Set after setSupportActionBar, so this listener replaces the toolbar's home handling
            // and opens the drawer instead.
            mActionBarToolbar.setNavigationOnClickListener(view -> openNavDrawer());
        }
    }

    public void showNavigationDrawerIcon() {
        if (null != mActionBarToolbar) {
            setNavigationDrawerIcon(mActionBarToolbar);
        }
    }

    public void hideNavigationDrawerIcon() {
        if (null != mActionBarToolbar) {
            mActionBarToolbar.setNavigationIcon(null);
        }
    }

    public NavigationView getNavigationView() {
        return mNavigationView;
    }

    protected void setNavigationDrawerIcon(Toolbar toolbar) {
        toolbar.setNavigationIcon(getDrawable(R.drawable.ic_action_menu));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Finds and installs the toolbar as soon as the layout is set, so subclasses can use the
        // action bar right after setContentView.
        setupActionBarToolbar();
    }

    protected void onNavDrawerSlide(float offset) {
    }

    protected void onNavDrawerOpened() {
        onNavDrawerStateChanged(true, false);
    }

    /**
     * False when the layout has no drawer; the side checked follows getDrawerLayoutPosition.
     */
    protected boolean isNavDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(getDrawerLayoutPosition());
    }

    protected void openNavDrawer() {
        if (null != mDrawerLayout) {
            mDrawerLayout.openDrawer(getDrawerLayoutPosition());
        }
    }

    protected void onNavDrawerStateChanged(boolean isOpen, boolean isAnimating) {
    }

    protected void closeNavDrawer() {
        if (null != mDrawerLayout) {
            mDrawerLayout.closeDrawer(getDrawerLayoutPosition());
        }
    }

    protected void closeNavDrawerWithDelay() {
        // Waits 700 ms on the main thread before closing; closeNavDrawer checks for the drawer at
        // that point, so nothing happens if there is none.
        handler.postDelayed(this::closeNavDrawer, 700);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the screen only when the drawer is closed.
        if (isNavDrawerOpen()) {
            closeNavDrawer();
        } else {
            super.onBackPressed();
        }
    }

    protected abstract void setContentLayout();

    protected void setupNavDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout == null) {
            return;
        }
        mDrawerLayout.setDrawerElevation(getResources().getDimension(R.dimen.drawer_elevation));
        mNavigationView = (NavigationView) findViewById(R.id.navigation_drawer);
        if (null != mNavigationView) {
            mNavigationView.setNavigationItemSelectedListener(this);
            // Passing null shows menu icons in their own colours instead of one shared tint.
            mNavigationView.setItemIconTintList(null);
            setupNavigationDrawerIcon();
            setupMenu(mNavigationView);
        }

        // The drawer listener is registered only when a toolbar exists, so without one the
        // onNavDrawer hooks are never called.
        if (null == mActionBarToolbar || null == mDrawerLayout) {
            return;
        }
        mDrawerLayout.addDrawerListener(
                new DrawerLayout.DrawerListener() {
                    @Override
                    public void onDrawerClosed(View drawerView) {
                        onNavDrawerStateChanged(false, false);
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        onNavDrawerOpened();
                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {
                        // isAnimating is true for any state other than idle, which covers both
                        // dragging and settling; isOpen is read from the layout at that moment.
                        onNavDrawerStateChanged(isNavDrawerOpen(), newState != DrawerLayout.STATE_IDLE);
                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        onNavDrawerSlide(slideOffset);
                    }
                });
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, getDrawerLayoutPosition());
    }

    protected void readBundle(Bundle bundle) {
    }

    public boolean isActive() {
        return !(isDestroyed() || isFinishing());
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem) {

        closeNavDrawer();
        handler.postDelayed(() -> {
            navigationItemSelected(menuItem);
        }, NAVDRAWER_CLOSE_DELAY);
        return true;
    }

    /**
     * Hook for subclasses; the delayed call above discards its return value.
     */
    public boolean navigationItemSelected(MenuItem menuItem)
    {
        return true;
    }

    protected void inflateMenu(NavigationView navigationView) {

    }

    /**
     * START follows layout direction, so in right-to-left locales the drawer sits on the right.
     */
    protected int getDrawerLayoutPosition()
    {
        return Gravity.START;
    }
    protected void setupBottomVNavigationView() {
        mBottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        if (null != mBottomNavigationView) {
            // Selection goes to onBottomNavigationItemSelected, whose return value decides whether
            // the tapped item is shown as selected.
            mBottomNavigationView.setOnNavigationItemSelectedListener(this::onBottomNavigationItemSelected);
            mBottomNavigationView.setElevation(getResources().getDimension(R.dimen.bottom_navigation_elevation));
            // Called last, so subclasses adjust the menu after the listener and elevation are in
            // place.
            initBottomNavigationView(mBottomNavigationView);
        }
    }

    public boolean onBottomNavigationItemSelected(MenuItem item)
    {
        return true;
    }

    protected void initBottomNavigationView(BottomNavigationView bottomNavigationView)
    {

    }

    public BottomNavigationView getBottomNavigationView()
    {
        return mBottomNavigationView;
    }

    public String getToolbarTitle()
    {
        return mToolbarTitle;
    }

    /**
     * The title is stored even when no view can show it. It goes to the collapsing header only
     * while that header draws its own title, and the action bar gets it whenever one exists.
     */
    public void setToolbarTitle(String title) {
        mToolbarTitle = title;
        if (mCollapsingToolbarLayout != null && mCollapsingToolbarLayout.isTitleEnabled()) {
            mCollapsingToolbarLayout.setTitle(title);
        }
        if (null != mActionBar) {
            mActionBar.setTitle(title);
        }
    }

    public void setToolbarSubtitle(String subtitle) {
        mToolbarSubtitle = subtitle;
        // Needs three things at once: a collapsing header, its title enabled, and the separate
        // subtitle view. The action bar subtitle is set either way.
        if (mCollapsingToolbarLayout != null && mCollapsingToolbarLayout.isTitleEnabled() && mCollapsingToolbarSubtitle != null) {
            mCollapsingToolbarSubtitle.setText(subtitle);
        }
        if (null != mActionBar) {
            mActionBar.setSubtitle(subtitle);
        }
    }

    protected void setupActionBarToolbar() {
        // Once a toolbar has been found, later setContentView calls keep it instead of looking
        // again.
        if (null == mActionBarToolbar) {
            mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (null != mActionBarToolbar) {
                setSupportActionBar(mActionBarToolbar);
                mActionBar = getSupportActionBar();
                // getSupportActionBar can return null; the up and home flags are then skipped, but
                // the toolbar stays recorded.
                if (null == mActionBar) {
                    return;
                }
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setHomeButtonEnabled(true);
            }
        }
    }

    /**
     * Invoked by the pull-to-refresh gesture; the spinner stays visible until
     * onRefreshingStateChanged(false) is called.
     */
    protected void requestDataRefresh() {
    }

    protected void onRefreshingStateChanged(boolean refreshing) {
        if (null != mSwipeRefreshLayout) {
            mSwipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    protected void enableDisableSwipeRefresh(boolean enable) {
        if (null != mSwipeRefreshLayout) {
            mSwipeRefreshLayout.setEnabled(enable);
        }
    }

    private void trySetupSwipeRefresh() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (null != mSwipeRefreshLayout) {
            mSwipeRefreshLayout.setColorSchemeColors(themeColor);
            mSwipeRefreshLayout.setOnRefreshListener(this::requestDataRefresh);
        }
        // instanceof is false for null, so no separate null check is needed; only the multi-child
        // variant asks this activity whether a child can scroll up.
        if (mSwipeRefreshLayout instanceof MultiSwipeRefreshLayout) {
            MultiSwipeRefreshLayout multiSwipeRefreshLayout = (MultiSwipeRefreshLayout) mSwipeRefreshLayout;
            multiSwipeRefreshLayout.setCanChildScrollUpCallback(this);
        }
    }

    public void collapseToolbar() {
        if (null != mAppBarLayout) {
            mAppBarLayout.setExpanded(false);
        }
    }

    public BottomAppBar getBottomAppBar() {
        return mBottomAppBar;
    }

    public void setBottomAppBarVisibility(int visibility) {
        if (mBottomAppBar != null) {
            mBottomAppBar.setVisibility(visibility);
        }
    }

    public void setToolbarInset(int widthRes) {
        if (null != mActionBarToolbar) {
            int width = UIUtils.calculateSize(this, widthRes);
            // The computed width goes to the left inset, and the right inset is set to 0.
            mActionBarToolbar.setContentInsetsAbsolute(width, 0);
        }
    }

    public void showProgress()
    {
        if (null != mProgressBar)
        {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress(boolean animated)
    {
        if (null != mProgressBar)
        {
            if (animated)
            {
                // Fades out over 200 ms, then hides the bar and resets alpha to 1, so a later
                // showProgress shows it fully opaque again.
                mProgressBar.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);
                        mProgressBar.setVisibility(View.GONE);
                        mProgressBar.setAlpha(1f);
                    }
                });
            }
            else
                mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        return false;
    }
}

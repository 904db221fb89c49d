/*
 * An abstract activity that shows a list of page states as swipeable fragments in a ViewPager,
 * with optional tabs, and keeps the toolbar header matched to the selected page. The selected
 * index and the state list are written to the saved-instance bundle and read back by readBundle.
 * onCreate finds the views and builds the adapter, and onPostCreate attaches the page listener,
 * the tabs and the adapter before applying the header and the current page. updateStates swaps in
 * a new list and adapter, asks reloadable fragments to refetch, and restores the page once all of
 * them have reported back.
 */
package nl.renmelix.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import nl.renmelix.fragment.Reloadable;
import nl.renmelix.fragment.StandardFragment;
import nl.renmelix.state.FetchCallBack;
import nl.renmelix.state.FragmentState;
import nl.renmelix.state.PageState;
import nl.renmelix.utils.Callback;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.R;

public abstract class StandardFragmentViewPagerActivity<S extends PageState, F extends StandardFragment>
        extends StandardActivity {

    private static final String TAG = LogUtils.makeLogTag(StandardFragmentViewPagerActivity.class);

    /**
     * Position in states of the page being shown. It is changed by page selection and by
     * updateStates, and it survives recreation through the bundle.
     */
    protected int selectedIndex;

    /**
     * Holds one state per page; the adapter reads its count and titles from here. While it is null
     * the pager has zero pages.
     */
    protected List<S> states;

    protected PagerAdapter mPagerAdapter;

    protected ViewPager mViewPager;

    protected TabLayout mTabLayout = null;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedIndex", selectedIndex);
        // The cast succeeds only when states is an ArrayList or null; the element types are not
        // checked at this point.
        outState.putParcelableArrayList("states", (ArrayList<? extends Parcelable>) states);
    }

    @Override
    protected void readBundle(Bundle savedInstanceState) {
        super.readBundle(savedInstanceState);
        // getInt yields 0 when the key is absent, so the first page is selected by default.
        selectedIndex = savedInstanceState.getInt("selectedIndex");
        states = savedInstanceState.getParcelableArrayList("states");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mViewPager = findViewById(R.id.pager);
        if (mViewPager != null) {
            // Keeps one page alive on each side of the current one, with an 8-pixel gap between
            // pages.
            mViewPager.setOffscreenPageLimit(1);
            mViewPager.setPageMargin(8);
        }

        mTabLayout = findViewById(R.id.sliding_tabs);
        if (mTabLayout != null) {
            mTabLayout.setSmoothScrollingEnabled(true);
            // The tabs start hidden; updateSlidingTablayout shows them only when there is more
            // than one state.
            mTabLayout.setVisibility(View.GONE);
        }

        // The adapter is built here but only attached to the pager in onPostCreate.
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (mViewPager != null) {
            mViewPager.addOnPageChangeListener(defaultPageChangeListener);
            if (mTabLayout != null) {
                mTabLayout.setupWithViewPager(mViewPager);
            }

            if (mViewPager != null) {
                mViewPager.setAdapter(mPagerAdapter);
            }
        }

        updateHeader();
        // Restores the saved page after the adapter is attached; setCurrentPage does nothing if
        // the pager is already on it.
        setCurrentPage(selectedIndex);
    }

    protected void updateStates(List<S> newStates, int position, Callback<Throwable> callback) {
        selectedIndex = position;
        states = newStates;
        // A fresh adapter makes the pager ask getItem for new fragments built from the new list.
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

        // The page is re-selected only after every reloadable fragment has reported. The caller
        // then receives the last error seen, or null.
        notifyRefetch((e) -> {
            setCurrentPage(selectedIndex);
            callback.onCallback(e);
        });

        // The tab visibility check reads states.size(), so newStates must not be null here.
        updateSlidingTablayout();
        updateHeader();
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_view_pager);
    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        if (mPagerAdapter != null) {
            StandardFragment fragment = mPagerAdapter.getCurrentFragment();
            // A fragment not marked as visible to the user counts as unable to scroll up.
            if (fragment != null && !fragment.getUserVisibleHint()) {
                return false;
            } else if (fragment != null) {
                return fragment.canViewScrollUp();
            }
        }
        return false;
    }

    private final ViewPager.SimpleOnPageChangeListener defaultPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            StandardFragmentViewPagerActivity.this.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Pull-to-refresh is enabled only while the pager is idle, so a sideways swipe does
            // not start a refresh.
            enableDisableSwipeRefresh(state == ViewPager.SCROLL_STATE_IDLE);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    };

    protected void onPageSelected(int position) {
        selectedIndex = position;
        updateHeader();
    }

    protected S selectedState() {
        // Returns null for a null list or an index outside it; updateHeader then leaves the
        // toolbar text and image unchanged.
        if (selectedIndex >= 0 && states != null && states.size() > selectedIndex) {
            return states.get(selectedIndex);
        }
        return null;
    }

    protected void updateHeader() {
        S state = selectedState();
        if (state != null) {
            setToolbarTitle(state.headerTitle());
            setToolbarSubtitle(state.headerSubTitle());
            setToolbarImage(state.headerImage(), state.headerImageSignature(), state.headerPlaceHolder());
        }
        // The favourite button is refreshed even when no state is selected.
        updateFavoriteButton();
    }

    // Notify all Reloadable fragments and call callback when all are done
    protected void notifyRefetch(Callback<Throwable> callback) {
        // Collects every Reloadable fragment known to the support fragment manager, not only the
        // pages held by the adapter.
        List<Reloadable> reloadableFragments = new ArrayList<>();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Reloadable) {
                reloadableFragments.add((Reloadable) fragment);
            }
        }
        if (reloadableFragments.size() > 0) {
            // create a callback which calls the callback when the last has called back
            Callback<Throwable> doneCallback = new Callback<Throwable>() {
                // The counter is held in an array so the inner callback can change it. With three
                // fragments it goes 3, 2, 1, 0, and the outer callback fires at 0 with the most
                // recent non-null throwable.
                final int[] count = {reloadableFragments.size()};
                private Throwable foundThrowable = null;

                @Override
                public void onCallback(Throwable throwable) {
                    if (throwable != null) {
                        LogUtils.LOGE(TAG, throwable.getMessage(), throwable);
                        foundThrowable = throwable;
                    }
                    // If coming here the fragment has called back and finished
                    count[0]--;
                    if (count[0] <= 0) {
                        callback.onCallback(foundThrowable);
                    }
                }
            };
            // notify all fragments
            for (Reloadable fragment : reloadableFragments) {
                fragment.notifyRefetch(doneCallback);
            }
        } else {
            // With no reloadable fragments, the callback completes at once with no error.
            callback.onCallback(null);
        }
    }

    protected void updateSlidingTablayout() {
        if (mTabLayout != null) {
            if (states.size() > 1) {
                mTabLayout.setVisibility(View.VISIBLE);
            } else {
                mTabLayout.setVisibility(View.GONE);
            }
        }
    }

    protected void setCurrentPage(int pos) {
        // Jumps to the page without animation. A null pager, null states, a negative position or
        // the current page skips the jump.
        if (mViewPager != null && states != null && pos >= 0 && getCurrentPage() != pos) {
            mViewPager.setCurrentItem(pos, false);
        }
        if (mTabLayout != null) {
            // The tab indicator is moved even when the pager jump was skipped.
            mTabLayout.setScrollPosition(pos, 0f, false);
        }
    }

    protected int getCurrentPage() {
        // Returns -1 when the layout has no pager.
        return mViewPager != null ? mViewPager.getCurrentItem() : -1;
    }

    protected abstract F createFragment(S state);

    protected class PagerAdapter extends FragmentStatePagerAdapter {

        private F mCurrentFragment;

        PagerAdapter(FragmentManager fragmentManager) {
            // With this behaviour only the current fragment reaches the resumed state; the others
            // stay started.
            super(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        F getCurrentFragment() {
            return mCurrentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Caches the pager's primary item so getCurrentFragment reflects the page on screen.
            // The unchecked cast assumes every page comes from createFragment.
            if (getCurrentFragment() != object) {
                //noinspection unchecked
                mCurrentFragment = (F) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Fragment getItem(int i) {
            // The pager calls this when it needs a fragment for a position it has no fragment for.
            return createFragment(states.get(i));
        }

        @Override
        public int getCount() {
            // A null list means no pages.
            return states == null ? 0 : states.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return states.get(position).pageTitle(StandardFragmentViewPagerActivity.this);
        }
    }

    @Override
    int getHashForIndex(int index) {
        PageState state = null;
        // Only FragmentState entries supply a hash; any other state, or an index past the end of
        // the list, yields -1.
        if (states != null && states.size() > index) {
            state = states.get(index);
        }
        return (state instanceof FragmentState) ? state.hashCode() : -1;
    }

    @Override
    <T> T getDataForIndex(Fragment fragment, int index, Object... pars) {
        PageState state = null;
        if (states != null && states.size() > index) {
            state = states.get(index);
        }
        if (state instanceof FragmentState) {
            // The cast to the caller's type T is unchecked, so a wrong type only fails where the
            // result is used.
            return (T) ((FragmentState) state).getData(fragment, pars);
        } else {
            return null;
        }
    }

    @Override
    void fetchForIndex(Fragment fragment, int index, FetchCallBack callBack) {
        PageState state = null;
        if (states != null && states.size() > index) {
            state = states.get(index);
        }
        if (state instanceof FragmentState) {
            ((FragmentState) state).fetch(fragment, callBack);
        } else {
            // For an index past the end or a state that is not a FragmentState, the fetch
            // completes at once with null.
            callBack.onCallback(null);
        }
    }

    @Override
    public boolean canShowEmptyView() {
        // This activity never shows the empty view.
        return false;
    }
}

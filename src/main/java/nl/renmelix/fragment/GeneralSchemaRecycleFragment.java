/*
 * Shows a schedule list of match rows mixed with other items, picks where to scroll when new items
 * arrive, and places a banner ad there. Before the items reach the adapter,
 * calculatePreferredPosition picks the first live match, otherwise the first match not yet
 * started, otherwise the last past match, then moves back to the item just before that run of
 * matches; insertAd then puts the ad at that index. The banner is created once in
 * onActivityCreated when the application wants ads. Reloads go through LoaderTask, which scrolls
 * to the stored position after the items are set only when asked to.
 */
package nl.renmelix.fragment;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.renmelix.activity.StandardActivity;
import nl.renmelix.adapters.AbstractRecycleAdapter;
import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.MatchItemDataProvider;
import nl.renmelix.adapters.SchemaRecycleAdapter;
import nl.renmelix.state.FragmentState;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.AdManager;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.MatchRecycleActivity;
import nl.renmelix.wk2014_base.R;

import org.apache.commons.lang3.time.DateUtils;

public abstract class GeneralSchemaRecycleFragment<S extends FragmentState<List<ItemDataProvider>>>
        extends NewStandardRecycleFragment<S, ItemDataProvider> {
    /**
     * Above this many rows, a tapped match is opened on its own instead of with its whole group.
     */
    static final int MAX_PAGER_MATCHES = 100;
    private static final String TAG = LogUtils.makeLogTag(GeneralSchemaRecycleFragment.class);
    /**
     * Weeks of past matches to keep in view once the list's last match is already past; zero or
     * less turns this off.
     */
    private int scrollDeltaWeeks = 0;
    /**
     * Index to scroll to after loading; -1 means no target, which turns off scrolling and makes
     * insertAd use index 0.
     */
    private int preferredPosition = -1;

    public GeneralSchemaRecycleFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        emptyTitleResId = R.string.empty_message_matches;
        emptyDescriptionResId = R.string.empty_message_matches_detail;
    }

    @Override
    protected void onSetAdapter(AbstractRecycleAdapter<ItemDataProvider, ? extends AbstractRecycleAdapter.ViewHolder> adapter, RecyclerView recyclerView) {
        super.onSetAdapter(adapter, recyclerView);
        // add the item decoration...
        recyclerView.addItemDecoration(new SchemaRecycleAdapter.SchemaItemDecoration(recyclerView.getContext(), 0, 0));
    }

    @Override
    protected void onBeforeItemsSet(List<ItemDataProvider> items) {
        super.onBeforeItemsSet(items);
        // The position must be computed before the ad is inserted, since insertAd places the ad at
        // that index and shifts the rows after it down by one.
        calculatePreferredPosition(items);
        insertAd(items);
    }

    public void reloadData(boolean isTopScope, boolean firstTime, Object... parameters) {
        // A new task is created on each call; firstTime decides whether the list scrolls to the
        // preferred position once the items are set.
        new LoaderTask<>(state, this, isTopScope, firstTime).execute(parameters);
    }

    /**
     * Does nothing when the fragment is detached or its activity is finishing or destroyed; the
     * host is cast to StandardActivity, so it must be one, and an interstitial is requested right
     * after the match screen opens.
     */
    void openMatch(int position, ArrayList<MatchItemDataProvider> providers) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                MatchRecycleActivity.show((StandardActivity)activity, position, providers);
                AdManager.adInstance().showInterstitial(activity);
            }
        }
    }

    private void scrollToPreferredPosition(int duration) {
        if (this.preferredPosition >= 0) {
            // The duration goes to the adapter unchanged; LoaderTask always passes 0.
            mAdapter.scrollToPosition(this.preferredPosition, duration);
        }
    }

    public void setScrollDeltaWeeks(int scrollDeltaWeeks) {
        this.scrollDeltaWeeks = scrollDeltaWeeks;
    }

    private void insertAd(List<ItemDataProvider> data) {
        if (data != null && data.size() > 0) {
            if (adView != null) {
                // Math.max(-1, 0) puts the ad at the top when no target was found; otherwise the
                // ad takes the target index, so scrolling to preferredPosition lands on the ad
                // just above the chosen row.
                int position = Math.max(preferredPosition, 0);
                data.add(position, new AbstractRecycleAdapter.AdItemDataProvider(SchemaRecycleAdapter.TYPE_AD, adView));
            }
        }
    }

    private int countMatches(List<ItemDataProvider> items) {
        int count = 0;
        for (ItemDataProvider item : items) {
            if (item instanceof MatchItemDataProvider) {
                count++;
            }
        }
        return count;
    }

    /**
     * Determine the preferred position which will be scrolled to after the items are fetched.
     */
    private void calculatePreferredPosition(List<ItemDataProvider> items) {
        Date now = new Date();
        int matchCount = 0;
        // Match rows are counted in advance so the loop can tell when it has reached the last one.
        int totalMatchCount = countMatches(items);
        int p = -1;
        for (int i = 0; i < items.size(); i++) {
            ItemDataProvider item = items.get(i);
            if (item instanceof MatchItemDataProvider) {
                MatchItemDataProvider match = (MatchItemDataProvider)item;
                if (match.live) {
                    // stop as soon as we find the first live match...
                    p = i;
                    break;
                }
                else {
                    // Matches without a date are counted but never chosen.
                    if (match.dateTime == null) {
                        matchCount++;
                        continue;
                    }
                    if (now.after(match.dateTime)) {
                        if (scrollDeltaWeeks > 0) {
                            // we want to show at least the selected number of weeks only in case we
                            // are scrolled to the end...
                            if (matchCount == totalMatchCount - 1) {
                                // only when we are at the last match, we start correcting...
                                Date start = DateUtils.addWeeks(now, -scrollDeltaWeeks);
                                // Example: with scrollDeltaWeeks 2, a last match played three
                                // weeks ago falls before the start date, so p becomes 0 and the
                                // list opens at the top; one played last week keeps p at its own
                                // index.
                                if (start.after(match.dateTime)) {
                                    p = 0;
                                }
                                else {
                                    p = i;
                                }
                                matchCount++;
                                continue;
                            }
                        }
                        p = i;
                        matchCount++;
                    }
                    else {
                        // The first match that has not started yet ends the search, replacing any
                        // past match chosen earlier.
                        p = i;
                        break;
                    }
                }
            }
        }
        // Example: for items [header, match, match] with p = 2 this walks back to 0, the header; p
        // = -1 or 0 stays unchanged.
        p = getStartPosition(items, p);
        this.preferredPosition = p;
    }

    // moves back to the item preceding the run of matches the position is in
    private int getStartPosition(List<ItemDataProvider> items, int p) {
        while (p > 0 && items.get(p) instanceof MatchItemDataProvider) {
            p--;
        }
        return p;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The banner is created only when a state exists, because it is built for the state's page
        // index; once adView is set, later calls reuse it.
        if (FootballApplication.getApplication().shouldShowAdBanner()) {
            if (state != null) {
                FragmentActivity activity = getActivity();
                if (adView == null && activity != null) {
                    int pageIndex = state.pageIndex();
                    adView = AdManager.adInstance().createBannerAd(activity, pageIndex);
                    // Each callback only calls the default AdListener behaviour.
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                        }

                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);
                        }

                        @Override
                        public void onAdLeftApplication() {
                            super.onAdLeftApplication();
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                        }

                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                        }

                        @Override
                        public void onAdImpression() {
                            super.onAdImpression();
                        }
                    });
                 }
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    void fetchOnRefresh(boolean isTopScope) {
        // Top-scope refreshes show errors to the user; all others ignore them.
        fetch(isTopScope ? showMessageWhenError : ignoreMessageWhenError, isTopScope);
    }

    public static class LoaderTask<S extends FragmentState<List<ItemDataProvider>>> extends NewStandardRecycleFragment.NewLoaderTask<S, ItemDataProvider, GeneralSchemaRecycleFragment<S>> {
        /**
         * Taken from the firstTime flag that reloadData passes in.
         */
        private boolean scrollToPreferred;

        LoaderTask(S state, GeneralSchemaRecycleFragment<S> f, boolean isTopScope, boolean scrollToPreferred) {
            super(state, f, isTopScope);
            this.scrollToPreferred = scrollToPreferred;
        }

        @Override
        protected void onItemsSet(GeneralSchemaRecycleFragment<S> fragment) {
            super.onItemsSet(fragment);
            if (scrollToPreferred) {
                fragment.scrollToPreferredPosition(0);
            }
        }
    }
}

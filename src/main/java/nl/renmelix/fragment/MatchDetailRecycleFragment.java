/*
 * Shows the detail rows of one match, and that match is also the fragment's state and fetches
 * fresh data itself. On resume it refetches and listens for the local ON_UPDATE_LIVE_MATCHES
 * broadcast to refetch again until paused; results are reloaded into the list only while the
 * fragment is resumed, active and visible. Before items reach the adapter, a banner ad is inserted
 * right after the main match row. The fragment also remembers which named sections are open and
 * which side is selected, through plain getters and setters.
 */
package nl.renmelix.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import nl.renmelix.adapters.AbstractRecycleAdapter;
import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.MatchDetailRecycleAdapter;
import nl.renmelix.adapters.MatchItemDataProvider;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.AdManager;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.R;

public class MatchDetailRecycleFragment  extends NewStandardRecycleFragment<MatchItemDataProvider, ItemDataProvider> {
    private static final String TAG = LogUtils.makeLogTag(MatchDetailRecycleFragment.class);
    /**
     * Created in onActivityCreated, so the section methods must not be called before then; a
     * TreeSet keeps names unique, so adding an open section twice has no effect.
     */
    private Set<String> openSections;
    public enum Side { LEFT, RIGHT};
    private Side side = Side.LEFT;
    /**
     * Kept as a field so the same instance is registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver onRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateData();
        }
    };

    public Set<String> getOpenSections() {
        return openSections;
    }

    public Side getSide() {
        return side;
    }

    public void setSide(Side side) {
        this.side = side;
    }

    public boolean isSectionSelected(String section) {
        return openSections.contains(section);
    }

    public void setSectionSelected(String section, boolean selected) {
        if (selected) {
            openSections.add(section);
        }
        else {
            openSections.remove(section);
        }
    }

    public MatchDetailRecycleFragment() {
    }

    public static MatchDetailRecycleFragment newInstance(MatchItemDataProvider match) {
        MatchDetailRecycleFragment f = new MatchDetailRecycleFragment();
        // The match is stored directly as the fragment's state, which later supplies the ad page
        // index and fetches the data.
        f.state = match;

        return f;
    }

    @Override
    protected int contentLayout() {
        return R.layout.fragment_recycle_standard;
    }

    @Override
    protected void onBeforeItemsSet(List<ItemDataProvider> items) {
        super.onBeforeItemsSet(items);
        insertAd(items);
    }

    private int mainPosition(List<ItemDataProvider> items) {
        int n = -1;
        for ( int i = 0; i < items.size(); i++) {
            ItemDataProvider item = items.get(i);
            // The ad goes right after the main match row.
            if (item.type == MatchDetailRecycleAdapter.TYPE_MAIN) {
                n = i;
                break;
            }

        }
        // -1 when the list has no main row.
        return n;
    }

    private void insertAd(List<ItemDataProvider> data) {
        if (data != null && data.size() > 0) {
            if (adView != null) {
                int n = mainPosition(data);
                // Example: a main row at index 0 puts the ad at 1; with no main row n is -1, so
                // the ad goes to index 0.
                int position = Math.max(n + 1, 0);
                data.add(position, new AbstractRecycleAdapter.AdItemDataProvider(MatchDetailRecycleAdapter.TYPE_AD, adView));
            }
        }
    }

    @Override
    protected void onSetAdapter(AbstractRecycleAdapter<ItemDataProvider, ? extends AbstractRecycleAdapter.ViewHolder> adapter, RecyclerView recyclerView) {
        super.onSetAdapter(adapter, recyclerView);
        // add the item decoration...
        recyclerView.addItemDecoration(new MatchDetailRecycleAdapter.MatchItemDecoration(FootballApplication.getContext(), 0, 0));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replaced on each activity creation, so any open sections are forgotten at that point.
        openSections = new TreeSet<>();
        if (FootballApplication.getApplication().shouldShowAdBanner()) {
            if (state != null) {
                FragmentActivity activity = getActivity();
                if (adView == null && activity != null) {
                    int pageIndex = state.pageIndex();
                    adView = AdManager.adInstance().createBannerAd(activity, pageIndex);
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

        // The adapter is set and the first load started only after the banner exists, so the first
        // item set can already include the ad.
        setAdapter(new MatchDetailRecycleAdapter(getActivity()));
        reloadData(false, false);
    }
    
    private void updateData() {
        // On success the fetched data is passed to reloadData as a parameter, but only while the
        // fragment is resumed, active and visible; otherwise the result is dropped with a log
        // line, and errors go to showMessageWhenErrorIgnoreAuth.
        state.fetch(this, (error, data) -> {
            if (error == null) {
                if (isResumed() && isFragmentUIActive() && isVisible()) {
                    reloadData(false, false, data);
                }
                else {
                    LogUtils.LOGI(TAG, "NOT VISIBLE");
                }
            }
            else {
                showMessageWhenErrorIgnoreAuth.onCallback(error);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // should refresh the results to make sure we get the correct data...
        updateData();
        // Registered here and unregistered in onPause, so broadcasts trigger refetches only while
        // the fragment is resumed; the action string must match the one the sender uses.
        LocalBroadcastManager.getInstance(FootballApplication.getContext()).registerReceiver(onRefreshReceiver,
                new IntentFilter("ON_UPDATE_LIVE_MATCHES"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering must mirror the registration in onResume, or the receiver stays registered
        // after the fragment is paused.
        LocalBroadcastManager.getInstance(FootballApplication.getContext()).unregisterReceiver(onRefreshReceiver);
    }


}

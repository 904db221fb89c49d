/*
 * Shows a pool's rankings in a paged list, draws the current user's own ranking as a sticky footer
 * over the list bottom, and opens another member's schema when their row is tapped.
 * onActivityCreated sets a MemberRankingsRecycleAdapter and fetches from index 0. The scroll
 * listener then fetches the next page near the bottom, or a fresh first page at the top once the
 * adapter is invalidated, and onStart with onResume refetch from 0 after time in the background or
 * after invalidation. reloadData hands non-reset loads to InsertLoaderTask, which appends rows.
 * The footer decoration records memberMeTop and mStickyFooterHeight, which onItemSelected reads to
 * ignore taps under the footer.
 */
package nl.renmelix.fragment;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Objects;

import nl.renmelix.activity.BaseActivity;
import nl.renmelix.activity.StandardActivity;
import nl.renmelix.adapters.AbstractRecycleAdapter;
import nl.renmelix.adapters.MemberRankingsRecycleAdapter;
import nl.renmelix.adapters.UserRankingItemDataProvider;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.state.PoolRankingsState;
import nl.renmelix.utils.ListUtils;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.R;
import nl.renmelix.wk2014_base.UserPoolSchemaActivity;

public class PoolRankingsRecycleFragment<S extends PoolRankingsState> extends NewStandardRecycleFragment<S, UserRankingItemDataProvider>
        implements AbstractRecycleAdapter.OnItemSelectedListener<MemberRankingsRecycleAdapter> {

    private static final String TAG = LogUtils.makeLogTag(PoolRankingsRecycleFragment.class);

    public static <S extends PoolRankingsState> PoolRankingsRecycleFragment<S> newInstance(S state) {
        PoolRankingsRecycleFragment<S> ret = new PoolRankingsRecycleFragment<>();
        ret.state = state;
        return ret;
    }

    /**
     * Measured height of the footer view, set by fixLayoutSize on each drawn pass and used by
     * onItemSelected to judge whether a tap landed under the footer.
     */
    private int mStickyFooterHeight;

    /**
     * Returns the bottom app bar of a BaseActivity host, or null for any other host; its visible
     * height lifts both the probe point and the footer.
     */
    private View getBottomView() {
        FragmentActivity activity = getActivity();
        return (activity instanceof BaseActivity) ? ((BaseActivity) activity).getBottomAppBar() : null;
    }

    private final RecyclerView.ItemDecoration stickyFooterDecoration = new RecyclerView.ItemDecoration() {

        // One footer view is reused across passes, and boundMe is the object it was last bound to.
        private MemberRankingsRecycleAdapter.MemberRankingViewMe memberRankingViewMe;
        private UserRankingItemDataProvider boundMe;
        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {

            super.onDrawOver(c, parent, state);
            // Reset first, so a pass that returns early leaves the tap check disabled.
            memberMeTop = -1;

            if (mAdapter instanceof MemberRankingsRecycleAdapter) {

                View bottomView = getBottomView();
                // With no children nothing is drawn, and by default the probed position is that of
                // the last attached child.
                View lastChild = parent.getChildAt(parent.getChildCount()-1);
                if (lastChild == null) {
                    return;
                }
                int position = parent.getChildAdapterPosition(lastChild);
                if (bottomView != null) {
                    float tx = lastChild.getTranslationX();
                    // y is the list height minus the visible part of the bottom bar, clamped at
                    // zero. For example, with a height of 1000, a 56 bar fully shown (translationY
                    // 0) gives 944, and a bar slid fully away (translationY 56) gives 1000. The
                    // row found under that point, if any, becomes the position to compare.
                    float y = parent.getHeight() - Math.max(0f, bottomView.getHeight() - bottomView.getTranslationY());
                    View overChild = parent.findChildViewUnder(tx, y);
                    if (overChild != null) {
                        position = parent.getChildAdapterPosition(overChild);
                    }
                }
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                int lastIndex = mAdapter.getItemCount();
                int myIndex = ((MemberRankingsRecycleAdapter)mAdapter).getIndexMe();
                // When the user's own row is loaded (myIndex >= 0) and the probed row lies beyond
                // it, the list bottom has passed the own row and no footer is drawn. An unloaded
                // own row (myIndex -1) never stops the footer here.
                if (myIndex>=0 && position>myIndex) {
                    return;
                }
                else if (myIndex>=0 && position==myIndex && myIndex==--lastIndex) {
                    return;
                }

                View info =getRankingViewMe(parent);
                if (null != info) {
                    // fixLayoutSize gives the view its size and sets mStickyFooterHeight before
                    // drawHeader places it.
                    fixLayoutSize(parent, info);
                    drawHeader(c, parent, info, bottomView);
                }

            }

        }

        private View getRankingViewMe(final RecyclerView parent) {
            UserRankingItemDataProvider me = PoolRankingsRecycleFragment.this.state.me;
            if (me != null) {
                // The footer view is created once per decoration and bound again only when state.me
                // is replaced, as a refresh of the first page does.
                if (memberRankingViewMe == null) {
                    memberRankingViewMe = new MemberRankingsRecycleAdapter.MemberRankingViewMe(parent);
                }
                if (boundMe != me) {
                    boundMe = me;
                    memberRankingViewMe.bind(me);
                }
                return memberRankingViewMe.itemView;
            }
            return null;
        }

        private void drawHeader(Canvas c, RecyclerView parent, View view, View bottomView) {

            c.save();
            // The footer sits at the list bottom, raised by the visible bottom bar height; for
            // example, 1000 - 72 - 56 gives a top of 872. The value is kept for onItemSelected.
            memberMeTop = parent.getHeight() - view.getHeight();
            if (bottomView != null) {
                memberMeTop = (int) (memberMeTop - Math.max(0f, bottomView.getHeight() - bottomView.getTranslationY()));
            }

            // The canvas is saved and restored around the translation so that later drawing on it
            // is not shifted.
            c.translate(0, memberMeTop);
            view.draw(c);
            c.restore();
        }

        private void fixLayoutSize(ViewGroup parent, View view) {

            // Specs for parent (RecyclerView)
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            // Width is fixed to the list's width while height is UNSPECIFIED, so the footer takes
            // the height its content needs, and getChildMeasureSpec subtracts the list padding.
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

            // Specs for the sticky footer view
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                    parent.getPaddingLeft() + parent.getPaddingRight(),
                    view.getLayoutParams().width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                    parent.getPaddingTop() + parent.getPaddingBottom(),
                    view.getLayoutParams().height);

            view.measure(childWidthSpec, childHeightSpec);
            // The view is laid out at the origin, and drawHeader supplies the vertical offset
            // through the canvas.
            view.layout(0, 0, view.getMeasuredWidth(), mStickyFooterHeight = view.getMeasuredHeight());

        }


    };

    /**
     * -1 means the footer was not drawn in the last pass, which disables the tap check.
     */
    private int memberMeTop = -1;

    @Override
    protected void onSetAdapter(AbstractRecycleAdapter<UserRankingItemDataProvider, ? extends AbstractRecycleAdapter.ViewHolder> adapter, RecyclerView recyclerView) {
        super.onSetAdapter( adapter, recyclerView );
        // The ranking decoration is added before the footer decoration, so the footer is drawn
        // over it.
        recyclerView.addItemDecoration(new MemberRankingsRecycleAdapter.PoolRankinsItemDecoration(recyclerView.getContext(),
                R.dimen.keyline_3, R.dimen.keyline_1));
        recyclerView.addItemDecoration(stickyFooterDecoration);
        if (state != null) {
            // The paging listener calls state.hasNext, so it is only added when state exists;
            // onDestroyView removes it again.
            recyclerView.addOnScrollListener(onScrollListener);
        }
    }

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        // This flag works as "ready to load". It is cleared while a request is pending and set
        // again in its callback, which fetchWithArgs runs after a loaded page as after an error.
        private boolean loading = true;
        private int pastVisiblesItems;
        private int visibleItemCount;
        private int totalItemCount;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0) {
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
                if (loading) {
                    // The bottom counts as reached when the first visible position plus the
                    // visible child count reaches the total; for example, 15 + 10 >= 25 asks for
                    // the next page. That request starts at the last row's index plus one and
                    // carries the last row's id.
                    if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        if (state.hasNext()) {
                            loading = false;
                            //Do pagination.. i.e. fetch new data
                            fetchWithArgs(
                                    (error) -> {
                                        loading = true;
                                        showMessageWhenError.onCallback(error);
                                    },
                                    false,
                                    lastIndex()+1, lastId());
                        }
                    }
                }
            }
            else {
                // Any other scroll, upward or with dy 0, refetches the first page only when the
                // top row is visible and the adapter reports itself invalidated.
                int firstCompleteVisiblePosition = mLayoutManager.findFirstVisibleItemPosition();
                if (firstCompleteVisiblePosition == 0) {
                    if (loading && state!=null && mAdapter instanceof MemberRankingsRecycleAdapter
                            && ((MemberRankingsRecycleAdapter)mAdapter).isInvalidated()) {
                        loading = false;
                        fetchWithArgs(
                                (error) -> {
                                    loading = true;
                                    showMessageWhenError.onCallback(error);
                                },
                                true,
                                0);
                    }

                }
            }
        }
    };

    @Override
    public void reloadData(boolean notifyLoaded, boolean forceFirst, Object... args) {
        // args[1], when given, selects a full reload through the superclass; otherwise
        // InsertLoaderTask appends the loaded rows. args[2], when given, is a translation key
        // whose text is shown once the load has been started.
        boolean isReset = args!=null && args.length>1 && (boolean) args[1];
        String messageKey = args!=null && args.length>2 ? (String) args[2] : null;
        if (isReset) {
            super.reloadData(notifyLoaded, forceFirst, args);
        }
        else {
            new InsertLoaderTask<>(state, this, notifyLoaded).execute(args);
        }

        if (messageKey!=null) {
            showMessage(CommonDataManager.getInstance().i18n().translate(messageKey));
        }
    }

    private boolean fetchOnResume = false;

    @Override
    public void onStart() {
        super.onStart();
        StandardActivity activity = (StandardActivity) getActivity();
        if (activity != null) {
            // The flag comes from the host's background check with 600000L, and an invalidated
            // adapter forces it to true below. onResume clears it, so each start triggers at most
            // one refetch.
            fetchOnResume = activity.hasBeenOnBackground(600000L);
        }

        if (state!=null && mAdapter instanceof MemberRankingsRecycleAdapter
                && ((MemberRankingsRecycleAdapter)mAdapter).isInvalidated()) {
            fetchOnResume = true;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (fetchOnResume) {
            fetchOnResume = false;
            fetchWithArgs(showMessageWhenError, true, 0);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MemberRankingsRecycleAdapter adapter = new MemberRankingsRecycleAdapter(state.myId());
        setAdapter( adapter );
        adapter.setOnItemSelectedListener(this);

        // The first page is requested from index 0 right after the adapter is set.
        fetchWithArgs(showMessageWhenError, true, 0);
    }

    /**
     * Id of the last loaded row, sent along with lastIndex()+1 when paging, or null with no
     * adapter or no rows.
     */
    private String lastId() {
        if (mAdapter==null) {
            return null;
        }
        else {
            UserRankingItemDataProvider last =  ListUtils.last( mAdapter.getItems());
            return last!=null ? last.id : null;
        }
    }

    /**
     * Returns 0 with no adapter and -1 with an empty list, so the next page starts at 1 or 0; for
     * example, a last index of 19 gives a request from 20.
     */
    private int lastIndex() {
        if (mAdapter==null) {
            return 0;
        }
        else {
            UserRankingItemDataProvider last =  ListUtils.last( mAdapter.getItems());
            return last==null ? -1 : last.index;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mRecyclerView != null) {
            mRecyclerView.removeOnScrollListener(onScrollListener);
        }
    }

    @Override
    public void onItemSelected(MemberRankingsRecycleAdapter adapter, RecyclerView recyclerView, View view, int position) {

        // memberMeTop >= 0 means the footer was drawn, and a row whose bottom minus half the
        // footer height still lies below the footer top counts as covered. With a top of 872 and a
        // height of 72, a row ending at 920 gives 884 and is ignored, while one ending at 900
        // gives 864 and is handled.
        if (memberMeTop>=0 && memberMeTop < view.getBottom() - mStickyFooterHeight / 2) {
            return;
        }
        UserRankingItemDataProvider member = adapter.getItem(position);
        // Only member rows open a user's schema, and never the current user's own row.
        if (member != null && member.type == MemberRankingsRecycleAdapter.TYPE_USER_RANKING && (state == null || state.me == null || !Objects.equals(member.id, state.me.id))) {
            FragmentActivity activity = getActivity();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                // The intent carries state.sid and the tapped member.
                Intent intent = UserPoolSchemaActivity.newIntent(activity, state.sid, member);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Loader for non-reset loads; it appends fetched rows to the adapter instead of replacing
     * them.
     */
    protected static class InsertLoaderTask<S extends PoolRankingsState> extends NewLoaderTask<S, UserRankingItemDataProvider, PoolRankingsRecycleFragment<S>> {

        public InsertLoaderTask(S state, PoolRankingsRecycleFragment<S> fragment, boolean notifyLoaded) {
            super(state, fragment, notifyLoaded);
        }

        public InsertLoaderTask(S state, PoolRankingsRecycleFragment<S> fragment, boolean notifyLoaded, boolean showProgress) {
            super(state, fragment, notifyLoaded, showProgress);
        }

        @Override
        public void onReady(PoolRankingsRecycleFragment<S> fragment, @Nullable List<UserRankingItemDataProvider> items) {

            // A null result leaves the adapter untouched, but progress is still stopped below when
            // this task showed it.
            if (items != null) {
                fragment.mAdapter.insert( items, true );
                onItemsSet( fragment );
                fragment.mAdapter.notifyDataSetChanged();
                fragment.checkEmpty(notifyLoaded);
            }

            if (showProgress) {
                fragment.stopLoading( false );
            }

        }
    }


}

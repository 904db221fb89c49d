/*
 * Base for fragments that show a FragmentState's List of items in a RecyclerView. A fetch asks the
 * state to refresh. reloadData then runs a NewLoaderTask that pulls the list from state.getData in
 * doInBackground and, in onReady, pushes it into mAdapter and updates the empty view. The state
 * field is shared by fetching, loading and saving, and is parcelled across recreation. setAdapter
 * must run after onViewCreated, since it uses mRecyclerView, and before a load finishes, since
 * onReady writes to mAdapter.
 */
package nl.renmelix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import nl.renmelix.activity.StandardActivity;
import nl.renmelix.adapters.AbstractRecycleAdapter;
import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.state.FetchCallBack;
import nl.renmelix.state.FragmentState;
import nl.renmelix.utils.Callback;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.utils.WeakLoaderTask;
import nl.renmelix.wk2014_base.R;

public abstract class NewStandardRecycleFragment<S extends FragmentState<List<T>>, T extends ItemDataProvider>
    extends StandardFragment implements Reloadable {

  /**
   * Saved in onSaveInstanceState and read back in readBundle under the key "state"; fetchWithArgs
   * dereferences it with no null check, so it must be set before any fetch.
   */
  public S state;

  RecyclerView mRecyclerView;
  LinearLayoutManager mLayoutManager;
  protected AbstractRecycleAdapter<T, ? extends AbstractRecycleAdapter.ViewHolder> mAdapter;
  private static final String TAG = LogUtils.makeLogTag(NewStandardRecycleFragment.class);
  private View mEmptyView;

  protected int emptyTitleResId = 0;
  protected int emptyDescriptionResId = 0;

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("state", state);
  }

  @Override
  protected void readBundle(Bundle bundle) {
    state = bundle.getParcelable("state");
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    // A non-null view from the superclass wins; otherwise contentLayout() is inflated, and that
    // layout must hold android.R.id.list and may hold android.R.id.empty.
    return view == null ? inflater.inflate(contentLayout(), container, false) : view;
  }

  protected int contentLayout() {
    return R.layout.fragment_recycle_standard;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mRecyclerView = view.findViewById(android.R.id.list);
    // Dereferenced at once, so a layout without android.R.id.list throws here rather than later.
    mRecyclerView.setHasFixedSize(true);
    mEmptyView = view.findViewById(android.R.id.empty);
  }

  private void setEmptyVisibility(boolean emptyVisibility) {
    FragmentActivity activity = getActivity();
    // A StandardActivity that reports it can show an empty view takes over the job; only otherwise
    // is the fragment's own android.R.id.empty view toggled, and only if the layout has one.
    if (activity instanceof StandardActivity && ((StandardActivity) activity).canShowEmptyView()) {
      ((StandardActivity) activity).setEmptyVisibility(emptyVisibility);
    } else if (mEmptyView != null) {
      if (emptyVisibility) {
        // Texts are filled in only when the view is about to be shown, not when it is hidden.
        setupEmptyView(mEmptyView);
      }
      mEmptyView.setVisibility(emptyVisibility ? View.VISIBLE : View.GONE);
    }
  }

  private void setupEmptyView(View emptyView) {
    if (isFragmentUIActive()) {
      TextView titleView = emptyView.findViewById(R.id.empty_title);
      // A resource id of 0, the default, leaves the text from the layout untouched.
      if (titleView != null && emptyTitleResId != 0) {
        titleView.setText(getResources().getString(emptyTitleResId));
      }
      TextView descriptionView = emptyView.findViewById(R.id.empty_description);
      if (descriptionView != null && emptyDescriptionResId != 0) {
        descriptionView.setText(getResources().getString(emptyDescriptionResId));
      }
    }
  }

  void checkEmpty(boolean doPropagate) {
    if (mAdapter != null) {
      List<T> items = mAdapter.getItems();
      boolean emptyVisibility = items == null || items.isEmpty();

      // With doPropagate the empty view follows the list both ways; without it the call can only
      // hide it. For example, an empty list with doPropagate false changes nothing, while a list
      // of 3 items hides the view either way. With no adapter set yet, nothing happens.
      if (doPropagate) {
        setEmptyVisibility(emptyVisibility);
      } else if (!emptyVisibility) {
        setEmptyVisibility(false);
      }
    }
  }

  @Override
  public boolean canViewScrollUp() {
    if (mLayoutManager != null) {
      View topView = mLayoutManager.getChildAt(0);
      // Counts as scrolled when the first visible item is past position 0, or when the top child
      // sits above the top padding, e.g. a child top of -4 with padding 16 gives true. Before
      // setAdapter there is no layout manager, so the result is false.
      return mLayoutManager.getChildCount() > 0 && (
          (mLayoutManager.findFirstVisibleItemPosition() > 0) ||
              (topView != null && topView.getTop() < mRecyclerView.getPaddingTop())
      );
    }
    return false;
  }

  protected void onSetAdapter(AbstractRecycleAdapter<T, ? extends AbstractRecycleAdapter.ViewHolder> adapter, RecyclerView recyclerView) {
  }

  public void setAdapter(AbstractRecycleAdapter<T, ? extends AbstractRecycleAdapter.ViewHolder> adapter) {
    mAdapter = adapter;
    // Each call creates a fresh LinearLayoutManager, and canViewScrollUp reads whichever is
    // current.
    mLayoutManager = new LinearLayoutManager(getActivity());
    mRecyclerView.setLayoutManager(mLayoutManager);
    adapter.setFragment(this);
    // The hook runs before the adapter is attached, so a subclass's decorations and setup are in
    // place for the first layout.
    onSetAdapter(adapter, mRecyclerView);
    mRecyclerView.setAdapter(adapter);
  }

  public AbstractRecycleAdapter<T, ? extends AbstractRecycleAdapter.ViewHolder> getAdapter() {
    return mAdapter;
  }

  public void fetchWithArgs(Callback<Throwable> callback, boolean notify, Object... args) {
    LogUtils.LOGI(TAG, "FETCHING Fetching for " + state);
    if (notify) {
      startLoading(true);
    }

    // The state's hash is taken before the fetch starts, so the callback can tell whether the
    // state changed in the meantime.
    int hash = state.hashForState(this);

    state.fetch(this, new FetchCallBack() {
      @Override
      public Object[] args() {
        return args;
      }

      @Override
      public void onCallback(Throwable err, Object... args) {
        // A different hash means the result belongs to an older state. It is only logged: the
        // loading indicator is not stopped and the caller's callback is never called.
        if (hash == NewStandardRecycleFragment.this.state.hashForState(NewStandardRecycleFragment.this)) {
          if (notify) {
            stopLoading(true);
          }
          // On error the list is still reloaded with clearing and empty-view propagation on, and
          // then the error goes to the caller; on success both flags follow notify. The args used
          // here are the ones handed to onCallback, which shadow the outer args.
          if (err != null) {
            reloadData(true, true, args);
            callback.onCallback(err);
          } else {
            reloadData(notify, notify, args);
            callback.onCallback(null);
          }
        } else {
          LogUtils.LOGI(TAG, "FETCHING State not valid anymore");
        }
      }
    });
  }

  public final void fetch(Callback<Throwable> callback, boolean notify) {
    // Passes no extra arguments, so args() of the FetchCallBack returns an empty array.
    fetchWithArgs(callback, notify);
  }

  public void fetch(Callback<Throwable> callback) {
    fetch(callback, true);
  }

  public void reloadData(boolean clearAdapter, boolean notifyLoaded, Object... args) {
    // clearAdapter is passed as the task's notifyLoaded, so it decides whether checkEmpty may show
    // the empty view; notifyLoaded is not used here. The three-argument constructor leaves
    // showProgress off.
    new NewLoaderTask<S, T, NewStandardRecycleFragment<S, T>>(state, this, clearAdapter).execute(args);
  }

  @Override
  public void notifyRefetch(Callback<Throwable> callback) {
    fetch(callback);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (mAdapter != null) {
      // Only the selection listener is cleared; mAdapter itself stays referenced by the fragment.
      mAdapter.setOnItemSelectedListener(null);
    }
  }

  protected void onBeforeItemsSet(List<T> result) {
  }

  protected void onItemsSet() {
  }

  /**
   * Runs state.getData in doInBackground and applies the list to the fragment that WeakLoaderTask
   * holds. notifyLoaded sets how checkEmpty behaves, and showProgress sets whether the task drives
   * the loading indicator itself.
   */
  protected static class NewLoaderTask<S extends FragmentState<List<T>>, T extends ItemDataProvider, F extends NewStandardRecycleFragment<S, T>>
      extends WeakLoaderTask<Object, F, List<T>> {
    S state;
    boolean notifyLoaded;
    boolean showProgress;

    NewLoaderTask(S state, F fragment, boolean notifyLoaded, boolean showProgress) {
      super(fragment);
      this.state = state;
      this.notifyLoaded = notifyLoaded;
      this.showProgress = showProgress;
    }

    NewLoaderTask(S state, F fragment, boolean notifyLoaded) {
      this(state, fragment, notifyLoaded, false);
    }

    @Override
    @SafeVarargs
    protected final List<T> doInBackground(Object... args) {
      // A null state yields an empty list, which onReady applies like any other result, clearing
      // the adapter's items.
      return state == null ? Collections.emptyList() : state.getData(getContext(), args);
    }

    @Override
    public void onReady(F context, List<T> result) {
      // A null result leaves the adapter as it was. Otherwise the order is onBeforeItemsSet,
      // setItems, notifyDataSetChanged, onItemsSet, then checkEmpty.
      if (result != null) {
        onBeforeItemsSet(context, result);
        context.mAdapter.setItems(result);
        context.mAdapter.notifyDataSetChanged();
        onItemsSet(context);
        context.checkEmpty(notifyLoaded);
      }
      // Stops the indicator even when the result is null, pairing with the start in onStart.
      if (showProgress) {
        context.stopLoading(false);
      }
    }

    void onBeforeItemsSet(F context, List<T> result) {
      context.onBeforeItemsSet(result);
    }

    protected void onItemsSet(F context) {
      context.onItemsSet();
    }

    @Override
    public void onStart(F context) {
      if (showProgress) {
        context.startLoading(true);
      }
    }

    @Override
    public void onAbort(F context) {
      if (showProgress) {
        context.stopLoading(false);
      }
    }
  }

}

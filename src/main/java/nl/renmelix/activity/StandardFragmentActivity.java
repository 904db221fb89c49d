/*
 * Hosts a single StandardFragment in the activity_fragment container and keeps a parcelable page
 * state that drives the toolbar header and the fragment's data. The state is saved to and read
 * from the bundle under the key "state", so it survives recreation. onPostCreate then refreshes
 * the header and adds a fragment from createFragment only when none is tracked yet. Data requests
 * by index are answered by the state when it is a FragmentState, and the index itself is not used.
 */
package nl.renmelix.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import nl.renmelix.fragment.Reloadable;
import nl.renmelix.fragment.StandardFragment;
import nl.renmelix.state.FetchCallBack;
import nl.renmelix.state.FragmentState;
import nl.renmelix.state.PageState;
import nl.renmelix.utils.Callback;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.R;

public abstract class StandardFragmentActivity<S extends PageState, F extends StandardFragment>
        extends StandardActivity {

    private static final String TAG = LogUtils.makeLogTag(StandardFragmentActivity.class);

    protected S state;

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("state", state);
    }

    @Override
    protected void readBundle(Bundle data) {
        // Called for the intent extras and again for the saved state, so the saved state replaces
        // the intent value; a bundle without the key sets state to null.
        state = data.getParcelable("state");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_fragment);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        updateHeader();
        // An empty fragment set means no fragment is tracked yet; replace rather than add clears
        // anything else in the container.
        if (getFragments().isEmpty()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.activity_fragment, createFragment());
            transaction.commit();
        }
    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        Fragment fragment = getFragment();
        if (fragment instanceof StandardFragment) {
            // A fragment that is not visible to the user never reports that it can scroll up.
            if (!fragment.getUserVisibleHint()) {
                return false;
            }
            return ((StandardFragment) fragment).canViewScrollUp();
        }
        return false;
    }

    protected void notifyRefetch(Callback<Throwable> callback) {
        Fragment fragment = getFragment();
        if (fragment instanceof Reloadable) {
            ((Reloadable) fragment).notifyRefetch(callback);
        }
    }

    @Override
    int getHashForIndex(int index) {
        // The hash comes from the whole state object, so every index gets the same value; the
        // result is -1 when the state is not a FragmentState.
        if (state instanceof FragmentState) {
            return ((FragmentState) state).hashCode();
        }
        return -1;
    }

    @Override
    <T> T getDataForIndex(Fragment fragment, int index, Object... params) {
        if (state instanceof FragmentState) {
            return (T) ((FragmentState) state).getData(fragment, params);
        }
        return null;
    }

    @Override
    void fetchForIndex(Fragment fragment, int index, FetchCallBack callback) {
        if (state instanceof FragmentState) {
            ((FragmentState) state).fetch(fragment, callback);
        } else {
            // Without a FragmentState the callback still fires, with null, so the caller always
            // gets an answer.
            callback.onCallback(null);

        }
    }

    protected Fragment getFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.activity_fragment);
    }

    protected void updateHeader() {
        updateToolbarTitle();
        updateToolbarImage();
    }

    protected void updateToolbarTitle() {
        if (state != null) {
            setToolbarTitle(state.headerTitle());
            setToolbarSubtitle(state.headerSubTitle());
        } else {
            setToolbarTitle(null);
            setToolbarSubtitle(null);
        }
    }

    protected void updateToolbarImage() {
        // With no state, the current header image is left unchanged.
        if (state != null) {
            setToolbarImage(state.headerImage(), state.headerImageSignature(), state.headerPlaceHolder());
        }
    }

    protected abstract F createFragment();
}

/*
 * Gives its subclasses shared error callbacks, user messages, loading-indicator control and AdView
 * pause/resume. Error and message display reach the UI only while isFragmentUIActive holds.
 * Loading calls reach the activity only when it is an active StandardActivity. readBundle is an
 * empty hook, called from onCreate and onActivityCreated, that subclasses override to read saved
 * state and arguments.
 */
package nl.renmelix.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.AuthFailureError;
import com.google.android.gms.ads.AdView;

import nl.renmelix.activity.StandardActivity;
import nl.renmelix.utils.Callback;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.FootballApplication;

import org.apache.commons.lang3.StringUtils;

public abstract class StandardFragment extends Fragment {

    /**
     * Static, so every instance shares it. It logs a non-null error and shows nothing, and a null
     * value counts as no error.
     */
    static final Callback<Throwable> ignoreMessageWhenError = throwable -> {
        if (throwable != null) {
            LogUtils.LOGE("GCMBaseIntentService", throwable.getMessage(), throwable);
        }
    };

    /**
     * Stays null unless assigned elsewhere. The resume, pause and destroy handlers below skip it
     * when null, and onDestroy drops the reference.
     */
    AdView adView = null;

    /**
     * Logs every non-null error. It then passes the error and the fragment's view to the
     * application's onError, but only while the fragment is added, not detached and not being
     * removed.
     */
    protected Callback<Throwable> showMessageWhenError = throwable -> {
        if (throwable != null) {
            LogUtils.LOGE("GCMBaseIntentService", throwable.getMessage(), throwable);
            if (isFragmentUIActive()) {
                final View v = StandardFragment.this.getView();
                FootballApplication.getApplication().onError(throwable, v);
            }
        }
    };

    /**
     * An AuthFailureError is only logged as a warning. Every other error follows the
     * showMessageWhenError path.
     */
    protected Callback<Throwable> showMessageWhenErrorIgnoreAuth = throwable -> {
        if (throwable != null) {
            if (throwable instanceof AuthFailureError) {
                LogUtils.LOGW("GCMBaseIntentService", throwable.getMessage(), throwable);
            } else {
                showMessageWhenError.onCallback(throwable);
            }
        }
    };

    protected void showMessage(String message) {
        // Null or empty messages are dropped, and so are messages sent while the fragment UI is
        // inactive.
        if (StringUtils.isNotEmpty(message) && isFragmentUIActive()) {
            FootballApplication.getApplication().onMessage(message, getView());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation, readBundle runs with the saved state first and then with the arguments.
        // Where both set the same value, the arguments win.
        if (savedInstanceState != null) {
            readBundle(savedInstanceState);
        }

        final Bundle bundledArgs = getArguments();
        if (bundledArgs != null) {
            readBundle(bundledArgs);
        }
    }

    protected void readBundle(Bundle savedInstanceState) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A saved Bundle is read again here after onCreate already read it, so readBundle
        // overrides must handle being called twice.
        if (savedInstanceState != null) {
            readBundle(savedInstanceState);
        }
    }

    /**
     * Forwards delay only when the host is an active StandardActivity. Otherwise the call is
     * silently skipped, and stopLoading below follows the same rule.
     */
    void startLoading(boolean delay) {
        FragmentActivity activity = getActivity();

        if (activity instanceof StandardActivity) {
            final StandardActivity standardActivity = (StandardActivity) activity;
            if (standardActivity.isActive()) {
                standardActivity.startLoading(delay);
            }
        }
    }

    void stopLoading(boolean animate) {
        FragmentActivity activity = getActivity();
        if (activity instanceof StandardActivity) {
            final StandardActivity standardActivity = (StandardActivity) activity;
            if (standardActivity.isActive()) {
                standardActivity.stopLoading(animate);
            }
        }
    }

    boolean isFragmentUIActive() {
        // All three checks must pass: the fragment is added, not detached and not being removed.
        return isAdded() && !isDetached() && !isRemoving();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        adView = null;
    }

    /**
     * Returns false by default. Subclasses override it to report scrollable content.
     */
    public boolean canViewScrollUp() {
        return false;
    }
}

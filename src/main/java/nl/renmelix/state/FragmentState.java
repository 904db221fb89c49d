/*
 * Parcelable per-page state giving a page index and data for a fragment; by default fetch reports
 * failure at once and hashForState uses hashCode.
 */
package nl.renmelix.state;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;

public interface FragmentState<T> extends Parcelable {
    int pageIndex();
    T getData(Fragment fragment, Object... data);
    default void fetch(Fragment fragment, FetchCallBack callback) {
        callback.onCallback(new Exception("no fetchable"));
    }
    default int hashForState(Fragment fragment) {
        return hashCode();
    }
}

/*
 * Lets a caller request a fresh fetch, with a Throwable callback.
 */
package nl.renmelix.fragment;

import nl.renmelix.utils.Callback;

public interface Reloadable {

    void notifyRefetch(Callback<Throwable> callback);

}

/*
 * Receives an error or fetched values; args optionally supplies request parameters.
 */
package nl.renmelix.state;

public interface FetchCallBack {
    default Object[] args() {
        return new Object[]{};
    }
    //of signature
    // (throwable, fetchedData)
    void onCallback(Throwable throwable, Object... fetchedData);
}

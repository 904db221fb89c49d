package nl.renmelix.data;

/**
 * methods to be implements when used as a call back
 */
public interface CachedDataCallBack<C> {

    /**
     * Callback method that is called when the data is loaded
     * @param cachedData the loaded data
     * @param ok if false there was an error
     * @param e optional error
     */
    void loadedData(C cachedData, final boolean ok, final Throwable e);


}

package nl.renmelix.data;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import nl.renmelix.utils.LogUtils;

/**
 * base class for all "normal" data classes, data is stored in a map and serialized to disk
 */
public abstract class AbstractCachedMapData<T> extends FileCachedData<Map> {
    /**
     * Map-backed data persisted to disk; dataDict holds the loaded map and initData runs after
     * every load or update.
     */
    private static final String TAG = LogUtils.makeLogTag(AbstractCachedMapData.class);

    Map<String, T> dataDict;
    private final Object mLock = new Object();

    /**
     * Creates a subclass through its (String) constructor by reflection; the subclass must declare
     * one, otherwise this logs and throws RuntimeException.
     */
    public static <C extends AbstractCachedMapData> C create(Class<C> clazz, String name) {
        try {
            final Constructor<C> constructor = clazz.getDeclaredConstructor(String.class);
            return constructor.newInstance(name);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    AbstractCachedMapData(String fileNamePath) {
        this(fileNamePath, true);
    }

    AbstractCachedMapData(String fileNamePath, boolean load) {
        super(fileNamePath, HashMap.class);
        if( load ) {
            // Passing load = false leaves dataDict null until loadData or updateData runs.
            loadData();
        }
    }

    void loadData() {
        // A missing or unreadable cache yields an empty map rather than null.
        dataDict = (Map<String, T>) load();
        if( null == dataDict ) {
            dataDict = new HashMap<String,T>();
        }
        try {
            // Errors in the subclass hook are logged and swallowed so a bad cache never breaks
            // loading.
            initData();
        } catch (Throwable throwable) {
            LogUtils.LOGE(TAG, throwable.getMessage(), throwable);
        }
    }

    protected void save() {
        Map<String, T> data = (null == dataDict) ? new HashMap<>() : dataDict;
        save(data);
    }

    public void clear() {
        // Throws if called before any data was loaded, since dataDict may still be null.
        dataDict.clear();
    }

    Map<String,T> getDataDict() {
        return dataDict;
    }

    /**
     * Update the data
     * @param data the new data; ignored when null
     */
    void updateData(Map<String,T> data) {
        if( null != data ) {
            // Clear and refill happen under one lock so a concurrent update never interleaves its
            // entries; reads are not locked.
            synchronized (mLock) {
                if( null != dataDict ) {
                    dataDict.clear();
                } else {
                    dataDict = new HashMap<>();
                }
                dataDict.putAll(data);
                // Unlike loadData, an exception from initData here propagates to the caller.
                initData();
            }
        }
    }

    /**
     * A method to be overridden, called after the data is loaded or updated.
     */
    public void initData() {
        // hook
    }
}

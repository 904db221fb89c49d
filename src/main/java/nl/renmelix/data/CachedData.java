package nl.renmelix.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nl.renmelix.utils.LogUtils;

/**
 * base class for all "normal" data classes, data is stored in a map and serialized to disk
 */
public class CachedData<T,E> extends AbstractCachedMapData<Map<T,E>> {

    private static final String TAG = LogUtils.makeLogTag(CachedData.class);

    /**
     * Constructor
     * @param fileNamePath the file name for local storage of the file
     */
    public CachedData(final String fileNamePath) {
        super(fileNamePath);
    }

    /**
     * Constructor
     * @param fileNamePath the file name for local storage of the file; used for caching !
     * @param load true if reading of internal cache should happen
     */
    public CachedData(String fileNamePath, boolean load) {
        super(fileNamePath, load);
    }

    /**
     * Returns true if the body is empty
     * @return true if the body is empty
     */
    public boolean isEmpty() {
        return body().isEmpty();
    }

    /**
     * Returned the body-object projected as a Map
     * @return data
     */
    public Map<T,E> body() {
        // Creates and stores an empty "body" on first access, so callers always get a writable map
        // and isEmpty never sees null.
        if( null != dataDict ) {
            Map<T,E> body = dataDict.get("body");
            if( null == body ) {
                body = new HashMap();
                dataDict.put("body", body);
            }
            return body;
        } else {
            dataDict    = new HashMap<>();
            final HashMap items = new HashMap<String, T>();
            dataDict.put("body", items);
        }
        return dataDict.get("body");
    }

    /**
     * Returned the header-object projected as a Map
     * @return data
     */
    public Map header() {
        if( null != dataDict ) {
            final Map<T,E> header = dataDict.get("header");
            // Returns an immutable empty map when no header exists; writing to it throws.
            return (null == header) ? Collections.EMPTY_MAP : header;
        }
        return Collections.EMPTY_MAP;
    }

    /**
     * The cached data has a header, with a version field
     * @return the version from the header
     */
    public String version() {
        // header() never returns null, so the check has no effect; version is null when the header
        // has no "version" entry.
        return header() == null? "" : (String) header().get("version");
    }

}

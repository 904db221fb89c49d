/*
 * Strips fixed four-character id prefixes and parses a URI's query string into a map from each key
 * to all of its values.
 */
package nl.renmelix.utils;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PoolUtils {

    public static String removePrefixCid(String value) {

        if (value.startsWith("cid_")) {
            return value.substring(4);
        }

        return value;
    }

    public static String removePrefixSid(String value) {

        if (value.startsWith("sid_")) {
            value = value.substring(4);
        }

        return value;

    }

    public static String removePrefixMid(String value) {

        if (value.startsWith("mid_")) {
            value = value.substring(4);
        }

        return value;

    }

    /**
     * Keeps keys in first-seen order and collects repeated keys into one list. "a=1&a=2&b" gives
     * {a:[1,2], b:[null]}. "c=" gives c:[null], because an empty value is stored as null.
     */
    public static Map<String, List<String>> splitQuery(Uri uri) throws UnsupportedEncodingException {

        Map<String, List<String>> queryPairs = new LinkedHashMap<String, List<String>>();

        String[] pairs = uri.getQuery().split("&");

        for (String pair : pairs) {

            int idx = pair.indexOf("=");

            String key;

            // A pair with no '=' after its first character is used raw as the key, without URL
            // decoding.
            if (idx > 0) {
                key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
            } else {
                key = pair;
            }

            if (!queryPairs.containsKey(key)) {
                queryPairs.put(key, new LinkedList<String>());
            }
            String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;


            queryPairs.get(key).add(value);
        }
        return queryPairs;
    }

}

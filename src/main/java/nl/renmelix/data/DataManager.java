/*
 * Lazily created singleton that builds JSON URLs under the cloud URL from CommonDataManager and
 * sends GET requests through one lazily created Volley queue. fetch decodes the response with Gson
 * and hands the callback the map under the top-level "body" key, or the error. When caching is on,
 * fresh network responses get the caller's expiration time as their cache lifetime instead of the
 * one from the HTTP headers.
 */
package nl.renmelix.data;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.Map;

import nl.renmelix.state.FetchCallBack;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.FootballApplication;

public class DataManager {
    private static final String TAG = LogUtils.makeLogTag(DataManager.class);

    private static Context context;
    private static DataManager Instance = null;

    public static synchronized DataManager getInstance() {
        if (Instance == null) {
            Instance = new DataManager(FootballApplication.getContext());
        }
        return Instance;
    }

    private RequestQueue requestQueue;

    private DataManager(Context context) {
        // Only the application context is kept, so the static field never holds on to an activity.
        DataManager.context = context.getApplicationContext();
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    private <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }


    /**
     * Example: section "data" and name "teams" give "<cloudUrl>/data/teams.json".
     */
    public String constructUrl(String section, String name) {
        return String.format("%s/%s/%s.json", CommonDataManager.getInstance().cloudUrl(), section, name);
    }


    public String constructUrl(String section, String fromDate, String toDate) {
        return String.format("%s/%s/%s/%s.json", CommonDataManager.getInstance().cloudUrl(), section, fromDate, toDate);
    }



    public void fetch(String url, final long expirationTime, FetchCallBack onFetch) {
        fetch(url, expirationTime, true, onFetch);
    }

    public void fetch(String url, final long expirationTime, final boolean cacheEnabled, final FetchCallBack onFetch) {
        // The success callback gets a null error first and the body map second.
        JsonRequest<Map> request = new JsonRequest<Map>(Request.Method.GET, url, null, body-> {
            onFetch.onCallback(null, body);
        }, error -> {
            onFetch.onCallback(error);
        }) {
            private boolean cacheHit;
            private boolean networkHttpComplete;

            // Each marker overwrites both flags, so they describe only the latest marker. A cached
            // response is parsed right after "cache-hit" and keeps its stored lifetime. Only a
            // response parsed right after "network-http-complete" gets a new one.
            @Override
            public void addMarker(String tag) {
                super.addMarker(tag);
                cacheHit = "cache-hit".equals(tag);
                networkHttpComplete = "network-http-complete".equals(tag);
            }

            @Override
            protected Response<Map> parseNetworkResponse(NetworkResponse response) {
                try {
                    String json = new String(
                            response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                    Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                    // Both ttl and softTtl become now plus expirationTime, so the stored copy is
                    // served without refresh until then. Example: 3600000 keeps it for one hour
                    // after receipt.
                    if (cacheEntry != null && cacheEnabled && networkHttpComplete) {
                        long now = System.currentTimeMillis();
                        cacheEntry.ttl = now + expirationTime;
                        cacheEntry.softTtl = now + expirationTime;
                    }

                    // Decoding to Object lets a top-level array or primitive fall through to an
                    // empty map, while an object without "body" yields a null body.
                    Object value = new Gson().fromJson(json, Object.class);
                    if (value instanceof Map) {
                        return Response.success((Map) ((Map) value).get("body"), cacheEntry);
                    }

                    return Response.success(Collections.emptyMap(), cacheEntry);
                } catch (Throwable e) {
                    return Response.error(
                            new VolleyError(e));
                }
            }
        };

        // With caching off, Volley neither stores nor reads a cache entry for this request.
        request.setShouldCache(cacheEnabled);
        addToRequestQueue(request);
    }


}

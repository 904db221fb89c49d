/*
 * Downloads schema diffs for a list of season ids through Volley and merges each into a per-season
 * SchemaData held in an in-memory map. It reports every result through one callback after each
 * season has answered. fetchSchemas builds one GET request per sid. Its parseNetworkResponse turns
 * cached or fresh JSON into a registered SchemaData, and the success and error listeners feed a
 * counting callback that forwards the combined results. A fresh network parse also sets a one-hour
 * cache lifetime and sends a local ON_UPDATE_SCHEMADATA broadcast with the sid.
 */
package nl.renmelix.data;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.renmelix.state.FetchCallBack;
import nl.renmelix.utils.CacheUtils;
import nl.renmelix.utils.ListUtils;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.FootballApplication;

import org.apache.commons.lang3.ArrayUtils;

import static nl.renmelix.utils.LogUtils.LOGE;
import static nl.renmelix.utils.LogUtils.LOGI;

public class SchemaDataManager {
    private static final int EXPIRATION_HOUR = 1000 * 60 * 60; // one hour in milliseconds
    private static SchemaDataManager Instance = null;
    private static final String TAG = LogUtils.makeLogTag(SchemaDataManager.class);

    private RequestQueue requestQueue;
    /**
     * Schemas keyed by name. Access goes through synchronized methods because Volley parses
     * responses on its worker threads while listeners run on the main thread.
     */
    private Map<String, SchemaData> schemaObjects;

    private static Context context;


    public static synchronized SchemaDataManager getInstance() {
        if (Instance == null) {
            Instance = new SchemaDataManager(FootballApplication.getContext());
        }
        return Instance;
    }

    private SchemaDataManager(Context context) {
        // Keeps the application context, which lives as long as the process, for the request queue
        // and local broadcasts.
        this.context = context.getApplicationContext();
        this.schemaObjects = new HashMap<String, SchemaData>();
        VolleyLog.DEBUG = true;
    }

    private synchronized void registerSchemaDataObject(SchemaData schemaObject) {
        this.schemaObjects.put(schemaObject.getName(), schemaObject);
    }

    public synchronized SchemaData getSchemaForSid(String sid) {
        // Looks up the sid plus the suffix _schema, so sid s1 finds the object whose getName()
        // returned s1_schema; returns null until that season is registered.
        return this.schemaObjects.get(String.format("%s_schema", sid));
    }

    private RequestQueue getRequestQueue() {
        // Created on first use and then reused, so all requests share one Volley cache, which
        // parseNetworkResponse reads back by URL.
        if (this.requestQueue == null) {
            this.requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return this.requestQueue;
    }

    private <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public void fetchSchemas(final List<String> sids, final FetchCallBack callBack) {

        final FetchCallBack intermediateCallBack = new FetchCallBack() {
            // Outstanding answers: it starts at the number of sids and each call takes one off, so
            // with three sids the outer callback fires on the third call.
            final int[] count = {sids == null ? 0 : sids.size()};
            Object[] schemaDatas = new Object[0];
            private Throwable foundThrowable = null;


            @Override
            public void onCallback(Throwable e, Object... schemaDatas) {
                if (e != null) {
                    LOGE(TAG, e.getMessage(), e);
                    // Only the latest error is passed on; earlier ones are only logged.
                    this.foundThrowable = e;
                }
                count[0]--;
                LOGI(TAG, "fetchSchemas: finishedCallback " + Arrays.toString(count));
                // ArrayUtils.addAll returns a new array, so this reassignment is what accumulates
                // results in arrival order; a call with no data adds nothing.
                this.schemaDatas = ArrayUtils.addAll(this.schemaDatas, schemaDatas);

                // The <= lets the empty-list call below, which takes the count from 0 to -1, still
                // reach the outer callback with no error and an empty array.
                if (count[0] <= 0 && callBack != null) {
                    callBack.onCallback(foundThrowable, this.schemaDatas);
                }
            }
        };


        if (ListUtils.isEmpty(sids)) {
            intermediateCallBack.onCallback(null);
            return;
        }
        final String baseUrl = CommonDataManager.getInstance().cloudUrl();

        for (final String sid : sids) {
            LOGI(TAG, "fetchSchemas: fetchDiffFromCloud " + sid);
            try {
                // Encoding turns # into %23 so it stays in the path instead of starting a
                // fragment; sid s1 gives baseUrl/schemadata/s1_schema/diff%23latest.json.
                final String url = baseUrl + "/schemadata/" + String.format("%s_schema", sid) + "/" + URLEncoder.encode("diff#latest.json", "utf-8");
                JsonRequest<SchemaData> request = new JsonRequest<SchemaData>(Request.Method.GET,
                        url,
                        null,
                        result -> {
                            // result object is SchemData object and already updated
                            intermediateCallBack.onCallback(null, result);
                        },
                        error -> {
                            // A 403 is treated as a season without data. An empty SchemaData is
                            // registered and the error cleared, so the caller gets an empty schema
                            // instead of a failure.
                            if (error != null && (error.networkResponse != null) && (error.networkResponse.statusCode == 403)) {
                                String cid = CommonDataManager.getInstance().competitionsInfo().cidForSid(sid);
                                registerSchemaDataObject(new SchemaData(cid, sid, null));
                                error = null;
                            }
                            // For other errors this is whatever was registered earlier, possibly
                            // null, and it is passed along with the error.
                            SchemaData schemaData = getSchemaForSid(sid);
                            if (schemaData != null) {
                                intermediateCallBack.onCallback(error, schemaData);
                            } else {
                                intermediateCallBack.onCallback(error, schemaData);
                            }
                        }) {
                            private boolean cacheHit;
                            private boolean networkHttpComplete;

                    // Parses the body with Gson. A list is merged into the existing dataDict and
                    // stored with updateData; any other JSON leaves the data unchanged. A missing
                    // SchemaData is first created with this sid's cid and registered so later
                    // lookups find it.
                    SchemaData from(SchemaData schemaData, String responseString) {
                        Object listOfData = new Gson().fromJson(responseString, Object.class);
                        if (schemaData == null) {
                            LOGI(TAG, sid + " is null, reloading");
                            String cid = CommonDataManager.getInstance().competitionsInfo().cidForSid(sid);
                            schemaData = new SchemaData(cid, sid, null);
                            registerSchemaDataObject(schemaData);
                        }
                        if (listOfData instanceof List) {
                            schemaData.updateData((Map) Merge.merge(schemaData.dataDict, (List) listOfData));
                        }
                        return schemaData;

                    }

                    @Override
                    public void addMarker(String tag) {
                        super.addMarker(tag);
                        // Each marker overwrites both flags, so they reflect only the latest
                        // marker. Volley adds cache-hit or network-http-complete just before
                        // parsing, which lets the parse below tell a cached body from a fresh one.
                        cacheHit = "cache-hit".equals(tag);
                        networkHttpComplete = "network-http-complete".equals(tag);

                    }

                    @Override
                    protected Response<SchemaData> parseNetworkResponse(NetworkResponse response) {
                        try {
                            // Volley stores GET responses under the request URL, so this is the
                            // current cached entry for this diff.
                            Cache.Entry cacheEntry = getRequestQueue().getCache().get(url);
                            SchemaData schemaData = getSchemaForSid(sid);
                            if (!this.networkHttpComplete) {  // Do not parse and notify on cache hit
                                // On the cache path, an already registered schema is returned
                                // untouched and no broadcast is sent.
                                if (schemaData == null) {
                                    String responseString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                                    schemaData = this.from(schemaData, responseString);
                                }
                                return Response.success(schemaData, cacheEntry);
                            }

                            // For a fresh response, the cache headers decide the entry, and a
                            // response without them gets a substitute entry from CacheUtils.
                            cacheEntry = HttpHeaderParser.parseCacheHeaders(response);

                            String responseString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));

                            if (cacheEntry == null) {
                                // No cache headers? Store cache with some expiration
                                cacheEntry = CacheUtils.overrideNoCacheEntry(response);
                            }
                            final long now = System.currentTimeMillis();
                            // Both lifetimes are forced to one hour from now whatever the headers
                            // said, so during that hour Volley answers from cache without
                            // refetching.
                            cacheEntry.softTtl = cacheEntry.ttl = now + EXPIRATION_HOUR;
                            schemaData = this.from(schemaData, responseString);

                            // Sent from Volley's worker thread, before the success listener
                            // receives the result.
                            Intent intent = new Intent("ON_UPDATE_SCHEMADATA");
                            intent.putExtra("sid", sid);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                            return Response.success(schemaData, cacheEntry);

                        } catch (Throwable e) {
                            // Any parsing failure becomes a Volley error and reaches the error
                            // listener above.
                            return Response.error(new VolleyError(e));
                        }
                    }

                };
                addToRequestQueue(request);

            } catch (Throwable e) {
                LOGI(TAG, e.getMessage(), e);
                // A failure before queuing still counts as one answer, carrying the exception and
                // no data, so the outer count still reaches zero.
                intermediateCallBack.onCallback(e);
            }
        }

    }

}

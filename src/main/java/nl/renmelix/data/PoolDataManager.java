/*
 * Sends the app's authenticated calls to the pool server through one lazily built Volley queue,
 * and turns the JSON replies into maps, lists, update results or parcelable pool models. Callers
 * pass Auth0 credentials plus success and failure callbacks. Reads go through the generic get,
 * writes through post, and image uploads through a multipart request; all three build the full
 * address with constructUrl from the pool base address held by CommonDataManager. A missing access
 * token goes to the failure callback at once, with no request queued. The nested classes hold a
 * member's view of a pool, its organizer and role, and an editable copy of a pool that is written
 * back only on commit.
 */
package nl.renmelix.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.result.Credentials;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nl.renmelix.state.EditableState;
import nl.renmelix.utils.VolleyMultipartRequest;
import nl.renmelix.wk2014_base.FootballApplication;

import org.apache.commons.lang3.StringUtils;

public class PoolDataManager {
    /**
     * Write endpoints are POSTed through post or the upload helper; each caller appends its ids to
     * these paths as extra path segments.
     */
    private static final String URL_UPDATE_PREDICTIONS  = "/api/update/predictions/update";
    private static final String URL_CREATE_POOL         = "/api/update/pool/create";
    private static final String URL_SAVE_POOL           = "/api/update/pool/save";
    private static final String URL_UPLOAD_POOL_IMAGE   = "/api/uploads/pool/image";
    private static final String URL_UPLOAD_USER_IMAGE   = "/api/uploads/user/image";
    /**
     * Unlike its neighbours this path has no leading slash; constructUrl inserts one when the base
     * address also has no trailing slash.
     */
    private static final String URL_SAVE_USER           = "api/update/user";
    private static final String URL_DELETE_USER         = "/api/update/user/delete";
    private static final String URL_SYNC_USER           = "/api/update/sync/user";
    private static final String URL_POOL_JOIN           = "/api/update/pool/join";
    private static final String URL_POOL_DELETE         = "/api/update/pool/delete";
    private static final String URL_MEMBER_ME_REMOVE    = "/api/update/member/remove/me";
    private static final String URL_MEMBER_USER_REMOVE  = "/api/update/member/remove/user";

    /**
     * Read endpoints go through get or getNoCache; for cached reads the full request address is
     * the Volley cache key that the clearCacheFor methods remove.
     */
    private static final String URL_FETCH_POOLS         = "/pool/pools";
    private static final String URL_PREDICTIONS         = "/pool/predictions";
    private static final String URL_MEMBERS             = "/pool/members";
    private static final String URL_RANKINGS            = "/pool/rankings";
    private static final String URL_MEMBER_RANKING      = "/pool/member/ranking";
    private static final String URL_USER_RANKING        = "/pool/user/ranking";

    /**
     * Single shared instance, created on the first getInstance call and kept for the life of the
     * process.
     */
    private static PoolDataManager Instance;
    /**
     * Built on first use by getRequestQueue, so constructing the manager sends nothing and opens
     * no cache.
     */
    private        RequestQueue    requestQueue;
    /**
     * Holds the application context rather than the context passed in, so the singleton keeps no
     * activity alive.
     */
    private static Context         context;

    /**
     * Synchronized so that two threads racing on the first call cannot build two managers.
     * FootballApplication.getContext() must already return a context here, since the constructor
     * calls getApplicationContext on it.
     */
    public static synchronized PoolDataManager getInstance() {
        if (Instance == null) {
            Instance = new PoolDataManager(FootballApplication.getContext());
        }
        return Instance;
    }

    private PoolDataManager(Context context) {
        PoolDataManager.context = context.getApplicationContext();
    }

    /**
     * Creates the Volley queue with its disk cache on the first call. Every request in this class
     * is added through this queue.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    private <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    //region Cache maintenance
    private void clearCacheForUrl(String path) {
        // Volley keys cached GET replies by their URL, so the path must match, segment for
        // segment, the one the earlier read used.
        getRequestQueue().getCache().remove(constructUrl(path));
    }

    public void clearCache() {
        // Clears every cached reply only while a connection exists and data is reported available.
        // Otherwise the cache is left as it is, so cached reads can still be answered from it.
        if (FootballApplication.checkInternetConnection() && FootballApplication.isDataAvailable()) {
            getRequestQueue().getCache().clear();
        }
    }

    /**
     * Joins the pool base address from CommonDataManager with a relative path.
     */
    private String constructUrl(String path) {
        String base = CommonDataManager.getInstance().poolUrl();
        // A slash is inserted only when neither side has one. Base "host" with "api/update/user"
        // gives "host/api/update/user", while base "host" with "/pool/pools" is joined as it
        // stands into "host/pool/pools".
        if (!(base.endsWith("/") || path.startsWith("/"))) {
            return String.format("%s/%s", base, path);
        }
        return base + path;
    }

    /**
     * Builds the same path that fetchMyPredictions reads for the current user, so the next cached
     * read goes back to the server. Does nothing when no user id is set.
     */
    public void clearCacheForPredictions(String competitionId) {
        String userId = UserManager.getInstance().getUserId();
        if (userId != null) {
            clearCacheForUrl(URL_PREDICTIONS + "/" + competitionId + "/" + userId);
        }
    }

    /**
     * Drops the cached pool list that fetchPools reads for the current user. Does nothing when no
     * user id is set.
     */
    void clearCacheForPools() {
        String userId = UserManager.getInstance().getUserId();
        if (userId != null) {
            clearCacheForUrl(URL_FETCH_POOLS + "/" + userId);
        }
    }
    //endregion

    //region Pool management
    public void fetchUserPredictions(Credentials credentials, String uid, String competitionId, Success<Map> onSuccess, Failure onFailure) {
        // always get user predictions from server
        getNoCache(credentials, URL_PREDICTIONS + "/" + competitionId + "/" + uid, Map.class, null, onSuccess, onFailure);
    }

    /**
     * Posts the changed matches for a competition and season. On both success and failure it drops
     * the cached predictions entry built from sid and the current user id before calling back.
     * With no user id it fails at once and sends nothing.
     */
    public void updatePredictions(Credentials credentials, String cid, String sid, List<Map> updates, Success<UpdateResult> onSuccess, Failure onFailure) {
        if (UserManager.getInstance().getUserId() != null) {
            Map<String, Object> request = new HashMap<>();
            request.put("competition_id", cid);
            request.put("season_id", sid);
            request.put("matches", updates);

            post(credentials, URL_UPDATE_PREDICTIONS, request, result -> {
                // The entry is removed before the callback runs, so a read started from inside the
                // callback cannot be answered with the stale reply.
                clearCacheForPredictions(sid);
                onSuccess.onSuccess(result);
            }, e -> {
                clearCacheForPredictions(sid);
                onFailure.onFailure(e);
            });
        } else {
            onFailure.onFailure(new Exception("no user set"));
        }
    }

    /**
     * Same path as fetchUserPredictions, but this read may be answered from the cache.
     * clearCacheForPredictions removes that entry.
     */
    void fetchMyPredictions(Credentials credentials, String uid, String competitionId, Success<Map> onSuccess, Failure onFailure) {
        get(credentials, URL_PREDICTIONS + "/" + competitionId + "/" + uid, Map.class, null, onSuccess, onFailure);
    }

    /**
     * Expects a JSON array. Gson yields each element as a map, which toMemberPools wraps in a
     * MemberPool. A reply that is a JSON object instead reaches onFailure as a ClassCastException.
     */
    void fetchPools(Credentials credentials, String uid, Success<List<MemberPool>> onSuccess, Failure onFailure) {
        get(credentials, URL_FETCH_POOLS + "/" + uid, List.class, null, data -> {
            onSuccess.onSuccess(toMemberPools(data));
        }, onFailure);
    }

    /**
     * Sends no body; the pool id and the member id travel as path segments.
     */
    public void deletePool(Credentials credentials, String poolId, String mid, Success<UpdateResult> onSuccess, Failure onFailure) {
        post(credentials, URL_POOL_DELETE + "/" + poolId + "/" + mid, null, result -> {
            onSuccess.onSuccess(result);
        }, onFailure);
    }

    /**
     * The pool id is the only input, and it goes in the path; the POST has no body.
     */
    public void joinPool(Credentials credentials, String pid, Success<UpdateResult> onSuccess, Failure onFailure) {
        post(credentials, URL_POOL_JOIN + "/" + pid, null, onSuccess, onFailure);
    }

    /**
     * A null name or locale is sent as an empty string rather than left out of the JSON.
     */
    public void createPool(Credentials credentials, EditablePool pool, Success<UpdateResult> onSuccess, Failure onFailure) {
        Map<String, Object> request = new HashMap<>();
        request.put("name", StringUtils.defaultString(pool.getName()));
        request.put("locale", StringUtils.defaultString(pool.getLocale()));

        post(credentials, URL_CREATE_POOL, request, onSuccess, onFailure);
    }

    /**
     * Only the name is sent, keyed by pool id and member id in the path. Locale edits on the
     * editable pool are not part of this request.
     */
    public void savePool(Credentials credentials, String pid, String memberId, EditablePool pool, Success<UpdateResult> onSuccess, Failure onFailure) {
        Map<String, Object> request = new HashMap<>();
        request.put("name", StringUtils.defaultString(pool.getName()));

        post(credentials, URL_SAVE_POOL + "/" + pid + "/" + memberId, request, onSuccess::onSuccess, onFailure);
    }

    /**
     * Re-encodes the picture at localUri as JPEG and uploads it under the name uid plus ".jpeg".
     * For example, uid "u1" gives the part file name "u1.jpeg", posted to the user image path with
     * "/u1" appended. The picture is read and encoded on the calling thread before the request is
     * queued.
     */
    public void saveUserImage(Credentials credentials, String uid, Uri localUri, Success<UpdateResult> onSuccess, Failure onFailure) {
        String accessToken = credentials.getAccessToken();
        if (accessToken != null) {
            String file = uid + ".jpeg";
            VolleyMultipartRequest<UpdateResult> request = createUploadRequest(
                    constructUrl(URL_UPLOAD_USER_IMAGE + "/" + uid),
                    file,
                    convertImageToByte(localUri),
                    accessToken, onSuccess, onFailure);

            // Upload replies are never stored in the cache.
            request.setShouldCache(false);
            addToRequestQueue(request);
        } else {
            onFailure.onFailure(new AuthenticationException("no access token"));
        }
    }

    /**
     * Same flow as saveUserImage, but the pool id names both the upload path segment and the file,
     * for example "p1.jpeg".
     */
    public void savePoolImage(Credentials credentials, String pid, Uri localUri, Success<UpdateResult> onSuccess, Failure onFailure) {
        String accessToken = credentials.getAccessToken();
        if (accessToken != null) {
            String file = pid + ".jpeg";
            VolleyMultipartRequest<UpdateResult> request = createUploadRequest(
                    constructUrl(URL_UPLOAD_POOL_IMAGE + "/" + pid),
                    file,
                    convertImageToByte(localUri),
                    accessToken, onSuccess, onFailure);

            request.setShouldCache(false);
            addToRequestQueue(request);
        } else {
            onFailure.onFailure(new AuthenticationException("no access token"));
        }
    }

    //endregion

    //region Pool members management

    public void activePoolMembers(Credentials credentials, String pid, String season, int rank, String uidToSelect, Success<Map> onSuccess, Failure onFailure) {
        // A negative rank is answered with a null result and nothing is sent. Otherwise rank
        // becomes a path segment, and uidToSelect, when given, becomes the last_id query
        // parameter: pid "p", season "s", rank 20 and uid "u" give
        // "/pool/members/p/s/20?last_id=u".
        if (rank >= 0) {
            Map<String, String> params = new HashMap<>();
            if (uidToSelect != null) {
                params.put("last_id", uidToSelect);
            }
            getNoCache(credentials, URL_MEMBERS + "/" + pid + "/" + season + "/" + rank, Map.class, params, onSuccess, onFailure);
        } else {
            onSuccess.onSuccess(null);
        }
    }

    /**
     * Same rank rules as activePoolMembers, with the competition id in the path. For example,
     * competition "c", rank 0 and no uid give "/pool/rankings/c/0" with no query.
     */
    public void rankings(Credentials credentials, String competitionId, int rank, String uidToSelect, Success<Map> onSuccess, Failure onFailure) {
        if (rank >= 0) {
            Map<String, String> params = new HashMap<>();
            if (uidToSelect != null) {
                params.put("last_id", uidToSelect);
            }
            getNoCache(credentials, URL_RANKINGS + "/" + competitionId + "/" + rank, Map.class, params, onSuccess, onFailure);
        } else {
            onSuccess.onSuccess(null);
        }
    }

    /**
     * Read with caching off, like every ranking read here.
     */
    public void memberRanking(Credentials credentials, String mid, String sid, Success<Map> onSuccess, Failure onFailure) {
        // The segment order here is sid then mid. This differs from the argument order of the
        // method.
        getNoCache(credentials, URL_MEMBER_RANKING + "/" + sid + "/" + mid, Map.class, null, onSuccess, onFailure);
    }

    /**
     * The path carries the competition id and then the user id. The read bypasses the cache.
     */
    public void userRanking(Credentials credentials, String uid, String competitionId, Success<Map> onSuccess, Failure onFailure) {
        getNoCache(credentials, URL_USER_RANKING + "/" + competitionId + "/" + uid, Map.class, null, onSuccess, onFailure);
    }
    //endregion

    //region User management
    void saveUser(Credentials credentials, String uid, String nickName, String locale, Success<UpdateResult> onSuccess, Failure onFailure) {

        Map<String, Object> request = new HashMap<>();
        // A null nickname or locale is sent as an empty string.
        request.put("nickname", StringUtils.defaultString(nickName));
        request.put("locale", StringUtils.defaultString(locale));

        // The save path has no leading slash; constructUrl adds the separator when the base
        // address lacks one.
        post(credentials, URL_SAVE_USER + "/" + uid, request, onSuccess, onFailure);
    }

    /**
     * The user id goes in the path and no body is sent.
     */
    public void deleteUser(Credentials credentials, String uid, Success<UpdateResult> onSuccess, Failure onFailure) {
        post(credentials, URL_DELETE_USER + "/" + uid, null, onSuccess, onFailure);
    }

    /**
     * The email is sent under the key name. Picture and locale become empty strings when null,
     * while nickname is passed through as given.
     */
    void syncUser(Credentials credentials, String email, String nickname, String picture, String locale, Success<UpdateResult> onSuccess, Failure onFailure) {
        Map<String, Object> request = new HashMap<>();
        request.put("name", StringUtils.defaultString(email));
        request.put("nickname", nickname);
        request.put("picture", picture == null ? "" : picture);
        request.put("locale", locale == null ? "" : locale);
        post(credentials, URL_SYNC_USER, request, onSuccess, onFailure);
    }
    //endregion

    //region Pool members and management
    public void removeMemberUser(Credentials credentials, String poolId, String mid, String uid, Success<UpdateResult> onSuccess, Failure onFailure) {
        // The path carries the pool id, the caller's member id, and then the id of the user to
        // remove; no body is sent.
        post(credentials, URL_MEMBER_USER_REMOVE + "/" + poolId + "/" + mid + "/" + uid, null, onSuccess, onFailure);
    }

    /**
     * Removes the caller's own membership. The pool id and member id go in the path and no body is
     * sent.
     */
    public void removeMeFromPool(Credentials credentials, String pid, String mid, Success<UpdateResult> onSuccess, Failure onFailure) {
        post(credentials, URL_MEMBER_ME_REMOVE + "/" + pid + "/" + mid, null, onSuccess, onFailure);
    }

    /**
     * Cached read: a reply already stored under the same address may answer the request without a
     * network call.
     */
    public <T> void get(Credentials credentials, String url, Class<T> clazz, Map<String, String> params, Success<T> onSuccess, Failure onFailure) {
        get(credentials, url, true, clazz, params, onSuccess, onFailure);
    }

    /**
     * The same read with caching off, so each call reaches the server and its reply is not stored.
     */
    public <T> void getNoCache(Credentials credentials, String url, Class<T> clazz, Map<String, String> params, Success<T> onSuccess, Failure onFailure) {
        get(credentials, url, false, clazz, params, onSuccess, onFailure);
    }

    /**
     * Appends params as query parameters to the relative path, prefixes the base address, and
     * queues a GET with a bearer token and a JSON Accept header. The reply is parsed by Gson into
     * plain Java values and is delivered only if it is an instance of clazz. Volley delivers both
     * callbacks through its response delivery, which is the main thread by default.
     */
    public <T> void get(Credentials credentials, String url, boolean shouldCache, Class<T> clazz, Map<String, String> params, Success<T> onSuccess, Failure onFailure) {
        String accessToken = credentials.getAccessToken();
        if (accessToken != null) {
            Uri.Builder builder = Uri.parse(url).buildUpon();

            // Null or empty params leave the path as it is.
            if (params != null && params.size() > 0) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }

            // For example "/pool/rankings/c/5" with last_id "u" becomes
            // "/pool/rankings/c/5?last_id=u" before the base address is added in front.
            url = builder.build().toString();

            JsonRequest<T> jsonObjectRequest = new JsonRequest<T>(
                    Request.Method.GET,
                    constructUrl(url),
                    null,
                    onSuccess::onSuccess,
                    onFailure::onFailure) {

                @Override
                protected Response<T> parseNetworkResponse(NetworkResponse response) {
                    try {
                        // The charset comes from the Content-Type header and falls back to utf-8
                        // when none is given.
                        String jsonString =
                                new String(response.data,
                                        HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        // The cache entry is built from the reply headers; Volley stores it only
                        // when shouldCache is true.
                        Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                        // A body of exactly null becomes a successful null result, so callers must
                        // accept a null value.
                        if ("null".equals(jsonString)) {
                            return Response.success(null, cacheEntry);
                        }

                        // Gson parses into generic types: JSON objects become maps, arrays become
                        // lists and numbers become Double. The check below tests that shape
                        // against clazz.
                        Object json = new Gson().fromJson(jsonString, Object.class);
                        if (clazz.isInstance(json)) {
                            return Response.success(clazz.cast(json), cacheEntry);
                        }
                        // A wrong shape, such as an array when clazz is Map, reaches onFailure as
                        // a VolleyError wrapping a ClassCastException.
                        return Response.error(new VolleyError(new ClassCastException()));
                    } catch (Throwable e) {
                        // Any parsing error, including an unknown charset, becomes an error
                        // response instead of an exception on Volley's network thread.
                        return Response.error(new VolleyError(e));
                    }
                }

                @Override
                protected Map<String, String> getParams() {
                    return params;

                }

                @Override
                public Map<String, String> getHeaders() {
                    // The token captured when the request was built is sent as a bearer token on
                    // every attempt.
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + accessToken);
                    headers.put("Accept", "application/json");
                    return headers;
                }
            };

            // The flag decides whether Volley may answer from, and write to, its disk cache for
            // this request.
            jsonObjectRequest.setShouldCache(shouldCache);
            addToRequestQueue(jsonObjectRequest);

        } else {
            // No request is queued; the caller learns of the missing token through onFailure.
            onFailure.onFailure(new AuthenticationException("no access token"));
        }
    }

    /**
     * Serialises params with Gson as the JSON body, with no body when params is null, and posts it
     * with a bearer token. A JSON object reply becomes an UpdateResult; any other reply is an
     * error. If an error reply's body is a JSON object, onFailure gets an UpdateResultException
     * carrying that body as an UpdateResult; otherwise it gets the VolleyError itself.
     */
    public void post(Credentials credentials, String url, Map<String, Object> params, Success<UpdateResult> onSuccess, Failure onFailure) {
        String accessToken = credentials.getAccessToken();
        if (accessToken != null) {

            String data = null;
            if (params != null) {
                data = new Gson().toJson(params);
            }

            JsonRequest<UpdateResult> request = new JsonRequest<UpdateResult>(Request.Method.POST,
                    constructUrl(url),
                    data,
                    onSuccess::onSuccess,
                    e -> {
                        // The network response is null when no reply arrived, as with a timeout or
                        // no connection, and such errors go to onFailure unchanged.
                        NetworkResponse networkResponse = e.networkResponse;
                        if (networkResponse != null) {
                            String charset =
                                    HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8");
                            String jsonString;

                            // If the error body cannot be decoded or parsed, the exception is
                            // dropped and the original error is reported below instead.
                            try {
                                jsonString = new String(networkResponse.data, charset);
                                Object json = new Gson().fromJson(jsonString, Object.class);
                                if (json instanceof Map) {
                                    onFailure.onFailure(new UpdateResult.UpdateResultException(e,
                                            new UpdateResult((Map) json)));
                                    // The return stops the plain error from also being reported,
                                    // so onFailure runs once.
                                    return;
                                }
                            } catch (Exception ex) {
                            }
                        }
                        onFailure.onFailure(e);
                    }) {

                @Override
                protected Response<UpdateResult> parseNetworkResponse(NetworkResponse response) {
                    try {
                        String charset =
                                HttpHeaderParser.parseCharset(response.headers, "utf-8");
                        String strData = new String(response.data, charset);
                        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);

                        Object json = new Gson().fromJson(strData, Object.class);

                        // A JSON array or scalar reply counts as an error even when the status was
                        // a success.
                        if (json instanceof Map) {
                            return Response.success(new UpdateResult((Map) json), entry);
                        }

                        return Response.error(new VolleyError(new ClassCastException()));

                    } catch (Throwable e) {
                        // Decoding or parsing failures become error responses and reach the
                        // failure listener above.
                        return Response.error(new VolleyError(e));
                    }
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + accessToken);
                    headers.put("Accept", "application/json");
                    return headers;
                }
            };

            addToRequestQueue(request);
        } else {
            onFailure.onFailure(new AuthenticationException("no access token"));
        }
    }

    /**
     * Decodes the whole image into a bitmap and re-encodes it as JPEG at quality 100, so the
     * upload is always JPEG whatever the source format. An IOException while opening or closing
     * the stream is printed and gives a null result.
     */
    private byte[] convertImageToByte(Uri localUri) {
        byte[] byteArray = null;

        // The stream comes from the content resolver, so content and file URIs picked by the user
        // can both be read; try-with-resources closes it.
        try (InputStream inputStream = FootballApplication.getContext().getContentResolver().openInputStream(localUri)) {

            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byteArray = byteArrayOutputStream.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return byteArray;
    }

    /**
     * Builds the multipart POST used by both image uploads. Reply and error handling match post: a
     * JSON object reply becomes an UpdateResult, and an error body that is a JSON object is
     * wrapped in an UpdateResultException.
     */
    private VolleyMultipartRequest<UpdateResult> createUploadRequest(String url, String fileName, byte[] bytes, String accessToken, Success<UpdateResult> onSuccess, Failure onFailure) {
        return new VolleyMultipartRequest<UpdateResult>(
                Request.Method.POST,
                url,
                onSuccess::onSuccess,
                e -> {
                    // A null network response means no reply arrived, and the error is passed on
                    // as it is.
                    NetworkResponse networkResponse = e.networkResponse;
                    if (networkResponse != null) {
                        String charset =
                                HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8");
                        String jsonString;

                        try {
                            jsonString = new String(networkResponse.data, charset);
                            Object json = new Gson().fromJson(jsonString, Object.class);
                            // Only a JSON object body is turned into an UpdateResult; the return
                            // keeps onFailure from running twice.
                            if (json instanceof Map) {
                                onFailure.onFailure(new UpdateResult.UpdateResultException(e, new UpdateResult((Map) json)));
                                return;
                            }
                        } catch (Exception ex) {
                        }
                    }
                    onFailure.onFailure(e);
                }) {
            @Override
            protected Response<UpdateResult> parseNetworkResponse(NetworkResponse response) {
                try {
                    String charset =
                            HttpHeaderParser.parseCharset(response.headers, "utf-8");
                    String strData = new String(response.data, charset);
                    Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);

                    Object json = new Gson().fromJson(strData, Object.class);

                    // Any reply that is not a JSON object is reported as a ClassCastException
                    // inside a VolleyError.
                    if (json instanceof Map) {
                        return Response.success(new UpdateResult((Map) json), entry);
                    }

                    return Response.error(new VolleyError(new ClassCastException()));

                } catch (Throwable e) {
                    return Response.error(new VolleyError(e));
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken);
                headers.put("Accept", "application/json");
                return headers;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // The single part is named image and carries the given file name with a JPEG
                // content type.
                params.put("image", new VolleyMultipartRequest.DataPart(fileName, bytes, "image/jpeg"));
                return params;
            }
        };
    }

    /**
     * Reads a pool's details with no credentials: no Authorization header is sent and the reply is
     * never cached. The body is parsed straight into a Map, so a body of null gives a null result,
     * and a JSON array makes Gson throw, which is reported as a VolleyError.
     */
    public void welcomePool(String poolId, Success<Map> onSuccess, Failure onFailure) {
        String url = "/pool/" + poolId;
        JsonRequest<Map> request = new JsonRequest<Map>(
                Request.Method.GET,
                constructUrl(url),
                null,
                onSuccess::onSuccess,
                onFailure::onFailure) {

            @Override
            protected Response<Map> parseNetworkResponse(NetworkResponse response) {
                try {
                    String charset =
                            HttpHeaderParser.parseCharset(response.headers, "utf-8");
                    Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);

                    String jsonString = new String(response.data, charset);
                    return Response.success((Map) new Gson().fromJson(jsonString, Map.class), entry);
                } catch (Throwable e) {
                    return Response.error(new VolleyError(e));
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        request.setShouldCache(false);
        addToRequestQueue(request);
    }

    /**
     * Keeps the server's order, and each element is expected to be a JSON object.
     */
    private List<MemberPool> toMemberPools(List<Map> result) {
        List<MemberPool> pools = new ArrayList<>();
        for (Map data : result) {
            pools.add(new MemberPool(data));
        }
        return pools;
    }

    /**
     * Called with the parsed reply, which may be null for a null body or for a negative rank in
     * the ranking reads.
     */
    public interface Success<T> {
        void onSuccess(T result);
    }

    /**
     * Receives a VolleyError, an UpdateResultException or an AuthenticationException from the
     * methods here.
     */
    public interface Failure {
        void onFailure(Throwable throwable);
    }

    /**
     * Pool details as sent by the server. The map constructor reads the keys _id, name, imageurl,
     * locale and last_modified and casts each to String, so a non-string value throws
     * ClassCastException.
     */
    public static class Pool implements Parcelable {
        private String pid;
        private String name;
        private String imageUrl;
        private String locale;
        private String lastModified;

        Pool(Map<String, Object> data) {
            this.pid = (String) data.get("_id");
            this.name = (String) data.get("name");
            this.imageUrl = (String) data.get("imageurl");
            this.locale = (String) data.get("locale");
            this.lastModified = (String) data.get("last_modified");
        }

        /**
         * Every field stays null, so an EditablePool built over this pool counts as new.
         */
        public Pool() {
        }

        /**
         * Fields must be read in the order writeToParcel writes them, or the values land in the
         * wrong fields.
         */
        Pool(Parcel in) {
            pid = in.readString();
            name = in.readString();
            imageUrl = in.readString();
            locale = in.readString();
            lastModified = in.readString();
        }

        public static final Creator<Pool> CREATOR = new Creator<Pool>() {
            @Override
            public Pool createFromParcel(Parcel in) {
                return new Pool(in);
            }

            @Override
            public Pool[] newArray(int size) {
                return new Pool[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(pid);
            dest.writeString(name);
            dest.writeString(imageUrl);
            dest.writeString(locale);
            dest.writeString(lastModified);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Pool pool = (Pool) o;
            // equals compares all five fields while hashCode uses only pid; equal pools always
            // share a pid, so the hash contract holds.
            return Objects.equals(pid, pool.pid) &&
                    Objects.equals(name, pool.name) &&
                    Objects.equals(imageUrl, pool.imageUrl) &&
                    Objects.equals(lastModified, pool.lastModified) &&
                    Objects.equals(locale, pool.locale);
        }

        @Override
        public int hashCode() {
            return Objects.hash(pid);
        }

        @Override
        public String toString() {
            // lastModified is left out of the text.
            return "Pool{" +
                    "pid='" + pid + '\'' +
                    ", name='" + name + '\'' +
                    ", imageUrl='" + imageUrl + '\'' +
                    ", locale='" + locale + '\'' +
                    '}';
        }

        public String getPid() {
            return pid;
        }

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getLocale() {
            return locale;
        }

        public String getLastModified() {
            return lastModified;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setLocale(String locale) {
            this.locale = locale;
        }

        public void setLastModified(String lastModified) {
            this.lastModified = lastModified;
        }
    }

    /**
     * Organizer of a pool. The map constructor takes the image address from the key picture and
     * casts each value to String.
     */
    public static class PoolOrganizer implements Parcelable {
        private String id;
        private String name;
        private String nickname;
        private String imageUrl;

        PoolOrganizer(Map<String, Object> data) {
            this.id = (String) data.get("_id");
            this.name = (String) data.get("name");
            this.nickname = (String) data.get("nickname");
            this.imageUrl = (String) data.get("picture");
        }

        PoolOrganizer(Parcel in) {
            id = in.readString();
            name = in.readString();
            nickname = in.readString();
            imageUrl = in.readString();
        }

        public static final Creator<PoolOrganizer> CREATOR = new Creator<PoolOrganizer>() {
            @Override
            public PoolOrganizer createFromParcel(Parcel in) {
                return new PoolOrganizer(in);
            }

            @Override
            public PoolOrganizer[] newArray(int size) {
                return new PoolOrganizer[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(name);
            dest.writeString(nickname);
            dest.writeString(imageUrl);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PoolOrganizer user = (PoolOrganizer) o;
            // This side's id must be non-null, since it is compared with equals directly; the
            // other fields allow null.
            return id.equals(user.id) &&
                    Objects.equals(name, user.name) &&
                    Objects.equals(nickname, user.nickname) &&
                    Objects.equals(imageUrl, user.imageUrl);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id);
        }

        @Override
        public String toString() {
            // The text starts with "User" and shows only id and name.
            return "User{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    '}';
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getNickname() {
            return nickname;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    /**
     * Role of a member in a pool. Both parcels and the server's role number map to constants by
     * position, so the order fixes their meaning: 0 is PoolRoleDefault and 1 is PoolRoleOwner.
     */
    public enum MemberRole implements Parcelable {
        PoolRoleDefault,
        PoolRoleOwner;

        public static final Creator<MemberRole> CREATOR = new Creator<MemberRole>() {
            @Override
            public MemberRole createFromParcel(Parcel in) {
                final int ordinal = in.readInt();
                // An ordinal outside the constants throws ArrayIndexOutOfBoundsException.
                return MemberRole.values()[ordinal];
            }

            @Override
            public MemberRole[] newArray(int size) {
                return new MemberRole[size];
            }
        };

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(this.ordinal());
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * One membership as listed by fetchPools: the member id, the pool, its organizer and the
     * member's role. The pool and organizer are null when the server leaves them out.
     */
    public static class MemberPool implements Parcelable {
        private String mid;
        private Pool pool;
        private PoolOrganizer organizer;
        private MemberRole memberRole;

        public MemberPool(Map<String, Object> data) {
            this.mid = (String) data.get("_id");
            Map<String, Object> poolData = (Map<String, Object>) data.get("pool");
            this.pool = poolData == null ? null : new Pool(poolData);
            Map<String, Object> organizerData = (Map<String, Object>) data.get("organizer");
            this.organizer = organizerData == null ? null : new PoolOrganizer(organizerData);
            Number number = (Number) data.get("role");
            // The value is read as Number because Gson gives doubles, so 1.0 becomes 1 and maps to
            // PoolRoleOwner. A missing role means PoolRoleDefault, and a number outside 0 to 1
            // throws.
            this.memberRole = number == null ? MemberRole.PoolRoleDefault : MemberRole.values()[number.intValue()];
        }

        MemberPool(Parcel in) {
            this.mid = in.readString();
            // The read order matches writeToParcel: mid, pool, organizer, role.
            this.pool = in.readParcelable(Pool.class.getClassLoader());
            this.organizer = in.readParcelable(PoolOrganizer.class.getClassLoader());
            this.memberRole = in.readParcelable(MemberRole.class.getClassLoader());
        }

        public static final Creator<MemberPool> CREATOR = new Creator<MemberPool>() {
            @Override
            public MemberPool createFromParcel(Parcel in) {
                return new MemberPool(in);
            }

            @Override
            public MemberPool[] newArray(int size) {
                return new MemberPool[size];
            }
        };

        public boolean isOwner() {
            return memberRole == MemberRole.PoolRoleOwner;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mid);
            dest.writeParcelable(pool, flags);
            dest.writeParcelable(organizer, flags);
            dest.writeParcelable(memberRole, flags);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MemberPool that = (MemberPool) o;
            // mid must be non-null on this side. Role constants are compared by identity.
            return mid.equals(that.mid) &&
                    Objects.equals(pool, that.pool) &&
                    Objects.equals(organizer, that.organizer) &&
                    memberRole == that.memberRole;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mid);
        }

        public String getPoolName() {
            // This and the other pool getters return null when the membership has no pool.
            return pool == null ? null : pool.getName();
        }

        public String getPid() {
            return pool == null ? null : pool.getPid();
        }

        public String getMid() {
            return mid;
        }

        public String getPoolImageUrl() {
            return pool == null ? null : pool.getImageUrl();
        }

        public String getPoolLastModified() {
            return pool == null ? null : pool.getLastModified();
        }

        public Pool getPool() {
            return pool;
        }

        public void setPool(Pool pool) {
            this.pool = pool;
        }
    }

    /**
     * Working copy of a pool's editable fields. Edits stay in this object until commit writes them
     * onto the wrapped Pool, and the change checks compare the copy with that pool.
     */
    public static class EditablePool implements Parcelable, EditableState<Pool> {
        private Pool pool;
        private String name;
        private String imageUrl;
        private String locale;
        private String lastModified;

        private Uri localUri;
        private boolean readOnly;

        /**
         * The pool must be non-null; its current values seed the copy.
         */
        public EditablePool(Pool pool, boolean readOnly) {
            this.pool = pool;
            this.name = pool.getName();
            this.imageUrl = pool.getImageUrl();
            this.locale = pool.getLocale();
            this.lastModified = pool.getLastModified();

            this.readOnly = readOnly;
        }

        /**
         * Writes name, locale, last-modified and image address onto the same Pool instance and
         * returns it, then forgets any picked local picture. readOnly is not written, because Pool
         * has no such field.
         */
        public Pool commit() {
            pool.setName(name);
            pool.setLocale(locale);
            pool.setLastModified(lastModified);
            pool.setImageUrl(imageUrl);

            localUri = null;
            return pool;
        }

        @Override
        public boolean isChanged() {
            // Names compare with null equal to empty, so a null name against "" counts as
            // unchanged. Locale only counts when includeLocale is true, and here it returns false.
            return !Objects.equals(StringUtils.defaultString(name), StringUtils.defaultString(pool.getName())) ||
                    (includeLocale() && !Objects.equals(StringUtils.defaultString(locale), StringUtils.defaultString(pool.getLocale())));
        }

        @Override
        public boolean isChangedImage() {
            // An image change is either a different image address or a picked local picture
            // waiting for upload.
            return !Objects.equals(StringUtils.defaultString(imageUrl), StringUtils.defaultString(pool.getImageUrl())) || localUri != null;
        }

        @Override
        public boolean includeLocale() {
            return false;
        }

        public EditablePool(Parcel in) {
            pool = in.readParcelable(Pool.class.getClassLoader());
            name = in.readString();
            imageUrl = in.readString();
            locale = in.readString();
            lastModified = in.readString();
            final String uriString = in.readString();
            localUri = uriString == null ? null : Uri.parse(uriString);
            // readOnly travels as the text true or false; any other text reads back as false.
            readOnly = Boolean.valueOf(in.readString());
        }

        public static final Creator<EditablePool> CREATOR = new Creator<EditablePool>() {
            @Override
            public EditablePool createFromParcel(Parcel in) {
                return new EditablePool(in);
            }

            @Override
            public EditablePool[] newArray(int size) {
                return new EditablePool[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(pool, flags);
            dest.writeString(name);
            dest.writeString(imageUrl);
            dest.writeString(locale);
            dest.writeString(lastModified);
            // A missing local URI is written as a null string and read back as null.
            dest.writeString(localUri == null ? null : localUri.toString());
            dest.writeString(Boolean.toString(readOnly));
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            // Whitespace is stripped from both ends, and a null name stays null.
            this.name = StringUtils.strip(name);
        }

        public String getImageURL() {
            return imageUrl;
        }

        @Override
        public void setImageURL(String imageURL) {
            this.imageUrl = imageURL;
        }

        public Uri getLocalUri() {
            return localUri;
        }

        public void setLocalUri(Uri localUri) {
            this.localUri = localUri;
        }

        @Override
        public String getLastModified() {
            return lastModified;
        }

        @Override
        public void setLastModified(String lastModified) {
            this.lastModified = lastModified;
        }

        public String getLocale() {
            return locale;
        }

        public void setLocale(String locale) {
            this.locale = locale;
        }

        @Override
        public boolean isNew() {
            // The pool counts as new when its pid is null or empty, as for a Pool built with the
            // no-argument constructor.
            return StringUtils.isEmpty(pool.getPid());
        }

        @Override
        public boolean isReadOnly() {
            return readOnly;
        }

        @Override
        public int getMaxNameLength() {
            // The name length limits come from CommonDataManager's settings rather than being
            // fixed here.
            return CommonDataManager.getInstance().maxPoolNameLength();
        }

        @Override
        public int getMinNameLength() {
            return CommonDataManager.getInstance().minPoolNameLength();
        }
    }
    //endregion
}

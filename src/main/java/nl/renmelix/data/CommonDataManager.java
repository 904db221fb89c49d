/*
 * Process-wide singleton that owns the app's downloadable reference data (translation tables,
 * competition, team, season, venue, continent and ranking data) and the versions data that drives
 * their updates. getInstance creates the instance once, and loadMain creates and registers each
 * data object by name. refresh downloads the versions document first. Then, for each name found in
 * both that document and the registry, it compares the listed version with the cached one. When
 * they differ it fetches a JSON diff, merges it into the cached map, saves it and broadcasts an
 * intent named after the data. Config accessors read app settings through versionsData, and one
 * lazily created Volley queue carries every request.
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
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.renmelix.state.FetchCallBack;
import nl.renmelix.utils.CacheUtils;
import nl.renmelix.utils.Callback;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.R;

import static nl.renmelix.utils.LogUtils.LOGE;
import static nl.renmelix.utils.LogUtils.LOGI;

public class CommonDataManager {

    private final static String TAG = LogUtils.makeLogTag(CommonDataManager.class);

    /**
     * Created on first use by getRequestQueue. Diff and common-data requests share it, and
     * fetchCommon reads its cache back by URL.
     */
    private RequestQueue requestQueue;

    /**
     * Registry keyed by CachedData.getName(). loadData returns an existing entry instead of
     * creating a second one, and refresh only updates names present here.
     */
    private Map<String,CachedData> dataObjects;

    /**
     * Assigned only in the constructor. Its data dict maps data names to version strings of the
     * form "base/version" or a plain "version".
     */
    private VersionsData versionsData;

    /**
     * Application context, static so the anonymous request classes can send local broadcasts
     * through it.
     */
    private static Context context;

    private static CommonDataManager Instance = null;

    private static final int DEFAULT_MAX_POOL_NAME_LENGTH = 80;
    private static final int DEFAULT_MIN_POOL_NAME_LENGTH = 3;
    private static final int DEFAULT_MAX_USER_NAME_LENGTH = 40;
    private static final int DEFAULT_MIN_USER_NAME_LENGTH = 3;

    private CommonDataManager(Context context) {
        // Keeps the application context, so the static field does not hold on to a shorter-lived
        // context passed by the caller.
        CommonDataManager.context = context.getApplicationContext();
        dataObjects = new HashMap<>();
        versionsData = new VersionsData();
    }

    /**
     * Synchronized so concurrent first calls build only one instance; loadMain runs inside the
     * lock, before any caller sees the instance.
     */
    public synchronized static CommonDataManager getInstance() {
      if(Instance==null) {
          Instance = new CommonDataManager(FootballApplication.getContext());
          Instance.loadMain();
      }
      return Instance;
    }

    /**
     * Each accessor goes through loadData, so this creates and registers every data object in this
     * order; later calls just return the registered ones.
     */
    public void loadMain(){
        i18n();
        namesI18n();
        compsI18n();
        teamsI18n();
        roundsI18n();
        teamsInfo();
        competitionsInfo();
        teamsSeasonsInfo();
        venuesInfo();
        continentsData();
        menRankingData();
        womenRankingData();
    }

    private RequestQueue getRequestQueue(){
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }


    private <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }


    /**
     * A second object with the same name replaces the first in the registry.
     */
    private void registerDataObject(CachedData dataObject){
        dataObjects.put(dataObject.getName(),dataObject);
    }

    VersionsData versionsData() {
        return versionsData;
    }

    public String cloudUrl(){
        return versionsData == null ?
                VersionsData.DEFAULT_CLOUD_URL:versionsData.cloudUrl();
    }

    public String commUrl(){
        return versionsData == null ?
                VersionsData.DEFAULT_COMM_URL:versionsData.commUrl();
    }

    /**
     * Falls back to a fixed address only if versionsData is null.
     */
    public String poolUrl(){
        return versionsData == null ?
                "https://footbapp.nl":versionsData.poolUrl();
    }

    /**
     * Like the other share and config getters, this yields null when there is no config or no such
     * key; a value of another JSON type makes the cast throw ClassCastException.
     */
    public String shareUrl() {
        String url = null;
        Map<String,Object> config = getConfig();
        if (config != null){
            url = (String)config.get("share_web_url");
        }
        return url;
    }

    public String startComp() {
        String startComp = null;
        Map<String,Object> config = getConfig();
        if (config != null){
            startComp = (String)config.get("start_comp");
        }
        return startComp;
    }

    public String shareDomainURIPrefix() {
        String prefix = null;
        Map<String,Object> config = getConfig();
        if (config != null){
            prefix = (String)config.get("share_domain_prefix");
        }
        return prefix;
    }

    public String shareiOSAppStoreID() {
        String appStoreId = null;
        Map<String,Object> config = getConfig();
        if (config != null){
            appStoreId = (String)config.get("share_ios_appstore_id");
        }
        return appStoreId;
    }

    /**
     * A missing config or key gives false; Gson decodes JSON true/false to Boolean, which the cast
     * expects.
     */
    public boolean shareShort() {
        boolean enabled = false;
        Map<String,Object> config = getConfig();
        if (config != null){
            Boolean value = (Boolean)config.get("share_short");
            if(value != null) {
                enabled = value;
            }
        }
        return enabled;
    }

    public boolean forcedRedirectEnabled() {
        boolean enabled = false;
        Map<String,Object> config = getConfig();
        if (config != null){
            Boolean value = (Boolean)config.get("forced_redirect_enabled");
            if(value != null) {
                enabled = value;
            }
        }
        return enabled;
    }
    public String shareiOSApp() {
        String app = null;
        Map<String,Object> config = getConfig();
        if (config != null){
            app = (String)config.get("share_ios");
        }
        return app;
    }

    public String shareiOSMinVersion() {
        String minVersion = null;
        Map<String,Object> config = getConfig();
        if (config != null){
            minVersion = (String)config.get("share_ios_min_version");
        }
        return minVersion;
    }

    public String shareAndroidApp() {
        String app = null;
        Map<String,Object> config = getConfig();
        if (config != null){
            app = (String)config.get("share_android");
        }
        return app;
    }

    public String shareAndroidMinVersion() {
        String minVersion = null;
        Map<String,Object> config = getConfig();
        if (config != null){
            minVersion = (String)config.get("share_android_min_version");
        }
        return minVersion;
    }
    /**
     * Keeps only the text after the last slash of the listed version, so "data/17" gives "17" and
     * "17" stays "17". It returns null when the dict or the key is missing.
     */
    private String remoteCommonDataVersion(String key) {
        String ret = null;
        Map<String, Object> versionsDataDict = versionsData.getDataDict();
        if (versionsDataDict != null) {
            ret = (String) versionsDataDict.get(key);
            if (ret != null) {
                int index = ret.lastIndexOf("/");
                if (index >= 0) {
                    ret = ret.substring(index + 1);
                }
            }
        }
        return ret;
    }

    /**
     * Always ends in exactly one onCallback call: either here, or later from fetchDiff when an
     * update is needed.
     */
    private void fetchDataForName(final String name,final FetchCallBack onCallback) {
        final CachedData cachedData = dataObjects.get(name);
        LOGI(TAG, "DIFF fetchDataForName:" + name);
        if(cachedData!=null) {
            try {
                Map<String, Object> versionsDataDict = versionsData.getDataDict();
                String versionDef = versionsDataDict == null ? null : (String) versionsDataDict.get(name);
                String base = null;
                String version = null;

                if (versionsDataDict != null && versionDef != null) {
                    // Splits at the last slash, e.g. "data/17" gives base "data" and version "17";
                    // with no slash the whole string is the version and the cloud URL is used as
                    // is.
                    int index = versionDef.lastIndexOf("/");
                    if (index >= 0) {
                        base = versionDef.substring(0, index);
                        version = versionDef.substring(index + 1);

                    } else {
                        version = versionDef;
                    }
                    String currentVersion = cachedData.version();
                    // A cached version of "fix" pins the data and is never updated. An equal
                    // version also skips the download.
                    if (!version.equals(currentVersion) && !"fix".equals(currentVersion)) {
                        LOGI(TAG, "current version " + currentVersion);
                        LOGI(TAG, "new version " + versionsDataDict.get(name));
                        String root = versionsData.cloudUrl();
                        if (base != null) {
                            // Resolved with java.net.URL rules: a relative base replaces the last
                            // path segment of the cloud URL, and an absolute base replaces it
                            // entirely.
                            URL baseUrl = new URL(new URL(root), base);
                            root = baseUrl.toString();
                        }
                        // The diff is requested from the version the cache currently holds; a null
                        // version makes fetchDiff ask for the latest diff.
                        String diffVersion = cachedData.version();
                        fetchDiff(root + "/" + name + "/", diffVersion, cachedData, onCallback);
                        return;
                    }
                }
            } catch (Exception e) {
                // Errors from URL building or a non-string version entry are reported together
                // with the cached object.
                onCallback.onCallback(e, cachedData);
                return;
            }
        }
        // Reached when the name is unregistered, has no listed version, or is already current or
        // pinned; cachedData may be null here.
        onCallback.onCallback(null, cachedData);
    }

    /**
     * Requests "diff#<version>.json" under root. If that request fails it retries once with
     * "diff#latest.json", and only a failure of the latest diff is passed on as an error. The
     * merge, save and broadcast run in parseNetworkResponse on Volley's worker thread, before the
     * listener reports success.
     */
    private <T,E> void fetchDiff(String root, String diffVersion, final CachedData<T,E> cachedData, final FetchCallBack onCallback) {
        try {
            String url;
            if (diffVersion == null) {
                // URLEncoder turns '#' into %23, so the marker stays part of the file name instead
                // of becoming a URL fragment.
                url = root + URLEncoder.encode("diff#latest.json", "utf-8");
            } else {

                url = root + URLEncoder.encode("diff#" + diffVersion + ".json", "utf-8");
            }

            LOGI(TAG, "GET DIFF " + url);

            JsonRequest jsonObjectRequest = new JsonRequest<CachedData<T, E>>(
                    Request.Method.GET,
                    url,
                    null,
                    result -> {
                        // The merged data is already applied in parseNetworkResponse; the listener
                        // only signals completion.
                        onCallback.onCallback(null,cachedData);
                    },
                    error -> {
                        if (diffVersion != null) {
                            //fallback on latest diff file when a specific version diff file does not exist
                            fetchDiff(root, null, cachedData, onCallback);
                        } else {
                            onCallback.onCallback(error);
                        }
                    }) {

                // Only a JSON array counts as a diff and is merged into the current dataDict. Any
                // other shape, or a null merge result, leaves the data unchanged but still returns
                // it as a success.
                CachedData<T, E> from(String response) {
                    Gson gson = new Gson();
                    Object jsonDiff = gson.fromJson(response, Object.class);
                    LOGI(TAG, "FOUND DIFF " + cachedData.name);
                    if (jsonDiff instanceof List) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> newData = (Map<String, Object>) Merge.<Object>merge(cachedData.dataDict, (List<Object>) jsonDiff);
                        if (newData != null) {
                            LOGI(TAG, "UPDATE DIFF " + cachedData.name);
                            @SuppressWarnings("unchecked")
                            Map dataObject = newData;
                            // Updates the in-memory data first, then persists the same map.
                            cachedData.updateData(dataObject);
                            cachedData.save(dataObject);
                        }
                    }
                    return cachedData;
                }

                @Override
                protected Response<CachedData<T, E>> parseNetworkResponse(NetworkResponse response) {
                    try {
                        Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                        CachedData<T, E> data = from(jsonString);
                        // The broadcast action is the data name, and it is sent even when nothing
                        // was merged.
                        Intent intent = new Intent(data.getName());
                        LocalBroadcastManager.getInstance(CommonDataManager.context).sendBroadcast(intent);
                        return Response.success(data,
                                cacheEntry);
                    } catch (Throwable t) {
                        // Parse or merge failures become Volley errors, so they reach the error
                        // listener and its fallback to the latest diff.
                        return Response.error(new VolleyError(t));
                    }
                }
            };

            // Diff responses are never cached, so each refresh asks the network.
            jsonObjectRequest.setShouldCache(false);
            addToRequestQueue(jsonObjectRequest);
        } catch (Exception e) {
            LOGI(TAG, e.getMessage(), e);
            onCallback.onCallback(e);
        }
    }

    <T> void fetchCommon(final String root, final AbstractCachedMapData<T> data, final long maxAge, final boolean shouldCache, FetchCallBack onCallback) {
        fetchCommon(root,data,maxAge,shouldCache,null,onCallback);
    }
    //fetch data from url used for translations etc
    <T> void fetchCommon(final String root, final AbstractCachedMapData<T> data, final long maxAge, final boolean shouldCache,final Intent broadCastIntent, FetchCallBack onCallback) {
        try {
            final String dataUrl = root + "/commondata/" + data.name + ".json";

            JsonRequest jsonObjectRequest = new JsonRequest<AbstractCachedMapData<T>>(
                    Request.Method.GET,
                    dataUrl, null,
                    result -> {
                        onCallback.onCallback(null,data);
                    },
                    error -> onCallback.onCallback(error))
            {
                AbstractCachedMapData<T> from(String response) {
                    Gson gson = new Gson();
                    Object objData = gson.fromJson(response,Object.class);
                    if(objData instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> newData = (Map<String, Object>) objData;
                        @SuppressWarnings("unchecked")
                        Map dataObject = newData;
                        data.updateData(dataObject);
                    }
                    return data;
                }

                // Both flags are overwritten by every marker, so they describe only the most
                // recent one.
                private boolean cacheHit;
                private boolean networkHttpComplete;
                @Override
                public void addMarker(String tag) {
                    super.addMarker(tag);
                    cacheHit = "cache-hit".equals(tag);
                    networkHttpComplete = "network-http-complete".equals(tag);
                }

                @Override
                protected Response<AbstractCachedMapData<T>> parseNetworkResponse(NetworkResponse response) {
                    try {

                        // Looks up the stored entry by URL so a parse that runs without a
                        // preceding network download can return it unchanged.
                        Cache.Entry cacheEntry =  getRequestQueue().getCache().get(dataUrl);

                        // served from cache: keep the already loaded data
                        if (!networkHttpComplete) {
                            // Any parse not preceded by the network-completion marker is treated
                            // as a cache hit: the data already in memory is returned and the
                            // response body is ignored.
                            return Response.success(data,cacheEntry);
                        }

                        cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "UTF-8"));

                        if (shouldCache) {
                            if (cacheEntry == null) {
                                // When the response headers give no cache entry, CacheUtils builds
                                // one from the response so it can still be cached.
                                cacheEntry = CacheUtils.overrideNoCacheEntry(response);
                            }
                            long now = System.currentTimeMillis();
                            // Hard and soft expiry are set equal. For example, a maxAge of 3600000
                            // makes the entry expire one hour after this response, with no earlier
                            // background refresh.
                            cacheEntry.ttl = now + maxAge;
                            cacheEntry.softTtl = now + maxAge;
                        }
                        AbstractCachedMapData<T> result = from(jsonString);
                        // Sent only after the new data has been applied.
                        if(broadCastIntent!=null) {
                            LocalBroadcastManager.getInstance(CommonDataManager.context).sendBroadcast(broadCastIntent);
                        }
                        return Response.success(result, cacheEntry);
                    } catch (Throwable t) {
                        return Response.error(new VolleyError(t));
                    }
                }
            };
            // When false, Volley neither reads nor stores this URL in its cache; refresh uses this
            // for versions data.
            jsonObjectRequest.setShouldCache(shouldCache);
            addToRequestQueue(jsonObjectRequest);
        } catch (Exception e) {
            LOGI(TAG, e.getMessage(), e);
            onCallback.onCallback(e);
        }
    }

    /**
     * Returns the registered object for key, creating and registering it on first use. cls.cast
     * throws if another type was registered under that key. The two ranking accessors share a
     * class but use different keys, so they stay separate objects.
     */
    private <C extends CachedData> C loadData(Class<C> cls,String key){
        C data = cls.cast(dataObjects.get(key));
        if(data ==null){
            LOGI(TAG,"LOADING DATA "+key);
            data = createData(cls,key);
            registerDataObject(data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    private <C extends CachedData> C createData(Class<C> cls,String key){
        return AbstractCachedMapData.create(cls,key);
    }

    /**
     * Reloads the versions document first (maxAge 0, uncached, broadcasting
     * ON_UPDATE_VERSION_DATA), then saves it and re-initialises competitions info. After that it
     * fetches updates for every name present in both the versions data and the registry.
     * onReadyRefresh receives null once each of those fetches has reported, and an error only when
     * the versions download or the setup fails.
     */
    public void refresh(final Callback<Throwable> onReadyRefresh){

        try {
            if (versionsData != null) {
                String root = versionsData.cloudUrl();
                Intent intent = new Intent("ON_UPDATE_VERSION_DATA");
                fetchCommon(root, versionsData, 0, false, intent, (e, results) -> {
                    if (e == null) {
                        versionsData.save();
                        competitionsInfo().initData();
                        Map<String, Object> versionsDataDict = versionsData.getDataDict();
                        // Works on a copy, so retainAll does not remove entries from the versions
                        // dict itself.
                        Collection<String> keys = new ArrayList<>(versionsDataDict.keySet());
                        keys.retainAll(dataObjects.keySet());
                        // One counting callback is shared by all per-name fetches, so the caller
                        // is notified once after the last one reports.
                        RefreshCountCallback countCallback = new RefreshCountCallback(CommonDataManager.this, keys, onReadyRefresh);
                        for (String name : keys) {
                            fetchDataForName(name, countCallback);
                        }
                    } else {
                        LOGE(TAG, e.getMessage(), e);
                        onReadyRefresh.onCallback(e);
                    }
                });
            }
        }
        catch(Throwable e){
            onReadyRefresh.onCallback(e);
        }
    }

    public I18nData i18n(){
        return loadData(I18nData.class,"general2_i18n");
    }

    public NamesI18nData namesI18n(){
        return loadData(NamesI18nData.class,"names2_i18n");
    }

    public CompsI18nData compsI18n(){
        return loadData(CompsI18nData.class,"comps_i18n");
    }

    public TeamsI18nData teamsI18n(){
        return loadData(TeamsI18nData.class,"teams_i18n");
    }

    public RoundsI18nData roundsI18n(){
        return loadData(RoundsI18nData.class,"rounds_i18n");
    }

    public CompetitionsInfo competitionsInfo(){
        return loadData(CompetitionsInfo.class,"comps_info");
    }

    public TeamsInfo teamsInfo(){
        return loadData(TeamsInfo.class,"teams_info");
    }

    public VenuesInfo venuesInfo(){
        return loadData(VenuesInfo.class,"venues_info");
    }

    public TeamsSeasonsInfo teamsSeasonsInfo(){
        return loadData(TeamsSeasonsInfo.class,"teams_seasons_info");
    }

    public ContinentsData continentsData(){
        return loadData(ContinentsData.class,"continents");
    }

    public RankingData menRankingData(){
        return loadData(RankingData.class, "fifa_ranking");
    }

    public RankingData womenRankingData(){
        return loadData(RankingData.class,"fifa_women_ranking");
    }

    /**
     * Passes the string resource value to versionsData.getConfig. Every config accessor below
     * depends on this lookup.
     */
    private Map<String,Object> getConfig() {
        String config = context.getResources().getString(R.string.config);
        return versionsData.getConfig(config);
    }

    @SuppressWarnings("unchecked")
    Collection<String> getConfigCompetitions()
    {
        Map<String,Object> config = getConfig();
        if (config == null) {
            // A missing config gives an empty list; a config without the key gives null.
            return Collections.emptyList();
        }
        return (Collection<String>)config.get("competitions");
    }

    /**
     * A missing config or type defaults to AppType.AppMen. The include* methods test this value as
     * a bit mask, so one type can enable several flags at once.
     */
    private int appType()
    {
        Number type;
        Map<String,Object> config = getConfig();
        if (config == null) {
            type = null;
        } else {
            type = (Number)config.get("type");
        }
        return (type == null) ? AppType.AppMen : type.intValue();
    }

    @SuppressWarnings("unchecked")
    public List<String> getPoolSeasons() {
        Map<String,Object> config = getConfig();
        if (config != null) {
            // Missing config or key falls through to an immutable empty list.
            List<String> list = (List)config.get("active_pools");
            if (list != null) {
                return list;
            }
        }
        return Collections.emptyList();
    }

    public boolean includeMen()
    {
        return (appType() & AppType.AppMen) == AppType.AppMen;
    }

    public boolean includeWomen()
    {
        return (appType() & AppType.AppWomen) == AppType.AppWomen;
    }

    public boolean includeYouth()
    {
        return (appType() & AppType.AppYouth) == AppType.AppYouth;
    }

    public boolean countryApp() {
        return (appType() & AppType.AppCountry) == AppType.AppCountry;
    }

    /**
     * The pool needs both the pool bit in the app type and at least one active pool season.
     */
    public boolean includePool() {
        if ((appType() & AppType.AppPool) == AppType.AppPool) {
            return !getPoolSeasons().isEmpty();
        } else {
            return false;
        }
    }

    public List<String> poolLangs() {
        // When versionsData lists no pool languages, a fixed default list is used.
        List<String> poolLangs = versionsData == null ? null : versionsData.poolLangs();
        return poolLangs == null ? Arrays.asList("nl", "en", "es", "fr", "de", "it", "pl", "cs", "da", "sv", "pt") : poolLangs;
    }

    private int getIntegerValue(String key, int defaultValue) {
        // Every limit below delegates to versionsData with its matching DEFAULT constant as the
        // fallback.
        return versionsData != null ? versionsData.getIntegerValue(key, defaultValue) : defaultValue;
    }

    public int maxPoolNameLength() {
        return getIntegerValue("max_pool_name_length", CommonDataManager.DEFAULT_MAX_POOL_NAME_LENGTH);
    }

    public int minPoolNameLength() {
        return getIntegerValue("min_pool_name_length", CommonDataManager.DEFAULT_MIN_POOL_NAME_LENGTH);
    }

    public int maxUserNameLength() {
        return getIntegerValue("max_user_name_length", CommonDataManager.DEFAULT_MAX_USER_NAME_LENGTH);
    }

    public int minUserNameLength() {
        return getIntegerValue("min_user_name_length", CommonDataManager.DEFAULT_MIN_USER_NAME_LENGTH);
    }

    public boolean shouldBlurIcons() {
        return versionsData != null ? versionsData.shouldBlurIcons() : false;
    }

    /**
     * Fallback values apply only when versionsData is null.
     */
    public Integer getAdFrequency() {
        return versionsData != null ? versionsData.getAdFrequency() : 5;
    }

    public String getAdType(){
        return versionsData != null ? versionsData.getAdType() : "bf";
    }

    /**
     * Compares the cached version with the part after the last slash of the listed version. A null
     * cached version, or no listed version, counts as not up to date.
     */
    public boolean isUptoDate(CachedData cachedData){
        String currentVersion = cachedData.version();
        String remoteVersion = remoteCommonDataVersion(cachedData.name);
        return currentVersion != null && currentVersion.equals(remoteVersion);
    }

    public boolean isVersionsUpToDate(){
        return versionsData!= null ? versionsData.isUpToDate() : false;
    }

    /**
     * Marks the versions data as stale when the app goes to the background; isVersionsUpToDate
     * then returns false until it is set again.
     */
    public void onAppBackgrounded(){
        if(versionsData!= null){
            versionsData.setUpToDate(false);
        }
    }

}

/*
 * Exposes typed settings from a cached key-value map named "versions": service addresses, pool
 * languages, default commentary language, per-app config maps and ad settings, each falling back
 * to a fixed default or null when its key is absent. initData derives the icon-blur flag once,
 * from the map's "av" version and the installed version name, and save marks the data as up to
 * date.
 */
package nl.renmelix.data;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.Map;

import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.FootballApplication;

public class VersionsData extends AbstractCachedMapData<Object> {

    static final String DEFAULT_CLOUD_URL = "https://storage.googleapis.com";
    static final String DEFAULT_COMM_URL = "https://storage.googleapis.com/commentarydata/commentary.html";
    static final String DEFAULT_POOL_URL = "https://pool.example";
    private static final String TAG = LogUtils.makeLogTag(VersionsData.class);
    private boolean blurIcons = false;
    private boolean upToDate = false;

    VersionsData() {
        super("versions");
    }

    @Override
    public void initData() {
        setBlurIcons();
    }

    // Compares 2 dot-separated version strings numerically, part by part.
    private static int versionCompare(String version1, String version2) {
        // Parts are first matched as strings, so "01" and "1" stop the loop but then compare equal
        // numerically, which makes "1.01.5" versus "1.1.2" return 0 without reaching the last
        // parts. The part where the loop stops must parse as an integer.
        String[] vals1 = version1.split("\\.");
        String[] vals2 = version2.split("\\.");
        int i = 0;
        // Go over both versions as long as they are parallel
        for (i = 0; i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i]); i++) {
        }
        // If there where differences in a part:
        if (i < vals1.length && i < vals2.length) {
            // Numeric comparison makes "1.10" higher than "1.9" (10 versus 9 gives 1), where
            // string order would say the opposite.
            return Integer.signum(Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i])));
        }
        // Otherwise the one with fewer parts is the lower version
        return Integer.signum(vals1.length - vals2.length);
    }

    boolean shouldBlurIcons() {
        return blurIcons;
    }

    /**
     * Blurs icons only when "av" is strictly lower than the installed version name; for example
     * "av" "1.2" against "1.3" gives -1 and true. Equal versions, a missing value or an unknown
     * package leave the flag false.
     */
    private void setBlurIcons() {
        String av = (String) dataDict.get("av");
        try {
            Context context = FootballApplication.getContext();
            String cv = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (av != null && cv != null) {
                blurIcons = versionCompare(av, cv) < 0;
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Falls through: icons are not blurred
        }
        blurIcons = false;
    }

    public String cloudUrl() {
        String url = (String) dataDict.get("cloudurl");
        if (url == null)
            return DEFAULT_CLOUD_URL;
        if (url.startsWith("http:"))
            return url.replaceFirst("http:", "https:");
        return url;
    }

    public String commUrl() {
        String url = (String) dataDict.get("commurl");
        if (url == null)
            return DEFAULT_COMM_URL;
        return url;
    }

    List<String> poolLangs() {
        return (List<String>) dataDict.get("pool_langs");
    }

    String poolUrl() {
        String url = (String) dataDict.get("poolurl");
        if (url == null)
            return DEFAULT_POOL_URL;
        return url;
    }

    public String defaultCommLang() {
        return (String) dataDict.get("dcl");
    }

    @Override
    public String toString() {
        return "VersionsData{" +
                "dataDict=" + dataDict +
                '}';
    }


    public boolean isUpToDate() {
        return upToDate;
    }

    public void setUpToDate(boolean upToDate) {
        this.upToDate = upToDate;
    }

    /**
     * Returns null when the whole map, the "apps" entry or the entry for id is missing.
     */
    public Map<String, Object> getConfig(String id) {
        Map<String, Object> dict = getDataDict();
        if (dict == null) return null;
        Map<String, Object> apps = (Map<String, Object>) dict.get("apps");
        if (apps != null)
            return (Map<String, Object>) apps.get(id);
        return null;
    }

    public String getAdType() {
        Object at = getDataDict().get("a_ad");
        if (at instanceof String)
            return (String) at;
        return "bf";
    }

    public Integer getAdFrequency() {
        return getIntegerValue("a_ad_fq", 5);
    }

    /**
     * Numbers are truncated by intValue, so 7.9 gives 7. Strings must be whole decimal integers,
     * so "12" gives 12 but "12.5" gives def. Any other type or a missing key gives def.
     */
    public int getIntegerValue(String key, int def) {
        Object val = getDataDict().get(key);
        if (val instanceof Number)
            return ((Number) val).intValue();
        if (val instanceof String) {
            try {
                return Integer.parseInt((String) val);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    @Override
    protected void save() {
        super.save();
        setUpToDate(true);
    }
}

/*
 * Keeps cid, rid and session settings per country. The getters pick the entry for the country of
 * the app's current resource locale and return null when none was set. ENABLED is a public global
 * flag and is not read here.
 */
package nl.renmelix.utils;

import java.util.HashMap;
import java.util.Map;

import nl.renmelix.wk2014_base.FootballApplication;

public class FastLaneConfig {
	private static final String TAG = LogUtils.makeLogTag(FastLaneConfig.class);

	public static boolean ENABLED = false;

	public static class Config {
		public String cid = null;
		public String rid = null;
		public String session = null;

		@Override
		public String toString() {
			return "Config{" +
					"cid='" + cid + '\'' +
					", rid='" + rid + '\'' +
					", session='" + session + '\'' +
					'}';
		}
	}
	/**
	 * Keys are country codes as Locale.getCountry returns them, and setConfig replaces any earlier
	 * entry for the same country.
	 */
	private static Map<String, Config> configs = new HashMap<>();

	public static void setConfig(String country, Config config) {
		configs.put(country, config);
	}

	public static Config getConfig() {
		// The locale is read on every call, so a configuration change switches to that country's
		// entry at once.
		String country = FootballApplication.getApplication().getResources().getConfiguration().locale.getCountry();
		return configs.get(country);
	}

	public static String getCid() {
		Config config = getConfig();

		return config == null ? null : config.cid;
	}

	public static String getRid() {
		Config config = getConfig();

		return config == null ? null : config.rid;
	}

	public static String getSession() {
		Config config = getConfig();

		return config == null ? null : config.session;
	}
}

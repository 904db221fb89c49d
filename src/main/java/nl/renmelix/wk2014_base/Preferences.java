/*
 * Persists user choices in Android SharedPreferences: single string values (last team, last live
 * area, startup competition marker), Gson-serialised objects, and several id lists. The id lists
 * all live in one preferences file as comma-separated strings; they are read through getUserArray
 * and written through setUserArray, which drops duplicates. The validate methods prune competition
 * and team lists against the data held by CommonDataManager, so that data must be loaded before
 * they run. Team ids in the notification list are stored without the "tid_" prefix, and toTeamId
 * and toTids convert them where they enter and leave.
 */
package nl.renmelix.wk2014_base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.CompetitionsInfo;
import nl.renmelix.utils.ListUtils;
import nl.renmelix.utils.LogUtils;

import org.apache.commons.lang3.StringUtils;

public class Preferences {

	private static final String TAG = LogUtils.makeLogTag(Preferences.class);

	/**
	 * Name of the one preferences file shared by every comma-separated id list; each of the other
	 * values uses a file named after its own key.
	 */
	static final String PREFS_NAME = "PREFERENCES"; //$NON-NLS-1$

	private static final String LAST_SELECTED_LIVE_AREA = "LAST_SELECTED_LIVE_AREA"; //$NON-NLS-1$
	private static final String LAST_SELECTED_TEAM = "LAST_SELECTED_TEAM"; //$NON-NLS-1$
	private static final String DID_STARTUP_COMPETITION = "DID_STARTUP_COMPETITION";

	private static final String PREF_LIVE_COMPETITIONS = "PREF_LIVE_COMPETITIONS_LIST";

	private static final String PREF_COMPETITIONS = "PREF_COMPETITIONS_LIST";

	private static final String PREF_TEAMS = "PREF_TEAM_LIST"; //$NON-NLS-1$

	/**
	 * Keys for the competition and team notification lists; the team list is stored under a key
	 * string that differs from the constant's name, and changing either string would leave
	 * previously saved lists unreadable.
	 */
	static final String PREF_CID_NOTIFICATION_ID = "PREF_CID_NOTIFICATION_ID";
	static final String PREF_TID_NOTIFICATION_ID = "PREF_FAV_TEAM_ID";

	/**
	 * Returns versionName from the package manager; if the app's own package cannot be found, the
	 * error is logged and "0" is returned so startup markers still get a version part.
	 */
	public static String getAppVersion(Context context) {
		String appVersion;
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
			appVersion = "0";
		}
		return appVersion;
	}

	/**
	 * Each object gets its own preferences file named after the key, holding one entry under that
	 * same key; removal clears the entry but leaves the file.
	 */
	public static void removeObject(final Context context, final String key) {
		context.getSharedPreferences(key, Context.MODE_PRIVATE).edit().remove(key).apply();
	}

	/**
	 * Serialises with Gson and stores the JSON text; apply() writes to disk asynchronously, but
	 * the in-memory value is visible to a following readObject at once.
	 */
	public static void saveObject(final Context context, final String key, final Object object) {
		final Gson gson = new Gson();
		final String jsonValue = gson.toJson(object);
		context.getSharedPreferences(key, Context.MODE_PRIVATE).edit().putString(key, jsonValue).apply();
	}

	/**
	 * Returns null both when nothing is stored and when the JSON cannot be turned into the given
	 * type, so callers cannot tell the two cases apart.
	 */
	public static <T> T readObject(final Context context, final String key, final Class<T> type) {
		final String jsonValue = context.getSharedPreferences(key, Context.MODE_PRIVATE).getString(key, null);
		if (jsonValue == null) {
			return null;
		}
		try {
			final Gson gson = new Gson();
			return gson.fromJson(jsonValue, type);
		} catch (Throwable t) {
			return null;
		}
	}

	static String getLastSelectedTeam(final Context context) {
		return context.getSharedPreferences(LAST_SELECTED_TEAM, Context.MODE_PRIVATE).getString(LAST_SELECTED_TEAM,
				null);
	}

	static void setLastSelectedTeam(final Context context, final String teamId) {
		context.getSharedPreferences(LAST_SELECTED_TEAM, Context.MODE_PRIVATE).edit()
				.putString(LAST_SELECTED_TEAM, teamId).apply();
	}

	static String getLastSelectedLiveArea(final Context context) {
		return context.getSharedPreferences(LAST_SELECTED_LIVE_AREA, Context.MODE_PRIVATE).getString(
				LAST_SELECTED_LIVE_AREA, null);
	}

	static void setLastSelectedLiveArea(final Context context, final String areaId) {
		context.getSharedPreferences(LAST_SELECTED_LIVE_AREA, Context.MODE_PRIVATE).edit()
				.putString(LAST_SELECTED_LIVE_AREA, areaId).apply();
	}

	/**
	 * Builds the startup marker from version and cid, e.g. version "3.1" and cid "wc" give
	 * "3.1#wc", so a new app version changes the marker.
	 */
	static String formatStartupCompetition(final Context context, final String cid) {
		return getAppVersion(context) + '#' + cid;
	}

	static String getSavedStartupCompetition(final Context context) {
		return context.getSharedPreferences(DID_STARTUP_COMPETITION, Context.MODE_PRIVATE).getString(
				DID_STARTUP_COMPETITION, null);
	}

	static void setDidStartupCompetition(final Context context, final String cid) {
		context.getSharedPreferences(DID_STARTUP_COMPETITION, Context.MODE_PRIVATE).edit()
				.putString(DID_STARTUP_COMPETITION, formatStartupCompetition(context, cid)).apply();
	}

	/**
	 * True only when the stored marker matches this version and cid exactly, so after an update to
	 * a new versionName the startup competition counts as unused again; a null cid or no stored
	 * marker gives false.
	 */
	static boolean didAlreadyUseStartupCompetition(final Context context, final String cid) {
		if (cid == null) {
			return false;
		}
		final String format = formatStartupCompetition(context, cid);
		String currentStartupCompetition = getSavedStartupCompetition(context);
		if (currentStartupCompetition == null) {
			return false;
		}
		return format.equals(currentStartupCompetition);
	}

	/**
	 * Returns null when the key was never written, which differs from an empty list written
	 * earlier (stored as ""). StringUtils.split merges adjacent commas and yields no empty tokens,
	 * so "a,,b" reads as [a, b] and "" as an empty list. Arrays.asList gives a fixed-size list, so
	 * callers must copy it before adding or removing.
	 */
	private static List<String> getUserArray(final Context context, final String key) {
		final String csv = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.getString(key, null);
		return csv != null ? Arrays.asList(StringUtils.split(csv, ",")) : null;
	}

	private static void setUserArray(final Context context, final String key, final Collection<String> list) {
		// The LinkedHashSet drops repeated ids and keeps first-seen order, e.g. [b, a, b] is
		// stored as "b,a"; a null list is stored as "", which reads back as an empty list, not
		// null. Ids must not contain commas, because reading would split them apart.
		final String csv = StringUtils.join(
				list == null ? Collections.<String> emptyList() : new LinkedHashSet<String>(list),
				',');
		context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(key, csv).apply();
	}

	public static List<String> getPreferredLiveCompetitions(final Context context) {
		final List<String> lst = getUserArray(context, PREF_LIVE_COMPETITIONS);
		// Always returns a new mutable ArrayList, empty when nothing is stored, so callers may
		// edit it freely.
		return lst == null ? new ArrayList<String>() : new ArrayList<String>(lst);
	}

	static void addPreferredLiveCompetition(final Context context, final String cid) {

		final List<String> cids = getPreferredLiveCompetitions(context);
		// The edited list goes through setUserArray, whose de-duplication keeps only the first
		// occurrence of cid if it was already present.
		ListUtils.insertHead(cids, cid);
		setPreferredLiveCompetitions(context, cids);
	}

	static void removePreferredLiveCompetition(final Context context, final String cid) {
		if (cid == null) {
			return;
		}
		final List<String> cids = getPreferredLiveCompetitions(context);
		cids.remove(cid);
		setPreferredLiveCompetitions(context, cids);
	}

	public static void setPreferredLiveCompetitions(final Context context, final Collection<String> lst) {
		setUserArray(context, PREF_LIVE_COMPETITIONS, lst);
	}

	/**
	 * Replaces the stored live list with the union of live men's and women's cids (via
	 * mainOrLocalCids), live youth cids (via mainCids) and the current notification cids. The
	 * TreeSet removes duplicates and sorts the ids in natural String order, so any order the user
	 * chose is lost.
	 */
	public static void initPreferredLiveCompetitions(final Context context) {
		final CompetitionsInfo competitionsInfo = CommonDataManager.getInstance().competitionsInfo();
		final Set<String> lst = new TreeSet<String>(competitionsInfo.mainOrLocalCids(competitionsInfo.liveMenCids()));
		lst.addAll(competitionsInfo.mainOrLocalCids(competitionsInfo.liveWomenCids()));
		lst.addAll(competitionsInfo.mainCids(competitionsInfo.liveYouthCids()));
		lst.addAll(getNotificationCids(context));

		setUserArray(context, PREF_LIVE_COMPETITIONS, new ArrayList<String>(lst));
	}

	public static List<String> getPreferredCompetitions(final Context context) {
		final List<String> lst = getUserArray(context, PREF_COMPETITIONS);
		return lst == null ? new ArrayList<String>() : new ArrayList<String>(lst);
	}

	static void addPreferredCompetition(final Context context, final String cid) {

		final List<String> cids = getPreferredCompetitions(context);
		ListUtils.insertHead(cids, cid);
		// The list is cut by ListUtils.trunc with a limit of 5 before it is written.
		setPreferredCompetitions(context, new ArrayList<String>(ListUtils.trunc(cids, 5)));
	}

	public static void setPreferredCompetitions(final Context context, final Collection<String> lst) {
		setUserArray(context, PREF_COMPETITIONS, lst);
	}

	/**
	 * Keeps only cids found in the visible subset of all known competitions, first in the
	 * preferred list and then in the notification list. Each list is written back only when its
	 * size changed, so an unchanged list causes no write.
	 */
	static void validatePreferredCompetitions(final Context context) {
		final CompetitionsInfo competitionsInfo = CommonDataManager.getInstance().competitionsInfo();

		final List<String> cids = new ArrayList<String>(getPreferredCompetitions(context));
		final int originalSize = cids.size();
		final Set<String> validCids = competitionsInfo.visibleCids(competitionsInfo.allCids());
		cids.retainAll(validCids);
		if (originalSize != cids.size()) {
			setPreferredCompetitions(context, cids);
		}

		// The copy is needed because getNotificationCids may return a fixed-size Arrays.asList
		// list or the immutable empty list.
		final List<String> notifCids = new ArrayList<String>(getNotificationCids(context));
		final int originalNotifSize = notifCids.size();
		notifCids.retainAll(validCids);
		if (notifCids.size() != originalNotifSize) {
			setNotificationCids(context, notifCids);
		}
	}

	/**
	 * Seeds defaults only for keys that were never written: a list the user emptied is stored as
	 * "" and reads as an empty list, not null, so it is left alone.
	 */
	static void setDefaultNotifications(final Context context) {
		if (getUserArray(context, PREF_CID_NOTIFICATION_ID) == null) {
			// Competition defaults come from the notification_competitions string array resource.
			setUserArray(context, PREF_CID_NOTIFICATION_ID,
					Arrays.asList(context.getResources().getStringArray(R.array.notification_competitions)));
		}
		if (getUserArray(context, PREF_TID_NOTIFICATION_ID) == null) {
			// Team notifications start as a copy of the preferred teams, with any "tid_" prefix
			// stripped by setNotificationTids.
			setNotificationTids(context, getPreferredTeams(context));
		}
	}

	/**
	 * Returns the stored fixed-size list or the immutable empty list; copy it before changing it,
	 * as the add and remove methods below do.
	 */
	static List<String> getNotificationCids(final Context context) {
		final List<String> lst = getUserArray(context, PREF_CID_NOTIFICATION_ID);
		return lst == null ? Collections.<String> emptyList() : lst;
	}

	private static void setNotificationCids(final Context context, final List<String> cids) {
		setUserArray(context, PREF_CID_NOTIFICATION_ID, cids);
	}

	static void removeNotificationCid(final Context context, final String cid) {
		if (cid == null) {
			return;
		}
		final List<String> lstNotif = new ArrayList<String>(getNotificationCids(context));
		lstNotif.remove(cid);
		setNotificationCids(context, lstNotif);
	}

	/**
	 * No null check: a null cid is joined as an empty token, which getUserArray drops on the next
	 * read; a cid already present is kept once by setUserArray.
	 */
	static void addNotificationCid(final Context context, final String cid) {
		final List<String> lstNotif = new ArrayList<String>(getNotificationCids(context));
		lstNotif.add(cid);
		setNotificationCids(context, lstNotif);
	}

	static boolean containsNotificationCid(final Context context, final String cid) {
		return getNotificationCids(context).contains(cid);
	}

	/**
	 * Unlike the competition getters, this returns the stored fixed-size list itself when one
	 * exists; ids are kept exactly as given, with no prefix handling.
	 */
	static List<String> getPreferredTeams(final Context context) {
		final List<String> lst = getUserArray(context, PREF_TEAMS);
		return lst == null ? new ArrayList<String>() : lst;
	}

	static void setPreferredTeams(final Context context, final List<String> lst) {
		setUserArray(context, PREF_TEAMS, lst);
	}

	/**
	 * Ids in this list never carry the "tid_" prefix, because every writer passes them through
	 * toTeamId.
	 */
	static List<String> getNotificationTids(final Context context) {
		final List<String> lst = getUserArray(context, PREF_TID_NOTIFICATION_ID);
		return lst == null ? Collections.<String> emptyList() : lst;
	}

	/**
	 * Null entries are skipped and each id is stripped of "tid_" before storing; a null list
	 * stores an empty one.
	 */
	private static void setNotificationTids(final Context context, final List<String> tids) {
		final List<String> lst = new ArrayList<String>();
		if (tids != null) {
			for (final String tid : tids) {
				if (tid != null) {
					lst.add(toTeamId(tid));
				}
			}
		}
		setUserArray(context, PREF_TID_NOTIFICATION_ID, lst);
	}

	static void removeNotificationTid(final Context context, final String tid) {
		if (tid == null) {
			return;
		}
		// The tid is normalised with toTeamId, so both "tid_42" and "42" remove the stored "42".
		final List<String> lstNotif = new ArrayList<String>(getNotificationTids(context));
		lstNotif.remove(toTeamId(tid));
		setUserArray(context, PREF_TID_NOTIFICATION_ID, lstNotif);
	}

	/**
	 * Stores the id without its prefix; a tid that is already present stays once because
	 * setUserArray drops repeats.
	 */
	static void addNotificationTid(final Context context, final String tid) {
		if (tid == null) {
			return;
		}
		final List<String> lstNotif = new ArrayList<String>(getNotificationTids(context));
		lstNotif.add(toTeamId(tid));
		setUserArray(context, PREF_TID_NOTIFICATION_ID, lstNotif);
	}

	/**
	 * Passes false as the first flag of filterTids, then the flags in its order: men, women, youth;
	 * the callers' size checks depend on filterTids removing entries from the given list itself.
	 */
	private static void filterValidTids(final List<String> tids, final boolean men, final boolean yth,
			final boolean wom) {
		CommonDataManager.getInstance().teamsInfo().filterTids(tids, false, men, wom, yth);
	}

	static void validatePreferenceTeams(final Context context, final boolean men, final boolean yth,
			final boolean wom) {
		final List<String> teamIds = new ArrayList<String>(getPreferredTeams(context));
		final int origTeamSize = teamIds.size();
		filterValidTids(teamIds, men, yth, wom);
		if (origTeamSize != teamIds.size()) {
			setPreferredTeams(context, teamIds);
		}

		// Stored notification ids lack the prefix, so toTids adds "tid_" before filtering, e.g.
		// "42" becomes "tid_42"; setNotificationTids strips it again on writing.
		final List<String> teamNotifIds = toTids(getNotificationTids(context));
		final int origTeamNotifSize = teamNotifIds.size();
		filterValidTids(teamNotifIds, men, yth, wom);
		if (teamNotifIds.size() != origTeamNotifSize) {
			setNotificationTids(context, teamNotifIds);
		}

	}

	/**
	 * Checks the notification team list, not the preferred teams; a prefixed or bare tid both
	 * match, and null gives false.
	 */
	static boolean containsFavoriteTeam(final Context context, final String tid) {
		return tid == null ? false : getNotificationTids(context).contains(toTeamId(tid));
	}

	/**
	 * Adds "tid_" to every id without checking for an existing prefix, so it must receive only
	 * stored, bare ids.
	 */
	private static List<String> toTids(final List<String> ids) {
		final List<String> ret = new ArrayList<String>();
		for (String id : ids) {
			ret.add(TID + id);
		}
		return ret;
	}

	private static final String TID = "tid_";

	private static String toTeamId(String tid) {
		// Strips one leading "tid_": "tid_42" becomes "42", "42" stays "42", and null stays null.
		return tid == null ? tid : tid.startsWith(TID) ? tid.substring(TID.length()) : tid;
	}
}

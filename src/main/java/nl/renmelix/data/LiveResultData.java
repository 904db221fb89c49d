/*
 * Builds display indexes over a cached map of games keyed by game key, and merges in the games
 * from the period results. reloadData, which initData calls, clears and refills every index. It
 * first finds the games of live-enabled competitions, then groups the live games under the live
 * areas. It then files each preferred competition under a section: the main country, a continent,
 * friendlies or youth. Within a competition area, games are grouped by a "cid#date" section key.
 * The query methods only read what the last reload stored, so reloadData must have run before any
 * of them is called.
 */
package nl.renmelix.data;

import android.text.format.DateUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import nl.renmelix.utils.ListUtils;
import nl.renmelix.utils.LogUtils;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.Preferences;
import nl.renmelix.wk2014_base.R;

import org.apache.commons.lang3.StringUtils;

public class LiveResultData extends CachedData<String, Map<String, Object>> {

	private static final String TAG = LogUtils.makeLogTag(LiveResultData.class);

	/**
	 * Area keys inside the live section. Preferred competitions with live games go under
	 * AREA_LIVE; any other competitions with live games go under AREA_MORE.
	 */
	public static final String AREA_MORE = "more";
	public static final String AREA_LIVE = "live";

	/**
	 * Keys in sectionAreas that sit beside country codes and continent names and mark the live
	 * block and the friendly and youth groups.
	 */
	public static final String SECTION_LIVE = "#live";
	public static final String SECTION_FRIENDLY = "%Friendlies";
	public static final String SECTION_YOUTH = "%youth";


	private static final String TIME_FORMAT_EXTENDED = "yyyy-MM-dd HH:mmZ";
	/**
	 * Output format for section keys. It has fixed-width, zero-padded fields and no offset, so the
	 * lexical order of two formatted strings matches their time order in the device zone, which
	 * CompareSections relies on.
	 */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * One shared instance, used by gameSections to sort section keys.
	 */
	private static Comparator<String> COMPARE_SECTIONS = new CompareSections();

	public Map<String, Map<String, Object>> games() {
		return body();
	}

	public Map<String, Object> result(String gameKey) {
		return body().get(gameKey);
	}

	/**
	 * Returns null both for an unknown game key and for a game without a status.
	 */
	public String statusForGame(String gameKey) {
		Map<String, Object> game = result(gameKey);
		return game == null ? null : (String) game.get("status");
	}

	/**
	 * With both "datum" and "tijd" the pair is parsed with the second format, which the callers
	 * give as "yyyy-MM-dd HH:mmZ" since "tijd" carries its offset, e.g. "14:30+0100". With only
	 * "datum", the first format is used. Returns null when "datum" is missing or either parse fails.
	 */
	private Date localizedDateTime(Map<String,Object> jsonMap, DateFormat dateFormat, DateFormat timeFormat) {
		Date date = null;
		String datum = (String) jsonMap.get("datum");
		String tijd = (String) jsonMap.get("tijd");
		try {
			if (datum != null) {
				if (tijd != null) {
					date = timeFormat.parse(datum + " " + tijd);
				} else {
					date = dateFormat.parse(datum);
				}
			}
		} catch (ParseException ex) {
			date = null;
		}
		return date;
	}

	/**
	 * A null date stays null, so callers skip section keys for games whose date could not be
	 * parsed.
	 */
	private String localizedDateTimeString(Date dateAndTime, DateFormat dateTimeFormat) {
		return dateAndTime == null ? null : dateTimeFormat.format(dateAndTime);
	}


	/**
	 * Orders "cid#date" section keys by their date string first and then by cid, both ignoring
	 * case. A key without exactly one '#' yields null parts, so the compare throws; that pair is
	 * logged and treated as equal.
	 */
	private static class CompareSections implements Comparator<String> {
		@Override
		public int compare(String lhs, String rhs) {
			int ret = 0;
			try {
				ret = dateStringForSection(lhs).compareToIgnoreCase(dateStringForSection(rhs));
				if (ret == 0) ret = cidForSection(lhs).compareToIgnoreCase(cidForSection(rhs));
			} catch (Exception ex) {
				Log.e(CompareSections.class.getSimpleName(), ex.toString());
			}
			return ret;
		}
	}



	/**
	 * Maps an area to its competition ids. Areas are AREA_LIVE, AREA_MORE, or a cid, whose list
	 * then holds just that cid.
	 */
	private Map<String, List<String>> areaCids;
	/**
	 * Maps a cid to the distinct round descriptions of its games, each joined with " - ".
	 */
	private Map<String, List<String>> cidRounds;
	/**
	 * Maps an area to its section keys ("cid#date"), and each section key to the game keys in it.
	 */
	private Map<String, Map<String, List<String>>> areaGameSections;
	/**
	 * Maps a section to its areas. For SECTION_LIVE the areas are AREA_LIVE and/or AREA_MORE; for
	 * every other section they are cids.
	 */
	private Map<String, List<String>> sectionAreas;
	/**
	 * Areas in display order across all sections, with AREA_MORE left out.
	 */
	private List<String> sortedAreas;
	private List<String> sortedSections;
	/**
	 * Keys of the body games whose cid is live-enabled. As a TreeSet it iterates in sorted key
	 * order.
	 */
	private Set<String> activeLiveGameKeys = new TreeSet<>();

	public static final int ONE_HOUR = 1000 * 60 * 60;


	public LiveResultData(String url) {
		super(url);
	}

	/**
	 * Gets or creates the list for a key and appends the item only if absent, so each list acts as
	 * an insertion-ordered set.
	 */
	private static void addToList(Map<String, List<String>> map, String section, String item) {
		List<String> list;
		if (map.containsKey(section)) {
			list = map.get(section);
		} else {
			list = new ArrayList<String>();
			map.put(section, list);
		}
		if (list != null && !list.contains(item)) {
			list.add(item);
		}
	}

	/**
	 * Gets or creates the inner map for a key, so later addToList calls always have a map to write
	 * into.
	 */
	private static Map<String, List<String>> entryMap(Map<String, Map<String, List<String>>> topMap, String key) {
		if (topMap.containsKey(key)) {
			return topMap.get(key);
		}
		Map<String, List<String>> nextMap = new HashMap<>();
		topMap.put(key, nextMap);
		return nextMap;
	}


	/**
	 * Rebuilds the indexes right after the base data is initialised, so they match the loaded
	 * body.
	 */
	@Override
	public void initData() {
		super.initData();
		reloadData();
	}


	/**
	 * True when the date, or the date shifted one hour either way, falls on today in local time.
	 * For example, a kickoff at 23:30 yesterday plus ONE_HOUR gives 00:30 today, so it still
	 * counts.
	 */
	public boolean dateIsLiveToday(Date date) {
		if (date == null) return false;
		long milliseconds = date.getTime();
		return DateUtils.isToday(milliseconds) || DateUtils.isToday(milliseconds + ONE_HOUR) || DateUtils.isToday(milliseconds - ONE_HOUR);
	}

	public void reloadData() {
		FootballApplication app = FootballApplication.getApplication();

		I18nData i18n = CommonDataManager.getInstance().i18n();
		RoundsI18nData roundsI18n = CommonDataManager.getInstance().roundsI18n();
		PeriodResultData periodResultData = LiveDataManager.getInstance().getPeriodResultData();
		CommonDataManager commonDataManager = CommonDataManager.getInstance();
		CompetitionsInfo competitionsInfo = commonDataManager.competitionsInfo();
		ContinentsData continentsData = commonDataManager.continentsData();

		final String mainCountry = app.getMainCountry();

		SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT_EXTENDED, Locale.getDefault());
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());

		// When the app is built without live, every live-enabled cid counts as preferred. The live
		// block below is then skipped and all competitions get their own areas.
		boolean includeLive = app.getResources().getBoolean(R.bool.include_live);
		Collection<String> preferredLiveIds = Preferences.getPreferredLiveCompetitions(app);
		Set<String> liveCids = competitionsInfo.liveCids(competitionsInfo.allCids());
		if (!includeLive) preferredLiveIds = liveCids;

		// The collections are reused and cleared rather than replaced. Lists handed out by the
		// getters are these same objects, so callers holding them see the new content.
		if (activeLiveGameKeys == null) {
			activeLiveGameKeys = new TreeSet<String>();
		}
		activeLiveGameKeys.clear();

		if (sortedAreas == null) {
			sortedAreas = new ArrayList<String>();
		}
		sortedAreas.clear();

		if (sortedSections == null) {
			sortedSections = new ArrayList<String>();
		}
		sortedSections.clear();

		if (areaCids == null) {
			areaCids = new HashMap<>();
		}
		areaCids.clear();

		if (cidRounds == null) {
			cidRounds = new HashMap<>();
		}
		cidRounds.clear();

		if (areaGameSections == null) {
			areaGameSections = new HashMap<>();
		}
		areaGameSections.clear();

		if (sectionAreas == null) {
			sectionAreas = new HashMap<>();
		}
		sectionAreas.clear();

		Map<String,Map<String,Object>> body = body();

		// This runs before the period results are merged in, so only games from this object's own
		// body can become active.
		for (String gameKey: body.keySet()) {
			Map<String, Object> jsonMap = body.get(gameKey);
			String cid = (String) jsonMap.get("cid");
			if (liveCids.contains(cid)) activeLiveGameKeys.add(gameKey);
		}

		if (includeLive) {
			for (String gameKey : activeLiveGameKeys) {
				Map<String, Object> gameData = body.get(gameKey);
				String status = (String) gameData.get("status");
				// The status "live" or "lineup" counts as live. Otherwise a game with a parsable
				// date within an hour of today counts as well.
				boolean gameIsLive = "live".equals(status) || "lineup".equals(status);
				Date gameDate = localizedDateTime(gameData, dateFormat, timeFormat);
				if (gameDate != null && ! gameIsLive) {
					gameIsLive = dateIsLiveToday(gameDate);
				}
				if (gameIsLive) {
					String cid = (String) gameData.get("cid");
					// A preferred competition gets its games grouped by section key under
					// AREA_LIVE. Any other competition is only registered under AREA_MORE, with no
					// games recorded.
					if (preferredLiveIds.contains(cid)) {
						addToList(areaCids, AREA_LIVE, cid);
						addToList(sectionAreas, SECTION_LIVE, AREA_LIVE);
						Map<String, List<String>> gameSections = entryMap(areaGameSections, AREA_LIVE);
						String date = localizedDateTimeString(localizedDateTime(gameData, dateFormat, timeFormat), dateTimeFormat);
						if (date != null) addToList(gameSections, sectionKey(date, cid), gameKey);
					} else {
						addToList(areaCids, AREA_MORE, cid);
						addToList(sectionAreas, SECTION_LIVE, AREA_MORE);
					}
				}
			}
		}

		// The period results are copied first and the own body is put over them, so the body's
		// entry wins when a key is in both. The combined set is then written into the map that
		// body() returned.
		Map<String,Map<String,Object>> allGames = new HashMap<>(periodResultData.body());
		allGames.putAll(body);
		body.putAll(allGames);
		List<String> continents = new ArrayList<>();

		// Only games of live-enabled cids are used. Preferred ones get an area of their own and a
		// section; the others only record their rounds.
		for (String gameKey: allGames.keySet()) {
			Map<String, Object> jsonMap = allGames.get(gameKey);
			if (jsonMap == null) continue;
			String cid = (String) jsonMap.get("cid");
			if (cid == null || ! liveCids.contains(cid)) continue;
			if (preferredLiveIds.contains(cid)) {
				Map<String, Object> competitionInfo = competitionsInfo.competitionInfo(cid);
				String areaCountryCode = (String) competitionInfo.get("area");
				CompetitionSort sort = competitionsInfo.competitionSort(competitionInfo);
				String continent = continentsData.continentForCountryCode(areaCountryCode);
				boolean isFriendly = competitionsInfo.isFriendly(cid);
				boolean isYouth = sort == CompetitionSort.CompetitionSortYouth;
				if (cid != null) {
					addToList(areaCids, cid, cid);
					String rounds = StringUtils.join(SchemaData.sessionInfo(jsonMap, i18n, roundsI18n), " - ");
					addToList(cidRounds, cid, rounds);
					// The section is chosen in this order: main country, then friendly, then
					// youth, then the continent of the competition's area.
					if (areaCountryCode != null && areaCountryCode.equals(mainCountry)) {
						addToList(sectionAreas, areaCountryCode, cid);
					} else if (isFriendly) {
						addToList(sectionAreas, SECTION_FRIENDLY, cid);
					} else if (isYouth) {
						addToList(sectionAreas, SECTION_YOUTH, cid);
					} else {
						addToList(sectionAreas, continent, cid);
						// Continents are gathered in first-seen order and then used as the section
						// order after worldSortedContinents.
						if (!continents.contains(continent)) {
							continents.add(continent);
						}
					}
				}
				Map<String, List<String>> sectionGameKeysMap = entryMap(areaGameSections, cid);
				String date = localizedDateTimeString(localizedDateTime(jsonMap, dateFormat, timeFormat), dateTimeFormat);
				if (date != null) addToList(sectionGameKeysMap, sectionKey(date, cid), gameKey);
			} else {
				// Rounds of non-preferred competitions are still kept, so roundsForCid can answer
				// for them.
				String rounds = StringUtils.join(SchemaData.sessionInfo(jsonMap, i18n, roundsI18n), " - ");
				addToList(cidRounds, cid, rounds);
			}
		}

		// Sections are appended in a fixed order: live, main country, continents, friendlies,
		// youth.
		if (sectionAreas.containsKey(SECTION_LIVE)) {
			sortedSections.add(SECTION_LIVE);
			List<String> areas = sectionAreas.get(SECTION_LIVE);
			if (areas != null) {
				// Sorting puts "live" before "more". The full list stays in sectionAreas, and
				// hasMore reads areaCids instead.
				Collections.sort(areas);
				sortedAreas.addAll(areas);
				// remove "more" - it was either added, or should not be there
				sortedAreas.remove(AREA_MORE);
			}
		}

		if (sectionAreas.containsKey(mainCountry)) {
			sortedSections.add(mainCountry);
			// Each non-live section's cids are reordered and stored back, so areasForSection
			// returns the same order as sortedAreas.
			List<String> areas = competitionsInfo.sortedCidsOnAreaThanOrder(sectionAreas.get(mainCountry));
			sectionAreas.put(mainCountry, areas);
			sortedAreas.addAll(areas);
		}

		continentsData.worldSortedContinents(continents);

		for (String continent: continents) {
			sortedSections.add(continent);
			List<String> areas = competitionsInfo.sortedCidsOnAreaThanOrder(sectionAreas.get(continent));
			sectionAreas.put(continent, areas);
			sortedAreas.addAll(areas);
		}

		if (sectionAreas.containsKey(SECTION_FRIENDLY)) {
			sortedSections.add(SECTION_FRIENDLY);
			List<String> areas = competitionsInfo.sortedCidsOnAreaThanOrder(sectionAreas.get(SECTION_FRIENDLY));
			sectionAreas.put(SECTION_FRIENDLY, areas);
			sortedAreas.addAll(areas);
		}

		if (sectionAreas.containsKey(SECTION_YOUTH)) {
			sortedSections.add(SECTION_YOUTH);
			List<String> areas = competitionsInfo.sortedCidsOnAreaThanOrder(sectionAreas.get(SECTION_YOUTH));
			sectionAreas.put(SECTION_YOUTH, areas);
			sortedAreas.addAll(areas);
		}
	}

	/**
	 * Builds a key such as cid "12" plus a "yyyy-MM-dd HH:mm" string, giving "12#" followed by the
	 * date string. The two helpers below split it on '#'.
	 */
	private static String sectionKey(String dateString, String cid) {
		return cid + "#" + dateString;
	}

	/**
	 * Returns the part after '#' only when the key splits into exactly two parts, and null
	 * otherwise.
	 */
	public static String dateStringForSection(String section) {
		if (section == null) return null;
		String[] parts = section.split("#");
		return parts.length == 2 ? parts[1] : null;
	}

	public static String cidForSection(String section) {
		if (section == null) return null;
		String[] parts = section.split("#");
		return parts.length == 2 ? parts[0] : null;
	}

	public List<String> getSortedMainSections() {
		return sortedSections;
	}

	/**
	 * Never returns null; an unknown section gives an empty list.
	 */
	public List<String> areasForSection(String section) {
		List<String> result = sectionAreas.get(section);
		return result == null ? Collections.<String>emptyList() : result;
	}

	/**
	 * Returns a new list on each call, sorted by date and then cid.
	 */
	public List<String> gameSections(String area) {
		Map<String, List<String>> map = areaGameSections.get(area);
		List<String> result = map == null ? Collections.<String>emptyList() : new ArrayList<>(map.keySet());
		Collections.sort(result, COMPARE_SECTIONS);
		return result;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<String> gameKeysForSection(String section, String area) {
		if (area == null || section == null ) return Collections.emptyList();
		Map<String, List<String>> map = areaGameSections.get(area);
		if (map != null) {
			List<String> list = map.get(section);
			if (list != null) return list;
		}
		return Collections.emptyList();
	}

	/**
	 * Checks the body, which after a reload also holds the period games, unlike gameKeys.
	 */
	public boolean contains(String gameKey) {
		return body().containsKey(gameKey);
	}

	public Set<String> gameKeys() {
		return activeLiveGameKeys;
	}

	public List<String> getSortedLiveAreas() {
		return sortedAreas;
	}

	/**
	 * Only the exact status "live" is kept here; "lineup" games, which count as live during
	 * reload, are left out.
	 */
	public List<String> liveGameKeys() {
		List<String> keys = new ArrayList<>();
		for (String key: activeLiveGameKeys) {
			String status = (String) result(key).get("status");
			if ("live".equals(status)) {
				keys.add(key);
			}
		}
		return keys;
	}

	/**
	 * True when some live game belongs to a competition that is not preferred.
	 */
	public boolean hasMore() {
		return areaCids.containsKey(AREA_MORE);
	}

	public List<String> cids(String area) {
		if (area != null && areaCids.containsKey(area)) return areaCids.get(area);
		return Collections.emptyList();
	}

	/**
	 * Keeps active games with status "live" whose cid is among the area's cids. For AREA_LIVE,
	 * these are the preferred competitions that had live games at the last reload.
	 */
	public List<String> liveGameKeysForArea(String area) {
		List<String> cids = cids(area);
		if (cids == null || cids.isEmpty()) return Collections.emptyList();
		List<String> result = new ArrayList<>();
		for (String gameKey: activeLiveGameKeys) {
			Map<String, Object> game = result(gameKey);
			String status = (String)game.get("status");
			String cid = (String) game.get("cid");
			if ("live".equals(status) && cid != null && cids.contains(cid)) {
				result.add(gameKey);
			}
		}
		return result;
	}

	public List<String> liveGameKeysForCids(Collection<String> cids) {
		if (ListUtils.isEmpty(cids)) return Collections.emptyList();
		List<String> result = new ArrayList<>();
		for (String gameKey: activeLiveGameKeys) {
			Map<String, Object> game = result(gameKey);
			String status = (String)game.get("status");
			String cid = (String) game.get("cid");
			if ("live".equals(status) && cid != null && cids.contains(cid)) {
				result.add(gameKey);
			}
		}
		return result;
	}

	/**
	 * Concatenates the rounds of each cid in the area, in area order, without removing duplicates
	 * across cids. Returns null for a null area and an empty list for an unknown one.
	 */
	public List<String> roundsForArea(String area) {
		if (area == null) return null;
		List<String> result = new ArrayList<>();
		List<String> cids = cids(area);
		for (String cid: cids) {
			List<String> rounds = cidRounds.get(cid);
			if (rounds != null) result.addAll(rounds);
		}
		return result;
	}

	/**
	 * Returns null for a cid that had no games at the last reload.
	 */
	public List<String> roundsForCid(String cid) {
		if (cid == null) return null;
		return cidRounds.get(cid);
	}

	public List<String> liveGameKeysForCid(String cid) {
		 return cid != null ? liveGameKeysForCids(Collections.singleton(cid)) : Collections.<String>emptyList();
	}
}

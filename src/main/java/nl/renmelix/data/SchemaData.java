/*
 * Wraps one cached schema body for a competition and season (cid, sid) and derives navigation data
 * from it: ordered rounds, sessions and games, per-day game lists, start and end dates, and the
 * round or session that is active today. The body is a nested map: "schema" holds "rounds", each
 * round holds "sessions", and each session holds "matches", whose keys point into the top-level
 * "games" map. initData computes sorted lists and dates and writes them back into those same maps,
 * so getters such as sortedSessionPlayDates and gameKeysForDate only return data once it has run.
 * Per-country play dates are computed on first request and cached under the schema map. When a
 * callback is given, loading runs on an AsyncTask, and the callback fires on the main thread
 * afterwards.
 */
package nl.renmelix.data;

import android.os.AsyncTask;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import nl.renmelix.utils.LogUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Cache entries are raw maps keyed by string, so every typed read below is an unchecked cast that
 * trusts the body's shape.
 */
public class SchemaData extends CachedData<String, Map<String, Object>> {
    private static final String TAG = LogUtils.makeLogTag(SchemaData.class);
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mmZ";
    private static final String SORTED_PLAY_DATES = "sortedplaydates";
    private static final String PLAY_DATES = "playdates";
    private static final String SORTED_SESSION_KEYS = "sortedsessionkeys";
    private static final String SORTED_GAME_KEYS = "sortedgamekeys";

    private String cid;
    private String sid;

    SchemaData(String cid, String sid, SchemaData.SchemaDataCallBack callBack) {
        // The cache key is built from the sid alone, so sid "abc" gives "abc_schema". The flag
        // passed is true only when no callback is given, and in that case this constructor starts
        // no background load.
        super(String.format("%s_schema", sid), callBack == null);
        this.cid = cid;
        this.sid = sid;
        if ( callBack != null ) {
            loadData(callBack);
        }
    }

    /**
     * LoaderTask keeps a reference to this instance and the callback until onPostExecute has
     * delivered the result.
     */
    private void loadData(SchemaData.SchemaDataCallBack callBack) {
        (new LoaderTask(this, callBack)).execute();
    }

    public String getCid() {
        return cid;
    }

    public String getSid() {
        return sid;
    }

    /**
     * Copies round, session, cid and sid onto each game listed in a session's "matches". Keys with
     * no entry in games() are skipped. A game listed in several sessions keeps the values of the
     * session visited last, in map iteration order.
     */
    private void setCupRoundSession() {
        Map<String, Map<String, Object>> rounds = rounds();
        for (String round : new ArrayList<>(rounds.keySet())) {
            Map<String, Map<String, Object>> roundData = sessions(round);
            for (String session : new ArrayList<>(roundData.keySet())) {
                Map<String, Object> sessionData = roundData.get(session);
                // Only the keys of "matches" are used; the game fields themselves are read from
                // the top-level games map.
                Map<String, Object> games = (Map<String, Object>) sessionData.get("matches");
                if ( games != null ) {
                    for (String gameKey : games.keySet()) {
                        Map<String, Object> game = games().get(gameKey);
                        if ( game != null ) {
                            game.put("round", round);
                            game.put("session", session);
                            game.put("cid", cid);
                            game.put("sid", sid);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void initData() {
        // Play dates are computed before games are stamped. Any failure, such as a
        // ClassCastException from a value of the wrong type, is logged and swallowed, so maps may
        // keep whatever was written before the throw.
        try {
            calculateStartEndDates();
            setCupRoundSession();
        } catch (Throwable t) {
            Log.e(getClass().getName(), t.getLocalizedMessage(), t);
        }
    }

    private void calculateStartEndDates() {
        Map<String, Map<String, Object>> rounds = rounds();
        for (String round : new ArrayList<>(rounds.keySet())) {
            Map<String, Object> roundData = rounds().get(round);
            if ( roundData != null ) {
                calculatePlayDates(roundData, round);
            }
        }
    }

    /**
     * Writes only when both key and value are non-null, so a missing value leaves any earlier
     * entry in place.
     */
    private static <T> void setObjectCheckNull(Map<T, Object> map, T key, Object value) {
        if (value != null && key != null) {
            map.put(key, value);
        }
    }

    /**
     * Collects distinct values in a list stored under key, creating it on first use. Adding "s1",
     * "s2", "s1" yields [s1, s2]. An existing non-list value under key causes a
     * ClassCastException.
     */
    private static <T> void addObjectCheckNull(Map<String, Object> map, String key, T value) {
        if (value != null && key != null) {
            List<T> list = (List<T>) map.get(key);
            if ( list == null ) {
                list = new ArrayList<T>();
                map.put(key, list);
            }
            if ( !list.contains(value) ) {
                list.add(value);
            }
        }
    }

    /**
     * For each session, groups its games by localized play day and stores the sorted game keys,
     * the sorted distinct days, and the start and end days on the session map. It then sorts the
     * round's sessions and derives the round's start and end from the first and last session.
     */
    private void calculatePlayDates(Map<String, Object> roundData, String round) {
        final Map<String, Map<String, Object>> sessions = sessions(round);
        if ( sessions == null) {
            return;
        }
        List<String> sessionKeys = new ArrayList<>(sessions.keySet());
        SimpleDateFormat sdDateTime = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
        SimpleDateFormat sdDate = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());

        // first set start and end of all sessions
        for ( String sessionKey : sessionKeys) {
            Map<String, Object> sessionData = sessions.get(sessionKey);
            // playDates is the ordered list of distinct days; playDatesData maps each day to its
            // games and the round, session, cid and sid that the day belongs to.
            List<String> playDates = new ArrayList<>();
            List<String> gameKeys;
            Map<String, Map<String, Object>> playDatesData = new HashMap<>();
            Map<String, Object> gamesData = (Map<String, Object>) sessionData.get("matches");
            if (gamesData != null) {
                gameKeys = new ArrayList<>(gamesData.keySet());
                // Keys with no game entry compare as equal to everything, so they stay in the list
                // with no defined position.
                Collections.sort(gameKeys, new CompareGamesOnTime(games()));
                sessionData.put(SORTED_GAME_KEYS, gameKeys);
                for (String gameKey : gameKeys) {
                    Map<String, Object> game = games().get(gameKey);
                    if ( game != null ) {
                        // Returns null when the game has no "datum"; such a game gets no play
                        // date, as in filterGames.
                        String playDate = localizedDateTime(game, sdDate, sdDateTime);
                        if ( playDate == null ) {
                            continue;
                        }
                        if (!playDatesData.containsKey(playDate)) {
                            Map<String, Object> playDateData = new HashMap<>();
                            playDateData.put(SORTED_GAME_KEYS, new ArrayList<String>());
                            setObjectCheckNull(playDateData, "round", round);
                            // "session" is stored as a list, which sessionInfo accepts. Because
                            // playDatesData is rebuilt per session, the list only ever holds this
                            // one session key.
                            addObjectCheckNull(playDateData, "session", sessionKey);
                            setObjectCheckNull(playDateData, "cid", cid);
                            setObjectCheckNull(playDateData, "sid", sid);
                            playDatesData.put(playDate, playDateData);
                        } else {
                            addObjectCheckNull(playDatesData.get(playDate), "session", sessionKey);
                        }
                        ((List<String>) playDatesData.get(playDate).get(SORTED_GAME_KEYS)).add(gameKey);
                        if (!playDates.contains(playDate)) {
                            playDates.add(playDate);
                        }
                    } else {
                        Log.e(getClass().getName(), gameKey + " not found!!!");
                    }
                }
            }
            // Plain string sorting orders "yyyy-MM-dd" days chronologically. A raw "datum" that
            // failed to parse sorts among them as text.
            Collections.sort(playDates);
            sessionData.put(SORTED_PLAY_DATES, playDates);

            for ( Map<String, Object> playDateData : playDatesData.values() ) {
                List<String> sortedGameKeys = (List<String>) playDateData.get(SORTED_GAME_KEYS);
                if ( sortedGameKeys != null ) {
                    Collections.sort(sortedGameKeys, new CompareGamesOnTime(games()));
                }
            }
            setObjectCheckNull(sessionData, PLAY_DATES,  playDatesData);

            // Sessions with no dated games get no "start" or "end". Days A < B < C give start A
            // and end C.
            if ( playDates.size() > 0 ) {
                sessionData.put("start", playDates.get(0));
                sessionData.put("end", playDates.get(playDates.size() - 1));
            }
        }
        // Session order uses "order" when both sessions have it and falls back to the key name
        // otherwise, matching sortedSessionKeys.
        sessionKeys = new ArrayList<>(sessionKeys);
        Collections.sort(sessionKeys, new CompareSessions(sessions));
        setObjectCheckNull(roundData, SORTED_SESSION_KEYS, sessionKeys);

        // The round's start comes only from the first sorted session and its end only from the
        // last one; it is not a minimum or maximum over all sessions. If the first session has no
        // start, the round gets none.
        if ( sessions.size() > 0 ) {
            Map<String, Object> sessionStart = sessions.get(sessionKeys.get(0));
            Map<String, Object> sessionEnd = sessions.get(sessionKeys.get(sessionKeys.size() - 1));
            if (sessionStart != null && sessionStart.get("start") != null) {
                roundData.put("start", sessionStart.get("start"));
            }
            if ( sessionEnd != null && sessionEnd.get("end") != null ) {
                roundData.put("end", sessionEnd.get("end"));
            }
        }
    }

    /**
     * The time needs a zone offset such as "+0100" to match "HH:mmZ"; otherwise parsing fails and
     * the raw "datum" is returned unchanged. A parsed instant is re-formatted in the default time
     * zone, so a late kickoff can land on the next or previous local day.
     */
    private String localizedDateTime(Map<String, Object> game, DateFormat sdDate, DateFormat sdDateTime) {
        // Localize date and time
        String playDate = (String) game.get("datum");
        String playTime = (String) game.get("tijd");
        if ( playDate == null ) {
            return null;
        }
        Date date = null;
        try {
            date = playTime != null ?
                    sdDateTime.parse(playDate + " " + playTime) : sdDate.parse(playDate);
        } catch (ParseException e) {
        }
        return date != null ? sdDate.format(date) : playDate;
    }

    /**
     * Returns an immutable empty map when the body or "games" is missing, so callers must not
     * write into the result.
     */
    public Map<String, Map<String, Object>> games() {
        Map<String, Map<String, Object>> body = body();
        if ( body == null ) {
            return Collections.emptyMap();
        }
        Map<String, Object> gamesData = (Map<String, Object>) body.get("games");
        return gamesData == null ? Collections.<String, Map<String, Object>>emptyMap()
                : (Map<String, Map<String, Object>>) (Map) gamesData;
    }

    /**
     * Unlike the getters below, this creates and stores an empty "schema" map when none exists, so
     * callers can cache data in it.
     */
    public Map<String, Map> schema() {
        Map<String, Map<String, Object>> body = body();
        Map<String, Map> schema = (Map<String, Map>) (Map) body.get("schema");
        if ( schema == null ) {
            schema = new HashMap<>();
            body.put("schema", (Map) schema);
        }
        return schema;
    }

    /**
     * Each missing level yields an immutable empty map, so chained lookups never see null, but
     * writing into such a result throws UnsupportedOperationException.
     */
    public Map<String, Map<String, Object>> rounds() {
        Map<String, Map<String, Object>> body = body();
        if (body == null) {
            return Collections.emptyMap();
        }

        Map<String, Object> schemaData = (Map<String, Object>) body.get("schema");
        if ( schemaData == null ) {
            return Collections.emptyMap();
        }
        Map<String, Map<String, Object>> rounds = (Map<String, Map<String, Object>>) schemaData.get("rounds");
        return rounds == null ? Collections.<String, Map<String, Object>>emptyMap()
                : rounds;
    }

    public List<String> roundKeys() {
        Map<String, Map<String, Object>> rounds = rounds();
        return new ArrayList<String>(rounds.keySet());
    }

    public Map<String, Object> round(String round) {
        Map<String, Object> roundData = rounds().get(round);
        return roundData == null ? Collections.<String, Object>emptyMap() : roundData;
    }

    public Map<String, Map<String, Object>> sessions(String round) {
        Map<String, Map<String, Object>> sessions = (Map<String, Map<String, Object>>)
                round(round).get("sessions");
        return sessions == null ? Collections.<String, Map<String, Object>>emptyMap() : sessions;
    }

    public Map<String, Object> session(String round, String session) {
        Map<String, Object> sessionData = sessions(round).get(session);
        return sessionData == null ? Collections.<String, Object>emptyMap() : sessionData;
    }

    /**
     * Rounds are ordered by "order", then by their "start" string. Collections.sort is stable, so
     * rounds that compare equal keep their keySet order.
     */
    public List<String> sortedRoundKeys() {
        Map<String, Map<String, Object>> rounds = rounds();
        List<String> roundKeys = new ArrayList<>(rounds.keySet());
        Collections.sort(roundKeys, new CompareRounds(rounds));
        return roundKeys;
    }

    /**
     * Picks the round for today. A single round is returned directly. For an older season, the
     * first round is returned unless the competition is international and not a qualification.
     * Otherwise the first round that has no end date, or whose end is today or later, wins.
     */
    public String activeRoundKey() {
        Map<String, Map<String, Object>> rounds = rounds();
        List<String> roundKeys = sortedRoundKeys();
        String activeRound = null;

        // Captured once so that every round is compared against the same instant.
        Date currentDate = new Date();
        if ( roundKeys != null ) {
            if ( roundKeys.size() == 1 ) {
                activeRound = roundKeys.get(0);
            } else if ( roundKeys.size() > 1 ) {
                CompetitionsInfo competitionsInfo = CommonDataManager.getInstance().competitionsInfo();
                if ( competitionsInfo != null ) {
                    // check if sid is current
                    String currentSid = competitionsInfo.currentSid(cid);
                    if (currentSid != null && !currentSid.equals(sid)) {
                        Map<String, Object> competitionInfo =
                                CommonDataManager.getInstance().competitionsInfo().competitionInfo(cid);
                        CompetitionFormat competitionFormat =
                                CommonDataManager.getInstance().competitionsInfo().competitionFormat(competitionInfo);
                        boolean isQualification = "qualification".equals(competitionInfo.get("stage"));
                        boolean useCurrentSid = competitionFormat == CompetitionFormat.CompetitionFormatInternational && !isQualification;
                        if (!useCurrentSid) {
                            // An older season that does not follow the current-season rule always
                            // shows its first round.
                            return roundKeys.get(0);
                        }
                    }
                }

                final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
                for (int i = 0; i < roundKeys.size(); i++) {
                    String key = roundKeys.get(i);
                    // If no round matches below, the result is the last round reached that has a
                    // start date, because the assignment at the end of the loop overwrites this.
                    // If no round has a start, the first key is returned.
                    activeRound = activeRound == null ? key : activeRound;

                    Map<String, Object> round = rounds.get(key);
                    String startAsStr = round != null ? (String) round.get("start") : null;
                    // The end date is only read when a start exists.
                    String endAsStr = startAsStr != null ? (String) round.get("end") : null;

                    // rounds without a start date are skipped
                    if (startAsStr == null) {
                        continue;
                    }

                    // if end date not given, this is the active round
                    if (endAsStr == null) {
                        return key;
                    }

                    // find round we are current in
                    Date endDate = null;
                    try {
                        endDate = dateFormat.parse(endAsStr);
                    } catch (ParseException e) {
                        // ignore
                    }

                    if (endDate != null) {
                        // return this round if the end day is not passed yet or is today.
                        if (currentDate.before(endDate) || isToday(endDate, currentDate)) {
                            activeRound = key;
                            break;
                        }

                        // The day after the round ended keep it, unless the next round starts today
                        // or has game keys without a '-'.
                        if (isYesterday(endDate, currentDate)) {
                            if (i + 1 < roundKeys.size()) {
                                String nextKey = roundKeys.get(i + 1);
                                Map<String, Object> nextRound = rounds.get(nextKey);
                                if (nextRound != null) {
                                    startAsStr = (String) nextRound.get("start");
                                    if (startAsStr != null) {
                                        boolean allKeysDashed = true;
                                        for (String gameKey : gameKeysForRound(nextKey)) {
                                            if (!gameKey.contains("-")) {
                                                allKeysDashed = false;
                                                break;
                                            }
                                        }
                                        Date nextRoundDate = null;
                                        try {
                                            nextRoundDate = dateFormat.parse(startAsStr);
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        if (!isToday(nextRoundDate, currentDate) && allKeysDashed) {
                                            activeRound = key;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    activeRound = key;
                }
            }
        }
        return activeRound;
    }

    /**
     * Computed fresh from the session maps, in the same order stored under "sortedsessionkeys".
     */
    public List<String> sortedSessionKeys(String round) {
        Map<String, Map<String, Object>> sessions = sessions(round);
        List<String> sessionKeys = new ArrayList<>(sessions.keySet());
        Collections.sort(sessionKeys, new CompareSessions(sessions));
        return sessionKeys;
    }

    // Date functions
    // Check is date is today
    private static boolean isToday(Date date, Date currentDate) {
        return DateUtils.isSameDay(date, currentDate);
    }

    private static boolean isYesterday(Date date, Date currentDate) {
        // Yesterday is found by moving the current instant back one day and comparing calendar
        // days.
        return DateUtils.isSameDay(date, DateUtils.addDays(currentDate, -1));
    }

    /**
     * Positive when date2 is later than date1, in milliseconds.
     */
    private static long getDateInterval(Date date1, Date date2) {
        return date2.getTime() - date1.getTime();
    }

    /**
     * Picks the session whose play day is closest to now. Zero sessions gives null and one gives
     * that session. An older season gives the first session unless the competition is
     * international and not a qualification.
     */
    public String activeSessionKey(String round) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());

        String activeSession = null;
        Date currentDate = new Date();
        Date activeSessionDate = null;

        List<String> sessionKeys =  sortedSessionKeys(round);
        if ( sessionKeys == null || sessionKeys.size() == 0 ) {
            return null;
        } else if ( sessionKeys.size() == 1 ) {
            return sessionKeys.get(0);
        }

        CompetitionsInfo competitionsInfo = CommonDataManager.getInstance().competitionsInfo();
        if ( competitionsInfo != null ) {
            // check if sid is current
            String currentSid = competitionsInfo.currentSid(cid);
            if (currentSid != null && !currentSid.equals(sid)) {
                Map<String, Object> competitionInfo = CommonDataManager.getInstance().competitionsInfo().competitionInfo(cid);
                CompetitionFormat competitionFormat =
                        CommonDataManager.getInstance().competitionsInfo().competitionFormat(competitionInfo);
                boolean isQualification = "qualification".equals(competitionInfo.get("stage"));
                boolean useCurrentSid = competitionFormat == CompetitionFormat.CompetitionFormatInternational && !isQualification;
                if ( !useCurrentSid) {
                    return sessionKeys.get(0);
                }
            }
        }

        // pick the session with the play date closest to today
        for ( String session : sessionKeys ) {
            List<String> sessionPlayDates = sortedSessionPlayDates(round, session);
            if ( sessionPlayDates != null ) {
                for (String date : sessionPlayDates) {
                    Date playDate = null;
                    try {
                        playDate = dateFormat.parse(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // The first day, or any day that fails to parse, takes over. An unparsable day
                    // also resets activeSessionDate to null, so the next day replaces it
                    // unconditionally.
                    if ( activeSessionDate == null || playDate == null ) {
                        activeSession = session;
                        activeSessionDate = playDate;
                    } else if ( currentDate.after(playDate) && !isYesterday(playDate, currentDate) ) {
                        // in the past: take the play date that is not further away than the one we have
                        if ( Math.abs(getDateInterval(currentDate, playDate)) <= Math.abs(getDateInterval(currentDate, activeSessionDate)) ) {
                            activeSession = session;
                            activeSessionDate = playDate;
                        }
                    } else {
                        long playInterval = getDateInterval(currentDate, playDate);
                        long activeInterval = getDateInterval(currentDate, activeSessionDate);
                        // A future day does not displace an active day of today or yesterday. At
                        // noon, with yesterday active (36 hours ago) and a day tomorrow (12 hours
                        // ahead), the closer future day is skipped and yesterday's session stays.
                        // Other cases keep the closer day.
                        boolean skip = playInterval > 0l && activeInterval < 0l
                                ? !isToday(playDate, currentDate) && (isToday(activeSessionDate, currentDate) || isYesterday(activeSessionDate, currentDate))
                                : Math.abs(playInterval) > Math.abs(activeInterval);
                        if ( !skip ) {
                            activeSession = session;
                            activeSessionDate = playDate;
                        }
                    }
                }
            }
        }

        // Falls back to the first sorted session when no session had any play day.
        return activeSession == null ? sessionKeys.get(0) : activeSession;
    }

    public Set<String> gameKeys() {
        return games().keySet();
    }

    public Map<String, Object> game(String gameKey) {
        Map<String, Object> game = games().get(gameKey);
        return game == null ? Collections.<String, Object>emptyMap() : game;
    }

    /**
     * Returns the list stored by calculatePlayDates itself, so changes to it alter the cached
     * data; it is null if no list was stored.
     */
    public List<String> sortedSessionPlayDates(String round, String session) {
        Map<String, Object> sessionData = session(round, session);
        return sessionData == null  ?
                Collections.<String>emptyList()
                : (List<String>) sessionData.get(SORTED_PLAY_DATES);
    }

    /**
     * The result is the stored per-day list, already in time order, or an empty list when the day
     * is unknown.
     */
    public List<String> gameKeysForDate(String round, String session, String playDate) {
        Map<String, Object> sessionData = session(round, session);
        if ( sessionData != null ) {
            Map<String, Map<String, Object>> playDates = (Map<String, Map<String, Object>>) sessionData.get(PLAY_DATES);
            if (playDates == null || !playDates.containsKey(playDate)) {
                return Collections.emptyList();
            }
            List<String> gameKeys = (List<String>) playDates.get(playDate).get(SORTED_GAME_KEYS);
            return gameKeys == null ? Collections.<String>emptyList() : gameKeys;
        }
        return  Collections.emptyList();
    }

    /**
     * Keys come in map order and repeat if a game is listed in several sessions.
     */
    public List<String> gameKeysForRound(String round) {
        Map<String, Map<String, Object>> sessions = sessions(round);
        List<String> gameKeys = new ArrayList<>();
        for ( Map<String, Object> sessionData :  sessions.values() ) {
            Map<String, Object> matches = (Map<String, Object>) sessionData.get("matches");
            if ( matches != null ) {
                gameKeys.addAll(matches.keySet());
            }
        }
        return gameKeys;
    }

    /**
     * Groups the keys of games where either property equals key by localized play day; with
     * "t1_id"/"t2_id" and key "X", a game whose t2_id is "X" is listed under its day. A game
     * missing either property is skipped even if the other one matches. Lists keep the games map's
     * iteration order.
     */
    public Map<String, List<String>> filterGames(String key, String firstProperty, String secondProperty) {
        Map<String, List<String>> schemaDatesTimes = new HashMap<>();
        Set<String> gameKeys = gameKeys();

        SimpleDateFormat sdDateTime = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
        SimpleDateFormat sdDate = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());

        for (String gameKey : gameKeys) {
            Map<String, Object> data = game(gameKey);

            String firstValue = (String) data.get(firstProperty);
            String secondValue = (String) data.get(secondProperty);

            if ( firstValue == null || secondValue == null || (!firstValue.equals(key) && !secondValue.equals(key))) {
                continue;
            }

            String playDate = localizedDateTime(data, sdDate, sdDateTime);
            if ( playDate == null ) {
                continue;
            }

            if ( !schemaDatesTimes.containsKey(playDate)) {
                schemaDatesTimes.put(playDate, new ArrayList<String>());
            }
            schemaDatesTimes.get(playDate).add(gameKey);
        }

        return schemaDatesTimes;
    }

    /**
     * Creates the "playdates" cache under the schema map on first use. This map is separate from
     * the per-session "playdates" entries.
     */
    public Map<String, Map<String, Map<String, List<String>>>> sortedSessionPlayDates() {
        Map<String, Map> schema = schema();
        if ( schema == null ) {
            return Collections.emptyMap();
        }

        Map<String, Map<String, Map<String, List<String>>>> playDates = (Map<String, Map<String, Map<String, List<String>>>>)
                schema.get(PLAY_DATES);
        if ( playDates == null ) {
            playDates = new HashMap<>();
            schema.put(PLAY_DATES, playDates);
        }

        return playDates;
    }

    private Map<String, Map<String, List<String>>> playdatesCountries() {
        Map<String, Map<String, Map<String, List<String>>>> playDates = sortedSessionPlayDates();
        Map<String, Map<String, List<String>>> schemaCountryDatesTimes = playDates.get("countries");
        if ( schemaCountryDatesTimes == null ) {
            schemaCountryDatesTimes = new HashMap<>();
            playDates.put("countries", schemaCountryDatesTimes);
        }

        return schemaCountryDatesTimes;
    }

    /**
     * Tries team ids first, then the "_c" fields, then the plain team fields, and keeps the first
     * non-empty result. An empty result is cached too, so later calls do not search again.
     */
    private Map<String, List<String>> countryPlaydates(String country) {
        Map<String, Map<String, List<String>>> schemaCountryDatesTimes = playdatesCountries();

        Map<String, List<String>> schemaDatesTimes = schemaCountryDatesTimes.get(country);
        if ( schemaDatesTimes == null ) {
            schemaDatesTimes = filterGames(country, "t1_id", "t2_id");
            if ( schemaDatesTimes.size() == 0) {
                schemaDatesTimes = filterGames(country, "t1_c", "t2_c");
            }

            if (schemaDatesTimes.size() == 0) {
                schemaDatesTimes = filterGames(country, "t1", "t2");
            }

            schemaCountryDatesTimes.put(country, schemaDatesTimes);
        }

        return schemaDatesTimes;
    }

    public List<String> playDatesForCountry(String country) {
        Map<String, List<String>> schemaDatesTimes = countryPlaydates(country);
        List<String> playDates = new ArrayList<>(schemaDatesTimes.keySet());
        Collections.sort(playDates);
        return  playDates;
    }

    /**
     * Returns null for a day on which the country has no games.
     */
    public List<String> gameKeysForCountry(String country, String playDate) {
        Map<String, List<String>> schemaDatesTimes = countryPlaydates(country);
        return schemaDatesTimes.get(playDate);
    }

    /**
     * Builds prefixed team ids from both sides of every game; t1_id "7" becomes "tid_7", and the
     * set removes duplicates.
     */
    public Set<String> tidsForSchema() {
        Set<String> tids = new HashSet<>();

        Set<String> gameKeys = gameKeys();
        for (String gameKey : gameKeys) {
            Map<String, Object> game = game(gameKey);

            String t1 = (String) game.get("t1_id");
            if (t1 != null) {
                tids.add("tid_" + t1);
            }
            String t2 = (String) game.get("t2_id");
            if (t2 != null) {
                tids.add("tid_" + t2);
            }
        }

        return tids;
    }

    private static boolean sessionIsGameWeek(String session) {
        return session != null && session.startsWith("game_week_");
    }

    /**
     * "session" is a list when it comes from a per-day map and a single string when it comes from
     * a stamped game. A missing value becomes a one-element list holding null, which is not a game
     * week.
     */
    public static List<String> sessionInfo(Map game, I18nData i18nData, RoundsI18nData roundsI18nData) {
        List<String> res = new ArrayList<>();
        String round = (String) game.get("round");
        Object sessionValue = game.get("session");
        List<String> sessions = sessionValue instanceof List ?
                (List<String>) sessionValue : Collections.singletonList((String)sessionValue);
        // The loop body is only the if; the round-name fallback after it runs once, when no
        // session was a game week.
        for (String session : sessions)
        if (sessionIsGameWeek(session)) {
            i18nData.addSessionName(session, res);
        }
        if (res.isEmpty()) {
            roundsI18nData.addRoundName(round, res);
        }
        return res;
    }

    /**
     * Rounds where both have "order" sort on it, with a null order read as 0. Otherwise both
     * "start" strings are compared case-insensitively. A missing round, or a missing start on
     * either side, compares as equal.
     */
    private static class CompareRounds implements Comparator<String> {
        private Map<String, Map<String, Object>> rounds;

        CompareRounds(Map<String, Map<String, Object>> rounds) {
            this.rounds = rounds;
        }

        @Override
        public int compare(String lhsKey, String rhsKey) {
            Map<String, Object> lhs = rounds.get(lhsKey);
            Map<String, Object> rhs = rounds.get(rhsKey);
            if ( lhs == null || rhs == null ) {
                return 0;
            }

            if ( lhs.containsKey("order")  && rhs.containsKey("order") ) {
                Number lhOrder = (Number) lhs.get("order");
                Number rhOrder = (Number) rhs.get("order");
                return Long.valueOf(lhOrder == null ? 0l : lhOrder.longValue()).compareTo(
                        Long.valueOf(rhOrder == null ? 0l : rhOrder.longValue()));
            }

            // Use start date for reg competitions
            String lhStartDate = (String) lhs.get("start");
            String rhStartDate = (String) rhs.get("start");
            if ( lhStartDate != null && rhStartDate != null ) {
                return lhStartDate.compareToIgnoreCase(rhStartDate);
            }

            return 0;
        }
    }

    /**
     * Any exception, such as a non-numeric "order", is logged and treated as equal.
     */
    private static class CompareSessions implements Comparator<String> {
        private Map<String, Map<String, Object>> sessions;

        public CompareSessions(Map<String, Map<String, Object>> sessions) {
            this.sessions = sessions;
        }

        @Override
        public int compare(String lhsKey, String rhsKey) {
            try {
                Map<String, Object> lhs = sessions.get(lhsKey);
                Map<String, Object> rhs = sessions.get(rhsKey);
                if ( lhs == null || rhs == null || !lhs.containsKey("order")  || !rhs.containsKey("order") ) {
                    // Use the session keys as fall back
                    return lhsKey.compareToIgnoreCase(rhsKey);
                }
                Number lhOrder = (Number) lhs.get("order");
                Number rhOrder = (Number) rhs.get("order");
                return Long.valueOf(lhOrder == null ? 0l : lhOrder.longValue()).compareTo(
                        Long.valueOf(rhOrder == null ? 0l : rhOrder.longValue()));
            } catch (Exception e) {
                Log.e("CompareSessions.compare", e.toString());
                return 0;
            }
        }
    }

    /**
     * Orders games by "datum" with "tijd" appended, so a game without a time sorts before a timed
     * game on the same day because its string is a prefix. Ties fall back to the "t1" names, then
     * to "t1_id". StringUtils.compareIgnoreCase places a null before any string.
     */
    private static class CompareGamesOnTime implements Comparator<String> {
        private Map<String, Map<String, Object>> games;

        public CompareGamesOnTime(Map<String, Map<String, Object>> games) {
            this.games = games;
        }

        @Override
        public int compare(String lhsKey, String rhsKey) {
            try {
                Map<String, Object> lhs = games.get(lhsKey);
                Map<String, Object> rhs = games.get(rhsKey);
                if ( lhs == null || rhs == null ) {
                    return 0;
                }

                String lhTime = (String) lhs.get("datum");
                String rhTime = (String) rhs.get("datum");

                int res = StringUtils.compareIgnoreCase(
                        lhs.containsKey("tijd") ? lhTime+lhs.get("tijd") : lhTime,
                        rhs.containsKey("tijd") ? rhTime+rhs.get("tijd") : rhTime);
                if ( res == 0 ) {
                    lhTime = (String) lhs.get("t1");
                    rhTime = (String) rhs.get("t1");
                    if ( lhTime != null && rhTime != null ) {
                        res = lhTime.compareToIgnoreCase(rhTime);
                    } else {
                        lhTime = (String) lhs.get("t1_id");
                        rhTime = (String) rhs.get("t1_id");
                        if ( lhTime != null && rhTime != null ) {
                            res = lhTime.compareToIgnoreCase(rhTime);
                        }
                    }
                }
                return res;
            } catch (Throwable e) {
                Log.e(CompareGamesOnTime.class.getSimpleName(), e.getLocalizedMessage(), e );
                return 0;
            }
        }
    }

    /**
     * doInBackground runs the inherited loadData on a worker thread; onPostExecute then passes
     * this instance to the callback on the main thread.
     */
    private static class LoaderTask extends AsyncTask<Object, Void, Object> {
        private SchemaData cachedData;
        private SchemaData.SchemaDataCallBack cachedDataCallBack;

        private LoaderTask(SchemaData cachedData, SchemaData.SchemaDataCallBack cachedDataCallBack) {

            this.cachedDataCallBack = cachedDataCallBack;
            this.cachedData = cachedData;
        }

        @Override
        protected Object doInBackground(Object... params) {
            cachedData.loadData();
            return null;
        }

        @Override
        protected void onPostExecute(Object entity) {
            if ( cachedDataCallBack != null ) {
                cachedDataCallBack.loadedData(cachedData);
            }
        }
    }

    /**
     * Receives the loaded instance on the main thread.
     */
    public interface SchemaDataCallBack {
        void loadedData(SchemaData tourney);
    }

    @Override
    public String toString() {
        return "SchemaData{" +
                "cid='" + cid + '\'' +
                ", sid='" + sid + '\'' +
                '}';
    }
}

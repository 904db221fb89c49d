/*
 * Builds a team's match schedule from every SchemaData object in params. extractTeamSchemaData
 * fills a shared map keyed by play date and then by game key, merging each schedule game with its
 * live result. extractTeamMatchData then reads that map and emits, for each date in ascending
 * order, a date header followed by that date's match cells. Several SchemaData params merge into
 * the same date buckets, and a repeated game key replaces the earlier match.
 */
package nl.renmelix.contentproviders;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.SchemaRecycleAdapter;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.CompetitionsInfo;
import nl.renmelix.data.CompsI18nData;
import nl.renmelix.data.I18nData;
import nl.renmelix.data.LiveDataManager;
import nl.renmelix.data.LiveResultData;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.data.RoundsI18nData;
import nl.renmelix.data.SchemaData;
import nl.renmelix.state.TeamState;

import org.apache.commons.lang3.StringUtils;

public class TeamContentProvider implements ContentProvider<TeamState, List<ItemDataProvider>> {

    public TeamContentProvider() {
    }

    @Override
    public List<ItemDataProvider> getData(TeamState state, Object... params) {
        Map<String /* playDate */, Map<String, Map>> matchesByDate =
                new HashMap<>();

        // Params of any other type are ignored, so with no SchemaData the result is an empty list.
        for (Object param : params) {
            if (param instanceof SchemaData) {
                extractTeamSchemaData((SchemaData) param, state.getTid(),
                        matchesByDate);
            }
        }

        return extractTeamMatchData(matchesByDate);
    }

    private static final String TID_PREFIX = "tid_";

    /**
     * Example: "tid_42" becomes "42", and an id without the prefix is returned unchanged, because
     * the schema lookups use the bare id.
     */
    private static String removePrefixTid(String tid) {
        if (tid.startsWith(TID_PREFIX)) {
            return tid.substring(TID_PREFIX.length());
        }
        return tid;
    }

    private void extractTeamSchemaData(SchemaData schemaData, String tid,
                                      Map<String /* playDate */, Map<String, Map>> matchesForDate) {
        tid = removePrefixTid(tid);
        List<String> dates = schemaData.playDatesForCountry(tid);

        LiveResultData liveData = LiveDataManager.getInstance().getLiveResultData();

        // When the team has no play dates, nothing is added to the map.
        if (dates != null) {
            for (String date : dates) {
                List<String> gameKeys = schemaData.gameKeysForCountry(tid, date);
                Map<String, Map> matches = matchesForDate.get(date);
                if (matches == null) {
                    // A LinkedHashMap keeps each date's games in the order they were added.
                    matches = new LinkedHashMap<>();
                    matchesForDate.put(date, matches);
                }

                for (String gameKey : gameKeys) {
                    Map match = new HashMap<>();
                    Map game = schemaData.game(gameKey);
                    if (game != null) {
                        match.putAll(game);
                    }
                    Map<String, Object> liveGame = liveData.result(gameKey);
                    if (liveGame != null) {
                        // Live result fields are applied after the schedule fields, so a live
                        // value wins whenever both maps share a key.
                        match.putAll(liveGame);
                    }
                    matches.put(gameKey, match);
                }
            }
        }
    }

    private List<ItemDataProvider> extractTeamMatchData(Map<String /* playDate */, Map<String, Map>> teamGamesForDate) {
        NamesI18nData namesData = CommonDataManager.getInstance().namesI18n();
        CommonDataManager.getInstance().i18n();
        CompsI18nData compsI18n = CommonDataManager.getInstance().compsI18n();
        final CompetitionsInfo competitionsInfo = CommonDataManager.getInstance().competitionsInfo();

        List<ItemDataProvider> result = new ArrayList<>();
        DateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.getDefault());

        // The dates are zero-padded year-month-day strings, so plain string sorting also gives
        // chronological order.
        List<String> dates = new ArrayList<>(teamGamesForDate.keySet());
        Collections.sort(dates);

        SchemaRecycleAdapter.HeaderFooterDataAdapter headerFooter = new SchemaRecycleAdapter.HeaderFooterDataAdapter() {

            // The footer gives the competition's localized name, then the session info unless the
            // competition is a friendly, joined with " - ". With no cid, only the session info
            // remains.
            @Override
            public String footer(Map match, I18nData gamesI18n, RoundsI18nData roundsData) {
                String cid = (String) match.get("cid");
                List<String> rounds = new ArrayList<>();
                if (cid != null) {
                    String round = competitionsInfo.localizedNameForCid(cid, namesData, compsI18n);
                    if (round != null) {
                        rounds.add(round);
                    }
                }
                if (cid == null || !competitionsInfo.isFriendly(cid)) {
                    rounds.addAll(SchemaData.sessionInfo(match, gamesI18n, roundsData));
                }
                return StringUtils.join(rounds, " - ");
            }
        };

        for (String date : dates) {
            Map<String, Map> matches = teamGamesForDate.get(date);
            List<SchemaRecycleAdapter.SchemaMatchItemDataProvider> matchItems = SchemaRecycleAdapter.matches(matches, headerFooter, SchemaRecycleAdapter.TYPE_MATCH_CELL);

            Date d = null;
            try {
                d = dateFormat.parse(date);
            } catch (ParseException se) {
                // an unparseable play date leaves the header without a date
            }
            // A header is added even when d is null, and it is always followed by that date's
            // matches.
            result.add(new SchemaRecycleAdapter.DateHeaderItemDataProvider(d, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));
            result.addAll(matchItems);
        }

        return result;
    }
}

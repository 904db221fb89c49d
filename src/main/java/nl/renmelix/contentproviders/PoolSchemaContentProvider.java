/*
 * Builds a pool's fixture list: date headers, each followed by its match items, where every match
 * combines schema game data, the live result and the user's prediction. Both subclasses take a
 * SchemaData in args[0] and an optional prediction map in args[1], return an empty list without a
 * schema, and ignore their state object. The shared getData walks every round, session and play
 * date in the schema's sorted order. It merges the maps for each match, turns them into items with
 * SchemaRecycleAdapter.matches and groups them under date headers in a TreeMap. The final list
 * follows the headers' compareTo order.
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
import java.util.TreeMap;
import java.util.TreeSet;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.PoolSchemaRecycleAdapter;
import nl.renmelix.adapters.SchemaRecycleAdapter;
import nl.renmelix.data.LiveDataManager;
import nl.renmelix.data.LiveResultData;
import nl.renmelix.data.SchemaData;
import nl.renmelix.state.PoolSchemaState;
import nl.renmelix.state.UserPoolState;
import nl.renmelix.utils.ListUtils;
import nl.renmelix.utils.PoolUtils;

import org.apache.commons.lang3.ArrayUtils;

public abstract class PoolSchemaContentProvider<C> implements ContentProvider<C, List<ItemDataProvider>> {

    /**
     * With only one argument, an empty prediction map is used, so no match gets a "prediction"
     * entry.
     */
    public static class MyPoolSchemaContentProvider extends PoolSchemaContentProvider<PoolSchemaState> {

        @Override
        public List<ItemDataProvider> getData(PoolSchemaState state, Object... args) {
            if (ArrayUtils.isEmpty(args)) {
                return Collections.emptyList();
            }
            SchemaData schemaData = (SchemaData) args[0];
            if (schemaData == null) {
                return Collections.emptyList();
            }
            Map<String, Object> poolSchemaData = (args.length > 1) ? (Map<String, Object>) args[1] : Collections.emptyMap();

            return super.getData(schemaData, poolSchemaData);
        }
    }

    /**
     * Behaves like the other subclass for a user pool state: the same argument checks, and the
     * state is unused.
     */
    public static class UserPoolSchemaContentProvider extends PoolSchemaContentProvider<UserPoolState> {

        @Override
        public List<ItemDataProvider> getData(UserPoolState state, Object... args) {
            if (ArrayUtils.isEmpty(args)) {
                return Collections.emptyList();
            }
            SchemaData schemaData = (SchemaData) args[0];
            if (schemaData == null) {
                return Collections.emptyList();
            }
            Map<String, Object> poolSchemaData = (args.length > 1) ? (Map<String, Object>) args[1] : Collections.emptyMap();

            return super.getData(schemaData, poolSchemaData);
        }
    }

    /**
     * poolSchemaData must be non-null, because get is called on it for every match key.
     */
    public List<ItemDataProvider> getData(SchemaData schemaData, Map<String, Object> poolSchemaData) {
        final LiveResultData liveResultData = LiveDataManager.getInstance().getLiveResultData();

        // Keyed by date header, so two sessions sharing a date put one entry for it, holding the
        // matches of both in round and session order.
        Map<SchemaRecycleAdapter.DateHeaderItemDataProvider, List<SchemaRecycleAdapter.SchemaMatchItemDataProvider>> map = new TreeMap<>();

        final List<String> roundKeys = schemaData.sortedRoundKeys();
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        for (String round : roundKeys) {
            List<String> gameSessionKeys = schemaData.sortedSessionKeys(round);
            for (String sessKey : gameSessionKeys) {
                // see which game dates belong to this round and session
                List<String> matchDates = playDatesForSelectedSession(schemaData, round, sessKey);
                // A session with no date list adds nothing.
                if (matchDates != null) {
                    // One adapter is created per session and shared by all of its dates in the
                    // matches calls.
                    SchemaRecycleAdapter.HeaderFooterDataAdapter dataAdapter = new SchemaRecycleAdapter.HeaderFooterDataAdapter() {
                    };
                    for (String matchDate : matchDates) {
                        List<String> matchKeys = gameKeysForSelectedSessionAndDate(schemaData, round, sessKey, matchDate);
                        Map<String, Map> keyMap = new LinkedHashMap<>();
                        boolean has_results = false;
                        for (String match_key : matchKeys) {
                            // A fresh map per match keeps the schema and live maps unmodified;
                            // because putAll runs schema first, live values overwrite schema
                            // values on equal keys.
                            Map<String, Object> game = new HashMap<>();
                            Map<String, Object> schemaGame = schemaData.game(match_key);
                            if (schemaGame != null) {
                                game.putAll(schemaGame);
                            }
                            Map<String, Object> live_result = liveResultData.result(match_key);
                            has_results = has_results || (live_result != null);
                            if (live_result != null) {
                                game.putAll(live_result);
                            }
                            // Predictions are keyed by the match key with its prefix removed
                            // through PoolUtils.removePrefixMid, and are stored under
                            // "prediction".
                            Object prediction = poolSchemaData.get(PoolUtils.removePrefixMid(match_key));
                            if (prediction != null) {
                                game.put("prediction", prediction);
                            }
                            // The LinkedHashMap keeps the matches in the order of matchKeys.
                            keyMap.put(match_key, game);
                        }

                        List<SchemaRecycleAdapter.SchemaMatchItemDataProvider> matchItems = SchemaRecycleAdapter.matches(keyMap, dataAdapter, false,
                                    PoolSchemaRecycleAdapter.TYPE_POOL_MATCH_CELL);
                        // A date that yields no items gets no header, so it does not appear at
                        // all.
                        if (!ListUtils.isEmpty(matchItems)) {
                            // If the date string does not parse as yyyy-MM-dd, that date's items
                            // are dropped silently.
                            try {
                                Date match_date = fmt.parse(matchDate);
                                SchemaRecycleAdapter.DateHeaderItemDataProvider dateHeader = new SchemaRecycleAdapter.DateHeaderItemDataProvider(match_date,
                                                                                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
                                if (map.containsKey(dateHeader)) {
                                    map.get(dateHeader).addAll(matchItems);
                                } else {
                                    map.put(dateHeader, matchItems);
                                }
                            } catch (ParseException e) {
                            }
                        }
                    }
                }
            }
        }

        List<ItemDataProvider> ret = new ArrayList<>();

        TreeSet<SchemaRecycleAdapter.DateHeaderItemDataProvider> sorted_dates = new TreeSet<>(map.keySet());
        // Each header is followed directly by its matches, so the list alternates header, matches,
        // header, matches.
        for (SchemaRecycleAdapter.DateHeaderItemDataProvider matchDate : sorted_dates) {
            List<SchemaRecycleAdapter.SchemaMatchItemDataProvider> matches = map.get(matchDate);
            ret.add(matchDate);
            ret.addAll(matches);
        }

        return ret;
    }

    /**
     * Play dates come back in the schema's own sorted order; null means the session has none.
     */
    private List<String> playDatesForSelectedSession(SchemaData schemaData, String selectedRound, String selectedSession) {
        return schemaData.sortedSessionPlayDates(selectedRound, selectedSession);
    }

    /**
     * Returns the game keys of one date within a round and session.
     */
    private List<String> gameKeysForSelectedSessionAndDate(SchemaData schemaData, String selectedRound, String selectedSession, String matchDate) {
        return schemaData.gameKeysForDate(selectedRound, selectedSession, matchDate);
    }
}

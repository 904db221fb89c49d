/*
 * Builds the fixture list for the round and session chosen in SchemaState: for each play date, a
 * date header followed by its match items. Each match merges schema game data with the live
 * result. Without a SchemaData in args[0], or when the selection has no play dates, the list is
 * empty. Unlike the pool version, nothing is grouped across sessions, and a header is added for
 * every date even when the date has no items or does not parse.
 */
package nl.renmelix.contentproviders;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.SchemaRecycleAdapter;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.LiveDataManager;
import nl.renmelix.data.LiveResultData;
import nl.renmelix.data.SchemaData;
import nl.renmelix.state.SchemaState;
import nl.renmelix.utils.LogUtils;

import org.apache.commons.lang3.ArrayUtils;

public class SchemaContentProvider implements ContentProvider<SchemaState, List<ItemDataProvider>> {

    private static final String TAG = LogUtils.makeLogTag(SchemaContentProvider.class);

    @Override
    public List<ItemDataProvider> getData(SchemaState schemaState, Object... args) {
        final CommonDataManager instance = CommonDataManager.getInstance();
        instance.i18n();
        instance.roundsI18n();
        final LiveResultData liveResultData = LiveDataManager.getInstance().getLiveResultData();

        List<ItemDataProvider> ret = new ArrayList<>();

        // This format is used only to turn the date strings into header dates.
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SchemaData schemaData = ArrayUtils.isEmpty(args) ? null : (SchemaData)args[0];
        if (schemaData == null) {
            return ret;
        }
        LogUtils.LOGI(TAG, "FETCHING schemadata = " + schemaData);
        // see which game dates belong to the selected round and session
        List<String> matchDates = playDatesForSelectedSession(schemaData, schemaState.selectedRound, schemaState.selectedSession);
        if (matchDates != null) {
            try {
                // A single adapter serves every date of the selection.
                SchemaRecycleAdapter.HeaderFooterDataAdapter dataAdapter = new SchemaRecycleAdapter.HeaderFooterDataAdapter();
                for (String matchDate : matchDates) {
                    List<String> matchKeys = gameKeysForSelectedSessionAndDate(schemaData, schemaState.selectedRound, schemaState.selectedSession, matchDate);
                    // Insertion order keeps the matches in the order of matchKeys.
                    Map<String,Map> keyMap = new LinkedHashMap<>();
                    boolean has_results = false;
                    for (String match_key : matchKeys) {
                        // A new map per match means putAll never touches the schema or live data,
                        // and live values replace schema values on equal keys.
                        Map<String,Object> game = new HashMap<>();
                        Map<String,Object> schemaGame = schemaData.game(match_key);
                        if (schemaGame != null) {
                            game.putAll(schemaGame);
                        }
                        Map<String, Object> live_result = liveResultData.result(match_key);
                        has_results = has_results || (live_result != null);
                        if (live_result != null) {
                            game.putAll(live_result);
                        }
                        keyMap.put(match_key, game);
                    }
                    List<SchemaRecycleAdapter.SchemaMatchItemDataProvider> matchItemDataProviders = SchemaRecycleAdapter.matches(keyMap, dataAdapter, SchemaRecycleAdapter.TYPE_MATCH_CELL);
                    Date match_date = null;
                    try {
                        match_date = fmt.parse(matchDate);
                    } catch (ParseException e) {
                        // header without a date
                    }
                    // The header is added even when matchItemDataProviders is empty, so a date
                    // with no games still shows its heading.
                    ret.add(new SchemaRecycleAdapter.DateHeaderItemDataProvider(match_date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));
                    ret.addAll(matchItemDataProviders);
                }
            } catch (Exception e) {
                throw e;
            }
        }
        return ret;
    }

    /**
     * Returns the sorted play dates of the selected session, or null when there are none.
     */
    private List<String> playDatesForSelectedSession(SchemaData schemaData, String selectedRound, String selectedSession) {
        return schemaData.sortedSessionPlayDates(selectedRound, selectedSession);
    }

    /**
     * Returns the game keys for one date of the selected round and session.
     */
    private List<String> gameKeysForSelectedSessionAndDate(SchemaData schemaData, String selectedRound, String selectedSession, String matchDate) {
        return schemaData.gameKeysForDate(selectedRound, selectedSession, matchDate);
    }
}

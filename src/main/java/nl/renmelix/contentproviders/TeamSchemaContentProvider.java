/*
 * Builds the schedule list for one team from the SchemaData passed as param[0]: for each play
 * date, a date header row followed by that day's match rows. Each match row's data is the static
 * game map merged with the live result from the LiveDataManager singleton. One header/footer
 * adapter is shared by every matches call.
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
import nl.renmelix.data.LiveDataManager;
import nl.renmelix.data.LiveResultData;
import nl.renmelix.data.SchemaData;
import nl.renmelix.state.TeamSchemaState;

import org.apache.commons.lang3.ArrayUtils;

public class TeamSchemaContentProvider implements ContentProvider<TeamSchemaState, List<ItemDataProvider>> {


    /**
     * Both helpers pass state.teamId to SchemaData's country-keyed lookups.
     */
    private List<String> playDatesForTeam(TeamSchemaState state, SchemaData schemaData){
        return schemaData.playDatesForCountry(state.teamId);
    }

    private List<String> gameKeysForTeamAndDate(TeamSchemaState state, SchemaData schemaData, String date) {
        return schemaData.gameKeysForCountry(state.teamId, date);
    }

    @Override
    public List<ItemDataProvider> getData(TeamSchemaState state, Object... param) {
        // No SchemaData as the first param means an empty list.
        final SchemaData schemaData = ArrayUtils.isEmpty(param) ? null : (SchemaData)param[0];
        final List<ItemDataProvider> dps = new ArrayList<>();
        if( null == schemaData ){
            return dps;
        }
        final DateFormat df =  new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        final List<String> playDatesForTeam = playDatesForTeam(state, schemaData);
        final LiveResultData liveResultData = LiveDataManager.getInstance().getLiveResultData();
        if( null != playDatesForTeam ) {
            final SchemaRecycleAdapter.HeaderFooterDataAdapter headerFooterDataProvider = new SchemaRecycleAdapter.HeaderFooterDataAdapter();
            for( String playDate : playDatesForTeam ) {
                final List<String> gameKeysForTeam = gameKeysForTeamAndDate(state, schemaData, playDate);
                // The LinkedHashMap keeps matches in the order gameKeysForCountry returned them.
                final Map<String, Map> gamesMap = new LinkedHashMap<>();
                for( String gameKey : gameKeysForTeam ) {
                    final Map<String, Object> md = new HashMap<>();
                    final Map<String, Object> game = schemaData.game(gameKey);
                    if( null != game ) {
                        md.putAll(game);
                    }
                    // Result fields are put after game fields, so a live value overwrites a game
                    // value under the same key.
                    final Map<String, Object> result = liveResultData.result(gameKey);
                    if( null != result ) {
                        md.putAll(result);
                    }
                    gamesMap.put(gameKey, md);
                }
                final List<SchemaRecycleAdapter.SchemaMatchItemDataProvider> matches = SchemaRecycleAdapter.matches(gamesMap, headerFooterDataProvider, SchemaRecycleAdapter.TYPE_MATCH_CELL);
                Date date = null;
                // A date that does not parse as yyyy-MM-dd leaves date null; the header row is
                // still added.
                try {
                    date = df.parse(playDate);
                } catch (ParseException e) {
                }
                final SchemaRecycleAdapter.DateHeaderItemDataProvider dateItemDataProvider = new SchemaRecycleAdapter.DateHeaderItemDataProvider(date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR);
                // The header goes first, then its matches, so each day forms one block in the
                // list.
                dps.add(dateItemDataProvider);
                dps.addAll(matches);
            }
        }
        return dps;
    }
}

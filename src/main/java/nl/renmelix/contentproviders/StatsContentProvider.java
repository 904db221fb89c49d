/*
 * Turns a statistics map, passed as params[0] and keyed by stat type, into rows for the type in
 * state.statType, ordered by StatisticsComparator. A missing param, a null map or a missing stat
 * type all give an empty list. Each row combines the entry's player data with the team's logo and
 * translated name.
 */
package nl.renmelix.contentproviders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import nl.renmelix.adapters.StatsItemDataProvider;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.data.TeamsI18nData;
import nl.renmelix.data.TeamsInfo;
import nl.renmelix.state.StatsState;

import org.apache.commons.lang3.ArrayUtils;

public class StatsContentProvider implements ContentProvider<StatsState, List<StatsItemDataProvider>> {

    @Override
    public List<StatsItemDataProvider> getData(StatsState state, Object... params) {
        // This is an unchecked cast: the outer key is the stat type, and each inner map holds one
        // entry map per player.
        Map<String, Map<String, Map>> stats = ArrayUtils.isEmpty(params) ? null : (Map<String, Map<String, Map>>) params[0];
        final List<StatsItemDataProvider> result = new ArrayList<>();

        if (stats != null) {
            Map<String, Map> statisticsByType = stats.get(state.statType);
            if (statisticsByType != null) {
                List<Map> sortedStatistics = new ArrayList<>(statisticsByType.values());

                NamesI18nData namesData = CommonDataManager.getInstance().namesI18n();
                TeamsI18nData i18nTeamsData = CommonDataManager.getInstance().teamsI18n();
                TeamsInfo teamsData = CommonDataManager.getInstance().teamsInfo();

                // Sorting happens before any rows are built, so result follows comparator order.
                Collections.sort(sortedStatistics, new StatisticsComparator());

                for (Map item : sortedStatistics) {
                    StatsItemDataProvider statsItem = new StatsItemDataProvider();
                    // Example: a team_id of 12 gives "tid_12". A missing team_id formats as
                    // "tid_null".
                    statsItem.tid = String.format("tid_%s", item.get("team_id"));
                    Map teamData = teamsData.teamByTid(statsItem.tid);
                    statsItem.teamLogo = teamsData.teamLogo(teamData);
                    statsItem.playerName = (String) item.get("name");
                    // The count is cast to String, so a numeric "c" value in the data would throw
                    // a ClassCastException here.
                    statsItem.count = (String) item.get("c");
                    statsItem.pos = (Number) item.get("pos");
                    statsItem.teamName = teamsData.translatedName(namesData, i18nTeamsData, teamData, statsItem.tid, "");
                    statsItem.pid = String.format("pid_%s", item.get("person_id"));
                    result.add(statsItem);
                }
            }
        }

        return result;
    }

    /**
     * Orders by ascending "pos", entries missing pos last, then by team_id text; entries missing
     * both pos or a team_id compare equal, which keeps them in their current order under the
     * stable sort.
     */
    static class StatisticsComparator implements Comparator<Map> {
        @Override
        public int compare(Map t1, Map t2) {
            Number count1 = (Number) t1.get("pos");
            Number count2 = (Number) t2.get("pos");

            if (count1 != null && count2 != null) {
                int count1v = count1.intValue();
                int count2v = count2.intValue();

                // Example: pos 1 against pos 3 gives -2, so pos 1 sorts first.
                int diff = count1v - count2v;
                if (diff != 0) return diff;

                String teamFrom1 = (String) t1.get("team_id");
                String teamFrom2 = (String) t2.get("team_id");
                if (teamFrom1 != null && teamFrom2 != null) {
                    return teamFrom1.compareTo(teamFrom2);
                }
            }

            // Example: pos 2 against a missing pos gives Boolean.compare(false, true), which is
            // -1, so the entry with a position comes first.
            return Boolean.compare(count1 == null, count2 == null);
        }
    }
}

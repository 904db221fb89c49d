/*
 * Turns a standings map into display rows for a competition round. getData selects the round.
 * groups then builds, for each group or for a single table, a header row followed by team cells
 * sorted by position. createGroupItems fills each cell from the raw team map, with names and logos
 * taken from the shared team info and translation data. The result maps each group key, or
 * "table", to its rows.
 */
package nl.renmelix.contentproviders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.renmelix.adapters.StandingsAdapter;
import nl.renmelix.adapters.StandingsItemDataProvider;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.I18nData;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.data.TeamsI18nData;
import nl.renmelix.data.TeamsInfo;

abstract public class AbstractStandingsContentProvider {

    /**
     * Builds one cell per team entry, in the map's iteration order; callers sort the cells by pos
     * afterwards.
     */
    protected List<StandingsItemDataProvider> createGroupItems(Map<String, Map> teamsMap, String cid, String sid) {
        List<StandingsItemDataProvider> result = new ArrayList<>();
        TeamsInfo teamsInfo = CommonDataManager.getInstance().teamsInfo();
        NamesI18nData namesI18nData = CommonDataManager.getInstance().namesI18n();
        TeamsI18nData teamsI18nData = CommonDataManager.getInstance().teamsI18n();
        for(Map.Entry<String, Map> entry : teamsMap.entrySet()) {
            Map teamData = entry.getValue();
            String teamId = (String)teamData.get("team_id");
            // teamInfo may be missing; it is only passed on to teamLogo and translatedName.
            Map teamInfo = teamsInfo.teamById(teamId);
            StandingsItemDataProvider item = new StandingsItemDataProvider(StandingsAdapter.TYPE_CELL);
            item.cid = cid;
            item.sid = sid;
            item.teamIdLogo = teamsInfo.teamLogo(teamInfo);
            item.pos = (Number)teamData.get("pos");
            item.teamId = (String)teamData.get("team_id");
            item.teamName = teamsInfo.translatedName(namesI18nData, teamsI18nData, teamInfo, "tid_" + teamId, "");
            item.played = (String)teamData.get("p");
            item.win = (String)teamData.get("w");
            item.draw = (String)teamData.get("d");
            item.lost = (String)teamData.get("l");
            item.voor = (String)teamData.get("v");
            item.tegen = (String)teamData.get("t");
            // The goal difference is for minus against: "5" and "2" give "3". If either value is
            // missing or not an integer, the parse throws and saldo stays unset.
            try {
                int goaldiff = Integer.parseInt(item.voor) - Integer.parseInt(item.tegen);
                item.saldo = Integer.toString(goaldiff);
            } catch(Exception ignore) {
            }
            item.points = (String)teamData.get("pts");
            result.add(item);
        }
        return result;
    }

    /**
     * Returns an empty map for a null round, and also when the round has no "groups" key and no
     * non-empty "table".
     */
    Map<String,List<StandingsItemDataProvider>> groups(String cid, String sid, String roundKey, Map round) {
        if(round == null) {
            return Collections.emptyMap();
        }
        Map<String,List<StandingsItemDataProvider>> result = new HashMap<>();
        I18nData i18nData = CommonDataManager.getInstance().i18n();
        if(round.containsKey("groups")) {
            Map groups = (Map) round.get("groups");
            // Group keys are sorted as Strings, but the result is a HashMap, so its iteration
            // order does not follow this sort.
            List sortedGroups = new ArrayList<>(groups.keySet());
            Collections.sort(sortedGroups);
            // groups are only shown when at least one of them has teams
            boolean valid = false;
            // Once one non-empty group is found, valid stays true. With groups A empty and B
            // filled, both get rows, and A gets a header with no cells.
            for (Iterator iterator = sortedGroups.iterator(); iterator.hasNext(); ) {
                String groupKey = (String)iterator.next();
                Map group = (Map)groups.get(groupKey);
                if(valid || (group != null && !group.isEmpty())) {
                    valid = true;
                }
            }
            if(valid) {
                for (Iterator iterator = sortedGroups.iterator(); iterator.hasNext(); ) {
                    String groupKey = (String)iterator.next();
                    List<StandingsItemDataProvider> list = new ArrayList<>();
                    Map groupTeams = (Map) groups.get(groupKey);
                    StandingsItemDataProvider headingItem = new StandingsItemDataProvider(StandingsAdapter.TYPE_HEADER);
                    // The translated label has its "%@" placeholder replaced by the group key, so
                    // key "B" fills in "B".
                    headingItem.teamName = i18nData.translate("%groep_x").replace("%@", groupKey);
                    headingItem.cid = cid;
                    headingItem.sid = sid;
                    headingItem.groupKey = groupKey;
                    list.add(headingItem);
                    // A null group still yields its header row, followed by no cells.
                    List<StandingsItemDataProvider> items = createGroupItems(groupTeams == null ? Collections.emptyMap() : groupTeams, cid, sid);
                    // Sorts ascending by pos; every cell needs a non-null pos or the comparator
                    // throws NullPointerException.
                    Collections.sort(items, (o1, o2) -> o1.pos.intValue() - o2.pos.intValue());
                    list.addAll(items);
                    result.put(groupKey, list);
                }
            }
        } else if(round.containsKey("table")) {
            // The "table" key is only checked when the round has no "groups" key.
            Map groupTeams = (Map) round.get("table");
            StandingsItemDataProvider headingItem = new StandingsItemDataProvider(StandingsAdapter.TYPE_HEADER);
            if(groupTeams != null && !groupTeams.isEmpty()) {
                List<StandingsItemDataProvider> list = new ArrayList<>();
                headingItem.teamName = CommonDataManager.getInstance().roundsI18n().localizedRoundName(roundKey);
                headingItem.cid = cid;
                headingItem.sid = sid;
                headingItem.groupKey = "table";
                list.add(headingItem);
                List<StandingsItemDataProvider> items = createGroupItems(groupTeams, cid, sid);
                Collections.sort(items, (o1, o2) -> o1.pos.intValue() - o2.pos.intValue());
                list.addAll(items);
                result.put("table", list);
            }
        }
        return result;
    }

    /**
     * Looks up the round by roundKey. If that key is absent and there is exactly one round, that
     * round is used. Otherwise an empty round produces an empty result.
     */
    public Map<String,List<StandingsItemDataProvider>> getData(Map standings, String cid, String sid, String roundKey) {
        if(standings == null) {
            return Collections.emptyMap();
        }
        Map rounds = standings == null?null:(Map) standings.get("rounds");
        if(rounds == null) {
            rounds = Collections.emptyMap();
        }
        Map round = (Map) rounds.get(roundKey);
        if (round == null) {
            Collection values = rounds.values();
            round = values.size() == 1?(Map) values.iterator().next() : Collections.emptyMap();
        }
        return groups(cid, sid, roundKey, round);
    }

}

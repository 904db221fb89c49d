/*
 * Produces team items for one season of a competition, sorted by translated name. For the
 * competition's current season, team ids come from the season's team list after
 * sortAndfFilterEmptyTeamIds. For any other season, they come from the SchemaData in args[0].
 * Without either source, the result is an empty list. loadData turns each id into an item with a
 * name, squad image and logo.
 */
package nl.renmelix.contentproviders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nl.renmelix.adapters.TeamItemDataProvider;
import nl.renmelix.adapters.TeamsRecycleAdapter;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.data.SchemaData;
import nl.renmelix.data.TeamsI18nData;
import nl.renmelix.data.TeamsInfo;
import nl.renmelix.data.TeamsSeasonsInfo;
import nl.renmelix.state.SeasonTeamsState;

import org.apache.commons.lang3.ArrayUtils;

public class SeasonTeamsContentProvider implements ContentProvider<SeasonTeamsState, List<TeamItemDataProvider>> {

    /**
     * Every tid must resolve to a non-null team map, since get is called on the result of
     * teamByTid.
     */
    private List<TeamItemDataProvider> loadData(Collection<String> tids) {
        final NamesI18nData namesi18n = CommonDataManager.getInstance().namesI18n();
        final TeamsI18nData teamsi18n = CommonDataManager.getInstance().teamsI18n();
        final TeamsInfo teamsInfo = CommonDataManager.getInstance().teamsInfo();
        List<TeamItemDataProvider> teamList = new ArrayList<>();
        for (String tid : tids) {
            TeamItemDataProvider teamItem = new TeamItemDataProvider();
            teamItem.type = TeamsRecycleAdapter.TYPE_TEAMS;
            teamItem.teamKey = tid;
            Map team = teamsInfo.teamByTid(tid);
            teamItem.teamName = teamsInfo.translatedName(namesi18n, teamsi18n, team, tid, "");
            teamItem.squadImg = (String) team.get("squad_img");
            teamItem.teamLogo = teamsInfo.teamLogo(team);
            teamList.add(teamItem);
        }

        // String.compareTo orders by character code, so "B" sorts before "a". Pairs with a null
        // name compare as equal, and the stable sort leaves those pairs in input order.
        Collections.sort(teamList, (lhs, rhs) -> {
            if (lhs.teamName != null && rhs.teamName != null) {
                return lhs.teamName.compareTo(rhs.teamName);
            } else {
                return 0;
            }
        });

        return teamList;
    }

    @Override
    public List<TeamItemDataProvider> getData(SeasonTeamsState state, Object... args) {

        final String currentSeasonId = CommonDataManager.getInstance().competitionsInfo().currentSid(state.cid);
        // state.sid must be non-null, since equals is called on it.
        if (state.sid.equals(currentSeasonId)) {
            final TeamsSeasonsInfo teamsSeasonsInfo = CommonDataManager.getInstance().teamsSeasonsInfo();
            final TeamsInfo teamsInfo = CommonDataManager.getInstance().teamsInfo();
            final NamesI18nData namesi18n = CommonDataManager.getInstance().namesI18n();
            final TeamsI18nData teamsi18n = CommonDataManager.getInstance().teamsI18n();
            // The ids are copied into a new list, so the shared season info's collection is not
            // handed to the sort and filter call.
            ArrayList<String> teams = new ArrayList<>(teamsSeasonsInfo.teamTidsForSeason(state.sid));
            teamsInfo.sortAndfFilterEmptyTeamIds(namesi18n, teamsi18n, teams);
            // loadData sorts again by translated name, so this final order is by name.
            return loadData(teams);
        } else {
            SchemaData schemaData = ArrayUtils.isEmpty(args) ? null : (SchemaData) args[0];
            if (schemaData != null) {
                return loadData(schemaData.tidsForSchema());
            }
        }

        // Reached for a past season when args holds no SchemaData.
        return Collections.emptyList();
    }
}

/*
 * Builds the FIFA ranking list for the men's or women's data set chosen by the state. Every team
 * entry becomes a ranking row with a translated name, rank, points and a logo picked through a
 * fallback chain. The rows are sorted by rank.
 */
package nl.renmelix.contentproviders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nl.renmelix.adapters.TeamItemDataProvider;
import nl.renmelix.adapters.TeamsRecycleAdapter;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.data.RankingData;
import nl.renmelix.data.TeamsInfo;
import nl.renmelix.state.RankingsState;
import nl.renmelix.utils.LogUtils;

public class FifaRankingsContentProvider implements ContentProvider<RankingsState, List<TeamItemDataProvider>> {
    private static final String TAG = LogUtils.makeLogTag(FifaRankingsContentProvider.class);

    /**
     * Returns one ranking row per entry in data.teams().
     */
    private List<TeamItemDataProvider> loadData(RankingData data) {
        List<TeamItemDataProvider> result = new ArrayList<>();
        NamesI18nData namesI18nData = CommonDataManager.getInstance().namesI18n();
        TeamsInfo teamsInfo = CommonDataManager.getInstance().teamsInfo();
        for(Map.Entry<String, Map<String, Object>> entry : data.teams().entrySet()) {
            TeamItemDataProvider itemDataProvider = new TeamItemDataProvider();
            // This type makes TeamsRecycleAdapter inflate the ranking row and bind rank and
            // points.
            itemDataProvider.type = TeamsRecycleAdapter.TYPE_TEAM_RANKINGS;
            itemDataProvider.teamKey = entry.getKey();
            Map<String,Object> teamRankingDat = entry.getValue();
            itemDataProvider.rank = (Number)teamRankingDat.get("rank");
            itemDataProvider.points = (Number)teamRankingDat.get("points");
            itemDataProvider.teamName = namesI18nData.translateArea((String) teamRankingDat.get("team"));
            itemDataProvider.teamLogo = (String)teamRankingDat.get("team_img");
            // The logo comes from "team_img" first, then from the team info found by "tid", then
            // "flag_" plus the "cc" value, and finally "shield_logo.png". A team with only cc "xx"
            // therefore gets "flag_xx".
            if(itemDataProvider.teamLogo == null) {
                String teamTid = (String)teamRankingDat.get("tid");
                if(teamTid != null) {
                    Map teamInfo = teamsInfo.teamByTid(teamTid);
                    if(teamInfo != null) {
                        itemDataProvider.teamLogo = teamsInfo.teamLogo(teamInfo);
                    }
                }
            }
            if(itemDataProvider.teamLogo == null) {
                String teamCC = (String)teamRankingDat.get("cc");
                itemDataProvider.teamLogo = teamCC != null?"flag_"+teamCC:"shield_logo.png";
            }
            result.add(itemDataProvider);
        }

        // Teams without a rank go after the ranked ones.
        Collections.sort(result, (o1, o2) -> {
            int result1 = 0;
            if(o1.rank != null && o2.rank != null) {
                // Two ranked teams are ordered ascending by rank, so rank 1 comes before rank 2.
                result1 = o1.rank.intValue() - o2.rank.intValue();
            } else {
                // Boolean.compare puts false before true, so a ranked team sorts before an
                // unranked one, and two unranked teams compare equal.
                result1 = Boolean.compare(o1.rank == null, o2.rank == null);
            }
            return result1;
        });
        return result;
    }

    @Override
    public List<TeamItemDataProvider> getData(RankingsState state, Object... params) {
        RankingData data;
        // state.women selects the women's ranking data; otherwise the men's data is used.
        if(state.women) {
            data = CommonDataManager.getInstance().womenRankingData();
        } else {
            data = CommonDataManager.getInstance().menRankingData();
        }
        return loadData(data);
    }
}

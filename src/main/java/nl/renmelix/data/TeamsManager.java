/*
 * Singleton that splits the configured teams into ready-made collections: men's and women's
 * national teams, youth national teams by country, and club teams by country. reload rebuilds all
 * four from CommonDataManager's TeamsInfo and include flags; until it runs they stay empty. The
 * collections are public and mutable, so readers see them cleared and refilled during a reload.
 */
package nl.renmelix.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import nl.renmelix.utils.ListUtils;

public class TeamsManager {
    private static TeamsManager Instance = null;

    public Set<String> menNationalTeams = new TreeSet<>();
    public Set<String> womenNationalTeams = new TreeSet<>();
    public Map<String, List<String>> youthNationalTeamsByCountry = new HashMap<>();
    public Map<String, List<String>> menClubTeamsByCountry = new HashMap<>();

    public static synchronized TeamsManager getInstance() {
        if (Instance == null) {
            Instance = new TeamsManager();
        }
        return Instance;
    }

    private TeamsManager() {
    }

    /**
     * Clears first so a repeated reload replaces the previous results instead of adding to them.
     */
    public void reload() {
        menNationalTeams.clear();
        womenNationalTeams.clear();
        youthNationalTeamsByCountry.clear();
        menClubTeamsByCountry.clear();

        TeamsInfo teamsInfo = CommonDataManager.getInstance().teamsInfo();
        CommonDataManager commonDataManager = CommonDataManager.getInstance();

        // Club teams are left out of the candidates when the app's competitions are international.
        boolean nationalTeamsOnly = CompetitionsInfo.appCompetitionType() == CompetitionType.CompetitionTypeInternational;

        // Candidates come from a TreeSet in tid order, so every collection below is filled in that
        // order.
        Set<String> filteredTids = teamsInfo.teamTidsForCountryCode(nationalTeamsOnly, commonDataManager.includeMen(), commonDataManager.includeWomen(), commonDataManager.includeYouth());

        final boolean includeMen = CommonDataManager.getInstance().includeMen();
        final boolean includeWomen = CommonDataManager.getInstance().includeWomen();
        final boolean includeYouth = CommonDataManager.getInstance().includeYouth();


        for (String tid : filteredTids) {
            Map<String, Object> team = teamsInfo.teamByTid(tid);
            if (team == null) continue;
            TeamSort teamSort = teamsInfo.teamSort(team);
            boolean isNational = teamsInfo.isNational(team);
            String cc = teamsInfo.countryCode(team);

            if (isNational) {
                if (includeWomen && teamSort == TeamSort.TeamSortWomen) {
                    womenNationalTeams.add(tid);
                }
                if (includeMen && teamSort == TeamSort.TeamSortMen) {
                    menNationalTeams.add(tid);
                }
                if (includeYouth && teamSort == TeamSort.TeamSortYouth) {
                    // Keyed by country code, which is empty for a team without cc.
                    ListUtils.addToMapList(youthNationalTeamsByCountry, cc, tid);
                }
            } else {
                // Every non-national team lands here by country code, whatever its sort.
                ListUtils.addToMapList(menClubTeamsByCountry, cc, tid);
            }
        }
    }
}

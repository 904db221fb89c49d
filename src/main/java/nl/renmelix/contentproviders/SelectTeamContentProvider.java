/*
 * Builds the rows of a team picker screen from a SelectTeamState, using team lists from the
 * TeamsManager singleton and names, logos and seasons from the CommonDataManager singleton. With
 * search on, every men's national, women's national, youth and club team id is gathered into one
 * list of team rows. Otherwise state.key picks a page: "root" shows club, national, women and
 * youth sections around the app's main country, each ending in a "more" link, and the more_* keys
 * list teams grouped by continent. A link row carries a new SelectTeamState whose parentKey is the
 * current key, so following it calls getData again for the next page.
 */
package nl.renmelix.contentproviders;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.SelectRecycleAdapter;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.CompetitionsInfo;
import nl.renmelix.data.ContinentsData;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.data.TeamsI18nData;
import nl.renmelix.data.TeamsInfo;
import nl.renmelix.data.TeamsManager;
import nl.renmelix.data.TeamsSeasonsInfo;
import nl.renmelix.state.SelectTeamState;
import nl.renmelix.utils.ListUtils;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.R;

public class SelectTeamContentProvider implements ContentProvider<SelectTeamState, List<ItemDataProvider>> {

    /**
     * Appends one TYPE_TEAM_ITEM row per id to result, in the iteration order of teamsFiltered.
     * Callers pass either a sorted list or a set, and that order becomes the on-screen order.
     */
    private static void createTeamTypes(
            Collection<String> teamsFiltered,
            List<ItemDataProvider> result,
            boolean withLogo)
    {
        TeamsInfo teamsData = CommonDataManager.getInstance().teamsInfo();
        NamesI18nData namesData = CommonDataManager.getInstance().namesI18n();
        TeamsI18nData i18nTeamsData = CommonDataManager.getInstance().teamsI18n();

        for (String t : teamsFiltered)
        {
            SelectRecycleAdapter.TeamItemDataProvider item = new SelectRecycleAdapter.TeamItemDataProvider(SelectRecycleAdapter.TYPE_TEAM_ITEM);
            // The team map is looked up once and shared by the logo and the name lookups below.
            Map teamData = teamsData.teamByTid(t);
            item.tid = t;
			// withLogo is false only for the rows built inside youth country drop-downs; every
			// other caller passes true.
			item.teamLogo = withLogo ? teamsData.teamLogo(teamData) : null;
            item.name = teamsData.translatedName(namesData, i18nTeamsData, teamData, t, "");
            result.add(item);
        }
    }

    @Override
    public List<ItemDataProvider> getData(SelectTeamState state, Object... params) {
        CompetitionsInfo competitionsInfo = CommonDataManager.getInstance().competitionsInfo();
        TeamsSeasonsInfo seasonsData = CommonDataManager.getInstance().teamsSeasonsInfo();
        NamesI18nData namesData = CommonDataManager.getInstance().namesI18n();
        TeamsI18nData i18nTeamsData = CommonDataManager.getInstance().teamsI18n();
        TeamsInfo teamsData = CommonDataManager.getInstance().teamsInfo();
        ContinentsData continentsData = CommonDataManager.getInstance().continentsData();

        FootballApplication footballApplication = FootballApplication.getApplication();
        String countryCode = footballApplication.getMainCountry();

        TeamsManager teamsManager = TeamsManager.getInstance();
		Set<String> menNationalTeams = teamsManager.menNationalTeams;
		Set<String> womenNationalTeams = teamsManager.womenNationalTeams;
		Map<String, List<String>> youthNationalTeamsByCountry = teamsManager.youthNationalTeamsByCountry;
		Map<String, List<String>> menClubTeamsByCountry = teamsManager.menClubTeamsByCountry;

        List<ItemDataProvider> result = new ArrayList<>();
        if (state.enableSearch)
        {
            // A new list is built so the sort and filter below work on a copy, not on the
            // manager's own sets and lists.
            List<String> teamsFiltered = new ArrayList<>(menNationalTeams);
			teamsFiltered.addAll(womenNationalTeams);
            for (List<String> teams : youthNationalTeamsByCountry.values()) {
				teamsFiltered.addAll(teams);
			}
			for(List<String> teams : menClubTeamsByCountry.values()) {
                teamsFiltered.addAll(teams);
            }

            teamsData.sortAndfFilterEmptyTeamIds(namesData, i18nTeamsData, teamsFiltered);
            createTeamTypes(teamsFiltered, result, true);
        }
        else
        {
            // The page checks below are separate ifs, not an else-if chain, so every block whose
            // key matches appends its rows to the same result in turn.
            if ("root".equals(state.key))
            {
                // The club section appears only when clubs exist for more than one country. Its
                // "more" link is added even when the main country has no clubs of its own.
                if (menClubTeamsByCountry.size() > 1)
                {
                    result.add(new SelectRecycleAdapter.TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, footballApplication.getString(R.string.club)));

                    List<String> teamsList = menClubTeamsByCountry.get(countryCode);
                    if (teamsList != null && teamsList.size() > 0)
                    {
                        // Current season ids of three fixed competitions are collected, and any
                        // competition without a current season is skipped, so seasons may end up
                        // with zero to three ids.
                        List<String> seasons = new ArrayList<>();
						String cupId = competitionsInfo.currentSid("cid_10");
						String championsId = competitionsInfo.currentSid("cid_255");
						String libertadoresId = competitionsInfo.currentSid("cid_241");

                        if(cupId != null) {
                            seasons.add(cupId);
                        }
						if(championsId != null) {
							seasons.add(championsId);
						}
						if(libertadoresId != null) {
							seasons.add(libertadoresId);
						}

                        Set<String> teams = seasonsData.teamTidsForSeasons(seasons);
                        // Narrows the teams playing in those seasons to the main country's clubs.
                        // retainAll changes the set returned by teamTidsForSeasons in place.
                        teams.retainAll(teamsList);
						// When no local club plays in those seasons, the fallback shows a few
						// clubs taken from the sorted list by ListUtils.firstRangeItems. The
						// TreeSet then reorders them by id string, not by name.
						if(teams.size() == 0) {
							teamsData.sortAndfFilterEmptyTeamIds(namesData, i18nTeamsData, teamsList);
							teams = new TreeSet<>(ListUtils.firstRangeItems(teamsList, 4, 0));
						}
                        // Both branches end as a Set, so the rows here are ordered by the set's
                        // iteration order, not by name.
                        createTeamTypes(teams, result, true);
                    }
                    result.add(getMoreItemDataProvider(state, "more_club", footballApplication.getString(R.string.club)));
                }

                if(menNationalTeams.size() > 0) {
					result.add(new SelectRecycleAdapter.TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, footballApplication.getString(R.string.national)));
					// Only the national teams tied to the main country are shown at root. The link
					// follows when more exist. Example: 200 teams with 1 shown gives 200 > 1, so
					// the link is added.
					Set<String> teams = teamsData.teamTidsForCountryCode(menNationalTeams, countryCode);
					createTeamTypes(teams, result, true);
					if(menNationalTeams.size() > teams.size()) {
						result.add(getMoreItemDataProvider(state, "more_national_men", footballApplication.getString(R.string.national)));
					}
				}

				if(womenNationalTeams.size() > 0) {
					result.add(new SelectRecycleAdapter.TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, footballApplication.getString(R.string.women)));
					Set<String> teams = teamsData.teamTidsForCountryCode(womenNationalTeams, countryCode);
					createTeamTypes(teams, result, true);
					if(womenNationalTeams.size() > teams.size()) {
						result.add(getMoreItemDataProvider(state, "more_national_women", footballApplication.getString(R.string.women)));
					}
				}

                if (youthNationalTeamsByCountry.size() > 0)
                {
                    result.add(new SelectRecycleAdapter.TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, footballApplication.getString(R.string.youth)));

                    // If the main country has no youth teams, the youth title is still added but
                    // no rows and no "more" link follow it.
                    List<String> teams = youthNationalTeamsByCountry.get(countryCode);
                    if (teams != null)
                    {
                        teamsData.sortAndfFilterEmptyTeamIds(namesData, i18nTeamsData, teams);
						createTeamTypes(teams, result, true);
						// The link is useful only when other countries also have youth teams, so
						// one entry in the map means no link.
						if (youthNationalTeamsByCountry.size() > 1) {
							result.add(getMoreItemDataProvider(state, "more_national_youth", footballApplication.getString(R.string.youth)));
						}
                    }
                }
            }

            // This page is reached from a country link on the "more_club" page, whose state key is
            // a country code. The code is looked up in the club map.
            if ("more_club".equals(state.parentKey))
            {
                List<String> teamsList = menClubTeamsByCountry.get(state.key);
                if (teamsList != null)
                {
                    teamsData.sortAndfFilterEmptyTeamIds(namesData, i18nTeamsData, teamsList);
                    createTeamTypes(teamsList, result, true);
                }
            }

            // Lists the main country first, then every country with clubs under its continent
            // title. The main country therefore also shows up again inside its continent.
            if ("more_club".equals(state.key))
            {
                List<String> teamsList = menClubTeamsByCountry.get(countryCode);
                if (teamsList != null && teamsList.size() > 0)
                {
                    result.add(getMoreCountryItemDataProvider(state, countryCode, namesData.translateArea(countryCode)));
                }

                // first holds the continent codes, and second holds a parallel list of
                // country-code lists. Index i of one matches index i of the other.
                Pair<List<String>,List<List<String>>> continentCountryCodes = continentsData.sortAndGroupByContinent(menClubTeamsByCountry.keySet(), namesData);

				List<String> continentNames = namesData.translateContinents(continentCountryCodes.first);

                // The loop runs over the translated names. This relies on translateContinents
                // giving one name per continent code, in the same order.
                for (int i = 0; i < continentNames.size(); i++)
                {
                    result.add(new SelectRecycleAdapter.TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, continentNames.get(i)));

                    for (String cc : continentCountryCodes.second.get(i))
                    {
                        result.add(getMoreCountryItemDataProvider(state, cc, namesData.translateArea(cc)));
                    }
                }
            }

            if ("more_national_men".equals(state.key))
            {
                // TeamsInfo does the grouping here, and it receives team ids instead of country
                // codes. The result is one list of team ids per continent.
                Pair<List<String>,List<List<String>>> continentTeams =
						teamsData.sortAndGroupByContinent(menNationalTeams, namesData, i18nTeamsData, continentsData);

				List<String> continentNames = namesData.translateContinents(continentTeams.first);

                for (int i = 0; i < continentNames.size(); i++)
                {
                    result.add(new SelectRecycleAdapter.TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, continentNames.get(i)));

                    List<String> tids = continentTeams.second.get(i);
                    createTeamTypes(tids, result, true);
                }
            }

			if ("more_national_women".equals(state.key))
			{
				Pair<List<String>,List<List<String>>> continentTeams =
						teamsData.sortAndGroupByContinent(womenNationalTeams, namesData, i18nTeamsData, continentsData);

				List<String> continentNames = namesData.translateContinents(continentTeams.first);

				for (int i = 0; i < continentNames.size(); i++)
				{
					result.add(new SelectRecycleAdapter.TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, continentNames.get(i)));

					List<String> tids = continentTeams.second.get(i);
					createTeamTypes(tids, result, true);
				}
			}

			if ("more_national_youth".equals(state.key))
			{
				// The youth map's keys are country codes, so these are grouped like the club
				// countries. Each country becomes a drop-down instead of a link.
				Pair<List<String>,List<List<String>>> continentCountryCodes = continentsData.sortAndGroupByContinent(youthNationalTeamsByCountry.keySet(), namesData);

				List<String> continentNames = namesData.translateContinents(continentCountryCodes.first);

				// One lambda is shared by every drop-down and runs only when a drop-down asks for
				// its items. It reads the youth map at that moment and builds rows without logos,
				// using providerParam.key as the country code.
				final SelectRecycleAdapter.DropDownItemDataProvider.ItemsProvider itemsProvider = providerParam ->
				{
					List<ItemDataProvider> items = new ArrayList<>();

					List<String> tems = youthNationalTeamsByCountry.get(providerParam.key);
					if(tems != null) {
						createTeamTypes(tems, items, false);
					}

					return items;
				};

				for (int i = 0; i < continentNames.size(); i++)
				{
					result.add(new SelectRecycleAdapter.TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, continentNames.get(i)));

					for (String cc : continentCountryCodes.second.get(i))
					{
						SelectRecycleAdapter.GroupCountryDropDownDataProvider dropDownItemDataProvider = new SelectRecycleAdapter.GroupCountryDropDownDataProvider(SelectRecycleAdapter.TYPE_COUNTRY_DROP_DOWN, cc);

						dropDownItemDataProvider.itemsProvider = itemsProvider;

						result.add(dropDownItemDataProvider);
					}
				}
			}
        }

        return result;
    }

    /**
     * Builds a link row whose new state keeps the current key as parent and takes moreKey as
     * its key, with search off.
     */
    private SelectRecycleAdapter.MoreItemDataProvider<SelectTeamState> getMoreItemDataProvider(SelectTeamState state, String moreKey, String name) {
        return new SelectRecycleAdapter.MoreItemDataProvider<>(SelectRecycleAdapter.TYPE_MORE,
                new SelectTeamState(state.key, moreKey, name, false));
    }

    /**
     * Like getMoreItemDataProvider, but the new key is a country code and the row type is
     * TYPE_MORE_COUNTRY. It is called only on the "more_club" page, so the next state has
     * parentKey "more_club" and lands on that country's club list.
     */
    private SelectRecycleAdapter.MoreItemDataProvider<SelectTeamState> getMoreCountryItemDataProvider(SelectTeamState state, String countryCode, String name) {
        return new SelectRecycleAdapter.MoreItemDataProvider<>(SelectRecycleAdapter.TYPE_MORE_COUNTRY,
                new SelectTeamState(state.key, countryCode, name, false));
    }

}

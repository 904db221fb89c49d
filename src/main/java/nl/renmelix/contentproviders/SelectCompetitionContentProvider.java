/*
 * Builds the flat row list for the competition picker from CommonDataManager's shared data, either
 * as one name-sorted search list or as the section that state.key names. getData picks the branch
 * and the cid lists, and createCompetitionTypes turns each cid into a competition row and appends
 * it, so row order is simply the order of the calls. The root section ends its groups with "more"
 * rows whose state carries one of the other section keys, and getData expands those into
 * continent-titled groups or into country drop-downs whose rows are built only when a drop-down's
 * items provider is called.
 */
package nl.renmelix.contentproviders;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.SelectRecycleAdapter;
import nl.renmelix.adapters.SelectRecycleAdapter.CompetitionItemDataProvider;
import nl.renmelix.adapters.SelectRecycleAdapter.DropDownItemDataProvider;
import nl.renmelix.adapters.SelectRecycleAdapter.GroupCountryDropDownDataProvider;
import nl.renmelix.adapters.SelectRecycleAdapter.MoreItemDataProvider;
import nl.renmelix.adapters.SelectRecycleAdapter.TitleItemDataProvider;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.CompetitionsInfo;
import nl.renmelix.data.CompsI18nData;
import nl.renmelix.data.ContinentsData;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.state.SelectCompetitionState;
import nl.renmelix.utils.ListUtils;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.Preferences;
import nl.renmelix.wk2014_base.R;

/**
 * Holds no fields; every call rereads the CommonDataManager, FootballApplication and Preferences
 * singletons, so the rows reflect whatever those hold at call time.
 */
public class SelectCompetitionContentProvider  implements ContentProvider<SelectCompetitionState, List<ItemDataProvider>> {

    /**
     * Appends one row per cid in the given order, looking up each cid's current season first. A
     * cid with no current sid gets no row, so the output can be shorter than cids, and an empty
     * cids adds nothing. withBadge false leaves the logo null, as in the drop-down rows, and
     * withLocation picks the kind of detail line.
     */
    private void createCompetitionTypes(List<String> cids, List<ItemDataProvider> list, boolean withBadge, boolean withLocation) {
        CompetitionsInfo competitionsInfo = CommonDataManager.getInstance().competitionsInfo();
        NamesI18nData namesI18nData = CommonDataManager.getInstance().namesI18n();
        CompsI18nData compsI18nData = CommonDataManager.getInstance().compsI18n();
        for (String cid : cids) {
            CompetitionItemDataProvider item = new CompetitionItemDataProvider(SelectRecycleAdapter.TYPE_COMPETITION_ITEM);
            item.cid = cid;
            String sid = competitionsInfo.currentSid(cid);
            if (sid != null)
            {
                item.sid = sid;
                item.logoCompetition = withBadge ? competitionsInfo.logoForCompetition(item.cid, item.sid) : null;
                item.name = competitionsInfo.localizedNameForCid(item.cid, namesI18nData, compsI18nData);
                // withLocation picks year plus location as the detail line; without it only
                // the season year is shown.
                item.detail = withLocation
                ? competitionsInfo.getYearLocation(item.cid, item.sid, namesI18nData)
                : competitionsInfo.getSeasonYear(item.cid, item.sid);
                list.add(item);
            }
        }
    }

    /**
     * Returns a new list on each call. Search mode ignores state.key. Otherwise the key branches
     * compare against distinct literals, so at most one runs, and an unknown key yields an empty
     * list. args is not read here.
     */
    @Override
    public List<ItemDataProvider> getData(SelectCompetitionState state, Object... args) {
        CompetitionsInfo competitionsInfo = CommonDataManager.getInstance().competitionsInfo();
        ContinentsData continentsData = CommonDataManager.getInstance().continentsData();
        NamesI18nData namesI18nData = CommonDataManager.getInstance().namesI18n();
        FootballApplication app = FootballApplication.getApplication();
        String mainCountry = app.getMainCountry();
        // Read once per call and used only by the root section's recent group.
        List<String> preferredCompetitions = Preferences.getPreferredCompetitions(app);
        Context context = FootballApplication.getApplication().getApplicationContext();
        List<ItemDataProvider> list = new ArrayList<>();
        if (state.enableSearch) {
            CompsI18nData compsI18nData = CommonDataManager.getInstance().compsI18n();
            // Search concatenates the visible men, women and youth cids and passes them to
            // sortedCidsOnName before the rows are built, each with a badge and a
            // year-plus-location detail.
            List<String> men_cids = new ArrayList<>(competitionsInfo.visibleMenCids());
            men_cids.addAll(competitionsInfo.visibleWomenCids());
            men_cids.addAll(competitionsInfo.visibleYouthCids());
            competitionsInfo.sortedCidsOnName(men_cids, namesI18nData, compsI18nData);
            createCompetitionTypes(men_cids, list, true, true);
        } else {
            if ("more_national_clubs".equals(state.key)) {
                // dropCids maps an area key to its national club cids among the visible men's
                // ones. When the main country has an entry, it is taken out of the continent
                // grouping and shown first as a pre-selected drop-down.
                Map<String, List<String>> dropCids = competitionsInfo.groupByArea(competitionsInfo.nationalClubCids(competitionsInfo.visibleMenCids()));
                List<String> myCountryCids = dropCids.get(mainCountry);
                List<String> worldcids = new ArrayList<>(dropCids.keySet());
                if (myCountryCids != null) {
                    // The removal only matters when the main country has an entry; otherwise it is
                    // not among the keys anyway.
                    worldcids.remove(mainCountry);
                }
                Pair<List<String>, List<List<String>>> p = continentsData.sortAndGroupByContinent(worldcids, namesI18nData);
                List<String> continents = namesI18nData.translateContinents(p.first);
                // The rows are built lazily. The provider looks up the opened group's key in
                // dropCids, sorts those cids by order, and makes badge-less rows with the season
                // year only. Every drop-down shares this one provider and the captured map.
                DropDownItemDataProvider.ItemsProvider itemsProvider = item-> {
                        ArrayList<ItemDataProvider> data = new ArrayList<>();
                        List<String> cids = dropCids.get(item.key);
                        cids = competitionsInfo.sortedCidsOnOrder(cids);
                        createCompetitionTypes(cids, data, false, false);
                        return data;
                };
                if (myCountryCids != null) {
                    GroupCountryDropDownDataProvider group =  new GroupCountryDropDownDataProvider(SelectRecycleAdapter.TYPE_COUNTRY_DROP_DOWN, mainCountry);
                    group.itemsProvider = itemsProvider;
                    group.selected = true;
                    list.add(group);
                }
                // p.first and p.second are parallel lists. The loop indexes p.second by the
                // position in the translated list, so it relies on translateContinents returning
                // one name per entry of p.first, in the same order. Each continent title is
                // followed by a drop-down for each of its countries.
                for (int i = 0; i < continents.size(); ++i) {
                    list.add(new TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, continents.get(i)));
                    List<String> countries = p.second.get(i);
                    for (String country : countries) {
                        GroupCountryDropDownDataProvider group =  new GroupCountryDropDownDataProvider(SelectRecycleAdapter.TYPE_COUNTRY_DROP_DOWN, country);
                        group.itemsProvider = itemsProvider;
                        list.add(group);
                    }
                }
            }
            if ("more_international_clubs".equals(state.key)) {
                // Each continent title is followed by its international club competitions, sorted
                // by relevance, area and then order, with a badge and the season year only.
                List<String> internationalClubCids = competitionsInfo.internationalClubCids(competitionsInfo.visibleMenCids());
                internationalClubCids = competitionsInfo.sortedRelevantCidsOnAreaThanOrder(internationalClubCids);
                Pair<List<String>, List<List<String>>> p = competitionsInfo.sortAndGroupByContinent(internationalClubCids, continentsData);
                List<String> continents = namesI18nData.translateContinents(p.first);
                for (int  i = 0; i < continents.size(); ++i) {
                    list.add(new TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, continents.get(i)));
                    List<String> cids = p.second.get(i);
                    createCompetitionTypes(cids, list, true, false);
                }
            }
            if ("more_international_national".equals(state.key)) {
                // Built the same way as the international club section, except that the rows show
                // year plus location.
                List<String> internationalNationalCids = competitionsInfo.internationalNationalCids(competitionsInfo.visibleMenCids());
                internationalNationalCids = competitionsInfo.sortedRelevantCidsOnAreaThanOrder(internationalNationalCids);
                Pair<List<String>, List<List<String>>> p = competitionsInfo.sortAndGroupByContinent(internationalNationalCids, continentsData);
                List<String> continents = namesI18nData.translateContinents(p.first);
                for (int  i = 0; i < continents.size(); ++i) {
                    list.add(new TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, continents.get(i)));
                    List<String> cids = p.second.get(i);
                    createCompetitionTypes(cids, list, true, true);
                }
            }
            if ("more_women".equals(state.key)) {
                // Women's competitions form one flat list with no continent titles.
                List<String> womenCids = competitionsInfo.sortedRelevantCidsOnAreaThanOrder(competitionsInfo.visibleWomenCids());
                createCompetitionTypes(womenCids, list, true, true);
            }
            if ("more_youth".equals(state.key)) {
                // Youth competitions are grouped under continent titles, like the international
                // sections.
                List<String> youthCids = competitionsInfo.sortedRelevantCidsOnAreaThanOrder(competitionsInfo.visibleYouthCids());
                Pair<List<String>, List<List<String>>> p = competitionsInfo.sortAndGroupByContinent(youthCids, continentsData);
                List<String> continents = namesI18nData.translateContinents(p.first);
                for (int  i = 0; i < continents.size(); ++i) {
                    list.add(new TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, continents.get(i)));
                    List<String> cids = p.second.get(i);
                    createCompetitionTypes(cids, list, true, true);
                }
            }
            if ("root".equals(state.key)) {
                Set<String> men_cids =  competitionsInfo.visibleMenCids();
                List<String> national_cids = competitionsInfo.nationalClubCids(men_cids);
                // The recent group needs at least two preferred competitions and more than five
                // visible cids in total. For example, 2 preferred with 6 visible shows it, while 2
                // with 5 does not. The preferred cids are used as stored, and any without a
                // current sid drop out in createCompetitionTypes.
                if (preferredCompetitions.size() > 1 && competitionsInfo.visibleCids(competitionsInfo.allCids()).size() > 5) {
                    list.add(new TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, context.getString(R.string.recent)));
                    createCompetitionTypes(preferredCompetitions, list, true, true);
                }
                if (national_cids.size() > 0) {
                    list.add(new TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, context.getString(R.string.national_club)));
                    // The main national club cids are shown directly. The sorted local cids only
                    // supply their first entry, which the block below prepends.
                    List<String> mainNationalCids = competitionsInfo.mainCids(national_cids);
                    List<String> localCids = competitionsInfo.localCids(national_cids);
                    localCids = competitionsInfo.sortedCidsOnOrder(localCids);
                    // the first local competition always leads the main competitions
                    if (localCids.size() > 0) {
                        String localCid = localCids.get(0);
                        if (!mainNationalCids.contains(localCid)) {
                            mainNationalCids.add(0, localCid);
                        }
                    }
                    // sortedNationalCids serves only as the total to compare with the rows shown.
                    // For example, 9 national cids with 3 main cids plus 1 prepended local cid
                    // show 4 rows, and since 9 > 4 a row leading to more_national_clubs follows.
                    List<String> sortedNationalCids = competitionsInfo.sortedCidsOnOrderThanArea(national_cids);
                    createCompetitionTypes(mainNationalCids, list, true, true);
                    if (sortedNationalCids.size() > mainNationalCids.size()) {
                        list.add(getMoreItemDataProvider(state, "more_national_clubs", context.getString(R.string.national_club)));
                    }
                }
                List<String> internationalClubCids = competitionsInfo.internationalClubCids(men_cids);
                if (internationalClubCids.size() > 0) {
                    list.add(new TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, context.getString(R.string.international_club)));
                    internationalClubCids = competitionsInfo.sortedRelevantCidsOnAreaThanOrder(internationalClubCids);
                    // Only the slice that firstRangeItems returns is shown. When it is shorter
                    // than the full sorted list, a "more" row follows that leads to the full
                    // section.
                    List<String> firstInternationalClubCids = ListUtils.firstRangeItems(internationalClubCids,2, 2);
                    createCompetitionTypes(firstInternationalClubCids, list, true, true);
                    if (internationalClubCids.size() > firstInternationalClubCids.size()) {
                        list.add(getMoreItemDataProvider(state, "more_international_clubs", context.getString(R.string.international_club)));
                    }
                }
                List<String> internationalNationalCids = competitionsInfo.internationalNationalCids(men_cids);
                if (internationalNationalCids.size() > 0) {
                    list.add(new TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, context.getString(R.string.national)));
                    internationalNationalCids = competitionsInfo.sortedRelevantCidsOnAreaThanOrder(internationalNationalCids);
                    // This call passes 4 as the second argument, where the other sections pass 2.
                    // The "more" row appears on the same shorter-slice condition.
                    List<String> firstInternationalNationalCids = ListUtils.firstRangeItems(internationalNationalCids,4, 2);
                    createCompetitionTypes(firstInternationalNationalCids, list, true, true);
                    if (internationalNationalCids.size() > firstInternationalNationalCids.size()) {
                        list.add(getMoreItemDataProvider(state, "more_international_national", context.getString(R.string.national)));
                    }
                }
                // Women and youth use the same slice-plus-more pattern but start from their own
                // visible sets rather than men_cids.
                Set<String> women_cids =  competitionsInfo.visibleWomenCids();
                if (women_cids.size() > 0) {
                    list.add(new TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, context.getString(R.string.women)));
                    List<String> sortedWomenCids = competitionsInfo.sortedRelevantCidsOnAreaThanOrder(women_cids);
                    List<String> firstWomenCids = ListUtils.firstRangeItems(sortedWomenCids,2, 2);
                    createCompetitionTypes(firstWomenCids, list, true, true);
                    if (sortedWomenCids.size() > firstWomenCids.size()) {
                        list.add(getMoreItemDataProvider(state, "more_women", context.getString(R.string.women)));
                    }
                }
                Set<String> youth_cids =  competitionsInfo.visibleYouthCids();
                if (youth_cids.size() > 0) {
                    list.add(new TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, context.getString(R.string.youth)));
                    List<String> sortedYouthCids = competitionsInfo.sortedRelevantCidsOnAreaThanOrder(youth_cids);
                    List<String> firstYouthCids = ListUtils.firstRangeItems(sortedYouthCids,2, 2);
                    createCompetitionTypes(firstYouthCids, list, true, true);
                    if (sortedYouthCids.size() > firstYouthCids.size()) {
                        list.add(getMoreItemDataProvider(state, "more_youth", context.getString(R.string.youth)));
                    }
                }
            }
        }
        return list;
    }
    /**
     * Wraps a new SelectCompetitionState built from the current key, the section key and the
     * subtitle. moreKey is always one of the section literals that getData branches on.
     */
    private MoreItemDataProvider<SelectCompetitionState> getMoreItemDataProvider(SelectCompetitionState state,  String moreKey, String subTitle) {
        return new MoreItemDataProvider<SelectCompetitionState>(SelectRecycleAdapter.TYPE_MORE,
                new SelectCompetitionState(state.key, moreKey, subTitle, false));
    }
}

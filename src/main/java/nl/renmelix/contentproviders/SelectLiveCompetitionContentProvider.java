/*
 * Builds the rows of the live-competition picker, where each competition row is a check item
 * marked selected when its cid is in the active collection passed as args[0]. getData draws its
 * cids from the live sets, either as one name-sorted search list or as the section that state.key
 * names, and createCompetitionTypes appends the rows in call order. The root section lists the
 * international competitions in full but trims national clubs to the main country's local cids,
 * the main cids and the active ones, with a "more" row that leads to per-country drop-downs built
 * on demand.
 */
package nl.renmelix.contentproviders;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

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
import nl.renmelix.state.SelectLiveCompetitionState;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.R;

public class SelectLiveCompetitionContentProvider implements ContentProvider<SelectLiveCompetitionState, List<ItemDataProvider>> {

    /**
     * Makes check rows whose selected flag comes from activecids.contains. The flag is set before
     * the sid check, but a cid without a current sid still gets no row. An empty cids adds
     * nothing.
     */
    private void createCompetitionTypes(List<String> cids, Collection<String> activecids, List<ItemDataProvider> list, boolean withBadge, boolean withLocation) {
        CompetitionsInfo competitionsInfo = CommonDataManager.getInstance().competitionsInfo();
        NamesI18nData namesI18nData = CommonDataManager.getInstance().namesI18n();
        CompsI18nData compsI18nData = CommonDataManager.getInstance().compsI18n();
        for (String cid : cids) {
            CompetitionItemDataProvider item = new CompetitionItemDataProvider(SelectRecycleAdapter.TYPE_CHECK_COMPETITION_ITEM);
            item.cid = cid;
            item.selected = activecids.contains(cid);
            String sid = competitionsInfo.currentSid(cid);
            if (sid != null)
            {
                item.sid = sid;
                item.logoCompetition = withBadge ? competitionsInfo.logoForCompetition(item.cid, item.sid) : null;
                item.name = competitionsInfo.localizedNameForCid(item.cid, namesI18nData, compsI18nData);
                item.detail = withLocation
                        ? competitionsInfo.getYearLocation(item.cid, item.sid, namesI18nData)
                        : competitionsInfo.getSeasonYear(item.cid, item.sid);
                list.add(item);
            }
        }
    }

    @Override
    public List<ItemDataProvider> getData(SelectLiveCompetitionState state, Object... args) {
        CompetitionsInfo competitionsInfo = CommonDataManager.getInstance().competitionsInfo();
        ContinentsData continentsData = CommonDataManager.getInstance().continentsData();
        NamesI18nData namesI18nData = CommonDataManager.getInstance().namesI18n();
        FootballApplication app = FootballApplication.getApplication();
        String mainCountry = app.getMainCountry();
            // args must carry the active cids first; with none, an empty list is returned before
            // any row is built. The cast is unchecked, so args[0] has to be a Collection of cid
            // strings, or contains may misbehave later.
            if (args == null || args.length == 0) {
                return Collections.emptyList();
            }
            Collection<String> activeCids = (Collection<String>) args[0];
            Context context = FootballApplication.getApplication().getApplicationContext();
            List<ItemDataProvider> list = new ArrayList<>();
            if (state.enableSearch) {
                CompsI18nData compsI18nData = CommonDataManager.getInstance().compsI18n();
                List<String> searchCids = new ArrayList<>(competitionsInfo.liveMenCids());
                searchCids.addAll(competitionsInfo.liveWomenCids());
                searchCids.addAll(competitionsInfo.liveYouthCids());
                competitionsInfo.sortedCidsOnName(searchCids, namesI18nData, compsI18nData);
                createCompetitionTypes(searchCids, activeCids, list, true, true);
            } else {
                // Unlike the plain picker, the main country stays among the continent groups here
                // rather than getting its own drop-down at the top.
                if ("more_national_clubs".equals(state.key)) {
                    List<String> nationalClubCids = competitionsInfo.nationalClubCids(competitionsInfo.liveMenCids());
                    Map<String, List<String>> dropCids = competitionsInfo.groupByArea(nationalClubCids);
                    List<String> worldcids = new ArrayList<>(dropCids.keySet());
                    Pair<List<String>, List<List<String>>> p = continentsData.sortAndGroupByContinent(worldcids, namesI18nData);
                    List<String> continents = namesI18nData.translateContinents(p.first);
                    // Captures activeCids, so rows built whenever the provider is called take
                    // their selection from the collection's contents at that moment.
                    DropDownItemDataProvider.ItemsProvider itemsProvider = item-> {
                        ArrayList<ItemDataProvider> data = new ArrayList<>();
                        List<String> cids = dropCids.get(item.key);
                        cids = competitionsInfo.sortedCidsOnOrder(cids);
                        createCompetitionTypes(cids, activeCids, data, false, false);
                        return data;
                    };
                    for (int i = 0; i < continents.size(); ++i) {
                        list.add(new TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, continents.get(i)));
                        List<String> countries = p.second.get(i);
                        for (String country : countries) {
                            GroupCountryDropDownDataProvider group = new GroupCountryDropDownDataProvider(SelectRecycleAdapter.TYPE_COUNTRY_DROP_DOWN, country);
                            group.itemsProvider = itemsProvider;
                            list.add(group);
                        }
                    }
                }
                if ("root".equals(state.key)) {
                    Set<String> menCids =  competitionsInfo.liveMenCids();
                    List<String> local_cids = competitionsInfo.nationalClubCids(menCids);
                    // mainCids first holds the live local cids shown under the translated
                    // main-country title. The same list is reused below to exclude those cids from
                    // the national club group.
                    List<String> mainCids = competitionsInfo.localCids(local_cids);
                    if (mainCids.size() > 0) {
                        list.add(new TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, namesI18nData.translateArea(mainCountry)));
                        mainCids = competitionsInfo.sortedCidsOnOrder(mainCids);
                        createCompetitionTypes(mainCids, activeCids, list, true, true);
                    }
                    List<String> mainNationalCids = competitionsInfo.mainCids(local_cids);
                    if (local_cids.size() > 0) {
                        list.add(new TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, context.getString(R.string.national_club)));
                        // The TreeSet merges the main national cids with the national club cids
                        // among the active ones, dropping duplicates. It then removes the local
                        // cids already shown, so none is listed twice, and the result is re-sorted
                        // by area and then order.
                        Set<String> national_cids = new TreeSet<>(mainNationalCids);
                        national_cids.addAll(competitionsInfo.nationalClubCids(activeCids));
                        national_cids.removeAll(mainCids);
                        createCompetitionTypes(competitionsInfo.sortedCidsOnAreaThanOrder(national_cids), activeCids, list, true, true);
                        // The local cids shown above count as listed, so the "more" row appears
                        // only when some national club cid is shown in neither section.
                        if (local_cids.size() > national_cids.size() + mainCids.size()) {
                            list.add(getMoreItemDataProvider(state, "more_national_clubs", context.getString(R.string.national_club)));
                        }
                    }
                    List<String> internationalClubCids = competitionsInfo.internationalClubCids(menCids);
                    // The international club and national team sections list every live cid,
                    // sorted by area and then order, with no "more" row.
                    if (internationalClubCids.size() > 0) {
                        list.add(new TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, context.getString(R.string.international_club)));
                        internationalClubCids = competitionsInfo.sortedCidsOnAreaThanOrder(internationalClubCids);
                        createCompetitionTypes(internationalClubCids, activeCids, list, true, true);
                    }
                    List<String> internationalNationalCids = competitionsInfo.internationalNationalCids(menCids);
                    if (internationalNationalCids.size() > 0) {
                        list.add(new TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, context.getString(R.string.national)));
                        internationalNationalCids = competitionsInfo.sortedCidsOnAreaThanOrder(internationalNationalCids);
                        createCompetitionTypes(internationalNationalCids, activeCids, list, true, true);
                    }
                    Set<String> womenCids =  competitionsInfo.liveWomenCids();
                    // Women and youth get a section only with at least two live cids; a single one
                    // is not listed in root, though search still finds it.
                    if (womenCids.size() > 1) {
                        list.add(new TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, context.getString(R.string.women)));
                        createCompetitionTypes(competitionsInfo.sortedCidsOnAreaThanOrder(womenCids), activeCids, list, true, true);
                    }
                    Set<String> youthCids =  competitionsInfo.liveYouthCids();
                    if (youthCids.size() > 1) {
                        list.add(new TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, context.getString(R.string.youth)));
                        createCompetitionTypes(competitionsInfo.sortedCidsOnAreaThanOrder(youthCids), activeCids, list, true, true);
                    }
                }
            }
            return list;
    }
    /**
     * Wraps a new SelectLiveCompetitionState built from the current key, the target section key
     * and the subtitle.
     */
    private MoreItemDataProvider<SelectLiveCompetitionState> getMoreItemDataProvider(SelectLiveCompetitionState state, String moreKey, String subTitle) {
        return new MoreItemDataProvider<SelectLiveCompetitionState>(SelectRecycleAdapter.TYPE_MORE,
                new SelectLiveCompetitionState(state.key, moreKey, subTitle, false));
    }
}

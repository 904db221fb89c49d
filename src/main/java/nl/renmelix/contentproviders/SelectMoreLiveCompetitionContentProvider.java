/*
 * Builds the rows for the live competitions in LiveResultData's "more" group. Each is a badge row
 * whose count is the number of live game keys for its cid and whose detail comes from its live
 * rounds. The cids are sorted by area and then order and grouped by continent up front. Search
 * mode shows them as one list passed through sortedCidsOnName; otherwise each continent title is
 * followed by its competitions.
 */
package nl.renmelix.contentproviders;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.SelectRecycleAdapter;
import nl.renmelix.adapters.SelectRecycleAdapter.CompetitionItemDataProvider;
import nl.renmelix.adapters.SelectRecycleAdapter.TitleItemDataProvider;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.CompetitionsInfo;
import nl.renmelix.data.CompsI18nData;
import nl.renmelix.data.ContinentsData;
import nl.renmelix.data.LiveDataManager;
import nl.renmelix.data.LiveResultData;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.state.SelectMoreLiveCompetitionState;

public class SelectMoreLiveCompetitionContentProvider implements ContentProvider<SelectMoreLiveCompetitionState, List<ItemDataProvider>> {

    /**
     * The game count is read before the sid check, but a cid without a current sid still gets no
     * row. Every row gets a logo.
     */
    private void createCompetitionTypes(List<String> cids, List<ItemDataProvider> list) {
        CompetitionsInfo competitionsInfo = CommonDataManager.getInstance().competitionsInfo();
        NamesI18nData namesI18nData = CommonDataManager.getInstance().namesI18n();
        CompsI18nData compsI18nData = CommonDataManager.getInstance().compsI18n();
        LiveResultData liveResultData = LiveDataManager.getInstance().getLiveResultData();
        for (String cid : cids) {
            int gameCount = liveResultData.liveGameKeysForCid(cid).size();
            CompetitionItemDataProvider item = new CompetitionItemDataProvider(SelectRecycleAdapter.TYPE_BADGE_COMPETITION_ITEM);
            item.cid = cid;
            String sid = competitionsInfo.currentSid(cid);
            if (sid != null)
            {
                item.sid = sid;
                item.logoCompetition = competitionsInfo.logoForCompetition(item.cid, item.sid);
                item.name = competitionsInfo.localizedNameForCid(item.cid, namesI18nData, compsI18nData);
                item.detail = competitionsInfo.subTitleForCompetition(cid, liveResultData.roundsForCid(cid), true, namesI18nData);
                item.badgeCount = gameCount;
                list.add(item);
            }
        }
    }

    @Override
    public List<ItemDataProvider> getData(SelectMoreLiveCompetitionState state, Object... args) {
        CompetitionsInfo competitionsInfo = CommonDataManager.getInstance().competitionsInfo();
        ContinentsData continentsData = CommonDataManager.getInstance().continentsData();
        NamesI18nData namesI18nData = CommonDataManager.getInstance().namesI18n();
        LiveResultData liveResultData = LiveDataManager.getInstance().getLiveResultData();
        // p.first and p.second are parallel, so the loop takes data.get(i) for the i-th translated
        // continent. state.key and args are not read.
        List<String> cids = competitionsInfo.sortedCidsOnAreaThanOrder(liveResultData.cids("more"));
        Pair<List<String>, List<List<String>>>  p = competitionsInfo.sortAndGroupByContinent(cids, continentsData);
        List<String> continents = namesI18nData.translateContinents(p.first);
        List<List<String>> data = p.second;
        List<ItemDataProvider> list = new ArrayList<>();
        if (state.enableSearch) {
            CompsI18nData compsI18nData = CommonDataManager.getInstance().compsI18n();
            competitionsInfo.sortedCidsOnName(cids, namesI18nData, compsI18nData);
            createCompetitionTypes(cids, list);
        } else {
            for (int i = 0; i < continents.size(); ++i) {
                list.add(new TitleItemDataProvider(SelectRecycleAdapter.TYPE_TITLE, continents.get(i)));
                createCompetitionTypes(data.get(i), list);
            }
        }
        return list;
    }
}

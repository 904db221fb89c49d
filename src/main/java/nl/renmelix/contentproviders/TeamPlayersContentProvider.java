/*
 * Turns the team map passed as param[0] into a flat list of rows for a recycler adapter. Each
 * position section gets a header row followed by its people, and trophy headers follow, each with
 * its season rows. Players and staff are merged by id and bucketed by position, with non-player
 * types going to the coaches section, and each bucket is ordered by type. Trophies are ordered by
 * their order field and seasons by year, both descending. Translations and competition names come
 * from the CommonDataManager singleton.
 */
package nl.renmelix.contentproviders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.PlayerItemDataProvider;
import nl.renmelix.adapters.PlayersRecycleAdapter;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.CompetitionsInfo;
import nl.renmelix.data.CompsI18nData;
import nl.renmelix.data.I18nData;
import nl.renmelix.data.NamesI18nData;
import nl.renmelix.state.TeamPlayersState;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class TeamPlayersContentProvider implements ContentProvider<TeamPlayersState, List<ItemDataProvider>> {

    /**
     * Section keys in display order; "ST" collects staff and is shown under the translated
     * "coaches" header. A position outside this list has no bucket, so that person gets no row.
     */
    private static final String[] SECTIONS = new String[] { "ST","GK", "DF", "MF", "FW"};

    /**
     * Orders by the type's index in keyOrder, highest first: player (2), coach (1), assistent
     * coach (0), then unknown or null types (-1 from indexOf). For example, o1 coach and o2 player
     * gives 2 - 1 = 1, so the player sorts first.
     */
    private static final Comparator<PlayerItemDataProvider> PLAYER_TYPE_COMPARATOR = (o1, o2) -> {
        final String[] keyOrder = new String[]{"assistent coach", "coach", "player"};
        final int index = ArrayUtils.indexOf(keyOrder, o1.playerType);
        final int index2 = ArrayUtils.indexOf(keyOrder, o2.playerType);
        return index2 - index;
    };


    @Override
    public List<ItemDataProvider> getData(final TeamPlayersState state, final Object ... param) {
        // Without a param the result is an empty list; the first param is cast to a Map.
        final Map data = ArrayUtils.isEmpty(param) ? null : (Map)param[0];
        final List<ItemDataProvider> dps = new ArrayList<>();
        if( null != data ) {
            final List<ItemDataProvider> playerDps = new ArrayList<>();
            final NamesI18nData namesI18nData = CommonDataManager.getInstance().namesI18n();
            final I18nData i18nData = CommonDataManager.getInstance().i18n();
            final CompsI18nData compsI18nData = CommonDataManager.getInstance().compsI18n();
            final CompetitionsInfo competitionsInfo = CommonDataManager.getInstance().competitionsInfo();
            final Map<String,Map<String,Object>> spelers = (Map<String,Map<String,Object>>)data.get("spelers");
            final Map<String,Map<String,Object>> staff = (Map<String,Map<String,Object>>)data.get("staff");
            // The TreeSet gives a lexicographic, duplicate-free id order, so "10" comes before "9"
            // and an id present in both maps is visited once. The stable sort below keeps this
            // order within one type.
            final TreeSet<String> playerIds = new TreeSet<>((null!=spelers) ? spelers.keySet() : Collections.EMPTY_SET);
            playerIds.addAll((null!=staff) ? staff.keySet() : Collections.EMPTY_LIST);
            final Map<String, List<PlayerItemDataProvider>> spelerPositionMap = new HashMap<>();
            for (String pos : SECTIONS){
                spelerPositionMap.put(pos, new ArrayList<>());
            }
            // Staff entries are only read inside this block, so data with staff but no spelers
            // yields just the empty section headers.
            if( null != spelers ){
                for (String sId : playerIds) {
                    Map<String, Object> speler = spelers.get(sId);

                    // An id found in spelers wins over the same id in staff.
                    if( null == speler ) {
                        speler = (null == staff) ? null : staff.get(sId);
                    }

                    if( null == speler ) {
                        continue;
                    }

                    final PlayerItemDataProvider dp = new PlayerItemDataProvider();
                    dp.type = PlayersRecycleAdapter.TYPE_ITEM;
                    dp.pid = sId;
                    dp.playerType = (String)speler.get("type");
                    dp.position = (String)speler.get("positie");
                    // Any non-empty type other than "player" is bucketed under ST; this override
                    // only drives the lookup on the next line.
                    if( !StringUtils.isEmpty(dp.playerType) && !"player".equals(dp.playerType) ) {
                        dp.position = "ST";
                    }
                    final List<PlayerItemDataProvider> sectionPlayers = spelerPositionMap.get(dp.position);
                    dp.tid = state.tid;
                    dp.playerName = (String)speler.get("naam");
                    // Restores the raw positie after the bucket was chosen, so staff items keep
                    // their own position value while sitting in the ST section.
                    dp.position = (String)speler.get("positie");
                    if( null != sectionPlayers ) {
                        sectionPlayers.add(dp);
                    }
                }
            }

            for (String sectionHeader : SECTIONS) {
                // Every section gets a header, even when its bucket is empty.
                playerDps.add(new PlayersRecycleAdapter.HeaderItemDataProvider(PlayersRecycleAdapter.TYPE_HEADER, i18nData.translateKey("ST".equals(sectionHeader) ? "coaches" : sectionHeader)));
                List<PlayerItemDataProvider> sectionItems = spelerPositionMap.get(sectionHeader);
				if (null != sectionItems) {
                    Collections.sort(sectionItems, PLAYER_TYPE_COMPARATOR);
					playerDps.addAll(sectionItems);
				}
            }
            // now add the trophies...
            final Map<String,Map<String, Object>> trophies = (Map<String,Map<String, Object>>)data.get("trophies");
            if( null != trophies ) {
                final List<Map<String,Object>> trophiesArray = new ArrayList<>(trophies.values());
                // Sorts by the numeric order field, highest first. If either side lacks it, or it
                // is not a Number (the cast exception is swallowed), the pair compares equal and
                // keeps its map-values order.
                Collections.sort(trophiesArray, (o1, o2) -> {
                    try {
                        final Number n1 = ((Number) o1.get("order"));
                        final Number n2 = ((Number) o2.get("order"));
                        if( null != n1 && null != n2){
                            return n2.intValue() - n1.intValue();
                        }
                    } catch (Exception e) {
                    }
                    return 0;
                });
                for (Map<String, Object> trof : trophiesArray) {
                    final String cId = (String) trof.get("cid");
                    final Number won = (Number) trof.get("won");
                    String competitionName = competitionsInfo.localizedNameForCid(cId, namesI18nData, compsI18nData);
                    if( null != won ) {
                        // With a won count the header reads like "Name (3 X)"; without one it is
                        // just the competition name.
                        playerDps.add(new PlayersRecycleAdapter.HeaderItemDataProvider(PlayersRecycleAdapter.TYPE_TROPHY_HEADER, String.format("%s (%s X)", competitionName, won.intValue()) ));
                    } else {
                        playerDps.add(new PlayersRecycleAdapter.HeaderItemDataProvider(PlayersRecycleAdapter.TYPE_TROPHY_HEADER, competitionName));
                    }
                    final Map<String,Object> seasons = (Map<String,Object>)trof.get("seasons");
                    if( null != seasons ) {
                        final List<PlayersRecycleAdapter.TropyItemDataProvider> trData = new ArrayList<>();
                        // Each season value is read as a map with keys p, year, w and ru, and
                        // every item carries the trophy's cid.
                        for (Object tro : seasons.values()) {
                            PlayersRecycleAdapter.TropyItemDataProvider itemDataProvider = new PlayersRecycleAdapter.TropyItemDataProvider(PlayersRecycleAdapter.TYPE_TROPHY);
                            Map<String,String> season = (Map<String,String>)tro;
                            itemDataProvider.cid = cId;
                            itemDataProvider.pos = season.get("p");
                            itemDataProvider.year = season.get("year");
                            itemDataProvider.winner = season.get("w");
                            itemDataProvider.runnerup = season.get("ru");
                            trData.add(itemDataProvider);
                        }
                        // Years are compared as strings, newest first, which matches numeric order
                        // only for equal-length years such as "2008" and "2012". A null year
                        // throws, is caught and compares equal.
                        Collections.sort(trData, (o1, o2) -> {
                            try {
                                return o2.year.compareTo(o1.year) ;
                            } catch (Exception e) {
                            }
                            return 0;
                        });
                        playerDps.addAll(trData);
                    }
                }

            }


            dps.addAll(playerDps);
        }
        return dps;
    }
}

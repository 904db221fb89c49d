/*
 * Maps country codes to continent codes using the continent-to-countries map that body() returns,
 * and orders continents for display. initData reads the app's main country, finds its continent,
 * and builds per-instance copies of two static rank tables with that continent moved forward.
 * worldOrder and localOrder read those copies, so initData must run before any ordering or sorting
 * call. sortAndGroupByContinent groups countries by continent, sorts the continents by world rank
 * and each group by translated name, and returns the two lists in matching order.
 */
package nl.renmelix.data;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.renmelix.wk2014_base.FootballApplication;

public class ContinentsData extends CachedData<String, List<String>> {
    private static String[] CONTINENTS_ORDER_OLD = new String[]{"world", "europe", "southamerica", "africa", "asia", "nccamerica", "oceania"};
    /**
     * Rank per continent for the world view, where lower ranks sort first; rank 2 is left free for
     * the local continent that initData inserts.
     */
    private static final Map<String, Integer> CONTINENTS_ORDER = new HashMap<String, Integer>() {
        {
            put("world", 1);
            put("europe", 3);
            put("southamerica", 4);
            put("nccamerica", 5);
            put("africa", 6);
            put("asia", 7);
            put("oceania", 8);
        }
    };
    /**
     * Local view puts "world" and the local continent (set to 1 in initData) first, and every
     * other continent ties at rank 3.
     */
    private static final Map<String, Integer> LOCAL_CONTINENTS_ORDER = new HashMap<String, Integer>() {
        {
            put("world", 1);
            put("europe", 3);
            put("southamerica", 3);
            put("nccamerica", 3);
            put("africa", 3);
            put("asia", 3);
            put("oceania", 3);
        }
    };

    private String localContinent;
    private Map<String, Integer> localContinentsOrder;
    private Map<String, Integer> worldContinentsOrder;

    public ContinentsData(String name) {
        super(name);
    }

    @Override
    public void initData() {
        super.initData();

        String mainCountry = FootballApplication.getApplication().getMainCountry();
        // Null when no main country is set or when its code appears under no continent.
        localContinent = mainCountry==null ? null : continentForCountryCode(mainCountry);

        if (localContinent != null) {
            // The static tables are copied so that changing the local continent's rank never
            // alters them. Example: a main country in "europe" gives a local order of world 1,
            // europe 1, the rest 3, and a world order of world 1, europe 2, southamerica 4 and so
            // on.
            localContinentsOrder = new HashMap<String, Integer>(LOCAL_CONTINENTS_ORDER);
            localContinentsOrder.put(localContinent, 1);

            worldContinentsOrder = new HashMap<String, Integer>(CONTINENTS_ORDER);
            worldContinentsOrder.put(localContinent, 2);
        } else {
            localContinentsOrder = new HashMap<String, Integer>(LOCAL_CONTINENTS_ORDER);
            worldContinentsOrder = new HashMap<String, Integer>(CONTINENTS_ORDER);
        }
    }

    public boolean isContinent(String continent) {
        if (continent == null) {
            return false;
        }
        final Map<String, List<String>> body = body();
        return body != null && body.containsKey(continent);
    }

    public boolean isLocalContinent(String continent) {
        if (continent == null) {
            return false;
        }
        return localContinent == null ? false : continent.equals(localContinent);
    }


    /**
     * A null or unknown continent gets 1000, so it sorts after every known continent.
     */
    Integer localOrder(String continent) {
        Integer order = continent==null ? null : localContinentsOrder.get(continent);
        return order == null ? 1000 : order;
    }

    Integer worldOrder(String continent) {
        Integer order = continent==null ? null : worldContinentsOrder.get(continent);
        return order == null ? 1000 : order;
    }

    void worldSortedContinents(List<String> continents) {
        // Sorts in place; Collections.sort is stable, so continents with equal rank keep their
        // input order.
        Collections.sort(continents, (lhs, rhs) -> worldOrder(lhs).compareTo(worldOrder(rhs)));
    }

    /**
     * Returns "world" for "world" itself, the code itself when it is a continent key, otherwise
     * the first continent in the map's key order whose list contains it; null when nothing
     * matches.
     */
    String continentForCountryCode(String countryCode) {
        String result = null;

        if (countryCode == null) {
            result = null;
        } else  if ("world".equals(countryCode)) {
            result = countryCode;
        } else {
            Map<String, List<String>> body = body();

            if (body != null) {
                for (String continentCode : body.keySet()) {
                    final List<String> countries = body.get(continentCode);
                    if (continentCode.equals(countryCode)) {
                        result = continentCode;
                        break;
                    } else if (countries != null && countries.contains(countryCode)) {
                        result = continentCode;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Countries with no continent collect under a null key, which HashMap accepts.
     */
    private Map<String, List<String>> groupByContinent(Collection<String> countries) {
        Map<String, List<String>> groupByContinent = new HashMap<>();

        for(String country: countries) {
            String continentForCountry = continentForCountryCode(country);
            List<String> list;
            if (groupByContinent.containsKey(continentForCountry)) {
                list = groupByContinent.get(continentForCountry);
            } else {
                list = new ArrayList<>();
                groupByContinent.put(continentForCountry, list);
            }
            if (list != null) list.add(country);
        }

        return groupByContinent;
    }

    public Pair<List<String>, List<List<String>>> sortAndGroupByContinent(Collection<String> countries, NamesI18nData namesI18nData) {
        final Map<String, List<String>> groupByContinent = groupByContinent(countries);

        final ArrayList<String> continents = new ArrayList<>(groupByContinent.keySet());
        // A null continent key ranks 1000 and so ends up last.
        worldSortedContinents(continents);

        List<List<String>> groupedCountries = new ArrayList<>();

        for(String continent: continents) {
            List<String> areas = groupByContinent.get(continent);
            // Each group is a fresh list from groupByContinent, so sorting it case-insensitively
            // by translated name leaves the cached continent lists untouched.
            if (areas != null) Collections.sort(areas, (area1, area2)->namesI18nData.translateArea(area1).compareToIgnoreCase(namesI18nData.translateArea(area2)));

            groupedCountries.add(areas);
        }

        // Example: if "nl" and "de" are listed under europe and "br" under southamerica,
        // {"nl","br","de"} gives (["europe","southamerica"], [[de, nl] ordered by translated name,
        // [br]]).
        return new Pair<List<String>, List<List<String>>>(continents, groupedCountries);
    }


}

/*
 * Maps each tid to the seasons it played in and lazily builds the inverse index from season to
 * tids. initData clears that index together with the cached data, so a reload starts with an empty
 * index.
 */
package nl.renmelix.data;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TeamsSeasonsInfo extends CachedData<String, List<String>> {

    private Map<String, Set<String>> teamIdsBySeason;

    public TeamsSeasonsInfo(String name) {
        super(name);
    }

    @Override
    public void initData() {
        super.initData();
        if (this.teamIdsBySeason != null) {
            this.teamIdsBySeason.clear();
        } else {
            this.teamIdsBySeason = new HashMap<>();
        }
    }

    public Set<String> teamIds() {
        return body().keySet();
    }

    public List<String> sidsByTid(String tid) {
        return body().get(tid);
    }

    /**
     * Returns an empty set before initData has run. Otherwise it returns the cached set itself, so
     * changing it changes the index. A season with no teams keeps an empty set and is rescanned
     * over all tids on each call.
     */
    public Set<String> teamTidsForSeason(String sid) {
        if (this.teamIdsBySeason == null) {
            return Collections.emptySet();
        }

        Set<String> teamTids = this.teamIdsBySeason.get(sid);
        if (teamTids == null) {
            teamTids = new TreeSet<>();
            this.teamIdsBySeason.put(sid, teamTids);
        }

        if (teamTids.isEmpty()) {
            for (String tid : teamIds()) {
                List<String> sids = sidsByTid(tid);

                if (sids != null && sids.contains(sid)) {
                    teamTids.add(tid);
                }
            }
        }

        return teamTids;
    }

    /**
     * Union of the given seasons in tid order; null or empty input gives an empty set.
     */
    public Set<String> teamTidsForSeasons(Collection<String> sids) {
        if (sids == null || sids.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> teamTids = new TreeSet<>();

        for (String sid : sids) {
            teamTids.addAll(teamTidsForSeason(sid));
        }

        return teamTids;
    }
}

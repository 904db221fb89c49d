/*
 * Cached ranking whose body maps names to maps of team data; only the "teams" entry is read here,
 * keyed by team.
 */
package nl.renmelix.data;

import java.util.Collections;
import java.util.Map;

public class RankingData extends CachedData<String, Map<String, Map<String, Object>>> {

	public RankingData(String cid) {
		super(cid);
	}

	public Map<String, Map<String, Object>> teams() {
		Map<String, Map<String, Object>> result = body().get("teams");
		return result == null ? Collections.<String, Map<String, Object>>emptyMap() : result;
	}

	/**
	 * Gives an empty map when the body has no "teams" entry, but null for a team key that is not
	 * in it.
	 */
	public Map<String, Object> getTeam(String team) {
		Map<String, Map<String, Object>> result = body().get("teams");
		return result == null ? Collections.<String, Object>emptyMap() : result.get(team);
	}
}

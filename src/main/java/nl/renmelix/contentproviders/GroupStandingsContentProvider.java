/*
 * Returns the rows for one group of a standings round, chosen by the keys in the group state.
 */
package nl.renmelix.contentproviders;

import java.util.List;
import java.util.Map;

import nl.renmelix.adapters.StandingsItemDataProvider;
import nl.renmelix.state.GroupState;

import org.apache.commons.lang3.ArrayUtils;

public class GroupStandingsContentProvider extends AbstractStandingsContentProvider implements ContentProvider<GroupState, List<StandingsItemDataProvider>> {

    @Override
    public List<StandingsItemDataProvider> getData(GroupState state, Object... params) {
        // The standings map is the first extra argument. With no arguments it is null, getData
        // returns an empty map, and this method returns null.
        Map standings = ArrayUtils.isEmpty(params)?null:(Map) params[0];
        Map<String, List<StandingsItemDataProvider>> map = super.getData(standings, state.cid, state.sid, state.roundKey);
        return map.get(state.groupKey);
    }

}

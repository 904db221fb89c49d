/*
 * Converts a list of member maps, passed as params[0], into ranking rows in the list's own order.
 * Missing score, rank and index become -1 and a missing "v" becomes 0. The row whose "_id" equals
 * state.myId() gets the self-ranking type. No params, or a null list, gives an empty result.
 */
package nl.renmelix.contentproviders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nl.renmelix.adapters.MemberRankingsRecycleAdapter;
import nl.renmelix.adapters.UserRankingItemDataProvider;
import nl.renmelix.state.PoolRankingsState;

import org.apache.commons.lang3.ArrayUtils;

public class TableRankingsContentProvider<C extends PoolRankingsState> implements ContentProvider<C, List<UserRankingItemDataProvider>> {

    public TableRankingsContentProvider() {
    }

    @Override
    public List<UserRankingItemDataProvider> getData(C state, Object... params) {
        List<UserRankingItemDataProvider> result = new ArrayList<>();

        // A null params[0] passes the cast unchanged and is caught by the null check below.
        List<Map<String,Object>> pool = ArrayUtils.isEmpty(params) ? Collections.<Map<String,Object>>emptyList() : (List<Map<String, Object>>) params[0];
        if(pool != null) {
            for (int i = 0; i < pool.size(); i++) {
                Map data = pool.get(i);
                String id = (String) data.get("_id");
                UserRankingItemDataProvider userItem = new UserRankingItemDataProvider();
                userItem.id = id;
                userItem.name = (String) data.get("nickname");
                userItem.imageUrl = (String) data.get("picture");
                // The uid comes from the state rather than from a fixed map key, so what it holds
                // depends on the PoolRankingsState type in use.
                userItem.uid = state.uidForUser(data);
                userItem.locale = (String) data.get("locale");
                Number scoreN = (Number) data.get("score");
                userItem.score = scoreN == null ? -1 : scoreN.intValue();
                Number rankN = (Number) data.get("rank");
                userItem.rank = rankN == null ? -1 : rankN.intValue();
                Number indexN = (Number) data.get("index");
                userItem.index = indexN == null ? -1 : indexN.intValue();
                Number vN = (Number) data.get("v");
                // A missing version defaults to 0, unlike the -1 used for the numeric fields
                // above.
                userItem.version = vN == null ? 0 : vN.intValue();
                // 1 marks the current user's own row, 0 any other user
                userItem.type = Objects.equals(userItem.id, state.myId()) ? MemberRankingsRecycleAdapter.TYPE_USER_RANKING_ME : MemberRankingsRecycleAdapter.TYPE_USER_RANKING;

                result.add(userItem);
            }
        }

        return result;
    }

}

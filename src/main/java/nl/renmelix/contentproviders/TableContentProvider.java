/*
 * Wraps the standings map built by AbstractStandingsContentProvider into one TYPE_TABLE row per
 * group, tagging each row with the state's cid, sid and roundKey.
 */
package nl.renmelix.contentproviders;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.renmelix.adapters.StandingsItemDataProvider;
import nl.renmelix.adapters.TableStandingsAdapter;
import nl.renmelix.state.TableState;

import org.apache.commons.lang3.ArrayUtils;

public class TableContentProvider extends AbstractStandingsContentProvider implements ContentProvider<TableState,List<TableStandingsAdapter.TableItemsDataProvider>> {

	@Override
	public List<TableStandingsAdapter.TableItemsDataProvider> getData(TableState state, Object... params)
	{
		// params[0] is the raw standings map, or null when no params are given. Row order follows
		// the iteration order of the returned map.
		Map<String, List<StandingsItemDataProvider>> data = super.getData(ArrayUtils.isEmpty(params) ? null : (Map) params[0], state.cid, state.sid, state.roundKey);

		List<TableStandingsAdapter.TableItemsDataProvider> result = new ArrayList<>();

		for (Map.Entry<String, List<StandingsItemDataProvider>> groupItems : data.entrySet())
		{
			TableStandingsAdapter.TableItemsDataProvider tableItems = new TableStandingsAdapter.TableItemsDataProvider(TableStandingsAdapter.TYPE_TABLE);
			tableItems.cid = state.cid;
			tableItems.sid = state.sid;
			tableItems.roundKey = state.roundKey;
			tableItems.groupKey = groupItems.getKey();
			tableItems.items = groupItems.getValue();
			result.add(tableItems);
		}

		return result;
	}
}

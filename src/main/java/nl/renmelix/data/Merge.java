/*
 * Applies an update message to previously decoded JSON-like data made of lists and maps. The root
 * instruction either replaces the data with a new value, keeps the old data, or patches it with a
 * list of instructions. Patching recurses: each instruction acts on one list index or map key, and
 * an "apply" instruction patches the old child with a nested instruction list. Results are built
 * in new containers copied from the old ones, and the old containers are not written to.
 */
package nl.renmelix.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Merge {

	public static Object merge(Object oldData, List<?> input) {

		// Only the root action is trimmed; nested actions are compared as given.
		String action = ((String) input.get(Index.ACTION.value())).trim();
		if (action.equals(Action.ROOT_NEW.value())) {
			return input.get(Index.NEW_VALUE.value());
		} else if (action.equals(Action.ROOT_DIFF.value())) {
			List<List<?>> instructions = (List<List<?>>) input.get(Index.DIFF_DIFF.value());
			// A diff without instructions leaves the old data as it was.
			if (instructions == null) return oldData;
			return patch(oldData, instructions);
		} else if (action.equals(Action.ROOT_EQUAL.value())) {
			return oldData;
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Marks removed list slots, so later instructions still use the original positions. On
	 * [a,b,c], removing 1 and replacing 2 with d gives [a,P,d], which the final pass turns into
	 * [a,d].
	 */
	private static final Object Placeholder = new Object();

	/**
	 * Only lists and maps can be patched; any other value, null included, throws.
	 */
	private static Object patch(Object object, List<List<?>> diffList) {
		if (object instanceof List) {
			return patch((List<?>) object, diffList);
		} else if (object instanceof Map) {
			return patch((Map) object, diffList);
		}
		throw new IllegalStateException();
	}

	private static List<Object> patch(List<?> oldList, List<List<?>> diffList) {
		List<Object> newList = new ArrayList<>(oldList);
		for (List<?> item: diffList) {
			String action = (String)item.get(Index.ACTION.value());
			if (action.equals(Action.ARRAY_APPLY.value())) {
				List<List<?>> diff = (List<List<?>>)item.get(Index.DIFF.value());
				int index = ((Number)item.get(Index.INDEX.value())).intValue();
				// The child is read from the old list, so the index refers to the original
				// positions, not to items added by earlier instructions.
				Object oldItem = oldList.get(index);
				Object value = patch(oldItem, diff);
				newList.set(index, value);
			} else if (action.equals(Action.ARRAY_ADD.value())) {
				Object value = item.get(Index.VALUE_ADD.value());
				newList.add(value);
			}  else if (action.equals(Action.ARRAY_REMOVE.value())) {
				int index = ((Number)item.get(Index.INDEX.value())).intValue();
				newList.set(index, Placeholder);
			} else if (action.equals(Action.ARRAY_REPLACE.value())) {
				int index = ((Number)item.get(Index.INDEX.value())).intValue();
				Object value = item.get(Index.VALUE_INDEX.value());
				newList.set(index, value);
			}
		}

		// Drops the placeholder slots, keeping the remaining items in order.
		ArrayList<Object> result = new ArrayList<>(newList.size());
		for (int index = 0; index < newList.size(); index++) {
			Object value = newList.get(index);
			if (value != Placeholder) result.add(value);
		}
		return result;
	}

	private static Map<String, Object> patch(Map<String, ?> oldMap, List<List<?>> diffList) {
		HashMap<String, Object> newMap = new HashMap<>(oldMap);
		for (List<?> item: diffList) {
			String action = (String)item.get(Index.ACTION.value());
			if (action.equals(Action.DICTIONARY_APPLY.value())) {
				List<List<?>> diff = (List<List<?>>)item.get(Index.DIFF.value());
				String name = item.get(Index.NAME.value()).toString();
				// Applies the nested diff to the old value for that name, so a set on the same
				// name earlier in this list is overwritten. The name is taken with toString, so
				// non-string keys also work.
				Object object = oldMap.get(name);
				Object value = patch(object, diff);
				newMap.put(name, value);
			} else if (action.equals(Action.DICTIONARY_SET.value())) {
				Object object = item.get(Index.VALUE_INDEX.value());
				String name = item.get(Index.NAME.value()).toString();
				newMap.put(name, object);
			} else if (action.equals(Action.DICTIONARY_UNSET.value())) {
				String name = item.get(Index.NAME.value()).toString();
				newMap.remove(name);
			}
		}
		return newMap;
	}
}

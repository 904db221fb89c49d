/*
 * Static generic helpers for lists, collections and map-of-list grouping. Most of them accept null
 * input and return null, -1 or do nothing. The returned sublists are views backed by the caller's
 * list.
 */
package nl.renmelix.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ListUtils {

    /**
     * Returns the first `page` items, unless the list ends within rowCount items past that point,
     * in which case it returns the whole list. With 50 items, page 20 and rowCount 10 the result
     * is items 0–19. With 25 items the result is all 25.
     */
    public static <T> List<T> firstRangeItems(List<T> items, int page, int rowCount) {

        int size = items.size();

        if (size > page + rowCount) {
            size = page;
        }

        size = Math.min(items.size(), size);

        return items.subList(0, size);

    }

    /**
     * A null list gives null. A longer list gives a subList view, so changes to it write through
     * to the original.
     */
    public static <T> List<T> trunc(List<T> items, int n) {

        List<T> result;

        if (items == null) {

            result = null;

        } else if (items.size() > n) {

            result = items.subList(0, n);

        } else {

            result = items;

        }
        return result;
    }

    /**
     * Removing first moves an existing equal element to the front instead of duplicating it.
     */
    public static <T> void insertHead(List<T> items, T item) {
        if (items == null) {
            return;
        }
        items.remove(item);
        items.add(0, item);
    }

    /**
     * Takes the first element in the collection's iteration order.
     */
    public static <T> T first(Collection<T> items) {

        T item = null;

        if (items != null && items.size() != 0) {
            item = items.iterator().next();
        }

        return item;
    }

    public static <T> T last(List<T> items) {

        T item = null;

        if (items != null && items.size() != 0) {
            item = items.get(items.size() - 1);
        }

        return item;
    }

    public static <T> void addNotEmpty(List<List<T>> allItems, List<T> items) {
        if (items != null && items.size() > 0) {
            allItems.add(items);
        }
    }

    public static <T> boolean isEmpty(Collection<T> items) {
        return items == null || items.size() == 0;
    }

    public static <T> ArrayList<T> singletonArrayList(T item) {
        ArrayList<T> list = new ArrayList<>(1);
        list.add(item);
        return list;
    }

    /**
     * A new list is created both when the key is absent and when it maps to null.
     */
    public static <T, S> void addToMapList(Map<T, List<S>> mapList, T key, S item) {

        List<S> list = null;

        if (mapList.containsKey(key)) {
            list = mapList.get(key);
        }

        if (list == null) {
            list = new ArrayList<>();
            mapList.put(key, list);
        }

        list.add(item);

    }

    public interface Predicate<T> {
        boolean test(T t);
    }

    /**
     * Returns the index of the first match, or -1 when nothing matches or the list is null.
     */
    public static <T> int indexOf(List<T> items, Predicate<T> predicate) {

        if (items != null) {

            for (int i = 0; i < items.size(); i++) {

                if (predicate.test(items.get(i))) {
                    return i;
                }

            }

        }

        return -1;

    }

}

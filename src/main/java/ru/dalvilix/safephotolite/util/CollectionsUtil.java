/*
 * Static helpers over collections and arrays: a null-tolerant emptiness test, filtering and index
 * search through a one-method Predicate, in-place sorting and joining into a string.
 */
package ru.dalvilix.safephotolite.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CollectionsUtil {

    public interface Predicate<T> {
        boolean apply(T item);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * A new list of the items the predicate accepts, in their order.
     */
    public static <T> List<T> filter(Collection<T> items, Predicate<T> predicate) {
        List<T> result = new ArrayList<>();
        // Unlike isEmpty, needs a non-null collection.
        for (T item : items) {
            if (predicate.apply(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * -1 when value is not in items.
     */
    public static int findPosOf(String value, String[] items) {
        for (int i = 0; i < items.length; i++) {
            // The first match wins, so with duplicates the lowest index is returned.
            if (items[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The caller picks the value returned when nothing matches, for example -1 or list size.
     */
    public static <T> int findPosOf(List<T> items, int notFound, Predicate<T> predicate) {
        for (int i = 0; i < items.size(); i++) {
            if (predicate.apply(items.get(i))) {
                return i;
            }
        }
        return notFound;
    }

    public static <T> void sort(List<T> items, Comparator<? super T> comparator) {
        // Sorts the given list in place; Collections.sort is stable, so equal items keep their
        // order.
        Collections.sort(items, comparator);
    }

    public static String join(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(separator);
            }
            // A null item is written as "null"; [1, 2, 3] with ", " gives "1, 2, 3", and an empty
            // collection gives "".
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }
}

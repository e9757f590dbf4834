/*
 * Null-tolerant helpers for collections and arrays. A null input counts as empty, contains nothing
 * and is left unchanged by reverse, so callers can skip their own null checks. The lists built
 * here are ArrayLists that the caller may change.
 */
package app.format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Null-safe helpers for lists.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static <T> boolean contains(Collection<T> collection, T item) {
        return collection != null && collection.contains(item);
    }

    public static <T> boolean contains(T[] array, T item) {
        // Arrays.asList views the array without copying it, and its contains matches a null item
        // against a null element.
        return array != null && Arrays.asList(array).contains(item);
    }

    /** The element of the list that equals the item, or null. */
    public static <T> T findEqual(Collection<T> collection, T item) {
        if (collection != null) {
            for (T element : collection) {
                // Null elements are skipped, so a null item is never found. The method returns the
                // list's own element, not the item passed in.
                if (element != null && element.equals(item)) {
                    return element;
                }
            }
        }
        return null;
    }

    public static <T> List<T> emptyList() {
        return new ArrayList<>();
    }

    /** A list that can be changed, holding the given items. */
    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    public static <T> void reverse(T[] array) {
        if (array != null) {
            // Reversing the Arrays.asList view reverses the array itself, in place.
            Collections.reverse(Arrays.asList(array));
        }
    }

    public static <T> void reverse(List<T> list) {
        if (list != null) {
            Collections.reverse(list);
        }
    }
}

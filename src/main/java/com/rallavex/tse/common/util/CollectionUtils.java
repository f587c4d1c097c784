/*
 * Small static helpers: emptiness checks that treat null as empty, and two list factories that
 * differ in whether the result can be changed.
 */
package com.rallavex.tse.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Null-safe checks on collections and maps.
 */
public class CollectionUtils {

    /**
     * isEmpty(null) is true and isNotEmpty(null) is false, so callers need no separate null check.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    /**
     * An immutable empty list.
     */
    public static <T> List<T> emptyList() {
        // Returns the shared immutable instance, so add or set on it throws
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    /**
     * A mutable list holding the one element.
     */
    public static <T> List<T> singletonList(T element) {
        // Unlike Collections.singletonList, the caller may add to or remove from this list; the
        // capacity of 1 grows as needed.
        List<T> list = new ArrayList<>(1);
        list.add(element);
        return list;
    }
}

/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.common.utils;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean containsAny(Collection<?> source, Collection<?> candidates) {
        return isNotEmpty(source) && isNotEmpty(candidates) && candidates.stream().anyMatch(source::contains);
    }
}

package com.rallavex.tse.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Mapping and grouping helpers. A null or empty input gives an empty result.
 */
public class StreamUtils {

    /**
     * Keys each element; a later element with the same key replaces the earlier one.
     */
    public static <T, K> Map<K, T> toMap(Collection<T> collection, Function<T, K> keyMapper) {
        Map<K, T> map = new HashMap<>();
        if (CollectionUtils.isEmpty(collection)) {
            return map;
        }
        for (T element : collection) {
            map.put(keyMapper.apply(element), element);
        }
        return map;
    }

    public static <T, R> List<R> toList(Collection<T> collection, Function<T, R> mapper) {
        List<R> list = new ArrayList<>();
        if (CollectionUtils.isEmpty(collection)) {
            return list;
        }
        for (T element : collection) {
            list.add(mapper.apply(element));
        }
        return list;
    }

    /**
     * Groups the elements by key, keeping their order within each group.
     */
    public static <T, K> Map<K, List<T>> groupingByMap(Collection<T> collection, Function<T, K> keyMapper) {
        Map<K, List<T>> map = new HashMap<>();
        if (CollectionUtils.isEmpty(collection)) {
            return map;
        }
        for (T element : collection) {
            map.computeIfAbsent(keyMapper.apply(element), k -> new ArrayList<>()).add(element);
        }
        return map;
    }
}

package com.norlelio.commons.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;

/**
 * CollectionUtils builds mutable, ordered lists and maps.
 */
public class CollectionUtils {

    /**
     * Builds a mutable list of the given items.
     * @param <T> the item type.
     * @param items the items.
     * @return a new ArrayList.
     */
    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Builds a mutable, ordered map from alternating keys and values.
     * @param <K> the key type.
     * @param <V> the value type.
     * @param keyValuePairs key1, value1, key2, value2...
     * @return a new LinkedHashMap.
     */
    @SuppressWarnings("unchecked")
    public static <K,V> Map<K,V> mapOf(Object... keyValuePairs) {
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("mapOf needs an even number of arguments (key, value pairs).");
        }
        Map<K,V> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            map.put((K) keyValuePairs[i], (V) keyValuePairs[i + 1]);
        }
        return map;
    }

    /**
     * Collects a stream into a LinkedHashMap, keeping the stream order. Unlike
     * Collectors.toMap, values may be null; a repeated key keeps its last value.
     * @param <T> the stream element type.
     * @param <K> the key type.
     * @param <U> the value type.
     * @param keyMapper gives the key of an element.
     * @param valueMapper gives the value of an element.
     * @return the collector.
     */
    public static <T,K,U> Collector<T,?,LinkedHashMap<K,U>> toLinkedHashMap(
            Function<? super T,? extends K> keyMapper, Function<? super T,? extends U> valueMapper) {
        return Collector.of(
            LinkedHashMap::new,
            (map, element) -> map.put(keyMapper.apply(element), valueMapper.apply(element)),
            (left, right) -> {
                left.putAll(right);
                return left;
            });
    }
}

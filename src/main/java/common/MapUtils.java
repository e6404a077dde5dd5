package common;

import java.util.Map;

public abstract class MapUtils {
    /**
     * The value stored under key, or null when there is none.
     */
    public static <K, V> V getValue(Map<K, V> map, K key) {
        return map.get(key);
    }
}

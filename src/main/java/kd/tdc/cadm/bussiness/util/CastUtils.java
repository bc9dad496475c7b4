/*
 * Converts loosely typed values by unchecked casts, returning an empty map, an empty set or a
 * per-type default instead of null.
 */
package kd.tdc.cadm.bussiness.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * @description:类型转换工具
 */
public class CastUtils {

    /**
     * 回调数据转为 Map；不是 Map（含 null）时为空 Map
     */
    public static <K> Map<K, Object> castMap(Object obj, Class<K> keyClass) {
        // A Map argument comes back as the same instance, so changes reach the caller's data;
        // anything else gives a new empty HashMap.
        return obj instanceof Map ? (Map<K, Object>) obj : new HashMap<>();
    }

    /**
     * 集合数据转为 Set，元素原样保留；null 时为空 Set
     */
    public static <T> Set<T> castSet(Object obj, Class<T> elemClass) {
        // Copies into a new HashSet, so duplicates collapse and later changes leave the source
        // alone. A value that is not a Collection throws ClassCastException.
        return obj == null ? new HashSet<>() : new HashSet<>((java.util.Collection<T>) obj);
    }

    /**
     * 值为 null 时取该类型的默认值：Long 0、Integer 0、String ""、BigDecimal 0、Boolean false
     */
    public static <T> T setDefaultValueIfNullObject(Object value, Class<T> type) {
        if (value != null) {
            return (T) value;
        }
        // Types outside the five listed return null, for example Date.class. A non-null value is
        // returned as is, with no check of its type.
        Map<Class<?>, Object> defaults = new HashMap<>(8);
        defaults.put(Long.class, 0L);
        defaults.put(Integer.class, 0);
        defaults.put(String.class, "");
        defaults.put(BigDecimal.class, BigDecimal.ZERO);
        defaults.put(Boolean.class, Boolean.FALSE);
        return (T) defaults.get(type);
    }
}

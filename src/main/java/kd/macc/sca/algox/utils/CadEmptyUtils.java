/*
 * Null-or-empty checks for collections, maps, Long ids, strings and arrays. Base-data references
 * count as empty when they are 0, or "0" once trimmed, so unfilled references and null behave
 * alike for callers.
 */
package kd.macc.sca.algox.utils;

import java.util.Collection;
import java.util.Map;

/**
 * 判空工具
 */
public class CadEmptyUtils {

    /**
     * 集合为空或没有元素
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * 映射为空或没有元素
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * 长整型为空或为0（基础资料引用未填时为0）
     */
    public static boolean isEmpty(Long value) {
        // Overload resolution picks this method for Long arguments, so callers passing an id get
        // the 0-means-empty rule rather than the plain null check on Object.
        return value == null || value.longValue() == 0L;
    }

    /**
     * 字符串为空或只有空白；基础资料引用按字符串取出时，未填为"0"，也视为空
     */
    public static boolean isEmpty(String value) {
        if (value == null) {
            return true;
        }
        String trimValue = value.trim();
        // Trimming first means whitespace-only strings and a padded " 0 " are both empty.
        return trimValue.isEmpty() || "0".equals(trimValue);
    }

    /**
     * 数组为空或长度为0
     */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * 对象为空
     */
    public static boolean isEmpty(Object value) {
        return value == null;
    }
}

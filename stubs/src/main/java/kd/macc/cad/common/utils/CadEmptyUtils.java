/*
 * 成本数据应用（cad）公共库的替代：判空工具。Long 的 null 或 0 视为空。
 */
package kd.macc.cad.common.utils;

import java.util.Collection;
import java.util.Map;

public final class CadEmptyUtils {

    /** null 或 0 */
    public static boolean isEmpty(Long value) {
        return value == null || value.longValue() == 0L;
    }

    /** null 或空白 */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }
}

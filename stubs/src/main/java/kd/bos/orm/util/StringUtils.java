/*
 * 平台替身：字符串工具（kd.bos.orm.util）。
 */
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

/*
 * 平台替身：字符串工具（kd.bos.orm.util），与 kd.bos.dataentity.utils.StringUtils 相同。
 */
package kd.bos.orm.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}

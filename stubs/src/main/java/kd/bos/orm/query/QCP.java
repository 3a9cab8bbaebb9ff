/*
 * 平台替身：QFilter 的比较符常量。
 */
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
}

/*
 * 平台替身：语言。只有一种（简体中文）。
 */
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}

/*
 * 平台替身：多语言资源。此处不做翻译，原样返回传入的文本。
 */
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Returns text untranslated and ignores resId; the platform looks up a localized string by
     * resId.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }

    public static String LoadKDString(String text, String resId) {
        return text;
    }
}

/*
 * 平台替身：日志工厂，日志写到标准错误。
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}

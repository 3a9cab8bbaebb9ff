package kd.macc.sca.algox.utils;

import kd.bos.logging.Log;

/**
 * 日志工具：按本次计算的唯一标识（计算报告id）标记日志
 */
public class LogUtils {

    /**
     * 输出带唯一标识的info日志
     *
     * @param uniqueKey 本次计算的唯一标识
     * @param logger    日志对象
     * @param msg       日志内容
     */
    public static void logInfo(String uniqueKey, Log logger, String msg) {
        logger.info("[" + uniqueKey + "] " + msg);
    }
}

/*
 * 成本数据应用（cad）公共库的替代：耗时计算。
 */
package kd.macc.cad.common.utils;

import java.util.Date;

public final class TimeUtils {

    private TimeUtils() {
    }

    /** 两个时间之间经过的整秒数，永不为 null；缺少任一时间或倒序时为 0 */
    public static Long getSecondTime(Date start, Date end) {
        if (start == null || end == null) {
            return 0L;
        }
        long millis = end.getTime() - start.getTime();
        return millis <= 0 ? 0L : millis / 1000L;
    }
}

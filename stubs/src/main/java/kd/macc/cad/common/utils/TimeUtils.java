/*
 * 成本数据应用（cad）公共库的替代：耗时计算。
 */
package kd.macc.cad.common.utils;

import java.util.Date;

public final class TimeUtils {

    /** 两个时间之间经过的整秒数，永不为 null；缺少开始时间时为 0 */
    public static Long getSecondTime(Date start, Date end) {
        return start == null ? 0L : (end.getTime() - start.getTime()) / 1000L;
    }
}

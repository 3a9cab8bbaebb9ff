/*
 * 成本数据应用（cad）公共库的替代：日期工具（本月第一天零点、本月最后一天 23:59:59）。
 */
package kd.macc.cad.common.utils;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

    /** 本月第一天 00:00:00.000 */
    public static Date getThisMonthFirstDay() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** 本月最后一天 23:59:59.999 */
    public static Date getThisMonthEndDay() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }
}

/*
 * Time helpers: elapsed seconds or milliseconds between two dates, the earlier of now and a period
 * end date, and a fixed far-future default expiry date.
 */
package kd.macc.sca.algox.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 时间工具
 */
public class TimeUtils {

    /**
     * 默认失效日期：2999-12-31
     */
    private static final long DEFAULT_EXP_DATE;

    static {
        Calendar cal = Calendar.getInstance();
        // clear() resets every field, time of day included, so the constant is midnight at the
        // start of that day in the JVM default time zone.
        cal.clear();
        cal.set(2999, Calendar.DECEMBER, 31);
        DEFAULT_EXP_DATE = cal.getTimeInMillis();
    }

    /**
     * 两个时间之间的秒数，开始时间为空时为0
     */
    public static Long getSecond(Date start, Date end) {
        // Integer division truncates, so 1999 ms gives 1 second and a negative span rounds toward
        // zero.
        return getMilliSecond(start, end) / 1000;
    }

    /**
     * 两个时间之间的毫秒数，开始时间为空时为0
     */
    public static Long getMilliSecond(Date start, Date end) {
        if (start == null) {
            return 0L;
        }
        return end.getTime() - start.getTime();
    }

    /**
     * 业务日期：当前日期与期间结束日期取早者
     */
    public static Object compareToEndDate(Date endDate) {
        Date now = new Date();
        if (endDate == null || now.before(endDate)) {
            return now;
        }
        return endDate;
    }

    /**
     * 默认失效日期
     */
    public static Date getDeFaultExpDate() {
        return new Date(DEFAULT_EXP_DATE);
    }
}

/*
 * Reads accounting periods for two purposes: a period's begin and end dates, and the previous
 * period of the same period type. Both public methods load the period through loadPeriod and
 * return null when it does not exist.
 */
package kd.macc.sca.algox.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计期间（bd_period）辅助类
 */
public class PeriodHelper {

    private static final String ENTITY_PERIOD = "bd_period";

    /**
     * 获取期间的开始日期和结束日期
     *
     * @param periodId 期间id
     * @return {开始日期, 结束日期}；期间不存在时返回 null
     */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        DynamicObject period = loadPeriod(periodId);
        if (period == null) {
            return null;
        }
        return new Date[]{period.getDate("begindate"), period.getDate("enddate")};
    }

    /**
     * 获取上一期间：同一期间类型下，结束日期早于本期开始日期的最近一个期间
     *
     * @param periodId 期间id
     * @return 上一期间id；没有上一期间时返回 null
     */
    public static Long getPrePeriodId(Long periodId) {
        DynamicObject period = loadPeriod(periodId);
        // Without a begin date there is nothing to compare against, so no previous period is
        // returned.
        if (period == null || period.getDate("begindate") == null) {
            return null;
        }
        // Candidates are periods of the same type that end before this one begins, sorted by end
        // date descending, so the first is the nearest earlier period. A period that overlaps this
        // one is never chosen.
        QFilter filter = new QFilter("enddate", "<", period.getDate("begindate"));
        filter.and("periodtype", "=", period.getLong("periodtype"));
        DynamicObjectCollection prePeriods = QueryServiceHelper.query(ENTITY_PERIOD, "id,begindate,enddate",
                filter.toArray(), "enddate desc");
        if (prePeriods.isEmpty()) {
            return null;
        }
        return prePeriods.get(0).getLong("id");
    }

    private static DynamicObject loadPeriod(Long periodId) {
        return QueryServiceHelper.queryOne(ENTITY_PERIOD, "id,begindate,enddate,periodtype",
                new QFilter("id", "=", periodId).toArray());
    }
}

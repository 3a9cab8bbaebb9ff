/*
 * Checks that, with the concurrency switch on, the unabsorbed manufacturing fee of out-of-range
 * object 501 comes out of MfgUnAbsorbFeeCalcTaskAction, and that a second switch makes that action
 * return without writing anything. Both tests seed PeriodEndCalcTest's period-end rows plus object
 * 501's prior-period rows. They read results back through Scenario.rows.
 */
package kd.macc.sca.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.macc.sca.mservice.costcalc.action.task.MfgUnAbsorbFeeCalcTaskAction;

/**
 * 范围外成本对象的未吸收费用：后台参数 isMfgUnAbsorbConcurrency 为 1 时在调度任务 MfgUnAbsorbFeeCalcTaskAction 中分批计算
 * <p>
 * 场景同 PeriodEndCalcTest：只算对象500，对象501 上期末未吸收12、本期分配费用180，期初加本期 192 全部转差异。
 */
class MfgUnAbsorbFeeTaskTest {

    /**
     * Columns are type, sub-element, opening, current, closing and difference amount. Opening 12
     * plus current 180 gives 192; closing stays 0, so all 192 goes to difference, both on the
     * sub-element 81 row (type 1) and on the sub-element 0 row (type 5).
     */
    private static final List<String> ENTRIES_501 = List.of("1|81|12|180|0|192", "5|0|12|180|0|192");

    /**
     * Puts PRIOR_PERIOD_501 ahead of the test's own statements, and PeriodEndCalcTest.load then
     * puts PERIOD_END ahead of both, so the extra statements run last and can override earlier
     * rows.
     */
    private static String[] withPriorPeriod501(String... extraSql) {
        return Stream.concat(Stream.of(PeriodEndCalcTest.PRIOR_PERIOD_501), Stream.of(extraSql)).toArray(String[]::new);
    }

    private static List<String> bills501() {
        // Gives one row for each pairing of an unabsorbed-difference entry of object 501 with a
        // manufacturing-fee entry of the same object: cost center, difference total, sub-element,
        // entry amount and total produced, for example 41|192|81|192|180.
        return Scenario.rows("select d.fcostcenterid, d.fdifftotal, e.fsubelementid, e.famount, m.ftotalproduce"
                + " from t_sca_unabsorbdiff d join t_sca_unabsorbdiffentry e on e.fid = d.fid"
                + " join t_sca_totalmfgfee t on t.fcostobjectid = d.fcostobjectid join t_sca_totalmfgfeeentry m on m.fid = t.fid"
                + " where d.fcostobjectid = 501");
    }

    @Test
    void outOfRangeObjectGetsItsUnabsorbedFeeInScheduledTask() throws Exception {
        PeriodEndCalcTest.load(withPriorPeriod501("INSERT INTO t_cad_bgparam (fid, fparamkey, fparamvalue)"
                + " VALUES (990, 'isMfgUnAbsorbConcurrency', '1')"));

        assertEquals("4", PeriodEndCalcTest.periodEndCalc(500L).getStatus());
        assertEquals(ENTRIES_501, PeriodEndCalcTest.unabsorbEntries(501L));
        assertEquals(List.of("41|192|81|192|180"), bills501());
        // Exactly one scheduled-task row, in status COMPLETED, shows that object 501's share went
        // through the task.
        assertEquals(List.of("COMPLETED"), Scenario.rows("select fstatus from t_sch_task"));
    }

    /** 调度器给任务的参数：一批范围外对象501，本期已有业务状态B 的计算结果单881 */
    @Test
    void skipParameterMakesTheTaskReturnAtOnce() throws Exception {
        PeriodEndCalcTest.load(withPriorPeriod501("INSERT INTO t_sca_calcresult (fid, fbillno, forgid, fcostaccountid, fperiodid, fcostobjectid,"
                        + " fcostcenterid, fcurrencyid, fbizdate, fbillstatus, fbizstatus)"
                        + " VALUES (881, 'NO.881', 100, 30, 202612, 501, 41, 1, '2026-12-31', 'A', 'B')",
                "INSERT INTO t_cad_bgparam (fid, fparamkey, fparamvalue) VALUES (991, 'skipMfgUnAbsorbFeeTask', '1')"));
        Map<String, Object> params = new HashMap<>();
        params.put("param", "{\"inputArgs\":{\"orgId\":100,\"costAccountId\":30,\"periodId\":202612,\"prePeriodId\":202611,"
                + "\"currencyId\":1,\"manuOrgId\":101,\"calc\":true},\"costObjectIdList\":[501],\"taskType\":\"PeriodEndCalc\"}");
        // The expire list is empty, and elementDetails maps sub-elements 80 and 81 to 70 and 71,
        // the same element pairs the seeded entry rows use.
        params.put("expireObjectIds", "[]");
        params.put("elementDetails", "{\"80\":70,\"81\":71}");
        params.put("batchInfo", "1/1");

        // With skipMfgUnAbsorbFeeTask set, no unabsorbed entry on result 881, no difference bill
        // and no fee bill may exist after the call.
        new MfgUnAbsorbFeeCalcTaskAction().execute(RequestContext.get(), params);
        assertTrue(Scenario.rows("select fid from t_sca_unabsorbentry where fid = 881"
                + " union all select fid from t_sca_unabsorbdiff union all select fid from t_sca_totalmfgfee").isEmpty());

        // 去掉参数，同一批参数照常计算
        DB.execute(DBRoute.of("cal"), "DELETE FROM t_cad_bgparam");
        // The same params map is passed again, so the second run gets exactly the first run's
        // input and differs only by the removed switch.
        new MfgUnAbsorbFeeCalcTaskAction().execute(RequestContext.get(), params);
        assertEquals(ENTRIES_501, PeriodEndCalcTest.unabsorbEntries(501L));
        assertEquals(List.of("41|192|81|192|180"), bills501());
    }
}

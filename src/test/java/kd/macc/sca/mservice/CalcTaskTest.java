/*
 * Covers batched calculation in parallel mode, where each batch runs as a CalcTaskAction task.
 * TWO_MANU_ORGS moves object 501 and its bills to org 102 and turns on parallel finish
 * calculation. The parallel runs must reproduce the sequential figures and mark every task
 * COMPLETED. CalcTaskAction is also run directly from a param string, both for a good batch and
 * for failing ones.
 */
package kd.macc.sca.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.common.collect.Sets;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.CostCalcResult;
import kd.macc.sca.mservice.costcalc.CostCalcEngine;
import kd.macc.sca.mservice.costcalc.action.task.CalcTaskAction;

/**
 * 分批计算的调度任务（并行模式）：每批一个 CalcTaskAction 任务
 */
class CalcTaskTest {

    /** 对象501 改属生产组织102：按两个生产组织分成两批；完工结算走并行模式 */
    static final String[] TWO_MANU_ORGS = {
        "UPDATE t_cad_costobject SET fmanuorgid = 102 WHERE fid = 501",
        "UPDATE t_cad_plannedoutputbill SET fmanuorgid = 102 WHERE fid = 741",
        "UPDATE t_cad_factnedoutputbill SET fmanuorgid = 102 WHERE fid = 751",
        "UPDATE t_sca_matalloc SET fmanuorgid = 102 WHERE fid = 601",
        "INSERT INTO t_cad_bgparam (fid, fparamkey, fparamvalue) VALUES (1601, 'scaFinishParallel', '1')"};

    /** 一批（对象500）的任务参数 */
    static String param(long calcReportId) {
        // The param carries the whole run's inputArgs (objects 500 and 501), but costObjectIdList
        // limits the batch to 500. calcReportId is spliced in, so a test can pass 999 to make the
        // batch fail.
        return "{\"inputArgs\":{\"orgId\":100,\"costAccountId\":30,\"periodId\":202612,\"prePeriodId\":202611,\"currencyId\":1,"
                + "\"costTypeId\":20,\"costObjectIds\":[500,501],\"manuOrgId\":101,\"startDate\":\"2026-12-01 00:00:00\","
                + "\"endDate\":\"2026-12-31 23:59:59\",\"calcReportId\":" + calcReportId + ",\"calc\":true,\"checkWay\":1,"
                + "\"minDiffRate\":-0.1,\"maxDiffRate\":0.1,\"matCalType\":\"3\",\"mfgCalType\":\"4\",\"appNum\":\"sca\"},"
                + "\"costObjectIdList\":[500],\"taskType\":\"FinishCalc\",\"currBatchSeq\":1,\"batchCount\":1,\"batchProcess\":89}";
    }

    static CostCalcResult parallelFinishCalc() {
        CostCalcArgs args = FinishCalcTest.args(500L, 501L);
        // Passing both orgs splits the objects into one batch per org.
        args.setManuOrgIds(Sets.newHashSet(101L, 102L));
        return new CostCalcEngine().finishCalc(args);
    }

    @Test
    void parallelFinishCalcRunsOneTaskPerBatchAndWritesTheSequentialResults() throws Exception {
        Scenario.load(TWO_MANU_ORGS);
        CostCalcResult result = parallelFinishCalc();

        assertTrue(result.isAllSuccess());
        // There is one scheduled task per batch.
        assertEquals(List.of("COMPLETED", "COMPLETED"), Scenario.rows("select fstatus from t_sch_task"));
        // 与顺序计算相同：投入 = 材料 + 费用，完工 = 完工数量 × 标准单位成本
        assertEquals(List.of("500|1200|960|240", "501|750|725|25"), Scenario.rows(
                "select r.fcostobjectid, e.fpdcurramount, e.fpdcompanount, e.fpdendamount from t_sca_calcresult r"
                        + " join t_sca_calcresultentry e on e.fid = r.fid where e.fdatatype = '98' order by 1"));
        // The rate is difference over standard: 240/960 = 0.25 and 25/725 ≈ 0.0345, the same as in
        // the sequential FinishCalcTest.
        assertEquals(List.of("500|1200|960|0.25", "501|750|725|0.0345"), Scenario.rows(
                "select fcostobjectid, fabsorbamount, fstdamount, fdiffrate from t_sca_costconfirm order by 1"));
        // Progress reaches 100 only once both batches have finished.
        assertEquals(List.of("100"), Scenario.rows("select fprogress from t_sca_taskrecord"));
        // One successful object in each of cost centers 40 and 41.
        assertEquals(Map.of(40L, 1, 41L, 1), result.getSuccessCoCounts());
    }

    @Test
    void parallelPeriodEndCalcSplitsTheResidualByQuantityAsTheSequentialRun() throws Exception {
        // Copies the shared array, so adding the period-end rows does not alter TWO_MANU_ORGS.
        List<String> sql = new ArrayList<>(List.of(TWO_MANU_ORGS));
        sql.add("INSERT INTO t_cad_bgparam (fid, fparamkey, fparamvalue) VALUES (1602, 'scaPeriodEndParallel', '1')");
        // Sets allocation standard '1' for cost centers 40 and 41; the expected split below is by
        // quantity.
        sql.add("INSERT INTO t_sca_proallocstd (fid, forgid, fcostaccountid, fcostcenterid, fsubelementid, fallocstd)"
                + " VALUES (1611, 100, 30, 40, 0, '1'), (1612, 100, 30, 41, 0, '1')");
        Scenario.load(sql.toArray(new String[0]));
        CostCalcArgs args = FinishCalcTest.args(500L, 501L);
        args.setManuOrgIds(Sets.newHashSet(101L, 102L));
        CostCalcResult result = new CostCalcEngine().periodEndCalc(args);

        assertTrue(result.isAllSuccess());
        assertEquals(List.of("COMPLETED", "COMPLETED"), Scenario.rows("select fstatus from t_sch_task"));
        // 按数量：差异 = (投入 - 完工) × 完工数量 / (在产数量 + 完工数量)；500：240 × 8/10 = 192，501 无在产，全部 25 入差异
        assertEquals(List.of("500|960|48|192", "501|725|0|25"), Scenario.rows(
                "select r.fcostobjectid, e.fpdcompanount, e.fpdendamount, e.fdiff from t_sca_calcresult r"
                        + " join t_sca_calcresultentry e on e.fid = r.fid where e.fdatatype = '99' order by 1"));
        // The record ends with status 4 at progress 100, as in the finish run.
        assertEquals(List.of("4|100"), Scenario.rows("select fstatus, fprogress from t_sca_taskrecord"));
    }

    @Test
    void calcTaskRunsOneBatchFromItsParam() throws Exception {
        Scenario.load();
        // Runs one batch directly with report 1690, bypassing the scheduler.
        new CalcTaskAction().execute(RequestContext.get(), Map.of("param", param(1690L)));

        // Only object 500 gets sub-element rows, because costObjectIdList names only 500 even
        // though inputArgs lists 501 too.
        assertEquals(List.of("500|80|1000|800", "500|81|200|160"), Scenario.rows(
                "select r.fcostobjectid, e.fsubelementid, e.fpdcurramount, e.fpdcompanount from t_sca_calcresult r"
                        + " join t_sca_calcresultentry e on e.fid = r.fid where e.fdatatype = '2' order by 2"));
        assertEquals(List.of("500|240"), Scenario.rows("select fcostobjectid, fdiff from t_sca_costconfirm"));
        // The out-of-range rate 0.25 is written as an exception entry of report 1690, the id taken
        // from the param.
        assertEquals(List.of("1690|500|0.25"), Scenario.rows("select fid, fcostobjectid, fdifferentratio from t_sca_calcreportexpentry"));
    }

    @Test
    void aFailingBatchIsMarkedFailedAndFailsTheRun() throws Exception {
        // 计算报告不存在：批次抛出
        Scenario.load();
        assertThrows(KDBizException.class,
                () -> new CalcTaskAction().execute(RequestContext.get(), Map.of("param", param(999L))));

        // 对象501 的完工入库行没有数量：第二批抛出，任务记为 FAILED，整次计算以失败结束而不是一直等
        List<String> sql = new ArrayList<>(List.of(TWO_MANU_ORGS));
        sql.add("UPDATE t_cad_factnedoutputbillentry SET fqty = NULL WHERE fentryid = 7511");
        Scenario.load(sql.toArray(new String[0]));
        CostCalcResult result = parallelFinishCalc();
        assertFalse(result.isAllSuccess());
        // Ordering by status keeps COMPLETED before FAILED whichever batch finished first.
        assertEquals(List.of("COMPLETED", "FAILED"), Scenario.rows("select fstatus from t_sch_task order by fstatus"));
        // The failed sub-entry (substatus 3) records the generic task failure text.
        assertEquals(List.of("完工成本计算task，PartitionTaskService.execute failed。"),
                Scenario.rows("select fdetail from t_sca_taskrecordentry where fsubstatus = '3'"));
    }
}

/*
 * Covers the sequential finish calculation over the Scenario data. It settles objects at standard
 * and writes results, confirmations, report exception entries and task record entries. The tests
 * follow the difference-rate band, reload a task record mid-life, use a completion bill shared by
 * two objects, and build on last period's totals. A missing cost account must fail the run without
 * throwing. args is also used by the other test classes.
 */
package kd.macc.sca.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.common.collect.Sets;

import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.CostCalcResult;
import kd.macc.sca.mservice.costcalc.CostCalcContext;
import kd.macc.sca.mservice.costcalc.CostCalcEngine;
import kd.macc.sca.mservice.costcalc.TaskRecorder;

/**
 * 完工产品结算
 */
class FinishCalcTest {

    /**
     * The shared builder: cost account 30, the given objects, and a difference-rate band of -0.1
     * to 0.1.
     */
    static CostCalcArgs args(Long... costObjectIds) {
        CostCalcArgs args = new CostCalcArgs();
        args.setCostAccountId(30L);
        args.setCostObjectIds(Sets.newHashSet(costObjectIds));
        args.setMinDiffRate(new BigDecimal("-0.1"));
        args.setMaxDiffRate(new BigDecimal("0.1"));
        return args;
    }

    @Test
    void settlesEachCostObjectAtStandardAndConfirmsTheCost() throws Exception {
        Scenario.load();
        CostCalcResult result = new CostCalcEngine().finishCalc(args(500L, 501L));

        assertTrue(result.isAllSuccess());
        // One calculation result and one confirmation per object.
        assertEquals(2, result.getCalcResultIds().size());
        assertEquals(2, result.getCostConfirmIds().size());
        // 合计行：本期投入 = 吸收的材料与费用，本期完工 = 完工数量 × 标准单位成本，期末在产 = 期初 + 投入 - 完工
        assertEquals(List.of("500|1200|960|240|0", "501|750|725|25|0"), Scenario.rows(
                "select r.fcostobjectid, e.fpdcurramount, e.fpdcompanount, e.fpdendamount, e.fdiff from t_sca_calcresult r"
                        + " join t_sca_calcresultentry e on e.fid = r.fid where e.fdatatype = '98' order by r.fcostobjectid"));
        // 分项：材料按实际分项（对象500）或标准分项（对象501），费用按吸收额
        assertEquals(List.of("500|80|1000|800", "500|81|200|160", "501|80|600|600", "501|81|150|125"), Scenario.rows(
                "select r.fcostobjectid, e.fsubelementid, e.fpdcurramount, e.fpdcompanount from t_sca_calcresult r"
                        + " join t_sca_calcresultentry e on e.fid = r.fid where e.fdatatype = '2' order by 1, 2"));
        // 差异率超出上下限的对象500 不自动确认
        assertEquals(List.of("500|1200|960|240|0.25|A", "501|750|725|25|0.0345|B"), Scenario.rows(
                "select fcostobjectid, fabsorbamount, fstdamount, fdiff, fdiffrate, fbizstatus from t_sca_costconfirm order by 1"));
        // 差异率超出上下限（-0.1～0.1）的对象500 记入计算报告的异常分录
        assertEquals(List.of(result.getCalcReportId() + "|500|0.25"),
                Scenario.rows("select fid, fcostobjectid, fdifferentratio from t_sca_calcreportexpentry"));
    }

    /** 重新加载任务记录后，运行中新增的子任务（计算后数据检查）仍按分录id更新状态 */
    @Test
    void aReloadedTaskRecordStillUpdatesTheSubTaskAddedDuringTheRun() throws Exception {
        Scenario.load();
        CostCalcArgs args = args(500L, 501L);
        new CostCalcEngine().finishCalc(args);
        // Picks the sub-task entry added during the run, recognized by detail config 0.
        Long entryId = Long.valueOf(Scenario.rows("select fentryid from t_sca_taskrecordentry where fdetailconfig = 0").get(0));

        CostCalcContext context = new CostCalcContext();
        context.setInputArgs(args);
        TaskRecorder recorder = new TaskRecorder();
        // Builds a fresh context and recorder from the same args, so the record written by the
        // finished run is loaded rather than kept in memory.
        recorder.loadOrCreateTaskRecord(context);
        // Updating by entry id must reach the row, which shows the reloaded record includes the
        // entry added during the run.
        recorder.upateTaskRecordDetail(entryId, "7", "出错", null);
        assertEquals(List.of("7"), Scenario.rows("select fsubstatus from t_sca_taskrecordentry where fentryid = " + entryId));
    }

    @Test
    void completionBillOfTwoCostObjectsMatchesEachObjectsCompletedStandard() throws Exception {
        Scenario.load("UPDATE t_cad_factnedoutputbillentry SET fid = 750, fseq = 2 WHERE fentryid = 7511");
        new CostCalcEngine().finishCalc(args(500L, 501L));

        // No check detail naming that bill is written, so splitting the bill per object still
        // matches each object's completed standard.
        assertEquals(List.of(), Scenario.rows("select fcheckdetail from t_sca_checkdetailentry where fcheckdetail like '%完工产量归集单%'"));
    }

    /** 对象501 上期汇总行：累计完工数量4，累计标准数量3 */
    @Test
    void totalRowAddsTheCompletedQuantityToLastPeriodsTotalAndStandardQuantities() throws Exception {
        Scenario.load("INSERT INTO t_sca_calcresult (fid, fbillno, forgid, fcostaccountid, fperiodid, fcostobjectid, fcostcenterid, fcurrencyid,"
                        + " fbizdate, fbillstatus, fbizstatus) VALUES (880, 'NO.880', 100, 30, 202611, 501, 41, 1, '2026-11-30', 'A', 'A')",
                "INSERT INTO t_sca_calcresultentry (fentryid, fid, fseq, fdatatype, fcaltype, fcostobjectid, fproducttype, ftotalqty, fstdqty)"
                        + " VALUES (8801, 880, 1, '98', '5', 501, 'C', 4, 3)");
        new CostCalcEngine().finishCalc(args(501L));

        // The current completed quantity is added to both of last period's figures: 4+5 = 9 and
        // 3+5 = 8.
        assertEquals(List.of("9|8"), Scenario.rows("select e.ftotalqty, e.fstdqty from t_sca_calcresult r join t_sca_calcresultentry e"
                + " on e.fid = r.fid where r.fperiodid = 202612 and e.fdatatype = '98'"));
    }

    @Test
    void withoutCostAccountTheRunFailsWithoutThrowing() throws Exception {
        Scenario.load();
        CostCalcArgs args = args(500L);
        // Clearing the cost account must end the run with a failed result instead of an exception.
        args.setCostAccountId(null);

        assertFalse(new CostCalcEngine().finishCalc(args).isAllSuccess());
        // No calculation result is written when the run fails.
        assertTrue(Scenario.rows("select fid from t_sca_calcresult").isEmpty());
    }
}

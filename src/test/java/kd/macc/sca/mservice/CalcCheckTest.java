/*
 * Runs the engine's finish and period-end legality checks against the Scenario data plus one check
 * plan per wizard. It asserts the per-item results, the counters in the task record, the report
 * status and whether the args keep their calc flag. Run pairs one check's args with its result and
 * reads the related rows back through the ids in that result. The tests cover failing items, data
 * with nothing to find, and plans without items.
 */
package kd.macc.sca.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.CostCalcResult;
import kd.macc.sca.mservice.costcalc.CostCalcEngine;

import net.sf.json.JSONObject;

/**
 * 合法性检查：完工产品结算检查与期末成本计算检查
 */
class CalcCheckTest {

    /**
     * Plan 1300 belongs to the finish wizard and plan 1301 to the period-end wizard, so each check
     * reads only its own items.
     */
    private static final String PLAN = "INSERT INTO t_cad_checkplan (fid, fnumber, fname, fwizard, fappnum, fenable) VALUES"
            + " (1300, 'CP1', '完工检查', 'sca_finishcalwizards', 'sca', TRUE), (1301, 'CP2', '期末检查', 'sca_wipcalwizards', '', TRUE)";

    /** 每个向导两项：完工入库单未审核（不通过级）、计划产量单未审核（提醒级），另有一个停用项 */
    private static final String ITEMS = "INSERT INTO t_cad_checkplanentry (fentryid, fid, fseq, fitemname, flevel, fplugin,"
            + " fbizobject, fcustomfilter, fenable) VALUES"
            + " (13001, 1300, 1, '完工入库单未审核', '2', 'kd.macc.cad.common.check.BizObjectCheckAction', 'cad_factnedoutputbill', 'billstatus <> ''C''', TRUE),"
            + " (13002, 1300, 2, '计划产量单未审核', '1', 'kd.macc.cad.common.check.BizObjectCheckAction', 'cad_plannedoutputbill', 'billstatus <> ''C''', TRUE),"
            + " (13003, 1300, 3, '停用项', '2', 'kd.macc.cad.common.check.BizObjectCheckAction', 'cad_costobject', '', FALSE),"
            + " (13011, 1301, 1, '完工入库单未审核', '2', 'kd.macc.cad.common.check.BizObjectCheckAction', 'cad_factnedoutputbill', 'billstatus <> ''C''', TRUE),"
            + " (13012, 1301, 2, '计划产量单未审核', '1', 'kd.macc.cad.common.check.BizObjectCheckAction', 'cad_plannedoutputbill', 'billstatus <> ''C''', TRUE)";

    /** 未审核的完工入库单：本期两张（对象500、501），另一账簿一张（不算） */
    private static final String[] OPEN_FINISH_BILLS = {
        "INSERT INTO t_cad_factnedoutputbill (fid, forgid, fmanuorgid, fbookdate, fbillstatus, fappnum) VALUES"
            + " (752, 100, 101, '2026-12-18', 'A', 'sca'), (753, 100, 101, '2026-12-19', 'B', 'sca'), (754, 100, 101, '2026-12-19', 'A', 'sca')",
        "INSERT INTO t_cad_factnedoutputbillentry (fentryid, fid, fseq, fcostobjectid, fqty) VALUES (7521, 752, 1, 500, 1), (7531, 753, 1, 501, 1), (7541, 754, 1, 500, 1)",
        "INSERT INTO t_cad_factnedoutputbillcost (fdetailid, fentryid, fseq, fcostaccountid, fsubelementid, famount) VALUES"
            + " (7522, 7521, 1, 30, 80, 100), (7532, 7531, 1, 30, 80, 120), (7542, 7541, 1, 31, 80, 100)"};

    /** 未审核的计划产量单：本期一张（对象501），上期一张（不算） */
    private static final String OPEN_PLANNED_BILLS = "INSERT INTO t_cad_plannedoutputbill (fid, fcostobjectid, faccountorgid,"
            + " fbillstatus, fbizdate, fappnum, fqty) VALUES (742, 501, 100, 'A', '2026-12-05', 'sca', 2), (743, 500, 100, 'A', '2026-11-05', 'sca', 2)";

    /**
     * Reuses FinishCalcTest.args, so the finish check covers objects 500 and 501 under cost
     * account 30.
     */
    private static Run finishCheck() {
        CostCalcArgs args = FinishCalcTest.args(500L, 501L);
        return new Run(args, new CostCalcEngine().finishCalcCheck(args));
    }

    /**
     * The period-end check is given only the cost account, with no cost objects.
     */
    private static Run periodEndCheck() {
        CostCalcArgs args = new CostCalcArgs();
        args.setCostAccountId(30L);
        return new Run(args, new CostCalcEngine().periodEndCalcCheck(args));
    }

    /** 一次检查：参数、返回结果，及检查结果的各项（检查项|级别|结果|问题数）、任务记录中的计数、检查报告状态 */
    private record Run(CostCalcArgs args, CostCalcResult result) {

        /**
         * Rows read check item|level|result|error count, ordered by entry id so 13001 comes before
         * 13002.
         */
        List<String> items() {
            return Scenario.rows("select fcheckitem, flevel, fresult, ferrorcount from t_sca_checkresultentry where fid = "
                    + result.getCheckResultId() + " order by fcheckitem");
        }

        /**
         * Parses the task record's next-page parameters as JSON and joins the no-pass and reminder
         * counters, e.g. '1|1' for one failing and one reminding item.
         */
        String counts() {
            JSONObject para = JSONObject.fromObject(Scenario.rows("select fnextpagepara from t_sca_taskrecord where fid = "
                    + result.getTaskRecordId()).get(0));
            return para.getLong("checkNoPassCount") + "|" + para.getLong("checkRemaindCount");
        }

        String reportStatus() {
            // The check result id is also used as the calc report id to read the report status.
            return Scenario.rows("select fstatus from t_sca_calcreport where fid = " + result.getCheckResultId()).get(0);
        }
    }

    @Test
    void eachCheckReportsOneNoPassAndOneReminderAndForbidsTheCalculation() throws Exception {
        Scenario.load(PLAN, ITEMS, OPEN_FINISH_BILLS[0], OPEN_FINISH_BILLS[1], OPEN_FINISH_BILLS[2], OPEN_PLANNED_BILLS);

        Run finish = finishCheck();
        // The run itself still succeeds; the failing item shows up in the cleared calc flag
        // instead.
        assertTrue(finish.result().isAllSuccess());
        assertFalse(finish.args().isCalc());
        // 13001 finds bills 752 and 753 (754's cost line is in account 31), and 13002 finds bill
        // 742 (743 is in an earlier period). The disabled item 13003 writes no row.
        assertEquals(List.of("13001|2|2|2", "13002|1|2|1"), finish.items());
        assertEquals("1|1", finish.counts());
        assertEquals("3", finish.reportStatus());
        // 只做检查时没有计算报告，检查报告不作计算报告返回
        assertNull(finish.result().getCalcReportId());
        // The finish check's task record is tied to task config 1000.
        assertEquals(List.of("1000"), Scenario.rows("select ftaskconfigid from t_sca_taskrecord where fid = " + finish.result().getTaskRecordId()));

        Run periodEnd = periodEndCheck();
        assertTrue(periodEnd.result().isAllSuccess());
        assertFalse(periodEnd.args().isCalc());
        // The period-end check reads plan 1301's items and finds the same bills.
        assertEquals(List.of("13011|2|2|2", "13012|1|2|1"), periodEnd.items());
        assertEquals("1|1", periodEnd.counts());
        assertEquals("3", periodEnd.reportStatus());
    }

    @Test
    void withoutMatchingRowsBothChecksPassAndAReminderAloneStillAllowsTheCalculation() throws Exception {
        Scenario.load(PLAN, ITEMS);

        Run finish = finishCheck();
        // With no matching bills every item passes with zero errors, and the calc flag stays set.
        assertTrue(finish.args().isCalc());
        assertEquals(List.of("13001|2|1|0", "13002|1|1|0"), finish.items());
        assertEquals("0|0", finish.counts());
        // A clean check leaves report status 4, against 3 when a no-pass item fails.
        assertEquals("4", finish.reportStatus());

        Run periodEnd = periodEndCheck();
        assertTrue(periodEnd.args().isCalc());
        assertEquals(List.of("13011|2|1|0", "13012|1|1|0"), periodEnd.items());
        assertEquals("0|0", periodEnd.counts());

        // Adding only the planned bills trips just the reminder-level item: the counters read 0|1
        // and the calculation is still allowed.
        DB.execute(DBRoute.of("cal"), OPEN_PLANNED_BILLS);
        Run reminded = finishCheck();
        assertTrue(reminded.args().isCalc());
        assertEquals("0|1", reminded.counts());
    }

    @Test
    void aPlanWithoutItemsPassesWithZeroCounts() throws Exception {
        // The bills that would fail are present, but the plans have no entries, so nothing is
        // checked and no result rows are written.
        Scenario.load(PLAN, OPEN_FINISH_BILLS[0], OPEN_FINISH_BILLS[1], OPEN_FINISH_BILLS[2], OPEN_PLANNED_BILLS);

        Run finish = finishCheck();
        assertTrue(finish.args().isCalc());
        assertTrue(finish.items().isEmpty());
        assertEquals("0|0", finish.counts());

        Run periodEnd = periodEndCheck();
        assertTrue(periodEnd.args().isCalc());
        assertEquals("0|0", periodEnd.counts());
    }
}

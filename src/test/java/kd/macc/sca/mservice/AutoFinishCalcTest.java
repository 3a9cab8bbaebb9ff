/*
 * Exercises CostCalcEngine.autoFinishCalc on the shared Scenario data. load runs CLOSED_LINES
 * first and then appends the auto-calculation log rows. Each test runs the engine for org 100 and
 * cost account 30, then reads the logs, results, confirmations and reports back as pipe-joined
 * rows. The tests cover a clean run, a mix of due, not-yet-due and unsettleable lines, and runs
 * blocked by a held org lock or the finish mutex.
 */
package kd.macc.sca.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.mservice.costcalc.CostCalcEngine;

/**
 * 自动完工结算：按工单关闭写入的自动计算日志，归集、分配材料耗用并实时结算，回写日志状态
 */
class AutoFinishCalcTest {

    /**
     * 在场景上：计划产量单 740、741 在本期关闭；材料耗费不用场景里的分配单，改由本期的材料耗用归集导入分配。
     * 对象500 材料一4×100 + 材料二3×120 + 费用200 = 960，对象501 材料二4×120 + 材料一0.95×100 + 费用150 = 725，
     * 都等于完工的标准成本，结算后没有差异，计算后检查“期初在产品+本期投入=本期完工+完工结算差异”通过
     */
    static final String[] CLOSED_LINES = {
            "UPDATE t_cad_plannedoutputbill SET fclosestatu = TRUE, fclosedatetime = '2026-12-20' WHERE fid IN (740, 741)",
            "DELETE FROM t_sca_matallocsubentry", "DELETE FROM t_sca_matallocentry", "DELETE FROM t_sca_matalloc",
            "INSERT INTO t_cad_matcostinfo (fid, fkeycol, fkeycolid, fmaterialid, fcreatetime) VALUES (6060, '', 0, 60, '2026-01-01')",
            "INSERT INTO t_cad_matcostinfoentry (fentryid, fid, fseq, felementid, fsubelementid, fstandardcost) VALUES (60601, 6060, 1, 70, 80, 100)",
            "INSERT INTO t_sca_matusecollect (fid, fappnum, fbookdate, forgid, fmanuorgid) VALUES (1100, 'sca', '2026-12-05', 100, 101)",
            "INSERT INTO t_sca_matusecollectentry (fentryid, fid, fseq, fcostobjectid, fmaterialid, fqty, fmatcostinfoid) VALUES"
                    + " (11001, 1100, 1, 500, 60, 4, 6060), (11002, 1100, 2, 500, 61, 3, 6061),"
                    + " (11003, 1100, 3, 501, 61, 4, 6061), (11004, 1100, 4, 501, 60, 0.95, 6060)"};

    /**
     * Each row reads order entry id|status|try count|execution log, ordered by order entry so the
     * expected lists stay stable.
     */
    static final String LOGS = "select forderentryid, fstatus, ftrytimes, fexeclog from t_sca_autocalclog order by forderentryid";

    /**
     * 工单关闭事件写入的自动计算日志（列同 MftOrderCloseEvent 的 INSERT），本月同步
     */
    static String log(long orderEntryId, String status, String lastExecDate) {
        // The fid is the order entry id plus 1000 and the entry sequence is the id minus 899, so
        // entry 900 gives fid 1900 and sequence 1. lastExecDate is spliced in as raw SQL, so
        // callers can pass NULL or a DATEADD expression. Tries start at 0 and the log text at a
        // single space, which is why an untouched row reads back as ' '.
        return "INSERT INTO t_sca_autocalclog (fid, fbiztype, forderentryid, fmanuorgid, forderno, forderentryseq, fsyncdate, fstatus,"
                + " flastexecdate, ftrytimes, forgid, fcostaccountid, fexeclog, fclosetime, fclosebookdate) VALUES ("
                + (orderEntryId + 1000) + ", '00', " + orderEntryId + ", 101, 'MO-001', " + (orderEntryId - 899)
                + ", CURRENT_TIMESTAMP, '" + status + "', " + lastExecDate + ", 0, 100, 30, ' ', '2026-12-20', '2026-12-20')";
    }

    static void load(String... logs) throws Exception {
        // Copies the static array into a fresh list, so appending the logs never alters
        // CLOSED_LINES and the closing statements run before the log inserts.
        List<String> sql = new ArrayList<>(Arrays.asList(CLOSED_LINES));
        sql.addAll(Arrays.asList(logs));
        Scenario.load(sql.toArray(new String[0]));
    }

    /**
     * The returned JSON maps each cost account to the number of lines it calculated, and gains an
     * error entry when the org lock is held.
     */
    static String autoFinishCalc() {
        return new CostCalcEngine().autoFinishCalc(100L, List.of(30L), "SCHEDULE");
    }

    @Test
    void settlesTheClosedLinesAndMarksTheirLogsSuccessful() throws Exception {
        load(log(900, "00", "NULL"), log(901, "00", "NULL"));

        // Both lines are settled under cost account 30, and each log then shows one try with the
        // success text.
        assertEquals("{\"calcExec\":{30:2}}", autoFinishCalc());
        assertEquals(List.of("900|02|1|计算报告状态为：成功。", "901|02|1|计算报告状态为：成功。"), Scenario.rows(LOGS));
        // 归集的材料耗用已分配，结算吸收分配单：本期投入 = 完工标准成本
        assertEquals(List.of("500|4|400", "500|3|360", "501|4|480", "501|0.95|95"), Scenario.rows(
                "select e.fcostobejctentryid, e.fqty, e.famount from t_sca_matallocentry e order by e.fsrcentryid"));
        // The allocated amounts (400+360 and 480+95) plus each object's expense make up current
        // input, which equals the completed amount, so ending WIP is zero.
        assertEquals(List.of("500|40|960|960|0", "501|41|725|725|0"), Scenario.rows(
                "select r.fcostobjectid, r.fcostcenterid, e.fpdcurramount, e.fpdcompanount, e.fpdendamount from t_sca_calcresult r"
                        + " join t_sca_calcresultentry e on e.fid = r.fid where e.fdatatype = '98' order by 1"));
        // The absorbed amount equals the standard amount, so the difference is zero and both
        // confirmations reach status B.
        assertEquals(List.of("500|960|960|0|B", "501|725|725|0|B"), Scenario.rows(
                "select fcostobjectid, fabsorbamount, fstdamount, fdiff, fbizstatus from t_sca_costconfirm order by 1"));
        // 日志关联实时完工的计算报告；两个成本中心各一个对象都进了报告
        List<String> report = Scenario.rows("select r.fstatus, r.freporttype, r.fnextpagepara from t_sca_calcreport r"
                + " where r.fid in (select fcalcreportid from t_sca_autocalclog)");
        assertEquals(1, report.size());
        // The report row must start with status 4 and type 3, and its next-page parameters count
        // two successful cost centers and two objects.
        assertTrue(report.get(0).startsWith("4|3|"));
        assertTrue(report.get(0).contains("\"successCcCount\":2,\"successCoCount\":2"), report.get(0));
    }

    @Test
    void linesThatCannotBeSettledGetTheirReasonAndTheOthersStillSettle() throws Exception {
        // The third SQL argument, the lastExecDate of 900, puts its last run past the interval so
        // it is retried, while 901 is not yet due and keeps zero tries.
        load(log(900, "03", "DATEADD(MINUTE, -15, CURRENT_TIMESTAMP)"), // 10 分钟的重试间隔已过：重试
                log(901, "03", "DATEADD(MINUTE, -5, CURRENT_TIMESTAMP)"), // 间隔未到：本次不取
                log(902, "00", "NULL"), log(903, "00", "NULL"),
                // 工单行902 的成本核算对象502 在上期关闭；工单行903 没有成本核算对象
                "INSERT INTO t_cad_costobject (fid, fnumber, fname, fprobill, forgid, fcostcenterid, fsotype, fbillstatus, fbizstatus,"
                        + " fmanuorgid, fmaterialid, fmainproobjid, fproducttype) VALUES"
                        + " (502, 'CO502', '产品甲对象三', 902, 100, 40, 'PB', 'C', 'A', 101, 50, 502, 'C')",
                "INSERT INTO t_cad_plannedoutputbill (fid, fcostobjectid, faccountorgid, fbillstatus, fbizdate, fappnum, fqty, fmanuorgid,"
                        + " fcostcenterid, fclosestatu, fclosedatetime) VALUES (742, 502, 100, 'C', '2026-11-01', 'sca', 4, 101, 40, TRUE, '2026-11-20')");

        assertEquals("{\"calcExec\":{30:1}}", autoFinishCalc());
        // Each rejected line keeps its own reason and one try, while 901, which was skipped, keeps
        // its loaded values.
        assertEquals(List.of("900|02|1|计算报告状态为：成功。", "901|03|0| ", "902|04|1|工单行的关闭记账日期不在当前期间。",
                "903|03|1|未正确归集到成本核算对象数据，请确认。"), Scenario.rows(LOGS));
        // A single result, for object 500, shows that the failing lines do not stop the others.
        assertEquals(List.of("500"), Scenario.rows("select fcostobjectid from t_sca_calcresult"));
    }

    @Test
    void heldLocksLeaveTheLogsForALaterRun() throws Exception {
        load(log(900, "00", "NULL"));
        // While the org-level calculation lock for org 100 is held, the engine stops with the
        // mutex error and leaves every log untouched.
        try (DLock orgLock = DLock.create("CostRealtimeCalcBuilder-calc100", "")) {
            assertTrue(orgLock.tryLock());
            assertEquals("{\"calcExec\":{},\"error\":\"mutex\"}", autoFinishCalc());
        }
        assertEquals(List.of("900|00|0| "), Scenario.rows(LOGS));

        // Takes the finish mutex for cost account 30 before the run (the test expects null back);
        // the finally block releases it so it cannot leak into other tests.
        assertNull(CalcMutexHelper.checkAndRequireXMutex("finish", 30L));
        try {
            assertEquals("{\"calcExec\":{}}", autoFinishCalc());
        } finally {
            CalcMutexHelper.releaseXMutex("finish", 30L);
        }
        // Unlike the org-lock case, the line is now tried once and gets the finish-lock message
        // with the retryable status, and no result is written.
        assertEquals(List.of("900|03|1|获取完工结算锁失败，需要稍后再试。"), Scenario.rows(LOGS));
        assertTrue(Scenario.rows("select fid from t_sca_calcresult").isEmpty());
    }
}

/*
 * Feeds order-close events to MftOrderCloseEvent and checks the t_sca_autocalclog rows it writes
 * for each closed order line. A matched line gets one row per enabled, initialized standard-cost
 * account; an unmatched line gets one row carrying a reason. Resending the same lines must update
 * those rows in place rather than add rows. Empty payloads must leave the table untouched.
 */
package kd.macc.sca.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.macc.sca.mservice.event.MftOrderCloseEvent;

/**
 * 工单关闭事件：每个关闭的工单行按核算组织、标准成本账簿写自动计算日志
 */
class MftOrderCloseEventTest {

    /** 生产组织 101 归核算组织 100（账簿 30、31 启用并初始化），102 归核算组织 103（账簿未启用），104 没有核算组织 */
    static void load() throws Exception {
        // Entry 363 is enabled but not initialized, and 371 is not enabled, so neither account 32
        // nor account 33 may show up in the logs. Account 31, from entry 362, must show up.
        Scenario.load(
                "INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (103, 'ORG103', '核算组织二'), (104, 'MFG104', '工厂三')",
                "INSERT INTO t_bos_orgrelation (fid, ffromorgid, ffromfunc, ftoorgid, ftofunc) VALUES"
                        + " (12, 103, '10', 102, '04')",
                "INSERT INTO t_sca_startstdcostentry (fentryid, fid, fseq, fcostaccountid, fisenabled, fisinit) VALUES"
                        + " (362, 36, 2, 31, TRUE, TRUE), (363, 36, 3, 32, TRUE, FALSE)",
                "INSERT INTO t_sca_startstdcost (fid, forgid, fappnum) VALUES (37, 103, 'sca')",
                "INSERT INTO t_sca_startstdcostentry (fentryid, fid, fseq, fcostaccountid, fisenabled, fisinit) VALUES (371, 37, 1, 33, FALSE, TRUE)",
                "INSERT INTO t_om_mftorder (fid, fbillno, forgid) VALUES (810, 'OM-001', 102)",
                "INSERT INTO t_om_mftorderentry (fentryid, fid, fseq, fproducttype, fclosetime, fclosebookdate) VALUES"
                        + " (910, 810, 1, 'C', '2026-12-22 10:00:00', '2026-12-22')",
                "INSERT INTO t_pom_mftorder (fid, fbillno, forgid) VALUES (820, 'MO-002', 104)",
                "INSERT INTO t_pom_mftorderentry (fentryid, fid, fseq, fproducttype, fclosetime, fclosebookdate) VALUES"
                        + " (920, 820, 1, 'C', '2026-12-24', '2026-12-24')");
    }

    /**
     * Close time is cast to text, so a date-only value prints as midnight: 2026-12-24 becomes
     * 2026-12-24 00:00:00. Ordering by line and then account keeps each line's accounts together.
     */
    static final String LOGS = "select forderentryid, fmanuorgid, forderno, forderentryseq, forgid, fcostaccountid, fstatus, fbiztype,"
            + " ftrytimes, fexeclog, cast(fclosetime as varchar) from t_sca_autocalclog order by forderentryid, fcostaccountid";

    @Test
    void writesOneLogPerLineAndAccountAndUpdatesThemWhenSentAgain() throws Exception {
        load();
        String source = "[{\"mftorderentryids\":[900,901]},{\"mftorderentryids\":[910,920]}]";

        assertEquals("E1", new MftOrderCloseEvent().handleEvent(new KDBizEvent("E1", source)));
        List<String> expected = List.of(
                "900|101|MO-001|1|100|30|00|00|0| |2026-12-20 00:00:00",
                "900|101|MO-001|1|100|31|00|00|0| |2026-12-20 00:00:00",
                "901|101|MO-001|2|100|30|00|00|0| |2026-12-21 00:00:00",
                "901|101|MO-001|2|100|31|00|00|0| |2026-12-21 00:00:00",
                "910|102|OM-001|1|103|0|04|00|0|未匹配账簿信息，请确认核算组织下是否存在启用并完成初始化的标准成本账簿。|2026-12-22 10:00:00",
                "920|104|MO-002|1|0|0|04|00|0|根据工单信息信息未匹配到核算组织。|2026-12-24 00:00:00");
        assertEquals(expected, Scenario.rows(LOGS));

        // 再次发送：已有的日志行重置为待计算，不新增
        List<String> ids = Scenario.rows("select fid from t_sca_autocalclog order by fid");
        DB.execute(DBRoute.of("cal"),
                "UPDATE t_sca_autocalclog SET fstatus = '02', ftrytimes = 3, fexeclog = '失败' WHERE forderentryid = 900");
        new MftOrderCloseEvent().handleEvent(new KDBizEvent("E2", source));
        assertEquals(expected, Scenario.rows(LOGS));
        // The same fid list before and after the resend proves the rows were updated, not deleted
        // and re-inserted.
        assertEquals(ids, Scenario.rows("select fid from t_sca_autocalclog order by fid"));
    }

    @Test
    void linesThatAllMatchAnAccountingOrgAreLoggedWithoutError() throws Exception {
        Scenario.load();

        assertEquals("E5", new MftOrderCloseEvent().handleEvent(new KDBizEvent("E5", "[{\"mftorderentryids\":[900,901]}]")));
        assertEquals(List.of("900|100|30|00", "901|100|30|00"),
                Scenario.rows("select forderentryid, forgid, fcostaccountid, fstatus from t_sca_autocalclog order by 1"));
    }

    @Test
    void emptySourceWritesNothing() throws Exception {
        load();

        // An empty string and an empty array both still return the event ID, and neither may write
        // a row.
        assertEquals("E3", new MftOrderCloseEvent().handleEvent(new KDBizEvent("E3", "")));
        assertEquals("E4", new MftOrderCloseEvent().handleEvent(new KDBizEvent("E4", "[]")));
        assertTrue(Scenario.rows("select fid from t_sca_autocalclog").isEmpty());
    }
}

/*
 * Sends entity events for released orders, material issue bills and process routes to
 * PomOrderSendDownEvent, and checks the t_sca_plancostcalclog rows written per order line. Each
 * row holds order number, line, accounting org, account and plan cost type, release date and
 * starting status. The release date comes from the order, or from the issue bill or route that
 * named it. Orgs with a disabled setting, lines excluded by the setting's filter, and unlisted
 * entities write nothing.
 */
package kd.macc.sca.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.macc.sca.mservice.event.PomOrderSendDownEvent;

/**
 * 工单下达事件：按生产组织找核算组织的计划成本类型，为每个工单行写计划成本计算日志
 */
class PomOrderSendDownEventTest {

    /**
     * 核算组织 100 管辖生产组织 101：成本类型 21（计划成本类型 22），计划成本设置启用、排除工单 MO-009；
     * 核算组织 103 管辖生产组织 102：计划成本设置未启用
     */
    static void load() throws Exception {
        Scenario.load(
                "INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (103, 'ORG103', '核算组织二')",
                "INSERT INTO t_bos_orgrelation (fid, ffromorgid, ffromfunc, ftoorgid, ftofunc) VALUES"
                        + " (12, 103, '10', 102, '04')",
                "INSERT INTO t_cad_costtype (fid, fnumber, fname, fmasterid, ftype, fenable) VALUES"
                        + " (21, 'CT21', '实际成本', 21, '0', '1'), (22, 'CT22', '计划成本', 22, '1', '1'), (23, 'CT23', '模拟成本', 23, '1', '1')",
                "INSERT INTO t_cad_costtypeentry (fentryid, fid, fseq, fcosttypeid, fcosttypeattr) VALUES (211, 21, 1, 22, '2'), (212, 21, 2, 23, '1')",
                "INSERT INTO t_cal_bd_costtypeorg (fid, fcosttypeid, fbizstatus, feffectdate, finvaliddate, fcalorgid) VALUES"
                        + " (25, 21, '1', '2020-01-01', '2999-12-31', 100), (26, 21, '1', '2020-01-01', '2999-12-31', 103)",
                "INSERT INTO t_cad_plancost_setting (fid, forgid, fisplancost, fenable, ffilter_tag) VALUES"
                        + " (29, 100, '1', '1', '{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"!=\",\"value\":\"MO-009\"}]}'),"
                        + " (30, 103, '1', '0', '')",
                "INSERT INTO t_pom_mftorder (fid, fbillno, forgid) VALUES (830, 'MO-003', 101), (839, 'MO-009', 101)",
                "INSERT INTO t_pom_mftorderentry (fentryid, fid, fseq, fproducttype, ftransmittime) VALUES"
                        + " (930, 830, 1, 'C', '2026-12-05'), (931, 830, 2, 'C', '2026-12-05'), (939, 839, 1, 'C', '2026-12-05')",
                "INSERT INTO t_pom_xmftstock (fid, fauditdate) VALUES (1000, '2026-12-06 09:30:00')",
                "INSERT INTO t_pom_xmftstockentry (fentryid, fid, fseq, fentryorderentryid) VALUES (10001, 1000, 1, 930)",
                "INSERT INTO t_sfc_manftech (fid, fmftentryseq, fauditdate) VALUES (1100, 930, '2026-12-08 10:00:00')",
                "INSERT INTO t_om_mftorder (fid, fbillno, forgid) VALUES (810, 'OM-001', 102)",
                "INSERT INTO t_om_mftorderentry (fentryid, fid, fseq, fproducttype, ftransmittime) VALUES (910, 810, 1, 'C', '2026-12-02')");
    }

    /**
     * Every call uses event ID E1. The entity number selects the kind of source bill, and the bill
     * IDs become the event's ID list.
     */
    static Object send(String entityNumber, String... billIds) {
        return new PomOrderSendDownEvent().handleEvent(new EntityEvent("E1", entityNumber, List.of(billIds)));
    }

    /**
     * Release date is cast to text so it prints with its time part. Rows are ordered by order
     * line.
     */
    static final String LOGS = "select forderentryid, forderno, forderentryseq, forgid, faccountcosttypeid, fplancosttypeid, fbilltype,"
            + " cast(freleasedate as varchar), fstatus, ftrytimes from t_sca_plancostcalclog order by forderentryid";

    @Test
    void releasedOrdersGetOneLogPerLineWithTheReleaseDateAndPlanCostType() throws Exception {
        load();

        // Orders 800 and 839 are sent together, but 839 (MO-009) is dropped by setting 29's
        // filter.
        assertEquals("E1", send("pom_mftorder", "800", "839"));
        send("pom_xmftstock", "1000");
        // 工单 800 按下达时间，工单 830 按领料单审核日期（领料单只列了 930，工单的两行都记）；MO-009 被设置的过滤排除
        assertEquals(List.of(
                "900|MO-001|1|100|21|22|pom_mftorder|2026-12-01 00:00:00|00|0",
                "901|MO-001|2|100|21|22|pom_mftorder|2026-12-01 00:00:00|00|0",
                "930|MO-003|1|100|21|22|pom_mftorder|2026-12-06 09:30:00|00|0",
                "931|MO-003|2|100|21|22|pom_mftorder|2026-12-06 09:30:00|00|0"), Scenario.rows(LOGS));
    }

    @Test
    void processRouteLogsOnlyTheOrderLineItNames() throws Exception {
        load();

        send("sfc_manftech", "1100");
        // 工艺路线 1100 只对应 MO-003 的第 1 行：只记这一行，下达日期取工艺路线的审核日期
        assertEquals(List.of("930|MO-003|1|100|21|22|pom_mftorder|2026-12-08 10:00:00|00|0"), Scenario.rows(LOGS));
    }

    @Test
    void orgWithoutEnabledSettingOrEntityNotListedWritesNothing() throws Exception {
        load();

        send("om_mftorder", "810");
        // bd_material is not an entity the event handles, so ID 800 writes nothing here even
        // though order 800 is logged when sent as pom_mftorder.
        send("bd_material", "800");
        assertTrue(Scenario.rows("select fid from t_sca_plancostcalclog").isEmpty());
    }
}

package kd.macc.sca.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.macc.sca.mservice.costcalc.MatAllocImportHelper;

/**
 * 材料耗用分配导入：按工单行的成本核算对象分配本期归集的材料耗用
 */
class MatAllocImportTest {

    /** 物料成本信息：材料一 6060 标准成本100；材料二 6061 另有生效卷算结果（单价120），优先于其标准成本999 */
    static final String[] MAT_COST_INFO = {"INSERT INTO t_cad_matcostinfo (fid, fkeycol, fkeycolid, fmaterialid, fcreatetime)"
            + " VALUES (6060, '', 0, 60, '2026-01-01'), (6061, '', 0, 61, '2026-01-01')",
            "INSERT INTO t_cad_matcostinfoentry (fentryid, fid, fseq, felementid, fsubelementid, fstandardcost)"
            + " VALUES (60601, 6060, 1, 70, 80, 100), (60611, 6061, 1, 70, 80, 999)"};

    /** 上期（202611）的耗用：对象500 材料一7，不属于当前期间 */
    static final String[] LAST_PERIOD_USAGE = {"INSERT INTO t_sca_matusecollect (fid, fappnum, fbookdate, forgid, fmanuorgid)"
            + " VALUES (1101, 'sca', '2026-11-25', 100, 101)",
            "INSERT INTO t_sca_matusecollectentry (fentryid, fid, fseq, fcostobjectid, fmaterialid, fqty, fmatcostinfoid)"
            + " VALUES (11011, 1101, 1, 500, 60, 7, 6060)"};

    /** 本期耗用：对象500 材料一10、材料二2（未带物料成本信息），对象501 材料二5、材料一3（未带物料成本信息） */
    static final String[] CURRENT_USAGE = {"INSERT INTO t_sca_matusecollect (fid, fappnum, fbookdate, forgid, fmanuorgid)"
            + " VALUES (1100, 'sca', '2026-12-05', 100, 101)",
            "INSERT INTO t_sca_matusecollectentry (fentryid, fid, fseq, fcostobjectid, fmaterialid, fqty, fmatcostinfoid) VALUES"
            + " (11001, 1100, 1, 500, 60, 10, 6060), (11002, 1100, 2, 500, 61, 2, 0),"
            + " (11003, 1100, 3, 501, 61, 5, 6061), (11004, 1100, 4, 501, 60, 3, 0)"};

    /**
     * Only allocation entries with a source usage entry are read, which leaves out allocations
     * already in the scenario; ordering by source entry keeps the rows in usage-line order.
     */
    static final String NEW_ALLOCS = "select a.fcostobjectid, a.fmaterialid, a.fmatcostinfoid, a.fallocstatus, a.fperiodid,"
            + " e.fcostobejctentryid, e.fqty, e.famount from t_sca_matalloc a join t_sca_matallocentry e on e.fid = a.fid"
            + " where e.fsrcentryid <> 0 order by e.fsrcentryid";

    /**
     * Flattens several statement arrays into one, keeping their order, for Scenario.load.
     */
    static String[] sql(String[]... parts) {
        return Stream.of(parts).flatMap(Stream::of).toArray(String[]::new);
    }

    static Map<String, String> importLines() {
        return MatAllocImportHelper.importByWIP(List.of(900L, 901L), OperateOption.create());
    }

    @Test
    void allocatesThePeriodsCollectedUsagePerCostObjectAndMaterialAtStandardCost() throws Exception {
        // Lines loaded with cost info 0 still get their material's info in the output: 11002
        // (material 61) gets 6061 and 11004 (material 60) gets 6060.
        Scenario.load(sql(MAT_COST_INFO, LAST_PERIOD_USAGE, CURRENT_USAGE));

        // Only the four usage lines of the current period are imported; last period's line is left
        // out.
        assertEquals("4", importLines().get("successQty"));
        // 金额 = 耗用数量 × 标准单位成本（材料一100，材料二120）；上期耗用不分配
        assertEquals(List.of("500|60|6060|2|202612|500|10|1000", "500|61|6061|2|202612|500|2|240",
                "501|61|6061|2|202612|501|5|600", "501|60|6060|2|202612|501|3|300"), Scenario.rows(NEW_ALLOCS));

        // 再次导入：替换以前由这些耗用生成的分配单，不重复
        assertEquals("4", importLines().get("successQty"));
        // Still four rows rather than eight after the second import.
        assertEquals(4, Scenario.rows(NEW_ALLOCS).size());
    }

    @Test
    void linesWithoutUsageInThePeriodAllocateNothing() throws Exception {
        Scenario.load(sql(MAT_COST_INFO, LAST_PERIOD_USAGE));

        // With only last-period usage, successQty is the string "0" and no allocation is written.
        assertEquals("0", importLines().get("successQty"));
        assertEquals(List.of(), Scenario.rows(NEW_ALLOCS));
    }
}

/*
 * Runs CostCalcEngine.periodEndCalc for cost account 30 on seeded data and checks every table it
 * fills: calc-result entries split between ending WIP and difference, unabsorbed-fee entries and
 * bills, finish-difference bills with their pushed cost adjustment bills, and check-detail errors.
 * Each test starts with load, which rebuilds the database. The helpers load, periodEndCalc,
 * unabsorbEntries and PRIOR_PERIOD_501 are package-level and are reused by MfgUnAbsorbFeeTaskTest.
 */
package kd.macc.sca.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import com.google.common.collect.Sets;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.CostCalcResult;
import kd.macc.sca.mservice.costcalc.CostCalcEngine;

/**
 * 期末成本计算：在产品分配标准分摊完工差异与期末在产，未吸收制造费用，完工差异单
 * <p>
 * 场景之外：一车间材料按数量（1）、费用按约当产量（2，约当系数0.5），二车间不分配在产品（0）；
 * 制造费用分配：对象500 分配250（吸收200），对象501 分配180（吸收150）。
 */
class PeriodEndCalcTest {

    /**
     * Later tests delete or update these rows (the standards of center 40, the equivalent row),
     * which only works because load runs these statements before each test's extras.
     */
    static final String[] PERIOD_END = {
            "UPDATE t_cad_costobject SET fisactfeenocal = '0'",
            "INSERT INTO t_sca_proallocstd (fid, forgid, fcostaccountid, fcostcenterid, fsubelementid, fallocstd) VALUES"
                    + " (950, 100, 30, 40, 80, '1'), (951, 100, 30, 40, 81, '2'), (952, 100, 0, 41, 0, '0')",
            "INSERT INTO t_sca_equivalent (fid, forgid, fcostaccountid, fmanuorgid, fcostcenterid, fcostobjectid, fsubelementid,"
                    + " fequivalent) VALUES (960, 100, 30, 0, 40, 0, 0, 0.5)",
            "INSERT INTO t_cad_mfgfeeallocco (fid, forgid, fcostaccountid, fperiodid, fsubelementid, fallocstatus)"
                    + " VALUES (970, 100, 30, 202612, 81, '2')",
            "INSERT INTO t_cad_mfgfeealloccoentry (fentryid, fid, fseq, fcostobjectid, fallocamt) VALUES"
                    + " (9701, 970, 1, 500, 250), (9702, 970, 2, 501, 180)"};

    /**
     * Extras run after PERIOD_END, so a test can remove or replace its rows, for example deleting
     * center 40's standards and inserting a single sub-element 0 row.
     */
    static void load(String... extraSql) throws Exception {
        List<String> sql = new ArrayList<>(Arrays.asList(PERIOD_END));
        sql.addAll(Arrays.asList(extraSql));
        Scenario.load(sql.toArray(new String[0]));
    }

    /**
     * Only the cost account and the object set are filled in. Passing the same ID twice collapses
     * to one entry in the HashSet.
     */
    static CostCalcResult periodEndCalc(Long... costObjectIds) {
        CostCalcArgs args = new CostCalcArgs();
        args.setCostAccountId(30L);
        args.setCostObjectIds(Sets.newHashSet(costObjectIds));
        return new CostCalcEngine().periodEndCalc(args);
    }

    /**
     * The period is fixed at 202612. Rows come back ordered by type, so the type 1 (sub-element
     * 81) row precedes the type 5 (sub-element 0) row. The ID is a long, so concatenating it into
     * the SQL cannot break the statement.
     */
    static List<String> unabsorbEntries(long costObjectId) {
        return Scenario.rows("select u.ftype, u.fsubelementid, u.fpdstartamt, u.fpdcurramt, u.fpdendamt, u.fpddiffamt"
                + " from t_sca_calcresult r join t_sca_unabsorbentry u on u.fid = r.fid"
                + " where r.fperiodid = 202612 and r.fcostobjectid = " + costObjectId + " order by u.ftype");
    }

    @Test
    void splitsResidualAndUnabsorbedFeeBetweenWipAndVarianceAndBillsTheVariance() throws Exception {
        load();
        CostCalcResult result = periodEndCalc(500L, 501L);

        // Worked for object 500, with 2 units in WIP and 8 finished. Material by quantity:
        // difference 200 × 8 / 10 = 160, WIP 40. Fee by equivalent units weighs WIP as 2 × 0.5 =
        // 1: 40 × 8 / 9 = 35.56, leaving 4.44. The data type 99 rows are the sums, 40 + 4.44 =
        // 44.44 and 160 + 35.56 = 195.56.
        assertEquals("4", result.getStatus());
        // 剩余 = 期初 + 本期 - 完工；差异 = 剩余 × 完工8 /（在产2 × 约当 + 完工8），对象501 无在产全部转差异
        assertEquals(List.of("500|80|40|160", "500|81|4.44|35.56", "500|99|44.44|195.56",
                "501|80|0|0", "501|81|0|25", "501|99|0|25"), Scenario.rows(
                "select r.fcostobjectid, case when e.fdatatype = '99' then 99 else e.fsubelementid end, e.fpdendamount, e.fdiff"
                        + " from t_sca_calcresult r join t_sca_calcresultentry e on e.fid = r.fid"
                        + " where e.fdatatype in ('2', '99') order by 1, 2"));
        // 未吸收 = 分配 - 吸收：对象500 50 按约当产量分摊，对象501 30 全部转出
        assertEquals(List.of("1|81|0|50|5.56|44.44", "5|0|0|50|5.56|44.44"), unabsorbEntries(500L));
        // Object 500's rows above keep 50 × 1 / 9 = 5.56 in WIP and move 44.44. Object 501 has no
        // WIP, so 180 − 150 = 30 moves wholly to difference.
        assertEquals(List.of("1|81|0|30|0|30", "5|0|0|30|0|30"), unabsorbEntries(501L));
        // Each object gets one unabsorbed-difference bill holding only the transferred amount:
        // 44.44 under center 40 and 30 under center 41.
        assertEquals(List.of("40|500|1|44.44|81|44.44", "41|501|1|30|81|30"), Scenario.rows(
                "select d.fcostcenterid, d.fcostobjectid, d.fproallocgen, d.fdifftotal, e.fsubelementid, e.famount"
                        + " from t_sca_unabsorbdiff d join t_sca_unabsorbdiffentry e on e.fid = d.fid order by 2"));
        // Total manufacturing fee bills record the full allocated amounts, 250 and 180, not the
        // unabsorbed remainder.
        assertEquals(List.of("500|81|250", "501|81|180"), Scenario.rows("select d.fcostobjectid, e.fsubelementid, e.ftotalproduce"
                + " from t_sca_totalmfgfee d join t_sca_totalmfgfeeentry e on e.fid = d.fid order by 1"));
        // 完工差异单：每个对象按差异类型、子要素一行，推送成本调整单
        List<String> finishDiffs = List.of("500|1|80|160", "500|2|81|35.56", "501|2|81|25");
        // Object 500 gets material 160 under difference type 1 and fee 35.56 under type 2. Object
        // 501's material difference is 0 and has no line, leaving only its type 2 fee of 25.
        assertEquals(finishDiffs, Scenario.rows("select d.fcostobjectid, e.fdifftype, e.fsubelementid, e.famount"
                + " from t_sca_finishdiffbill d join t_sca_finishdiffbillentry e on e.fid = d.fid order by 1, 2"));
        // Cost adjustment bills with create type Z must repeat the finish-difference lines
        // exactly, keyed by cost object.
        assertEquals(finishDiffs, Scenario.rows("select e.fcostobjectid, e.fdifftype, e.fsubelementid, e.famount"
                + " from t_cal_stdcostdiffbill d join t_cal_stdcostdiffbillentry e on e.fid = d.fid"
                + " where d.fcreatetype = 'Z' order by 1, 2"));
    }

    /** 一车间全部子要素取同一分配标准：材料剩余200、费用剩余40、未吸收50，在产2、完工8 */
    @ParameterizedTest
    @CsvSource({
            "0, 80|0|200,      81|0|40,      1|81|0|50|0|50",
            "1, 80|40|160,     81|8|32,      1|81|0|50|10|40",
            "2, 80|22.22|177.78, 81|4.44|35.56, 1|81|0|50|5.56|44.44",
            "5, 80|200|0,      81|40|0,      1|81|0|50|50|0"})
    void wipAllocationStandardDecidesTheSplit(String std, String material, String fee, String unabsorbed) throws Exception {
        // Center 40 gets one sub-element 0 row, so material (200 left), fee (40 left) and
        // unabsorbed fee (50) all follow std, with 2 in WIP and 8 finished. Standard 0 sends
        // everything to difference. Standard 1 keeps 2/10 (40, 8, 10). Standard 2 weighs WIP at
        // 0.5, keeping 1/9 (22.22, 4.44, 5.56). Standard 5 keeps everything in WIP.
        load("DELETE FROM t_sca_proallocstd WHERE fcostcenterid = 40",
                "INSERT INTO t_sca_proallocstd (fid, forgid, fcostaccountid, fcostcenterid, fsubelementid, fallocstd)"
                        + " VALUES (953, 100, 30, 40, 0, '" + std + "')");
        assertEquals("4", periodEndCalc(500L, 501L).getStatus());

        assertEquals(List.of(material, fee), Scenario.rows("select e.fsubelementid, e.fpdendamount, e.fdiff"
                + " from t_sca_calcresult r join t_sca_calcresultentry e on e.fid = r.fid"
                + " where r.fcostobjectid = 500 and e.fdatatype = '2' order by 1"));
        // get(0) is the type 1, sub-element 81 row, because unabsorbEntries orders by type.
        assertEquals(unabsorbed, unabsorbEntries(500L).get(0));
    }

    /** 对象500 另有副产品502（计划5、未完工）：副产品在产不计入主产品的期末在产，材料差异仍为 200 × 完工8 /（在产2 + 完工8） */
    @Test
    void byProductWipStaysOutOfTheMainProductsSplit() throws Exception {
        // Object 502 points to 500 through fmainproobjid with product type B. Planned-output bill
        // 744 gives it quantity 5, and nothing of it is finished.
        load("INSERT INTO t_cad_costobject (fid, fnumber, fname, forgid, fcostcenterid, fbillstatus, fbizstatus, fmanuorgid,"
                        + " fmaterialid, fmainproobjid, fproducttype, fisactfeenocal) VALUES (502, 'CO502', '副产品对象', 100, 40, 'C', 'A', 101, 51, 500, 'B', '0')",
                "INSERT INTO t_cad_plannedoutputbill (fid, fcostobjectid, faccountorgid, fbillstatus, fbizdate, fappnum, fqty, fmanuorgid,"
                        + " fcostcenterid) VALUES (744, 502, 100, 'C', '2026-12-01', 'sca', 5, 101, 40)");
        periodEndCalc(500L, 501L);

        // The result is still 40|160, as without 502, so the by-product's 5 units do not enter
        // object 500's WIP.
        assertEquals(List.of("80|40|160"), Scenario.rows("select e.fsubelementid, e.fpdendamount, e.fdiff"
                + " from t_sca_calcresult r join t_sca_calcresultentry e on e.fid = r.fid"
                + " where r.fcostobjectid = 500 and e.fdatatype = '2' and e.fsubelementid = 80"));
    }

    /** 调用方先按账簿加锁，多工厂账簿指定生产组织计算：结束时账簿锁也释放，下次可再加锁 */
    @Test
    void periodEndCalcOfGivenManuOrgsReleasesTheAccountLock() throws Exception {
        // Multi-factory is enabled for org 100, and the args below name manufacturing org 101
        // instead of cost objects.
        load("INSERT INTO t_cad_multifactory (fid, forgid, fenable) VALUES (990, 100, TRUE)");
        // The test takes the pdend lock on account 30 itself, as a caller would, before
        // calculating.
        assertNull(CalcMutexHelper.checkAndRequireXMutex("pdend", 30L));
        CostCalcArgs args = new CostCalcArgs();
        args.setCostAccountId(30L);
        args.setManuOrgIds(Sets.newHashSet(101L));
        new CostCalcEngine().periodEndCalc(args);

        // A second null after the calc shows the lock could be taken again. The release that
        // follows drops the lock this second call took.
        assertNull(CalcMutexHelper.checkAndRequireXMutex("pdend", 30L));
        CalcMutexHelper.releaseXMutex("pdend", 30L);
    }

    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
            "DELETE FROM t_sca_equivalent; 在产品分配失败，成本中心“一车间”成本对象“产品甲对象”子要素“制造费用”未设置约当系数。",
            "DELETE FROM t_sca_proallocstd WHERE fcostcenterid = 41; 在产品分配失败，成本中心“二车间”成本子要素“材料”，未找到“在产品分配标准”。"})
    void missingSettingIsRecordedAsCalculationErrorAndTheReportEndsInError(String mistake, String error) throws Exception {
        // Each row removes one setting the calc needs. The expected text names the center and
        // sub-element whose setting is gone.
        load(mistake);
        CostCalcResult result = periodEndCalc(500L, 501L);

        // Expects status 3, not the 4 of the successful runs. The message is read from the
        // check-detail entries of the task record this run returns.
        assertEquals("3", result.getStatus());
        assertTrue(Scenario.rows("select e.fcheckdetail from t_sca_checkdetailentry e join t_sca_taskrecordentry d"
                + " on d.fentryid = e.fid where d.fid = " + result.getTaskRecordId()).contains(error));
    }

    /** 对象500 的完工差异单已生成凭证（差异单的凭证号或其成本调整单），材料差异160 记为两行（差异类型1 100、2 60） */
    @ParameterizedTest
    @ValueSource(strings = {"UPDATE t_sca_finishdiffbill SET fvouchernum = 'PZ-001' WHERE fcostobjectid = 500",
            "UPDATE t_cal_stdcostdiffbill SET fisvoucher = '1' WHERE fid IN (SELECT fid FROM t_cal_stdcostdiffbillentry WHERE fcostobjectid = 500)"})
    void voucheredFinishDiffBillCountsAllItsLinesAndIsReversedUnderANewNumberWithoutVoucher(String voucher) throws Exception {
        load();
        periodEndCalc(500L, 501L);
        DB.execute(DBRoute.of("cal"), voucher);
        // Together with the inserted line below, material 160 becomes two lines, 100 under type 1
        // and 60 under type 2, so the total is still 160.
        DB.execute(DBRoute.of("cal"), "UPDATE t_sca_finishdiffbillentry SET famount = 100 WHERE fsubelementid = 80");
        DB.execute(DBRoute.of("cal"), "INSERT INTO t_sca_finishdiffbillentry (fentryid, fid, fseq, fdifftype, felementid, fsubelementid,"
                + " famount) SELECT 99001, fid, 3, '2', 70, 80, 60 FROM t_sca_finishdiffbill WHERE fcostobjectid = 500");
        String bills500 = "select count(distinct fbillno), count(*) from t_sca_finishdiffbill where fcostobjectid = 500";

        // 差异不变：不再生成差异单
        periodEndCalc(500L, 501L);
        // Recalculation still gives 160 and 35.56, so there is no second bill: one bill number,
        // one bill.
        assertEquals(List.of("1|1"), Scenario.rows(bills500));
        // 一车间全部留在产、差异为0：已生成凭证的差异单整单反向，反向单另取单据编号、没有凭证号
        DB.execute(DBRoute.of("cal"), "UPDATE t_sca_proallocstd SET fallocstd = '5' WHERE fcostcenterid = 40");
        // Standard 5 keeps everything of center 40 in WIP, so every difference of object 500 drops
        // to 0.
        periodEndCalc(500L, 501L);
        // Two distinct numbers over two bills: the vouchered bill stays and a reversal bill is
        // added.
        assertEquals(List.of("2|2"), Scenario.rows(bills500));
        // The reversal negates every original line, the added 60 line included, and its voucher
        // column prints empty.
        assertEquals(List.of("|-100", "|-60", "|-35.56"), Scenario.rows("select d.fvouchernum, e.famount from t_sca_finishdiffbill d"
                + " join t_sca_finishdiffbillentry e on e.fid = d.fid where e.famount < 0 and d.fcostobjectid = 500 order by 2"));
    }

    /** 对象501 为对象500 的联产品，两者权重都为0：按权重分摊完工差异与未吸收费用失败，记为计算错误 */
    @Test
    void jointProductsWithZeroWeightsRecordTheAllocationFailureAsCalculationError() throws Exception {
        // Object 501 becomes a joint product (type A) of 500, and both weights are 0, so the
        // weighted split has a zero denominator.
        load("UPDATE t_cad_costobject SET fmainproobjid = 500, fproducttype = 'A' WHERE fid = 501",
                "INSERT INTO t_sca_jointweight (fid, forgid, fcostaccountid, fcostobjectid, fweight) VALUES"
                        + " (980, 100, 30, 500, 0), (981, 100, 30, 501, 0)");
        CostCalcResult result = periodEndCalc(500L, 501L);

        // %s takes the sub-element name. Detail rows print as config code, then a pipe, then text,
        // so the expected strings are built the same way.
        String error = "主联产品完工比例分配失败，【∑主产品完工入库数量*权重+∑联产品完工入库数量*权重=0】，成本对象【产品甲对象】，子要素【%s】。";
        List<String> details = Scenario.rows("select d.fdetailconfig, e.fcheckdetail from t_sca_checkdetailentry e"
                + " join t_sca_taskrecordentry d on d.fentryid = e.fid where d.fid = " + result.getTaskRecordId());
        // 完工及累计费用（2005）、未吸收费用计算（2007）
        assertTrue(details.contains("2005|" + String.format(error, "材料")));
        assertTrue(details.contains("2007|" + String.format(error, "制造费用")));
    }

    /** 对象501 上期已结算，期末未吸收12 */
    static final String[] PRIOR_PERIOD_501 = {
            "INSERT INTO t_sca_calcresult (fid, fbillno, forgid, fcostaccountid, fperiodid, fcostobjectid, fcostcenterid, fcurrencyid,"
                    + " fbizdate, fbillstatus, fbizstatus) VALUES (880, 'NO.880', 100, 30, 202611, 501, 41, 1, '2026-11-30', 'A', 'B')",
            "INSERT INTO t_sca_unabsorbentry (fentryid, fid, fseq, ftype, felementid, fsubelementid, fpdendqty, fpdendamt,"
                    + " fmfgobjid, fmfgprotype) VALUES (8811, 880, 1, '1', 71, 81, 0, 12, 501, 'C'),"
                    + " (8812, 880, 2, '5', 0, 0, 1, 12, 501, 'C')"};

    /** 范围外对象501：上期已结算（期末未吸收12），本期又分配了费用180，不在本次计算范围 */
    @Test
    void outOfRangeObjectWithFeeAllocationTransfersAllItsUnabsorbedFee() throws Exception {
        // Only PRIOR_PERIOD_501 is added. Object 501 keeps its 180 allocation from PERIOD_END, but
        // the calc is asked for object 500 alone.
        load(PRIOR_PERIOD_501);
        CostCalcResult result = periodEndCalc(500L);

        assertEquals("4", result.getStatus());
        // A 202612 result is still created for 501, with a bill number starting NO.WQ. and
        // business status B.
        assertEquals(List.of("NO.WQ.|B"), Scenario.rows(
                "select left(fbillno, 6), fbizstatus from t_sca_calcresult where fperiodid = 202612 and fcostobjectid = 501"));
        // 期初12 + 本期未吸收180 全部转出
        assertEquals(List.of("1|81|12|180|0|192", "5|0|12|180|0|192"), unabsorbEntries(501L));
        // Object 500's bill is unchanged at 44.44. Object 501's is 12 + 180 = 192, so out of range
        // its current amount is the whole 180 allocation, not 180 − 150 = 30 as when 501 is
        // calculated.
        assertEquals(List.of("40|500|44.44", "41|501|192"),
                Scenario.rows("select fcostcenterid, fcostobjectid, fdifftotal from t_sca_unabsorbdiff order by 2"));
        assertEquals(List.of("500|250", "501|180"), Scenario.rows("select d.fcostobjectid, e.ftotalproduce"
                + " from t_sca_totalmfgfee d join t_sca_totalmfgfeeentry e on e.fid = d.fid order by 1"));
    }
}

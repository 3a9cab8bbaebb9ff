/*
 * Persists the cost calculation results held by the single-batch result manager for one period.
 * doExecute walks every result header, stamps it with the current user and time, renumbers its
 * entry rows and gathers entry and manufacturing rows into flat lists. Headers are saved through
 * SaveServiceHelper, while entry rows, their dimension sub-rows and the manufacturing rows are
 * written by raw batch inserts in chunks of 1000. Each chunk runs under a sharding hint on
 * t_sca_calcresult keyed by the input period id and goes through executeBatch to the "cal" route.
 */
package kd.macc.sca.mservice.costcalc.action;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CalcResultMfgEntryRow;

class SaveCalcResultAction extends AbstractSingleBatchAction {
    private static final Log logger = LogFactory.getLog(SaveCalcResultAction.class);

    /**
     * Gathers everything in one pass over the headers, then writes in the fixed order headers,
     * entry rows with sub-rows, manufacturing rows; the output log reports how many headers and
     * collected entry rows there were.
     */
    @Override
    protected void doExecute() {
        logger.info("保存计算结果：开始");
        // 计算结果表头
        List<CalcResultHeader> saveCalcResultHeaders = new ArrayList<CalcResultHeader>(10);
        // 计算结果分录行
        List<CalcResultEntryRow> saveCalcResultEntryRows = new ArrayList(10);
        // 核成本、调整未吸收金额明细
        List<CalcResultMfgEntryRow> saveCalcMfgEntryRows = new ArrayList(10);
        Map<Long, CalcResultHeader> calcResults = getSingleBatchResultManager().getCalcResults();

        // Modifier falls back to 0 when the request carries a blank user id; a non-numeric id
        // makes parseLong throw and aborts the whole save.
        Long userId = 0L;
        if (StringUtils.isNotBlank(RequestContext.get().getUserId())) {
            userId = Long.parseLong(RequestContext.get().getUserId());
        }
        // Read once so every header in this batch gets the same modify time.
        Date modifyTime = TimeServiceHelper.now();
        for (Map.Entry<Long, CalcResultHeader> calcResultEntryItem : calcResults.entrySet()) {
            CalcResultHeader calcResult = calcResultEntryItem.getValue();
            saveCalcResultHeaders.add(calcResultEntryItem.getValue());
            // Every header id is registered in the shared result manager's id collection before
            // any database write happens.
            getResultManager().getCalcResultIds().add(calcResult.getId());
            calcResult.setModifier(userId);
            calcResult.setModifyTime(modifyTime);
            // Seq is rewritten from list position, so a header with three entry rows gets seq 1,
            // 2, 3 whatever values they held before.
            for (int i = 0; i < calcResult.getEntryRows().size(); i++) {	//按顺序重新生成分录行号
                CalcResultEntryRow entryRow = calcResult.getEntryRows().get(i);
                entryRow.setSeq(i+1);
                saveCalcResultEntryRows.add(entryRow);
            }

            // Manufacturing rows keep their own seq; unlike entry rows they are not renumbered.
            for(CalcResultMfgEntryRow mfgEntryRow : calcResult.getMfgEntryRows()) {
                saveCalcMfgEntryRows.add(mfgEntryRow);
            }
        }
        // 保存模拟表单
        if (!saveCalcResultHeaders.isEmpty()) {
            // Only the header entities go through SaveServiceHelper; their entry and manufacturing
            // rows are inserted below with plain SQL.
            SaveServiceHelper.save(CalcResultHeader.getDataEntityType(), saveCalcResultHeaders.toArray());
        }

        // Source info is written only when the background parameter is exactly "1"; when it is
        // unset the default "0" applies and an empty string goes into fsourceinfo for both entry
        // and manufacturing rows.
        boolean saveLogInfo = "1".equals(CadBgParamUtils.getCadBgParamForString("scaCalcresultLogSave","0"));

        // 保存分录表单
        if (!saveCalcResultEntryRows.isEmpty()) {
            // 批量插入sql
            String entryInsertSql = "insert into t_sca_calcresultentry(fentryid," +		//头分录行
                    "fid,fseq,fdatatype,fcaltype,fdifftype,felementid,fsubelementid,fresourceid,fcalcbasis,fcostlevel,fcostobjectid,fproducttype," +//建账维度
                    "fmaterialid,fauxpty,fmatversionid,fkeycol,fkeycolid," +//分录行
                    "fpdstartqty,fpdstartamount,fpdcurrtqty,fpdcurramount,fpdcompqty,fpdcompanount,fpdendqty,fpdendamount,ftotalqty,ftotalamount," +	//期初量价~总价量
                    "fstdqty,fstdamount,fdiffqty,fdiff,fcostupdatediff,fcostupdatediffamt,fsourceinfo) values(" +
                    "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            //交叉维度，可能是多个Keycol和Keycolval组成, 因此单独一张表，批量插入sql
            String subentryInsertSql = "insert into t_sca_calcresultsubentry(fentryid,fdetailid,fseq,fcalckeycolid,fsubcurrqty) values(?,?,?,?,?)";

            // Partitions are consecutive slices, e.g. 2500 rows give chunks of 1000, 1000 and 500,
            // each sent as its own batch.
            List<List<CalcResultEntryRow>> splitLists = Lists.partition(saveCalcResultEntryRows, 1000);
            List<Object[]> paramList = new ArrayList<Object[]>(10);
            List<Object[]> subparamList = new ArrayList<Object[]>(10);
            for (List<CalcResultEntryRow> list : splitLists) {
                for (CalcResultEntryRow row : list) {
                    // A row without data type produces neither an entry insert nor any sub-entry
                    // rows.
                    if (row.getDataType() == null) { //为空则不保存该行
                        continue;
                    }
                    // Values are bound by position, so their order must match the column list of
                    // entryInsertSql exactly; adding a column means adding a value at the same
                    // position.
                    Object[] paramArr = new Object[]{
                        // 分录主键 表头id 分录序号
                        row.getEntryId(), row.getId(), row.getSeq(),
                        // 数据类型   计算类型    差异类型                       要素
                        row.getDataType(), row.getCalType(), getDbStr(row.getDiffType()), row.getElement(),
                        //子要素                              按资源             计算基础                         成本层级
                        row.getSubElement(), row.getResource(), getDbStr(row.getCalcbasis()), getDbStr(row.getCostLevel()),
                        //成本对象                             产品类别             物料id                              辅助属性          物料版本号
                        row.getCostObject(), row.getProductType(), row.getMaterial(), row.getAuxpty(), row.getMatVersion(),
                        //维度字符串                           维度Id
                        getDbStr(row.getKeycol()), row.getKeycolId(),
                        // 期初量 期初额 本期量 本期额 完工量 完工额 期末量 期末额 合计量 合计额
                        row.getPdStartQty(), row.getPdStartAmount(), row.getPdCurrQty(), row.getPdCurrAmount(),
                        row.getPdCompQty(), row.getPdCompAmount(), row.getPdEndQty(), row.getPdEndAmount(), row.getTotalQty(), row.getTotalAmount(),
                        // 标准量    标准额           差异量     差异额         成本更新差异量      成本更新差异额
                        row.getStdQty(), row.getStdAmount(), row.getDiffQty(), row.getDiffAmount(), row.getCostUpdateDiffQty(), row.getCostUpdateDiffAmount(),
                        saveLogInfo ? row.getSourceInfo() : ""
                    };
                    paramList.add(paramArr);

                    //维度字段值另存子分录
                    if (row.getKeycolValMap() != null) {
                        //下标从1开始
                        int i = 1;
                        // Sub-row seq follows the map's iteration order and restarts at 1 for each
                        // entry row; a map with two keys yields seq 1 and 2, each with a freshly
                        // generated detail id and linked by the parent's entry id.
                        for (Map.Entry<Long, BigDecimal> entry : row.getKeycolValMap().entrySet()) {
                            //entryId, detailId, seq, keyColId, keyColVal
                            subparamList.add(new Object[]{row.getEntryId(), ID.genLongId(), i++, entry.getKey(), entry.getValue()});
                        }
                    }
                }
                //指定表路由
                try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_calcresult", new HintCondition[]{new HintCondition("fperiodid", "=", getContext().getInputArgs().getPeriodId())})) {
                    // The try-with-resources closes the hint right after this chunk, so the
                    // period-id routing applies only to these inserts.
                    executeBatch(entryInsertSql, paramList);
                    // A chunk whose rows all lack a dimension map sends no sub-entry batch.
                    if (!subparamList.isEmpty()) { //如果有维度字段
                        executeBatch(subentryInsertSql, subparamList);
                    }
                }
                // Cleared after each chunk so the next partition does not insert these rows again.
                paramList.clear();
                subparamList.clear();
            }

        }

        // 保存调整未吸收表单
        if(!saveCalcMfgEntryRows.isEmpty()){
            // 批量插入sql
            String absobEntrySql = "insert into T_SCA_UNABSORBENTRY(fentryid,fid,fseq,ftype,felementid,fsubelementid,fpdstartqty,fpdstartamt,"+
                    "fpdcurrqty,fpdcurramt,fpdendqty,fpdendamt,fpddiffqty,fpddiffamt,ftotaldiffqty,ftotaldiffamt,fsourceinfo,fmfgobjid,fmfgprotype" +
                    ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // Same chunked pattern as the entry rows, but without a null filter and without
            // sub-rows.
            List<List<CalcResultMfgEntryRow>> splitLists = Lists.partition(saveCalcMfgEntryRows, 1000);
            List<Object[]> paramList = new ArrayList<Object[]>(10);
            for (List<CalcResultMfgEntryRow> list : splitLists) {
                for(CalcResultMfgEntryRow row: list) {
                    // Bound by position against the nineteen columns of absobEntrySql, ending with
                    // cost object id and product type.
                    Object[] paramArr = new Object[]{
                            row.getEntryId(),row.getId(),row.getSeq(),
                            row.getType(),row.getMfgElement(),row.getMfgSubElement(),
                            row.getMfgPdStartQty(),row.getMfgPdStartAmt(),
                            row.getMfgPdCurrQty(),row.getMfgPdCurrAmt(),
                            row.getMfgPdEndQty(),row.getMfgPdEndAmt(),
                            row.getMfgPdDiffQty(),row.getMfgPdDiffAmt(),
                            row.getMfgTotalDiffQty(),row.getMfgTotalDiffAmt(),
                            saveLogInfo ? row.getMfgSourceInfo() : "",
                            row.getCostObjectId(),row.getProductType()
                    };
                    paramList.add(paramArr);
                }
                //执行持久化之前, 指定表路由
                try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_calcresult", new HintCondition[]{new HintCondition("fperiodid", "=", getContext().getInputArgs().getPeriodId())})) {
                    // Also routed by the period id of the input arguments, under the same table
                    // name as the entry inserts.
                    executeBatch(absobEntrySql, paramList);
                }
                paramList.clear();
            }
        }

        logger.info(String.format("保存计算结果：结束，共保存 %s 张, %s 行", saveCalcResultHeaders.size(), saveCalcResultEntryRows.size()));
    }

    /**
     * null 转为空格存库
     */
    private String getDbStr(String key) {
        // Used for the difference type, calc basis, cost level and key column strings; any
        // non-null value is returned as is.
        if (key == null) {
            return " ";
        }
        return key;
    }

    /**
     * Protected so a subclass can redirect writes; every batch in doExecute goes through here to
     * the "cal" route.
     */
    protected void executeBatch(String sql, List<Object[]> entrys) {
        //指定数据源
        DB.executeBatch(DBRoute.of("cal"),sql, entrys);
    }
}

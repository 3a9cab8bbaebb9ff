/*
 * Turns confirmed cost-update records into cost-update difference rows for the cost objects in the
 * current batch. doExecute first loads every record with a nonzero difference and sums the amounts
 * per cost object into two entries, one with data type "1" and one with data type "2". It then
 * appends a diff-type "3" row for each entry to that cost object's calculation result and
 * refreshes the totals on its calc-type "5" row. The args field is set in doExecute and read
 * during the append step, so the load-then-append order must be kept.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CostCalcFilterBuilder;
import kd.macc.sca.mservice.costcalc.groupkey.CostObjectKey;
import kd.macc.sca.mservice.costcalc.groupkey.UpdateDiffGroupKey;

/**
 * 	成本计算：根据成本更新确认单生成成本更新差异明细
 *
 */
class UpdateDiffAction extends AbstractSingleBatchAction{
	
	private static final Log logger = LogFactory.getLog(UpdateDiffAction.class);
	/**
	 * Set at the start of doExecute; addUpdateDiffEntryRows reads the material calc type from it.
	 */
	private CostCalcArgs args ;
	@Override
	protected void doExecute() {
		logger.info(String.format("成本更新差异：开始，第 %s/ %s批，共 %s 张",getSingleBatchContext().getCurrBatchSeq(),getSingleBatchContext().getBatchCount(),getSingleBatchContext().getCostObjectIds().size()));
		//成本计算参量
		this.args = getContext().getInputArgs();
		//成本更新确认单
		Map<CostObjectKey,Map<UpdateDiffGroupKey,CalcResultEntryRow>> costUpdateDiffs = loadCostUpdateEstablished();
		//按本次成本对象增加成本更新差异明细
		addUpdateDiffEntryRows(costUpdateDiffs);

		logger.info("成本更新差异：结束");
	}
	
	
	/**
	 * Queries cad_costupdateestablished for the current period, account book, org/cost-center
	 * scope and batch cost objects. Returns cost object key, then group key, then summed row; cost
	 * objects whose differences are all zero get no map entry.
	 */
	private Map<CostObjectKey,Map<UpdateDiffGroupKey,CalcResultEntryRow>> loadCostUpdateEstablished(){
		Map<CostObjectKey,Map<UpdateDiffGroupKey,CalcResultEntryRow>> costUpdateDiffs = new HashMap<>();
		CostCalcFilterBuilder filterBuilder = getContext().getFilterBuilder();
		List<QFilter> costupdateeQF = new ArrayList<>();
		filterBuilder.wrapQFilter4OrgAndCostCenter(costupdateeQF, "productentry.org", "productentry.costcenter", getContext().getInputArgs());
		costupdateeQF.add(new QFilter("productentry.period","=",getContext().getInputArgs().getPeriodId()));
		costupdateeQF.add(new QFilter("productentry.costaccountbook","=",getContext().getInputArgs().getCostAccountId()));
		// Limiting the query to this batch's cost object ids keeps the map to the headers this
		// batch will process.
		costupdateeQF.add(new QFilter("productentry.costobject", "in",getSingleBatchContext().getCostObjectIds()));
		
		String selectFields = "id, "
				   + "productentry.org org,"
				   + "productentry.costaccountbook costaccountbook,"
				   + "productentry.costcenter costcenter,"
				   + "productentry.costobject costobject,"
				   + "productentry.calcbasis calcbasis,"
				   + "productentry.procelement.masterid procelement,"
				   + "productentry.procsubelement.masterid procsubelement,"
				   + "productentry.prosubmaterial.masterid prosubmaterial,"
				   + "productentry.promatversion.id promatversion,"
				   + "productentry.proauxpty.id proauxpty,"
				   + "productentry.resource resource,"
				   + "productentry.updatediff updatediff,"
				   + "productentry.costlevel costlevel";
		// Counts every row read, including skipped zero-difference rows; it is only logged.
		int rowCount  = 0 ;
		try( DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("loadCostUpdateEstablished"),
				"cad_costupdateestablished", selectFields, costupdateeQF.toArray(new QFilter[] {}),null)){
			while(dataSet.hasNext()) {
				Row row = dataSet.next();
				rowCount++;
				// 成本更新差异 
				BigDecimal diffcost = getBigDecimal(row.getBigDecimal("updatediff"));
				// compareTo treats 0 and 0.00 as equal, so a zero difference adds neither an
				// amount nor trace info.
				if(BigDecimal.ZERO.compareTo(diffcost)==0) {
					continue;
				}
				CostObjectKey costObjectKey = new CostObjectKey(row.getLong("org"),row.getLong("costaccountbook"),row.getLong("costcenter"),row.getLong("costobject"));
				// Two keys come from each row and differ only in data type, so every nonzero
				// difference is summed into both. Example: two rows with the same element fields
				// and differences 10 and -4 give 6 under the "1" key and 6 under the "2" key.
				UpdateDiffGroupKey itemKey = buildGroupKey(row,"1");
				UpdateDiffGroupKey subItemKey = buildGroupKey(row,"2");
				Map<UpdateDiffGroupKey,CalcResultEntryRow> diffInfos = costUpdateDiffs.computeIfAbsent(costObjectKey, s -> new HashMap<>());
				CalcResultEntryRow itemRow = diffInfos.computeIfAbsent(itemKey, s-> new CalcResultEntryRow());// 物料汇总
				// Each row with this key overwrites the cost level, so the last row read wins.
				itemRow.setCostLevel(row.getString("costlevel"));
				itemRow.addCostUpdateDiffAmount(diffcost);
				// Records the source record id and field behind this amount so the sum can be
				// traced back.
				itemRow.addTaskValInfo("cad_costupdateestablished",row.getString("id"), "updatediff", "CostUpdateDiffAmount",diffcost);
				CalcResultEntryRow subItemRow = diffInfos.computeIfAbsent(subItemKey, s-> new CalcResultEntryRow());//要素汇总
				subItemRow.addCostUpdateDiffAmount(diffcost);
				subItemRow.setCostLevel(row.getString("costlevel"));
				subItemRow.addTaskValInfo("cad_costupdateestablished", row.getString("id"), "updatediff", "CostUpdateDiffAmount",diffcost);
			}
		}
		logger.info(String.format("读取成本更新确认单，共取出数据%s行，取数条件：\r\n %s",rowCount,getContext().getFilterBuilder().buildQFilterLogString(costupdateeQF)));		
		return costUpdateDiffs;
		
	}
	
	/**
	 * Headers are matched by org, account book, cost center and cost object. Headers with no
	 * loaded differences are skipped, and their total row is left unchanged.
	 */
	private void addUpdateDiffEntryRows(Map<CostObjectKey,Map<UpdateDiffGroupKey,CalcResultEntryRow>> costUpdateDiffs) {
		Map<Long,CalcResultHeader> calcResults = getSingleBatchResultManager().getCalcResults();
		for(Map.Entry<Long,CalcResultHeader> calcResultEntryItem :  calcResults.entrySet()) {//遍历成本对象
			CalcResultHeader calcResult = calcResultEntryItem.getValue();
			CostObjectKey costObjectKey = new CostObjectKey(calcResult.getOrg(),calcResult.getCostAccount(),calcResult.getCostCenter(),calcResult.getCostObject());
			Map<UpdateDiffGroupKey, CalcResultEntryRow> diffInfos = costUpdateDiffs.get(costObjectKey);
			if(diffInfos == null) {
				continue;
			}
			for(Map.Entry<UpdateDiffGroupKey, CalcResultEntryRow> diffInfoEntryItem : diffInfos.entrySet()) {
				UpdateDiffGroupKey itemKey = diffInfoEntryItem.getKey();
				CalcResultEntryRow diffEntryRow = diffInfoEntryItem.getValue();
				
				BigDecimal diffcost = diffEntryRow.getCostUpdateDiffAmount();// 成本更新差异 
				// Skips entries whose differences cancel out. Example: 5 and -5 sum to zero and
				// produce no row.
				if(diffcost == null || BigDecimal.ZERO.compareTo(diffcost)==0) {
					continue;
				}
				// Rounding happens only after summing. Example: with an amount scale of 2, a sum
				// of 3.145 becomes 3.15.
				diffcost = diffcost.setScale(getContext().getCurrencyAmtScale(), RoundingMode.HALF_UP);
				CalcResultEntryRow newEntry = calcResult.addNew();
				newEntry.setCalType(args.getMatCalType());
				// The data type comes from the key, so each cost object gets one new row per key
				// and data type.
				newEntry.setDataType(itemKey.getDataType());
				newEntry.setDiffType("3");//3-成本更新差异
				newEntry.setElement(itemKey.getElementId());
				newEntry.setSubElement(itemKey.getSubelementId());
				newEntry.setMaterial(itemKey.getMaterialId());
				newEntry.setAuxpty(itemKey.getAuxptyId());
				newEntry.setMatVersion(itemKey.getMatVersionId());
				newEntry.setResource(itemKey.getResourceId());
				// Reverses the "0" substitution made in buildGroupKey, so an empty calc basis is
				// stored as "" again.
				newEntry.setCalcbasis("0".equals(itemKey.getCalcBasis())?"":itemKey.getCalcBasis());
				newEntry.setCostLevel(diffEntryRow.getCostLevel());
				
				// The difference is recorded as both the current-period amount and the period-end
				// amount.
				newEntry.setPdCurrAmount(diffcost);//本期成本
                newEntry.setPdEndAmount(diffcost);//期末成本
                newEntry.setCostUpdateDiffAmount(diffcost);//更新差异
                newEntry.addAllTaskValInfos(diffEntryRow, "CostUpdateDiffAmount");
                
                // "this" links the PdCurrAmount and PdEndAmount values to this row's own
                // CostUpdateDiffAmount.
                newEntry.addTaskValInfo("this", "CostUpdateDiffAmount", "", "PdCurrAmount", diffcost);
              //期末成本
                newEntry.addTaskValInfo("this", "CostUpdateDiffAmount", "", "PdEndAmount", diffcost);
			}
			//计算成本更新差异合计、本期成本合计、期末成本合计，写入合计行
			CalcResultEntryRow totalRow = null;
			// The totals scan every entry row of the header, including rows that were there before
			// this step. Only data-type "2" rows are summed. Since every difference also has a
			// data-type "1" row, this avoids counting it twice.
			BigDecimal totalDiff = BigDecimal.ZERO;
			BigDecimal pdendTotalDiff = BigDecimal.ZERO;
			BigDecimal pdCurrTotalDiff = BigDecimal.ZERO;
			List<CalcResultEntryRow> diffEntryRows = new ArrayList<>();
			List<CalcResultEntryRow> subEntryRows = new ArrayList<>();
			for(CalcResultEntryRow entryRow :calcResult.getEntryRows()) {
				if("3".equals(entryRow.getDiffType())&&"2".equals(entryRow.getDataType())) {//成本更新差异
					totalDiff = totalDiff.add(entryRow.getCostUpdateDiffAmount());
					diffEntryRows.add(entryRow);
				}
				if("2".equals(entryRow.getDataType())) {
					// Period amounts include all data-type "2" rows, whatever their diff type, not
					// only the update-difference rows.
					pdendTotalDiff = pdendTotalDiff.add(entryRow.getPdEndAmount());//期末总估价差异额
					pdCurrTotalDiff = pdCurrTotalDiff.add(entryRow.getPdCurrAmount());//本期总价差异额
					subEntryRows.add(entryRow);
				}
				// If more than one row has calc type "5", the last one becomes the total row.
				if("5".equals(entryRow.getCalType())) {
					totalRow = entryRow;
				}
			}
			if(totalRow != null) {
				totalRow.setCostUpdateDiffAmount(totalDiff);
				totalRow.setPdEndAmount(pdendTotalDiff);//期末总估价差异额
				totalRow.setPdCurrAmount(pdCurrTotalDiff);//本期总价差异额
				// Clearing before re-adding means the total row's trace lists for these three
				// fields hold only the rows summed here.
				totalRow.clearTaskValInfos("CostUpdateDiffAmount");
				totalRow.clearTaskValInfos("PdCurrAmount");
				totalRow.clearTaskValInfos("PdEndAmount");
				for(CalcResultEntryRow entryRow :diffEntryRows) {
					totalRow.addAllTaskValInfos(entryRow,"CostUpdateDiffAmount");
				}
				for(CalcResultEntryRow entryRow :subEntryRows) {
					totalRow.addAllTaskValInfos(entryRow,"PdCurrAmount");
					totalRow.addAllTaskValInfos(entryRow,"PdEndAmount");
				}
			}
		}
	}

	/**
	 * Builds the grouping key from the row's dimension columns plus the given data type. Rows that
	 * share every dimension fall into the same bucket.
	 */
	private UpdateDiffGroupKey buildGroupKey(Row row,String dataType) {
		Long orgId = row.getLong("org");
		Long costAccountId = row.getLong("costaccountbook");
		Long costCenterId = row.getLong("costcenter");
		Long costObjectId = row.getLong("costobject");
		Long elementId = row.getLong("procelement");
		Long subelementId = row.getLong("procsubelement");
		Long materialId = row.getLong("prosubmaterial");// 主料/半成品
		Long matVersionId = row.getLong("promatversion");// 主料/半成品
		Long auxptyId = row.getLong("proauxpty");// 辅助属性
		Long resourceId = row.getLong("resource");
		// Maps an empty calc basis to "0". A null value is not equal to "", so it is passed
		// through unchanged.
		String calcBasis = "".equals(row.getString("calcbasis"))?"0":row.getString("calcbasis");// 费用分摊依据
		UpdateDiffGroupKey key = new UpdateDiffGroupKey(orgId,costAccountId,costCenterId,costObjectId,elementId,subelementId,materialId,matVersionId,auxptyId,resourceId,calcBasis,dataType);
		return key;
	}
	
}

/*
 * Absorbs manufacturing-fee lines from resource-absorb bills into standard cost calculation
 * results for one batch of cost objects. doExecute updates the task record when not running
 * concurrently, then doCalcuate reads the aggregated rows built by queryResourceAbsorbDataSet.
 * Each row is added to the result header for its cost object in the shared batch result manager,
 * and a missing header is created by addNewCalcResultHeader. An existing header has its entries of
 * the configured manufacturing calc type cleared once per execution before new rows are appended,
 * and onlyClearOnce tracks which headers were handled.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CostCalcFilterBuilder;

/**
 * 标准成本计算，制造费用计算：吸收制造费用
 */
class MfgFeeCalcAction extends AbstractSingleBatchAction {
	private static final Log logger = LogFactory.getLog(MfgFeeCalcAction.class);

	/**
	 * When the calc basis is "001" and the row's base unit equals this code, the quantity is
	 * multiplied by 60.
	 */
	private static final String HOUR_UNIT = "10";
	
	/**
	 * When the calc basis is "001" and the base unit equals this code, the quantity is divided by
	 * 60 to 10 decimal places.
	 */
	private static final String SECOND_UNIT = "8";
	
	/**
	 * Set at the start of doExecute and read by the query and header creation, so those must run
	 * after it.
	 */
	private CostCalcArgs args;

	/**
	 * Reset at each doExecute so that every header is cleared at most once per execution. Newly
	 * created headers go in at once because they have nothing to clear.
	 */
	private Set<Long> onlyClearOnce = new HashSet<Long>();
	
	/**
	 * Not reset in the shown code, so the logged count adds up across executions of the same
	 * instance.
	 */
	private int calResultRowCount = 0;


	@Override
	public Long getDetailTaskConfigId() {
		// Finish-calc mode reports a different task config id, and the task record updates in
		// doExecute use that id.
		if (getContext().isFinishCalc())
			return FinshCalcCheck.CALCTASKGETBEGINFEE;
		return TaskHelper.PDENDENTRY_MFGALLOC_TASKID;
	}

	@Override
	protected void doExecute() {
		logger.info(String.format("吸收制造费用：开始，第 %s / %s批，共 %s 张",
				getSingleBatchContext().getCurrBatchSeq(),
				getSingleBatchContext().getBatchCount(), 
				getSingleBatchContext().getCostObjectIds().size()));
		
		args = getContext().getInputArgs();

		// Task record updates are skipped in concurrent mode. Only the per-run progress and detail
		// states are written here.
		if (!getContext().getIsConcurrency())
			upateTaskRecordDetail(getDetailTaskConfigId(), "2");

		onlyClearOnce.clear();
		doCalcuate();

		if (!getContext().getIsConcurrency()) {
			upateTaskRecordProcess(getDetailTaskConfigId(), "2");
			upateTaskRecordDetail(getDetailTaskConfigId(), "4");
		}

		// 记录计算结果行数
		logger.info(String.format("吸收制造费用：结束。共生成 %s 条计算结果制造费用明细行", calResultRowCount));
	}
	
	private void doCalcuate() {
		// Try-with-resources closes the dataset even when processing a row throws.
		try (DataSet absorbDataSet = queryResourceAbsorbDataSet()) {
			Iterator<Row> iterator = absorbDataSet.iterator();
			while (iterator.hasNext()) {
				Row row = iterator.next();
				String sourceType = row.getString("sourcetype");
				Long costObjectId = row.getLong("costobject");
				CalcResultHeader calcResultHeader = getSingleBatchResultManager().getCalcResults().get(costObjectId);
				if (calcResultHeader == null) {
					calcResultHeader = addNewCalcResultHeader(row, costObjectId);
					onlyClearOnce.add(calcResultHeader.getId());
				} else {
					// The clear runs before the first row is appended to this header, so rows
					// added later in the same loop are kept.
					if (!onlyClearOnce.contains(calcResultHeader.getId())) {
						onlyClearOnce.add(calcResultHeader.getId());
						calcResultHeader.clearSpecialEntry(getContext().getInputArgs().getMfgCalType(), null);
					}
				}
				CalcResultEntryRow resultRow = calcResultHeader.addNew();
				resultRow.setElement(row.getLong("element"));
				resultRow.setSubElement(row.getLong("subelement"));
				resultRow.setCostObject(row.getLong("costobject"));
				resultRow.setProductType("C");
				resultRow.setCalType(args.getMfgCalType());
				resultRow.setDataType("3");
				resultRow.setDiffType("2");	
				resultRow.setPdCurrAmount(row.getBigDecimal("amount"));
				resultRow.setKeycol(row.getString("keycol"));
				resultRow.setKeycolId(row.getLong("keycolid"));
				BigDecimal qty = row.getBigDecimal("qty");
				// Example with basis "001": qty 1.5 with the HOUR_UNIT code becomes 90, and qty 30
				// with the SECOND_UNIT code becomes 0.5. Other bases keep the value, which is
				// still scaled to 10 places on R rows.
				if ("R".equals(sourceType)) {
					String calcBasis = row.getString("calcbasis");
					if ("001".equals(calcBasis)) {
						String baseUnit = row.getString("baseunit");
						if (HOUR_UNIT.equals(baseUnit)) {
							qty = qty.multiply(new BigDecimal(60));
						}
						if (SECOND_UNIT.equals(baseUnit)) {
							qty = qty.divide(new BigDecimal(60), 10, RoundingMode.HALF_UP);
						}
					}
					resultRow.setResource(row.getLong("resource"));
					// The cost level is left empty when the row has no resource.
					resultRow.setCostLevel(CadEmptyUtils.isEmpty(row.getString("resource")) ? "" : "2");
					resultRow.setPdCurrQty(qty.setScale(10, RoundingMode.HALF_UP));
					resultRow.setCalcbasis(row.getString("calcbasis"));
				} else {
					// Non-R rows keep the summed quantity as it is, with no unit conversion or
					// rescaling.
					resultRow.setPdCurrQty(qty);
					resultRow.setMaterial(row.getLong("material"));
					resultRow.setAuxpty(row.getLong("auxpty"));
					// 非资源计算基础的来自资源消耗产量归集单，表示“成本层级”为明细
					resultRow.setCostLevel("2");
				}
				calResultRowCount++;
			}
		}
	}
	
	
	/**
	 * 获取资源消耗产量归集单制造费用分录数据集
	 * @return
	 */
	private DataSet queryResourceAbsorbDataSet() {
		CostCalcFilterBuilder filterBuilder = getContext().getFilterBuilder();
		List<QFilter> filterList = new ArrayList<>();
		filterBuilder.warpQFilter4Period(filterList, "org", true, args);
		filterBuilder.wrapQFilter4CostObjects(filterList, "costobject", getSingleBatchContext().getCostObjectIds());
		String selectFields="org,costaccount,costobject,material,auxpty,costobject.costcenter costcenter,resource,resourceusebillno,resourceuserow,"
				+ "outputbillno,sourcetype,calcbasis,keycol,keycolid,entryentity.element as element,entryentity.subelement as subelement,"
				+ "entryentity.qty as qty,entryentity.baseunit as baseunit,entryentity.amount as amount";
		logger.info(String.format("读取吸收费用成本单，取数条件：\r\n %s", getContext().getFilterBuilder().buildQFilterLogString(filterList)));
		DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.sca.mservice.costcalc.action.MfgFeeCalcAction.queryResourceAbsorbDataSet",
				"sca_resourceabsorb", selectFields, 
				filterList.toArray(new QFilter[0]),
				null);
		// Entries with equal dimension fields collapse into one row, so two entries with qty 2 and
		// 3 become a single row with qty 5. Selected fields left out of the grouping are not
		// carried into the result.
		return dataSet.groupBy(new String[] {"org", "costaccount", "costobject", "auxpty","material","costcenter","resource","sourcetype","calcbasis","keycol","keycolid","element","subelement","baseunit"})
		.sum("qty")
		.sum("amount")
		.finish();
		
	}

	

	/**
	 * 添加新的标准成本计算结果单
	 * @param dataRow
	 * @param costObjectId
	 * @return
	 */
	private CalcResultHeader addNewCalcResultHeader(Row dataRow,Long costObjectId) {
		CalcResultHeader calcResultHeader = new CalcResultHeader();
		// The header is registered in the shared map before its fields are set. Later rows for the
		// same cost object find this same object.
		getSingleBatchResultManager().getCalcResults().put(costObjectId, calcResultHeader);
		calcResultHeader.setId(DBServiceHelper.genGlobalLongId());
		calcResultHeader.setBillNo("NO." + System.currentTimeMillis());
		calcResultHeader.setOrg(args.getOrgId());
		calcResultHeader.setCostAccount(args.getCostAccountId());
		calcResultHeader.setCostCenter(dataRow.getLong("costcenter"));
		calcResultHeader.setCurrency(args.getCurrencyId());
		calcResultHeader.setPeriod(args.getPeriodId());
		calcResultHeader.setCostObject(costObjectId);
		// The helper may return a Date or a Calendar. A null or any other type leaves the business
		// date unset.
		Object bizDate = TimeUtils.compareToEndDate(getContext().getInputArgs().getEndDate());
		if (bizDate != null) {
			if (bizDate instanceof Date) {
				calcResultHeader.setBizDate((Date) bizDate);
			} else if (bizDate instanceof Calendar) {
				calcResultHeader.setBizDate(((Calendar) bizDate).getTime());
			}
		}
		calcResultHeader.setBillStatus("A");
		calcResultHeader.setBizStatus("A");
		return calcResultHeader;
	}

	

}

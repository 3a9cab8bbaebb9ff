/*
 * Turns allocated material cost-collection bills for the current batch of cost objects into
 * calculation result rows, with one result header per cost object. doExecute resets the per-run
 * collections, then doCalculate streams the rows built by queryMatAllocDataSet through
 * doCalculateRow. doCalculateRow finds or creates the header and passes the row to doCalcCount for
 * the comprehensive row and to doCalcSubCount for the sub-item row. Bill entries that already have
 * sub-entries are used as actual values. Entries without them get sub-items from standard values,
 * taken from effective calculation results or else from material cost info, and their amounts go
 * through a grouped tail-difference pass. The instance fields hold state across the rows of one
 * run, so rows with equal keys accumulate into one result row, while a repeat of the same source
 * bill and key is counted once.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CostTypeHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.mservice.costcalc.groupkey.CostObjectItemIdKey;
import kd.macc.sca.mservice.costcalc.groupkey.CostObjectItemKey;
import kd.macc.sca.mservice.costcalc.groupkey.CostObjectKey;
import kd.macc.sca.mservice.costcalc.groupkey.CostObjectSubItemIdKey;
import kd.macc.sca.mservice.costcalc.groupkey.CostObjectSubItemKey;

// 吸收材料费用：读取材料耗费归集单，汇总为综合项和分项计算结果
class MatCalcAction extends AbstractSingleBatchAction {
	private static final Log logger = LogFactory.getLog(MatCalcAction.class);

	/**
	 * Per cost object, the comprehensive result row for each item key; rows from different source
	 * bills with an equal key accumulate into the same entry row of the header.
	 */
	private Map<CostObjectKey, Map<CostObjectItemKey, CalcResultEntryRow>> itemResultRows = new HashMap<>();
	/**
	 * Same role as itemResultRows for sub-item rows; the sub-item key includes the sub-entry id,
	 * so distinct sub-entries never merge.
	 */
	private Map<CostObjectKey, Map<CostObjectSubItemKey, CalcResultEntryRow>> subItemResultRows = new HashMap<>();
	/**
	 * Pairs of source bill id and item key already accumulated. The flattened query repeats an
	 * entry's qty and amount on each of its sub-entry rows, and this set keeps them from being
	 * added more than once.
	 */
	private Set<CostObjectItemIdKey> doneSrcBill_Items = new HashSet<>();
	/**
	 * Pairs of source bill id and sub-item key already accumulated, so doCalcSubCount does not
	 * count the same sub-item of one bill twice.
	 */
	private Set<CostObjectSubItemIdKey> doneSrcBill_SubItems = new HashSet<>();
	/**
	 * Ids of result headers touched in this run, whether created here or already present in the
	 * batch result manager.
	 */
	private Set<Long> onlyClearOnce = new HashSet<>();
	/**
	 * Number of query rows processed by doCalculate, reported in the closing log line.
	 */
	private int matAllocRowCount = 0;

	// 完工核算时返回完工核算的任务配置id，否则返回材料计算的任务配置id，更新任务记录明细时会用到
	@Override
	public Long getDetailTaskConfigId() {
		if (getContext().isFinishCalc()) {
			return FinshCalcCheck.CALCTASKABSORBEDFEE;
		} else {
			return TaskHelper.PDENDENTRY_MATCALC_TASKID;
		}
	}

	/**
	 * Every per-run collection is cleared before calculating, so state from an earlier batch on
	 * the same instance cannot carry over. Task record detail and progress are updated only when
	 * the run is not concurrent: detail before the calculation, and progress then detail after it.
	 */
	@Override
	protected void doExecute() {
		logger.info(String.format("吸收材料费用：开始，第 %s / %s批，共 %s 张", getSingleBatchContext().getCurrBatchSeq(),
				getSingleBatchContext().getBatchCount(), getSingleBatchContext().getCostObjectIds().size()));

		// 正常流程：更新任务记录明细状态、进度
		if (!getContext().getIsConcurrency()) {
			upateTaskRecordDetail(getDetailTaskConfigId(), "2");
		}

		itemResultRows.clear();
		subItemResultRows.clear();
		doneSrcBill_Items.clear();
		doneSrcBill_SubItems.clear();
		onlyClearOnce.clear();

		doCalculate();

		// 更新任务记录明细状态、进度
		if (!getContext().getIsConcurrency()) {
			upateTaskRecordProcess(getDetailTaskConfigId(), "2");
			upateTaskRecordDetail(getDetailTaskConfigId(), "4");
		}

		logger.info(String.format("吸收材料费用：结束，共处理 %s 条材料分配分录行，合并综合项%s行，分项%s行",
				matAllocRowCount, doneSrcBill_Items.size(), doneSrcBill_SubItems.size()));
	}

	/**
	 * Builds the row set for the batch: allocated material bills for the period and the batch's
	 * cost objects, flattened to one row per sub-entry. Rows with a sub-entry pass through as
	 * actual values; rows without one are expanded into standard sub-items and then unioned back.
	 */
	private DataSet queryMatAllocDataSet() {
		// When material versions are not in use, the second field list replaces both version
		// columns with the constant 0, so the version never splits keys in doCalcCount or
		// doCalcSubCount.
		boolean isUseMatVer = CostTypeHelper.isUseMatVer(getContext().getInputArgs().getCostAccountId());
		String selectFields = "id,"//
				+ "manuorg,"//
				+ "org,"//
				+ "costaccount,"//
				+ "entryentity.costobejctentry.costcenter costcenter,"//
				+ "currency,"//
				+ "period,"//
				+ "material material_count,"//
				+ "entryentity.id entryid,"//
				+ "entryentity.costobejctentry costobject,"//
				+ "entryentity.costobejctentry.material material,"//
				+ "entryentity.qty qty,"//
				+ "entryentity.amount amount,"//
				+ "matversion,"//
				+ "auxpty,"// 辅助属性
				+ "keycol,"//
				+ "keycolid,"//
				+ "calckeycol,"//
				+ "matcostinfo matcostid,"
				+ "entryentity.elemententry element,"// 要素
				+ "entryentity.subelemententry subelement,"// 子要素

				+ "entryentity.subentryentity.id subentryid,"//
				+ "entryentity.subentryentity.submaterial material_sub,"//
				+ "entryentity.subentryentity.element element_sub,"// 要素
				+ "entryentity.subentryentity.subelement subelement_sub,"// 子要素
				+ "entryentity.subentryentity.submatverison matversion_sub,"//
				+ "entryentity.subentryentity.subauxpty auxpty_sub,"//
				+ "entryentity.subentryentity.standardamt amount_sub,"//
				+ "entryentity.subentryentity.subqty qty_sub,"//
				+ "entryentity.subentryentity.resource resource_sub,"//
				+ "entryentity.subentryentity.calcbasis calcbasis_sub,"//
				+ "entryentity.subentryentity.subentrykeycol keycol_sub,"//
				+ "entryentity.subentryentity.subentrykeycolid keycolid_sub";

		if (!isUseMatVer) {// 不启用物料版本时，版本取默认值0
			selectFields = "id,"//
					+ "manuorg,"//
					+ "org,"//
					+ "costaccount,"//
					+ "entryentity.costobejctentry.costcenter costcenter,"//
					+ "currency,"//
					+ "period,"//
					+ "material material_count,"//
					+ "entryentity.id entryid,"//
					+ "entryentity.costobejctentry costobject,"//
					+ "entryentity.costobejctentry.material material,"//
					+ "entryentity.qty qty,"//
					+ "entryentity.amount amount,"//
					+ "0 matversion,"//
					+ "auxpty,"//
					+ "keycol,"//
					+ "keycolid,"//
					+ "calckeycol,"//
					+ "matcostinfo matcostid,"
					+ "entryentity.elemententry element,"// 要素
					+ "entryentity.subelemententry subelement,"// 子要素

					+ "entryentity.subentryentity.id subentryid,"//
					+ "entryentity.subentryentity.submaterial material_sub,"//
					+ "entryentity.subentryentity.element element_sub,"// 要素
					+ "entryentity.subentryentity.subelement subelement_sub,"// 子要素
					+ "0 matversion_sub,"//
					+ "entryentity.subentryentity.subauxpty auxpty_sub,"//
					+ "entryentity.subentryentity.standardamt amount_sub,"//
					+ "entryentity.subentryentity.subqty qty_sub,"//
					+ "entryentity.subentryentity.resource resource_sub,"//
					+ "entryentity.subentryentity.calcbasis calcbasis_sub,"//
					+ "entryentity.subentryentity.subentrykeycol keycol_sub,"//
					+ "entryentity.subentryentity.subentrykeycolid keycolid_sub";
		}

		// 期间过滤
		List<QFilter> filters = new ArrayList<>();
		getContext().getCurrencyObj();
		// The period filter applies to org, and the cost-object filter applies to the entry's cost
		// object, which limits the query to the cost object ids of the current batch.
		getContext().getFilterBuilder().warpQFilter4Period(filters, "org", true, getContext().getInputArgs());
		getContext().getFilterBuilder().wrapQFilter4CostObjects(filters, "entryentity.costobejctentry",
				getSingleBatchContext().getCostObjectIds());
		filters.add(new QFilter("allocstatus", "=", "2"));// 分配状态：已分配
		filters.add(new QFilter("appnum", "=", "sca"));// 应用：标准成本
		logger.info(String.format("读取材料耗费归集单，取数条件：\r\n %s", getContext().getFilterBuilder().buildQFilterLogString(filters)));

		DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.sca.mservice.costcalc.action.MatCalcAction.queryMatAllocDataSet",
				"sca_matalloc", selectFields, filters.toArray(new QFilter[0]), "");

		// A non-null, non-zero sub-entry id marks an entry whose sub-items are already on the
		// bill; the other rows have no sub-items and take standard values.
		DataSet actDataSet = dataSet.filter("subentryid != 0 and subentryid is not null");// 实际值
		DataSet stdDataSet = dataSet.filter("subentryid == 0 or subentryid is null");// 待取标准值

		// 综合项取标准值
		DataSet subItemStdDataSet = getSubItemStdDataSet(stdDataSet.copy());
		// The standard rows are read from a copy because getSubItemStdDataSet iterates its
		// argument to collect ids, and the original must stay unread for this join. The left join
		// matches on keycol, keycolid and matcostid: an entry with no match keeps one row with
		// null standard columns, and an entry with N standard sub-items becomes N rows.
		DataSet resultDataSet = stdDataSet.join(subItemStdDataSet, JoinType.LEFT)// 左连接
				.on("keycol", "keycol")//
				.on("keycolid", "keycolid")//
				.on("matcostid", "matcostid")//
				.select(
						new String[] { "id", "calckeycol", "entryid", "manuorg", "org", "costaccount", "costcenter",
								"currency", "period", "material_count", "costobject", "material", "qty", "amount",
								"matversion", "auxpty", "element", "subelement", },
						subItemStdDataSet.getRowMeta().getFieldNames())
				.finish();

		{// 分项金额尾差处理
			// The job runs in its own AlgoX session. Nothing is produced until commit, which waits
			// up to 20 minutes; any failure is logged and then rethrown.
			JobSession session = AlgoX.createSession("SctCalc-MatCalcTail");
			DataSetX resultDataSetX = session.fromInput(new DataSetInput(resultDataSet));
			// 同耗费分录（多个子项）分组处理尾差
			resultDataSetX = resultDataSetX.addFields(new Field[] { new Field("tmpamt", DataType.BigDecimalType) },
					new Object[] { BigDecimal.ZERO });
			// Grouping by source bill and entry brings all standard sub-items of one entry
			// together, so MatCalcTailDiffFunction handles them at the currency amount scale. The
			// tmpamt column, added first with a default of zero, is read back as the sub-item
			// amount.
			resultDataSetX = resultDataSetX.groupBy(new String[] { "id", "entryid" })
					.reduceGroup(new MatCalcTailDiffFunction(getContext().getCurrencyAmtScale()));
			DataSetOutput resultSet = new DataSetOutput(resultDataSetX.getRowMeta());
			resultDataSetX.output(resultSet);
			try {
				long start = System.currentTimeMillis();
				session.commit(20, TimeUnit.MINUTES);
				logger.info("标准成本计算-材料调差耗时：{}", (System.currentTimeMillis() - start));
			} catch (Exception e) {
				logger.error("标准成本计算-材料调差出错：", e);
				throw e;
			}
			resultDataSet = session.readDataSet(resultSet.getId());
			// Rows with a null eid are entries that no standard sub-item matched in the left join,
			// and they are dropped. The sub-item quantity becomes entry qty times standard qty: an
			// entry qty of 5 with a standard qty of 2 gives 10, and a material cost info fallback
			// row, whose qty is 1, gives 5.
			resultDataSet = resultDataSet.filter("eid is not null")
					.select("id,entryid,manuorg,org,costaccount,costcenter,currency,period,material_count,costobject,"//
							+ "material,qty,amount,matversion,auxpty,keycol,keycolid,calckeycol,matcostid,element,subelement,"//
							+"subentryid,material_sub,element_sub,subelement_sub,matversion_sub,auxpty_sub,"//
							+ "tmpamt amount_sub,qty*qty_sub qty_sub,resource_sub,calcbasis_sub,keycol_sub,keycolid_sub");
		}

		// Combines the bill's own sub-items with the standard-derived ones into the single set
		// that doCalculate reads.
		return resultDataSet == null ? actDataSet : DataSetUtils.union(actDataSet, resultDataSet);
	}
	
	/**
	 * Returns standard sub-items for the material cost ids found in the given set, which this
	 * method consumes. Cost ids that have main effective-result entries of data type 2 or 3 take
	 * those entries; the remaining ids fall back to the cost info's own entries.
	 */
	private DataSet getSubItemStdDataSet(DataSet comStdDataSet) {
		Set<Long> matCostIds = new HashSet<>(200);
		while (comStdDataSet.hasNext()) {
			Row row = comStdDataSet.next();
			Long matcostid = row.getLong("matcostid");
			// Empty cost ids are skipped, so they never enter the filter.
			if (!CadEmptyUtils.isEmpty(matcostid)) {
				matCostIds.add(matcostid);
			}
		}
		QFilter matCostIdFilter = new QFilter("matcostid", "in", matCostIds);
		QFilter calcTypeFilter = new QFilter("entryentity.datatype", "in", new String[] { "2", "3" });
		QFilter stdIsMainDataFilter = new QFilter("ismaindata", "=", 1); // 只取主数据
		// Element and sub-element are read as master ids, and the version is always 0, matching
		// the fallback query.
		DataSet effDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("getSubItemStdDataSet"),
				"cad_calceffectiveresult",
				// 取有效结果的分项标准值
				"id eid,keycol,keycolid,matcostid,entryentity.id subentryid,entryentity.submaterial.id material_sub,entryentity.element.masterid element_sub,"
						+ "entryentity.subelement.masterid subelement_sub,0 matversion_sub,entryentity.subauxproperty.id auxpty_sub,entryentity.stdprice amount_sub,"
						+ "entryentity.qty qty_sub,entryentity.resource.id resource_sub,entryentity.calcbasis calcbasis_sub,"
						+ "entryentity.datatype datatype_sub,entryentity.subkeycol keycol_sub,entryentity.subkeycolid keycolid_sub",
				new QFilter[] { matCostIdFilter, calcTypeFilter, stdIsMainDataFilter }, null);
		Set<Long> effIds = ScaCalcHelper.getLongIdSetFromDs(effDataSet, "matcostid", true);

		// What remains are cost ids with no effective result. If none remain, the effective
		// results are returned alone and the second query is not run.
		matCostIds.removeAll(effIds); // 没取到标准值的物料成本id
		if (matCostIds.isEmpty()) {
			return effDataSet;
		}
		// Fallback rows use the cost info id as both eid and matcostid, with qty 1, resource 0, a
		// blank calcbasis and the header keycol as the sub-item keycol. The column list matches
		// the effective-result query in names and order, so the two sets can be unioned.
		QFilter idFilter = new QFilter("id", "in", matCostIds);
		// 取不到有效结果的分项标准值，取物料成本信息
		DataSet purDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("getSubItemStdDataSet"),
				"cad_matcostinfo",
				"id eid,keycol,keycolid, "
						+ "id matcostid,entryentity.id subentryid,material.id material_sub,"
						+ "entryentity.element.masterid element_sub,entryentity.subelement.masterid subelement_sub,0 matversion_sub,auxpty.id auxpty_sub,"
						+ "entryentity.standardcost amount_sub,1 qty_sub,0 resource_sub,'' calcbasis_sub,"
						+ "'' datatype_sub,keycol keycol_sub,keycolid keycolid_sub",
				new QFilter[] { idFilter }, null);

		return effDataSet.union(purDataSet);
	}

	/**
	 * Feeds each row into doCalculateRow. The counter is reset first so it reflects only this run,
	 * and try-with-resources closes the data set even when a row throws.
	 */
	private void doCalculate() {
		matAllocRowCount = 0;
		try (DataSet dataSet = queryMatAllocDataSet()) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				doCalculateRow(row);
				matAllocRowCount++;
			}
		}
	}

	/**
	 * The header is looked up by cost object id alone, so all rows for one cost object share a
	 * header even if other key fields differ. Each row then feeds both the comprehensive and the
	 * sub-item accumulation.
	 */
	private void doCalculateRow(Row row) {
		CostObjectKey costObjectKey = new CostObjectKey(row.getLong("org"), row.getLong("costaccount"),
				row.getLong("costcenter"), row.getLong("currency"), row.getLong("period"), row.getLong("costobject"));

		CalcResultHeader calcResultHeader = getSingleBatchResultManager().getCalcResults()
				.get(costObjectKey.getCostObjectId());
		if (calcResultHeader == null) {
			calcResultHeader = addNewCalcResultHeader(row, costObjectKey);
			onlyClearOnce.add(calcResultHeader.getId()); // 加到只清理标记中
		} else {
			if (!onlyClearOnce.contains(calcResultHeader.getId())) {
				onlyClearOnce.add(calcResultHeader.getId());
			}
		}

		doCalcCount(row, costObjectKey, calcResultHeader);
		doCalcSubCount(row, costObjectKey, calcResultHeader);
	}

	/**
	 * Creates a header and registers it under the cost object id before filling it, so later rows
	 * for that cost object find it. Key fields are copied only when non-null.
	 */
	private CalcResultHeader addNewCalcResultHeader(Row row, CostObjectKey costObjectKey) {
		CalcResultHeader calcResultHeader = new CalcResultHeader();
		getSingleBatchResultManager().getCalcResults().put(costObjectKey.getCostObjectId(), calcResultHeader);

		// 注入表头字段
		calcResultHeader.setId(DBServiceHelper.genGlobalLongId());
		calcResultHeader.setBillNo("NO." + System.currentTimeMillis());
		if (costObjectKey.getOrgId() != null) {
			calcResultHeader.setOrg(costObjectKey.getOrgId());
		}

		if (costObjectKey.getCostAccountId() != null) {
			calcResultHeader.setCostAccount(costObjectKey.getCostAccountId());
		}
		if (costObjectKey.getCostCenterId() != null) {
			calcResultHeader.setCostCenter(costObjectKey.getCostCenterId());
		}

		if (costObjectKey.getCurrencyId() != null) {
			calcResultHeader.setCurrency(costObjectKey.getCurrencyId());
		}

		// The period comes from the input arguments, not from the row's period used in the cost
		// object key.
		if (getContext().getInputArgs().getPeriodId() != null) {
			calcResultHeader.setPeriod(getContext().getInputArgs().getPeriodId());
		}

		if (costObjectKey.getCostObjectId() != null) {
			calcResultHeader.setCostObject(costObjectKey.getCostObjectId());
		}

		// compareToEndDate may yield a Date or a Calendar; null or any other type leaves the
		// business date unset.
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

	/**
	 * Accumulates entry-level qty and amount into the comprehensive row for the item key. The key
	 * holds both the cost object's material and the bill header material (material_count), and the
	 * row's material is set from material_count.
	 */
	private void doCalcCount(Row row, CostObjectKey costObjectKey, CalcResultHeader calcResultHeader) {
		CostObjectItemKey key = new CostObjectItemKey(costObjectKey, row.getLong("material"),
				row.getLong("material_count"), row.getLong("matversion"), row.getLong("auxpty"), row.getLong("element"),
				row.getLong("subelement"), row.getString("keycol"), row.getLong("keycolid"));

		// Deduplicates per source bill. If one entry has three sub-entries, the three rows share
		// one (bill id, key) pair, so its qty and amount are added once, not three times.
		Long srcBillId = row.getLong("id");// 计算中为源单id
		CostObjectItemIdKey srcBillItemKey = new CostObjectItemIdKey(srcBillId, key);
		if (doneSrcBill_Items.contains(srcBillItemKey)) {
			return;
		} else {
			doneSrcBill_Items.add(srcBillItemKey);
		}

		itemResultRows.computeIfAbsent(costObjectKey, s -> new HashMap<>());
		CalcResultEntryRow itemResultRow = itemResultRows.get(costObjectKey).get(key);
		if (itemResultRow == null) {
			itemResultRow = calcResultHeader.addNew();
			itemResultRows.get(costObjectKey).put(key, itemResultRow);

			// A new row is filled once, from its key and from this first row; later rows with the
			// same key only add to its totals.
			if (key.getMaterialId_count() != null) {
				itemResultRow.setMaterial(key.getMaterialId_count());
			}

			if (key.getMatVersionId() != null) {
				itemResultRow.setMatVersion(key.getMatVersionId());
			}

			if (key.getAuxPtyId() != null) {
				itemResultRow.setAuxpty(key.getAuxPtyId());
			}
			if (key.getElementId() != null) {
				itemResultRow.setElement(key.getElementId());
			}
			if (key.getSubElementId() != null) {
				itemResultRow.setSubElement(key.getSubElementId());
			}
			if (key.getKeycol() != null) {
				itemResultRow.setKeycol(key.getKeycol());
			}
			if (key.getKeycolId() != null) {
				itemResultRow.setKeycolId(key.getKeycolId());
			}
			// 注入其它字段
			itemResultRow.setCalType(getContext().getInputArgs().getMatCalType());

			itemResultRow.setDataType("1");// 材料数据

			// The diff type is 1 when the sub-element is one of the context's material
			// sub-elements, otherwise 2.
			itemResultRow.setDiffType(getContext().getMatSubElement().contains(itemResultRow.getSubElement()) ? "1" : "2");

			itemResultRow.setCostObject(row.getLong("costobject"));

			itemResultRow.setProductType("C");
		}

		// 归集点ID
		Long calckeycolId = row.getLong("calckeycol");
		// Quantity per calc collection point is recorded only when the calckeycol id is not empty.
		if (!CadEmptyUtils.isEmpty(calckeycolId)) {
			itemResultRow.addKeycolVal(calckeycolId, row.getBigDecimal("qty"));
		}

		// 累加数量到结果集
		itemResultRow.addPdCurrQty(row.getBigDecimal("qty"));
		itemResultRow.addPdCurrAmount(row.getBigDecimal("amount"));

		// Trace values tie each accumulated qty and amount to the source bill id and the
		// sca_matalloc field it came from.
		itemResultRow.addTaskValInfo("sca_matalloc", srcBillId.toString(), "qty", "PdCurrQty", row.getBigDecimal("qty"));
		itemResultRow.addTaskValInfo("sca_matalloc", srcBillId.toString(), "amount", "PdCurrAmount",
				row.getBigDecimal("amount"));
	}

	/**
	 * Accumulates each sub-item row. Because the key carries the sub-entry id, only an exact
	 * repeat of the same sub-entry for the same source bill is skipped.
	 */
	private void doCalcSubCount(Row row, CostObjectKey costObjectKey, CalcResultHeader calcResultHeader) {
		// A blank calcbasis is keyed as 0, so blank and missing values share a key, while the row
		// itself stores the raw calcbasis value.
		String calcbasis = row.getString("calcbasis_sub");
		CostObjectSubItemKey key = new CostObjectSubItemKey(costObjectKey, row.getLong("subentryid"),
				row.getLong("material_sub"), row.getLong("matversion_sub"), row.getLong("auxpty_sub"),
				row.getLong("element_sub"), row.getLong("subelement_sub"), row.getLong("resource_sub"),
				StringUtils.isBlank(calcbasis) ? "0" : calcbasis,
				row.getString("keycol_sub"), row.getLong("keycolid_sub"));
		Long srcBillId = row.getLong("id");// 计算中为源单id
		CostObjectSubItemIdKey srcBillSubItemKey = new CostObjectSubItemIdKey(srcBillId, key);
		if (doneSrcBill_SubItems.contains(srcBillSubItemKey)) {
			return;
		} else {
			doneSrcBill_SubItems.add(srcBillSubItemKey);
		}

		subItemResultRows.computeIfAbsent(costObjectKey, s -> new HashMap<>());
		CalcResultEntryRow subItemResultRow = subItemResultRows.get(costObjectKey).get(key);
		if (subItemResultRow == null) {
			subItemResultRow = calcResultHeader.addNew();
			subItemResultRows.get(costObjectKey).put(key, subItemResultRow);

			if (key.getMaterialId() != null) {
				subItemResultRow.setMaterial(key.getMaterialId());
			}
			if (key.getMatVersionId() != null) {
				subItemResultRow.setMatVersion(key.getMatVersionId());
			}
			if (key.getAuxPtyId() != null) {
				subItemResultRow.setAuxpty(key.getAuxPtyId());
			}
			if (key.getElementId() != null) {
				subItemResultRow.setElement(key.getElementId());
			}
			if (key.getSubElementId() != null) {
				subItemResultRow.setSubElement(key.getSubElementId());
			}
			if (key.getResourceId() != null) {
				subItemResultRow.setResource(key.getResourceId());
			}
			if (key.getKeycol() != null) {
				subItemResultRow.setKeycol(key.getKeycol());
			}
			if (key.getKeycolId() != null) {
				subItemResultRow.setKeycolId(key.getKeycolId());
			}

			// 注入其它字段
			subItemResultRow.setCalcbasis(row.getString("calcbasis_sub"));
			subItemResultRow.setCalType(getContext().getInputArgs().getMatCalType());
			subItemResultRow.setDataType("2");// 分项数据
			subItemResultRow.setDiffType(
					getContext().getMatSubElement().contains(subItemResultRow.getSubElement()) ? "1" : "2");
			// Cost level 3 is set when the diff type is 2 or the resource id is greater than 0;
			// otherwise the cost level is left unset.
			if ("2".equals(subItemResultRow.getDiffType()) || subItemResultRow.getResource() > 0) {
				// 非材料差异或带资源的分项设置成本层级
				subItemResultRow.setCostLevel("3");
			}
			subItemResultRow.setCostObject(row.getLong("costobject"));
			subItemResultRow.setProductType("C");
		}

		// 累加数量到结果集
		subItemResultRow.addPdCurrQty(row.getBigDecimal("qty_sub"));
		// The amount is the bill's standard amount for actual rows, or the tail-processed tmpamt
		// for standard-derived rows.
		subItemResultRow.addPdCurrAmount(row.getBigDecimal("amount_sub"));

		// Sub-item trace values name the bill fields subqty and standardamt as the sources of qty
		// and amount.
		subItemResultRow.addTaskValInfo("sca_matalloc", srcBillId.toString(), "subqty", "PdCurrQty",
				row.getBigDecimal("qty_sub"));
		subItemResultRow.addTaskValInfo("sca_matalloc", srcBillId.toString(), "standardamt", "PdCurrAmount",
				row.getBigDecimal("amount_sub"));
	}
}

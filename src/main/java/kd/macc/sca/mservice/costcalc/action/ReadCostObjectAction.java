/*
 * Fills the context's cost object ids when the caller passed none. It takes the union of ids from
 * audited planned output bills and from calculation results with period-end quantity. Both queries
 * are narrowed by business date and, optionally, by manufacturing org.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class ReadCostObjectAction extends AbstractCalcAction {

	private static final Log logger = LogFactory.getLog(ReadCostObjectAction.class);
	private static final String ALGO_KEY_PLAN = "ReadCostObjectAction.doExecute(plan)";
	private static final String ALGO_KEY_BEGIN = "ReadCostObjectAction.doExecute(begin)";

	@Override
	protected void doExecute() {
		logger.info(String.format("读取成本核算对象：开始，已传入成本核算对象数量: %s", 
				getContext().getInputArgs().getCostObjectIds().size()));

		// Caller-supplied ids take precedence: no query runs and the list is left as given.
		if (!getContext().getInputArgs().getCostObjectIds().isEmpty()) {
			logger.info("已传入成本核算对象，不需实时读取，退出");
			return;
		}

		Set<Long> set = readByBizDate();
		// Ids are added into the collection held by the input args, so later actions read them
		// from the context.
		getContext().getInputArgs().getCostObjectIds().addAll(set);

		logger.info(String.format("读取成本核算对象：结束。取出成本核算对象数量: %s", 
				getContext().getInputArgs().getCostObjectIds().size()));
	}

	private Set<Long> readByBizDate() {
		// A set merges ids found by both queries without duplicates.
		Set<Long> set = new HashSet<>();
		Set<Long> manuOrgIds = getContext().getInputArgs().getManuOrgIds();
		int count;
		
		// 1、本期投产的成本核算对象，从计划产出单(已审核)读取；
		List<QFilter> filters = new ArrayList<>();
		getContext().getFilterBuilder().warpQFilter4BizDate(filters, "accountorg", false, getContext().getInputArgs());
		// 只取有效的成本核算对象
		filters.add(QFilter.of("qty > 0 and costobject.bizstatus = 'A' and billstatus = 'C'"));
		// A null or empty org set means no manufacturing org restriction is applied.
		if(manuOrgIds != null && manuOrgIds.size() > 0) {
			filters.add(new QFilter("manuorg", "in", manuOrgIds));
		}
		// Only costobject is selected, so column 0 is the id, and try-with-resources closes the
		// DataSet.
		try (DataSet planDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_PLAN, "cad_plannedoutputbill", 
				"costobject", filters.toArray(new QFilter[0]), null)) {
			while (planDataSet.hasNext()) {
				Row row = planDataSet.next();
				set.add(row.getLong(0));
			}
		}

		count = set.size();
		
		logger.info(String.format("查询本期投产的成本核算对象, 读出数据行数 = %s, 条件 = '%s'", count, filters));

		// 2、有期初在产的成本核算对象，从成本计算结果单读取；
		List<QFilter> filterCals = new ArrayList<>();
		// The date filter here uses the org field and the true flag, unlike the first query's
		// accountorg and false.
		getContext().getFilterBuilder().warpQFilter4BizDate(filterCals, "org", true, getContext().getInputArgs());
		// 只取有效的成本核算对象
		filterCals.add(QFilter.of("entryentity.pdendqty > 0 and costobject.bizstatus = 'A'"));
		if(manuOrgIds != null && manuOrgIds.size() > 0) {
			filterCals.add(new QFilter("costobject.manuorg", "in", manuOrgIds));
		}
		try (DataSet calDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY_BEGIN, "sca_calcresult",  
				"costobject", filterCals.toArray(new QFilter[0]), null)) {
			while (calDataSet.hasNext()) {
				Row row = calDataSet.next();
				set.add(row.getLong(0));
			}
		}
		
		// This counts only ids new to the set, not rows read: 10 from plans growing to 14 logs 4.
		count = set.size() - count;
		logger.info(String.format("查询有期初在产的成本核算对象，读出数据行数  = %s, 条件 = '%s'", count, filterCals));
		
		return set;
	}
	
}

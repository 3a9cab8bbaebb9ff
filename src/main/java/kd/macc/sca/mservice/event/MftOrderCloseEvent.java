/*
 * Turns work-order close events into rows of the log table t_sca_autocalclog. handleEvent collects
 * the closed order entry ids from the event JSON, drops duplicates and hands them to saveEventLog
 * in chunks of at most 1000. For each chunk, groupOrgToOrderEntrys maps entries to accounting
 * organizations through their manufacturing organization, getCostaccount finds each organization's
 * enabled and initialized standard cost books, and getExistLogBill finds log rows already written
 * for the same entry, organization and book. Matching rows are updated and the rest inserted, in
 * two batches on the cal route.
 */
package kd.macc.sca.mservice.event;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class MftOrderCloseEvent implements IEventServicePlugin {
	private static final Log log = LogFactory.getLog(MftOrderCloseEvent.class);

	/**
	 * The placeholder order must match the array built by getInsertParam, which fills all 15
	 * columns in this order.
	 */
	private static final String INSERT_LOG_SQL = "INSERT INTO t_sca_autocalclog (fid,fbiztype,forderentryid,fmanuorgid,forderno,forderentryseq,fsyncdate,fstatus,flastexecdate,ftrytimes,forgid,fcostaccountid,fexeclog,fclosetime,fclosebookdate) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * The placeholder order must match getUpdateParam, whose last element is the fid of the
	 * existing row.
	 */
	private static final String UPDATE_LOG_SQL = "UPDATE t_sca_autocalclog SET fmanuorgid=?,forderno=?,forderentryseq=?,fsyncdate=?,fstatus=?,flastexecdate=?,ftrytimes=?,forgid=?,fcostaccountid=?,fexeclog=?,fclosetime=?,fclosebookdate=? WHERE fid=?";

	@Override
	public Object handleEvent(KDBizEvent e) {
		// A set, so an entry id listed in several event objects is logged once.
		Set<Long> mftorderentryids = Sets.newHashSetWithExpectedSize(10);
		String jsonSource = e.getSource();
		log.info("接收工单关闭事件参数：" + jsonSource);
		if (!StringUtils.isEmpty(jsonSource)) {
			// The source is read as a JSON array of objects, each holding a "mftorderentryids"
			// array of longs; an empty or null source leaves the set empty and nothing is written.
			JSONArray custparamJs = JSONArray.fromObject(jsonSource);
			for (int index = 0; index < custparamJs.size(); index++) {
				JSONObject obj = custparamJs.getJSONObject(index);
				JSONArray array = obj.getJSONArray("mftorderentryids");
				for (int i = 0; i < array.size(); i++) {
					mftorderentryids.add(array.getLong(i));
				}
			}
		}
		if (!mftorderentryids.isEmpty()) {
			try {
				// Chunks keep each IN filter to at most 1000 ids, e.g. 2500 ids give chunks of
				// 1000, 1000 and 500. Each chunk is copied because saveEventLog removes ids from
				// its list, and the partitions are views of one backing list.
				List<List<Long>> splitLists = Lists.partition(new ArrayList<>(mftorderentryids), 1000);
				for (List<Long> list : splitLists) {
					this.saveEventLog(new ArrayList<>(list));
				}
			} catch (Exception ex) {
				// The error is logged and rethrown so the event call fails; chunks handled before
				// the failure have already run their batches.
				log.error("接收工单关闭事件处理出现错误：{}", ex.getMessage());
				log.error(ex);
				throw ex;
			}
		}
		return e.getEventId();
	}

	private void saveEventLog(List<Long> mftorderentryids) {
		// Filled by groupOrgToOrderEntrys as entry id to [billno, seq, manufacturing org,
		// closetime, closebookdate]; entries with no order row keep the defaults "", 0, 0 and null
		// below.
		Map<Long, Object[]> entryToOrderNoMap = Maps.newHashMapWithExpectedSize(10);
		Map<Long, Set<Long>> orgOrderEntryIds = groupOrgToOrderEntrys(mftorderentryids, entryToOrderNoMap);
		Set<Long> matchOrgEntryIds = Sets.newHashSetWithExpectedSize(mftorderentryids.size());
		List<Object[]> logParamObjs = Lists.newArrayListWithExpectedSize(mftorderentryids.size());
		List<Object[]> uptlogParamObjs = Lists.newArrayListWithExpectedSize(10);
		Map<String, Long> orgEntryToIdMap = getExistLogBill(mftorderentryids);
		if (!orgOrderEntryIds.isEmpty()) {
			for (Map.Entry<Long, Set<Long>> entry : orgOrderEntryIds.entrySet()) {
				Long orgId = entry.getKey();
				matchOrgEntryIds.addAll(entry.getValue());
				List<Long> accountIds = getCostaccount(orgId, "sca");
				// No usable book: one row per entry is written with book 0, status "04" and the
				// message, so the failure is still recorded.
				if (CollectionUtils.isEmpty(accountIds)) {
					String logInfo = ResManager.loadKDString("未匹配账簿信息，请确认核算组织下是否存在启用并完成初始化的标准成本账簿。",
							"MftOrderCloseEvent_0", "macc-sca-mservice", new Object[0]);
					for (Long entryId : entry.getValue()) {
						String orderNo = "";
						Long entrySeq = 0L;
						Long manuorg = 0L;
						Date closetime = null;
						Date closebookdate = null;
						if (entryToOrderNoMap.containsKey(entryId)) {
							Object[] val = entryToOrderNoMap.get(entryId);
							orderNo = (String) val[0];
							entrySeq = (Long) val[1];
							manuorg = (Long) val[2];
							closetime = (Date) val[3];
							closebookdate = (Date) val[4];
						}
						// Same key format as getExistLogBill, e.g. entry 123 under organization
						// 456 gives "123@456@0".
						String key = String.format("%s@%s@%s", entryId, orgId, 0L);
						if (!orgEntryToIdMap.containsKey(key)) {
							logParamObjs.add(getInsertParam("00", entryId, manuorg, orderNo, entrySeq, "04", orgId,
									0L, logInfo, closetime, closebookdate));
						} else {
							uptlogParamObjs.add(getUpdateParam("00", entryId, manuorg, orderNo, entrySeq, "04", orgId,
									0L, logInfo, closetime, closebookdate, orgEntryToIdMap.get(key)));
						}
					}
				} else {
					for (Long entryId : entry.getValue()) {
						String orderNo = "";
						Long entrySeq = 0L;
						Long manuorg = 0L;
						Date closetime = null;
						Date closebookdate = null;
						if (entryToOrderNoMap.containsKey(entryId)) {
							Object[] val = entryToOrderNoMap.get(entryId);
							orderNo = (String) val[0];
							entrySeq = (Long) val[1];
							manuorg = (Long) val[2];
							closetime = (Date) val[3];
							closebookdate = (Date) val[4];
						}
						// One row per entry and book, status "00" with a single-space log; an
						// entry under two books yields two rows.
						for (Long accountId : accountIds) {
							String key = String.format("%s@%s@%s", entryId, orgId, accountId);
							if (!orgEntryToIdMap.containsKey(key)) {
								logParamObjs.add(getInsertParam("00", entryId, manuorg, orderNo, entrySeq, "00", orgId,
										accountId, " ", closetime, closebookdate));
							} else {
								uptlogParamObjs.add(getUpdateParam("00", entryId, manuorg, orderNo, entrySeq, "00", orgId,
										accountId, " ", closetime, closebookdate, orgEntryToIdMap.get(key)));
							}
						}
					}
				}
			}
		}
		// What remains are entries not mapped to any accounting organization, either because no
		// order row matched the filter or because their manufacturing organization has no
		// accounting organization; they are logged under organization 0 and book 0 with status
		// "04".
		mftorderentryids.removeAll(matchOrgEntryIds);
		String logInfo = ResManager.loadKDString("根据工单信息信息未匹配到核算组织。", "MftOrderCloseEvent_1",
				"macc-sca-mservice", new Object[0]);
		for (Long entryId : mftorderentryids) {
			String orderNo = "";
			Long entrySeq = 0L;
			Long manuorg = 0L;
			Date closetime = null;
			Date closebookdate = null;
			if (entryToOrderNoMap.containsKey(entryId)) {
				Object[] val = entryToOrderNoMap.get(entryId);
				orderNo = (String) val[0];
				entrySeq = (Long) val[1];
				manuorg = (Long) val[2];
				closetime = (Date) val[3];
				closebookdate = (Date) val[4];
			}
			String key = String.format("%s@%s@%s", entryId, 0L, 0L);
			if (!orgEntryToIdMap.containsKey(key)) {
				logParamObjs.add(getInsertParam("00", entryId, manuorg, orderNo, entrySeq, "04", 0L, 0L, logInfo,
						closetime, closebookdate));
			} else {
				uptlogParamObjs.add(getUpdateParam("00", entryId, manuorg, orderNo, entrySeq, "04", 0L, 0L, logInfo,
						closetime, closebookdate, orgEntryToIdMap.get(key)));
			}
		}
		// Inserts and updates run as separate batches, each only when it has rows.
		if (!logParamObjs.isEmpty()) {
			DB.executeBatch(DBRoute.of("cal"), MftOrderCloseEvent.INSERT_LOG_SQL, logParamObjs);
		}
		if (!uptlogParamObjs.isEmpty()) {
			DB.executeBatch(DBRoute.of("cal"), MftOrderCloseEvent.UPDATE_LOG_SQL, uptlogParamObjs);
		}
	}

	// 键为“工单分录id@核算组织id@成本账簿id”，值为最近同步的那条日志的id
	private Map<String, Long> getExistLogBill(List<Long> mftorderentryids) {
		QFilter filter = new QFilter("orderentryid", "in", mftorderentryids);
		try (DataSet ds = QueryServiceHelper.queryDataSet("autocalclog", "sca_autocalclog",
				"id,orderentryid,org,costaccount", filter.toArray(), "syncdate desc")) {
			Map<String, Long> entryidMap = Maps.newHashMapWithExpectedSize(10);
			for (Row row : ds) {
				String key = String.format("%s@%s@%s", row.getLong("orderentryid"), row.getLong("org"),
						row.getLong("costaccount"));
				// Rows come sorted by syncdate descending, so the first row seen for a key is the
				// newest; older rows with the same key are never updated.
				if (!entryidMap.containsKey(key)) {
					entryidMap.put(key, row.getLong("id"));
				}
			}
			return entryidMap;
		}
	}

	private Object[] getInsertParam(String biztype, Long orderEntryId, Long manuorgId, String orderNo, Long entrySeq,
			String status, Long orgId, Long accountId, String log, Date closetime, Date closebookdate) {
		// A new row gets a fresh id, syncdate set to now, lastexecdate null and trytimes 0.
		return new Object[] {ID.genLongId(), biztype, orderEntryId, manuorgId, orderNo, entrySeq, new Date(), status, null,
				0, orgId, accountId, log, closetime, closebookdate };
	}

	private Object[] getUpdateParam(String biztype, Long orderEntryId, Long manuorgId, String orderNo, Long entrySeq,
			String status, Long orgId, Long accountId, String log, Date closetime, Date closebookdate, Long billid) {
		// An update resets syncdate, lastexecdate and trytimes just as an insert would, and leaves
		// biztype and orderentryid as stored.
		return new Object[] {manuorgId, orderNo, entrySeq, new Date(), status, null, 0, orgId, accountId, log,
				closetime, closebookdate, billid};
	}

	/**
	 * Returns null rather than an empty list when no book matches, so callers must null-check;
	 * saveEventLog does this through CollectionUtils.isEmpty.
	 */
	private List<Long> getCostaccount(Long accountOrgId, String appnum) {
		QFilter filter = new QFilter("org", "=", accountOrgId);
		filter.and("entryentity.isenabled", "=", Boolean.TRUE);
		filter.and("entryentity.isinit", "=", Boolean.TRUE);
		filter.and("appnum", "=", appnum);
		DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost",
				"entryentity.costaccount as costaccountid", filter.toArray());
		if (!CollectionUtils.isEmpty(costAccountIds)) {
			return costAccountIds.stream()
					.map(costAccount -> costAccount.getLong("costaccountid"))
					.collect(Collectors.toList());
		}
		return null;
	}

	private Map<Long, Set<Long>> groupOrgToOrderEntrys(List<Long> mftorderentryids,
			Map<Long, Object[]> entryToOrderNoMap) {
		// Only entries whose producttype is "C" are looked up; other ids end up in the unmatched
		// group of saveEventLog.
		QFilter filter = new QFilter("treeentryentity.id", "in", mftorderentryids);
		filter.and("treeentryentity.producttype", "=", "C");
		// The same filter runs against pom_mftorder and om_mftorder and the results are unioned;
		// the loop reads a copy of the union.
		try (DataSet pomOrderDs = QueryServiceHelper.queryDataSet("pomMftOrder", "pom_mftorder",
				"id,billno,treeentryentity.seq entrySeq,treeentryentity.id entryid,org,treeentryentity.closetime closetime,treeentryentity.closebookdate closebookdate",
				new QFilter[] { filter }, null);
				DataSet omOrderDs = QueryServiceHelper.queryDataSet("pomMftOrder", "om_mftorder",
				"id,billno,treeentryentity.seq entrySeq,treeentryentity.id entryid,org,treeentryentity.closetime closetime,treeentryentity.closebookdate closebookdate",
				new QFilter[] { filter }, null);
				DataSet orderDs = pomOrderDs.union(omOrderDs);
				DataSet orderCopyDs = orderDs.copy()) {
			Map<Long, List<Long>> manuOrgToAccOrgMap = Maps.newHashMapWithExpectedSize(10);
			Map<Long, Set<Long>> manuOrgOrderMap = Maps.newHashMapWithExpectedSize(10);
			for (Row row : orderCopyDs) {
				Long org = row.getLong("org");
				manuOrgToAccOrgMap.putIfAbsent(org, Lists.newArrayList());
				manuOrgOrderMap.computeIfAbsent(org, t -> Sets.newHashSetWithExpectedSize(10))
						.add(row.getLong("entryid"));
				// If the same entry id comes back in more than one row, the last row read wins.
				entryToOrderNoMap.put(row.getLong("entryid"), new Object[] { row.getString("billno"), row.getLong("entrySeq"), org, row.getDate("closetime"), row.getDate("closebookdate") });
			}
			for (Map.Entry<Long, List<Long>> entry : manuOrgToAccOrgMap.entrySet()) {
				// Accounting organizations are looked up once per distinct manufacturing
				// organization, not per entry.
				List<Long> accOrgs = OrgUnitServiceHelper.getFromOrgs("04", entry.getKey(), "10", true);
				if (!accOrgs.isEmpty()) {
					entry.getValue().addAll(accOrgs);
				}
			}
			Map<Long, Set<Long>> orgOrdersMap = Maps.newHashMapWithExpectedSize(10);
			for (Map.Entry<Long, List<Long>> entry : manuOrgToAccOrgMap.entrySet()) {
				Set<Long> manuOrgOrders = manuOrgOrderMap.get(entry.getKey());
				// Each entry of a manufacturing organization is copied to every accounting
				// organization found for it, e.g. manufacturing org M with entries {1,2} and
				// accounting orgs [A,B] gives A->{1,2} and B->{1,2}; an organization with none
				// contributes nothing.
				if (!entry.getValue().isEmpty() && manuOrgOrders != null && !manuOrgOrders.isEmpty()) {
					for (Long accOrg : entry.getValue()) {
						orgOrdersMap.computeIfAbsent(accOrg, t -> Sets.newHashSetWithExpectedSize(10)).addAll(manuOrgOrders);
					}
				}
			}
			return orgOrdersMap;
		}
	}

	/**
	 * Holds three values in public final fields set once by the constructor.
	 */
	static class Tuple3<T1, T2, T3>
	{
		public final T1 t1;

		public final T2 t2;

		public final T3 t3;

		public Tuple3(T1 t1, T2 t2, T3 t3) {
			this.t1 = t1;
			this.t2 = t2;
			this.t3 = t3;
		}
	}
}

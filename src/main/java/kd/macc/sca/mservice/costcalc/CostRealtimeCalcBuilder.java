/*
 * Builds cost-calculation arguments for the automatic finish settlement of production task lines
 * under one accounting organization. The four-argument getFinishCalcList takes an org-wide
 * distributed lock and picks the pending task lines per cost account. For FINISH_CALC these come
 * from the current-period cost-object range; otherwise they come from the auto-calc log table. The
 * three-argument overload then runs checkAndImport, which makes sure cost objects exist and calls
 * the remote import services under a second lock. It turns the cost objects into one CostCalcArgs
 * per account, writing a status and message to the log rows of every line it drops on the way.
 * Account, period, currency, range and multi-factory lookups are kept in instance maps with no
 * expiry, so one instance reuses the values it read on first lookup.
 */
package kd.macc.sca.mservice.costcalc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.FinishCalcHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.enums.AutoCalcStatusEnum;

import net.sf.json.JSONSerializer;

import org.apache.commons.lang.StringUtils;

/**
 * All lookup caches below are plain HashMaps without eviction, so values read once stay in use for
 * the whole life of the instance.
 */
public class CostRealtimeCalcBuilder {
    private static final Log logger = LogFactory.getLog(CostRealtimeCalcBuilder.class);

    /**
     * Current period per cost account; only non-null periods are stored, so an account with no
     * period is queried again on every lookup.
     */
    private Map<Long/*costaccount*/, DynamicObject> mapAccountPeriod = new HashMap<>(16);
    /**
     * Currency per calculation policy; a missing policy is stored as null so it is queried once,
     * and containsKey is used to tell that cached null apart from "not looked up".
     */
    private Map<Long/*calpolicy*/, Long/*currency*/> mapCalpolicyCurrency = new HashMap<>(16);
    /**
     * Cost-object range keyed by org, account and period only; the cost-center argument of
     * getAllCostObjectRange is not part of the key, so calls with different center lists share one
     * entry.
     */
    private Map<String/*orgid@costaccount@period*/, Set<Long>/*allCostOjectRanges*/> mapAccountCostObjRange = new HashMap<>(16);
    /**
     * Enabled, initialized cost accounts per accounting org, in the order main account first and
     * then by number.
     */
    private Map<Long/*accountorg*/, DynamicObjectCollection/*dyn_costaccount*/> mapOrgCostaccount = new HashMap<>(16);
    /**
     * Whether an org uses multi-factory accounting; this decides whether manufacturing orgs are
     * passed to the imports and kept in the arguments.
     */
    private Map<Long/*accountorg*/, Boolean> mapEnableFactory = new HashMap<>();

    /**
     * Used for every status except RUNNING: besides status, time and message it increments
     * trytimes and stores the report id, so each failure moves the row one step along
     * EXECUTE_INTERVAL_MIN. The %s receives a comma-joined list of log ids.
     */
    private static final String UPDATE_AUTOCALC_ERR_LOG = "update t_sca_autocalclog set fstatus=?,flastexecdate=?,ftrytimes=ftrytimes+1,fexeclog=?,fcalcreportid=? where fid in(%s)";
    /**
     * Used only for RUNNING; trytimes is left untouched, so marking a row as running does not
     * count as a retry.
     */
    private static final String UPDATE_AUTOCALC_RUN_LOG = "update t_sca_autocalclog set fstatus=?,flastexecdate=?,fexeclog=? where fid in(%s)";
    /**
     * The batch size read from the background parameter is clamped into
     * MIN_EXECUTE_SIZE..MAX_EXECUTE_SIZE; for example 60000 becomes 50000 and 5 becomes 10.
     */
    private static final int MAX_EXECUTE_SIZE = 50000;//后台参数取值的上限
    private static final int MIN_EXECUTE_SIZE = 10;
    private static final int DEFAULT_EXECUTE_SIZE = 20000;
    private static final String CODE_EXECSIZE = "scaautofinexecsize";
    private static final String CODE_APPID = "macc";
    /**
     * Retry wait in minutes, indexed by a failed row's trytimes; with 12 entries the valid indexes
     * are 0 to 11, and rows with a higher trytimes are skipped in getNeedFinishCalcEntryList.
     */
    private static final int[] EXECUTE_INTERVAL_MIN = new int[]{10, 30, 60, 120, 240, 480, 960, 1920, 3840, 7680, 10560, 15360};

    /**
     * @param orgId                  核算组织
     * @param costaccountIds         成本账簿id
     * @param operType               操作类型
     * @param accountOrderEntryIdMap 输出：账簿id、生产任务行id、日志id
     * @return 结算参数，获取锁失败时返回null
     */
    public List<CostCalcArgs> getFinishCalcList(Long orgId, List<Long> costaccountIds,
                                                String operType, Map<Long, Map<Long, List<Long>>> accountOrderEntryIdMap) {

        // Returns null only when the lock is not obtained; an empty list means the lock was held
        // but nothing was ready to settle.
        List<CostCalcArgs> costCalcArgs = new ArrayList<>();
        DLock lock = null;
        try {
            // The lock id differs from the one in checkAndImport ("CostRealtimeCalcBuilder-calc"
            // versus "CostRealtimeCalcBuilder"), so the nested lock taken later for the same org
            // does not collide with this one.
            String lockId = "CostRealtimeCalcBuilder-calc" + orgId;
            lock = DLock.create(lockId, ResManager.loadKDString("自动完工结算", "CostRealtimeCalcBuilder_22", "macc-sca-mservice"));
            // tryLock does not wait: a second run for the same org that starts while the first
            // holds the lock returns at once.
            boolean isLocked = lock.tryLock();
            //获取锁失败,返回
            if (!isLocked) {
                return null;
            }

            // For non-FINISH_CALC operations this call already marks the chosen log rows RUNNING,
            // so the rest of the run must move each of them to a final status.
            Map<Long, Map<Long, List<Long>>> accountEntryIdMap = getNeedFinishCalcEntryList(orgId, costaccountIds, operType);
            if (accountEntryIdMap.isEmpty()) {
                return costCalcArgs;
            }

            // The caller's map receives the same inner maps, and the overload below gets the
            // caller's map itself, so entries it removes are also gone from the caller's view; the
            // caller therefore ends up with only the lines that still have arguments.
            accountOrderEntryIdMap.putAll(accountEntryIdMap);
            // FINISH_CALC lines were taken from the current-period range in the first place, so
            // checking them against that range again is skipped.
            boolean needCheckRange = true;
            if ("FINISH_CALC".equals(operType)) {
                needCheckRange = false;
            }
            costCalcArgs.addAll(getFinishCalcList(orgId, accountOrderEntryIdMap, needCheckRange));
        } catch (Exception e) {
            logger.error("完工产品自动结算处理出错.", e);
            // The exception is rethrown after logging; the finally block still releases the lock.
            throw e;
        } finally {
            if (lock != null) {
                lock.close();
            }
        }
        return costCalcArgs;
    }

    /**
     * 查询待完工结算的生产任务行，按账簿分组
     *
     * @param orgId          核算组织
     * @param costaccountIds 账簿id
     * @param operType       操作类型
     * @return 账簿id、生产任务行id、日志id
     */
    private Map<Long, Map<Long/*manudtyentryid*/, List<Long>/*logId*/>> getNeedFinishCalcEntryList(Long orgId, List<Long> costaccountIds, String operType) {
        // Outer key is the cost account, inner key the production task line id, inner value the
        // log ids for that line; the log ids are null in the FINISH_CALC branch.
        Map<Long, Map<Long, List<Long>>> accountOrderEntryIdMap = Maps.newHashMapWithExpectedSize(2);
        // The FINISH_CALC branch neither reads nor updates the log table; it settles every task
        // line whose cost object is in the current-period range of each selected account.
        if ("FINISH_CALC".equals(operType)) {
            DynamicObjectCollection orgCostaccounts = getOrgCostaccount(orgId);
            DynamicObjectCollection calcOrgCostaccounts = null;
            // A null list, or one containing 0, means every enabled and initialized account of the
            // org.
            if (costaccountIds == null || costaccountIds.contains(0L)) {
                calcOrgCostaccounts = orgCostaccounts;
            } else {
                calcOrgCostaccounts = new DynamicObjectCollection();
                for (DynamicObject orgCostaccount : orgCostaccounts) {
                    if (costaccountIds.contains(orgCostaccount.getLong("id"))) {
                        calcOrgCostaccounts.add(orgCostaccount);
                    }
                }
            }

            for (DynamicObject orgCostaccount : calcOrgCostaccounts) {
                Long id = orgCostaccount.getLong("id");
                // Accounts without a current period are skipped here without any log update, as
                // there are no log rows in this branch.
                DynamicObject currentPeriod = getCurrentPeriod(id);
                if (currentPeriod == null) {
                    continue;
                }
                // 获取当前期间的成本核算范围
                Set<Long> costobjects = getAllCostObjectRange(orgId, id, null, currentPeriod.getLong("id"));
                // An empty range means nothing in this account is ready for settlement in the
                // current period.
                if (costobjects.isEmpty()) {
                    continue;
                }
                // Range members are turned back into production task line ids through their
                // submitted cost objects of type PB; duplicates are removed.
                List<Long> mftOrderEntryIds = getCostObjectProbillIds(costobjects);
                for (Long orderentryId : mftOrderEntryIds) {
                    // The value stays null because there are no log rows; getNeedUpdateIds skips
                    // null values, so later status updates do nothing for these lines.
                    accountOrderEntryIdMap.computeIfAbsent(id, t -> Maps.newHashMapWithExpectedSize(16)).put(orderentryId, null);
                }
            }
            return accountOrderEntryIdMap;
        }

        //按核算组织、账簿、本月同步日期和状态过滤日志
        int top = this.getDefaultExeSize();
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter costaccountFilter = new QFilter("costaccount", "in", costaccountIds);
        Date startDay = DateUtils.getThisMonthFirstDay();
        Date endDay = DateUtils.getThisMonthEndDay();
        // Only log rows synchronized within the current calendar month are considered.
        QFilter timeFilter = new QFilter("syncdate", ">=", startDay);
        timeFilter.and("syncdate", "<=", endDay);
        QFilter statusFilter = null;
        // A page-triggered run takes only never-executed rows and at most 200; other runs also
        // retry FAIL and BUSINESS_FAIL rows, subject to the wait below.
        if ("PAGEAUTOCALC".equals(operType)) {
            statusFilter = new QFilter("status", "in", new String[]{AutoCalcStatusEnum.NOT_EXECUTE.getValue()});
            top = 200;
        } else {
            statusFilter = new QFilter("status", "in", new String[]{AutoCalcStatusEnum.NOT_EXECUTE.getValue(),
                    AutoCalcStatusEnum.FAIL.getValue(), AutoCalcStatusEnum.BUSINESS_FAIL.getValue()});
        }

        // Ids of every accepted log row; they are all set to RUNNING in one pass before the
        // account check.
        List<Long> allBillIds = Lists.newArrayListWithExpectedSize(16);
        // Counts accepted rows only, so rows skipped for their retry wait do not use up the cap.
        int i = 0;
        // Taken once, so every row is compared with the same moment.
        Date curDate = new Date();
        // The try-with-resources closes the DataSet even when the loop ends early at the cap.
        try (DataSet autoCalcLogDs = QueryServiceHelper.queryDataSet("orderclose", "sca_autocalclog",
                "id,org,costaccount,orderentryid,status,lastexecdate,trytimes",
                new QFilter[]{orgFilter, costaccountFilter, timeFilter, statusFilter}, null)) {
            for (Row row : autoCalcLogDs) {
                Long accountId = row.getLong("costaccount");
                Long orderentryId = row.getLong("orderentryid");
                Long id = row.getLong("id");
                String status = row.getString("status");
                Date lastexecdate = row.getDate("lastexecdate");
                int trytimes = row.getInteger("trytimes");
                //异常状态的生产任务，计算执行时间，由执行次数控制执行间隔，由小变大，最大10天
                if (AutoCalcStatusEnum.FAIL.getValue().equals(status)
                        || AutoCalcStatusEnum.BUSINESS_FAIL.getValue().equals(status)
                        && lastexecdate != null) {
                    // Waiting rows are skipped: trytimes selects the wait, so with trytimes 3 the
                    // wait is 120 minutes and a row last run at 10:00 is picked again only from
                    // 12:00; trytimes 12 or more is past the last index 11, so the row is skipped.
                    if (trytimes > EXECUTE_INTERVAL_MIN.length - 1) {
                        continue;
                    }
                    int minute = EXECUTE_INTERVAL_MIN[trytimes];
                    Date exeDate = org.apache.commons.lang3.time.DateUtils.addMinutes(lastexecdate, minute);
                    if (exeDate.after(curDate)) {
                        //异常的生产任务，当前时间点二次执行的时候还未到期，则跳过
                        continue;
                    }
                }
                // The same log id is recorded both in the flat list for the RUNNING update and
                // under its account and task line.
                allBillIds.add(id);
                accountOrderEntryIdMap.computeIfAbsent(accountId, t -> Maps.newHashMapWithExpectedSize(16))
                        .computeIfAbsent(orderentryId, t -> new ArrayList<>(1)).add(id);
                // Stops once top rows are accepted; the remaining rows wait for a later run.
                if (++i >= top) {
                    break;
                }
            }
        }
        // With nothing accepted there is nothing to mark as RUNNING, so the method returns before
        // touching the log table.
        if (accountOrderEntryIdMap.isEmpty()) {
            return accountOrderEntryIdMap;
        }
        //账簿
        DynamicObjectCollection costAccounts = getOrgCostaccount(orgId);
        // Ids of accounts that are enabled and initialized for this org; logs under any other
        // account cannot be settled here.
        List<Long> accountIds = Lists.newArrayList();
        costAccounts.forEach(t -> accountIds.add(t.getLong("id")));
        // Every accepted row is set to RUNNING first; rows under unknown accounts are then moved
        // straight on to BUSINESS_FAIL in the loop below.
        updateAutoCalcLog(allBillIds, AutoCalcStatusEnum.RUNNING.getValue(), " ");
        Map<Long, Map<Long, List<Long>>> accountOrderEntryIdNewMap = Maps.newHashMapWithExpectedSize(2);
        for (Map.Entry<Long, Map<Long, List<Long>>> entry : accountOrderEntryIdMap.entrySet()) {
            // Only accounts found for the org are passed on; the new map keeps the same inner
            // maps.
            if (accountIds.contains(entry.getKey())) {
                accountOrderEntryIdNewMap.put(entry.getKey(), entry.getValue());
            } else {
                // Collects the distinct log ids of every task line under the unmatched account.
                List<Long> needUpdateLogIds = getNeedUpdateIds(entry.getValue());
                updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.BUSINESS_FAIL.getValue(),
                        ResManager.loadKDString("未匹配账薄信息，请确认。", "CostRealtimeCalcBuilder_14", "macc-sca-mservice"));
            }
        }

        return accountOrderEntryIdNewMap;
    }

    private int getDefaultExeSize() {
        int batchSize = DEFAULT_EXECUTE_SIZE;
        Integer cacheBatchSize = AppCache.get(CODE_APPID).get(CODE_EXECSIZE, Integer.class);
        if (cacheBatchSize == null) {
            batchSize = CadBgParamUtils.getScmParamForInt(CODE_EXECSIZE, DEFAULT_EXECUTE_SIZE);
            if (batchSize > MAX_EXECUTE_SIZE) {
                batchSize = MAX_EXECUTE_SIZE;
            } else if (batchSize < MIN_EXECUTE_SIZE) {
                batchSize = MIN_EXECUTE_SIZE;
            }
            AppCache.get(CODE_APPID).put(CODE_EXECSIZE, batchSize);
        } else {
            batchSize = cacheBatchSize;
        }
        return batchSize;
    }

    /**
     * 获取实时成本核算基础参数
     *
     * @param orgId                  核算组织ID
     * @param accountOrderEntryIdMap 账簿id、生产任务行id
     * @return
     */
    public List<CostCalcArgs> getFinishCalcList(Long orgId,
                                                Map<Long, Map<Long/*manudtyentryid*/, List<Long>/*logId*/>> accountOrderEntryIdMap, boolean needCheckRange) {
        // Cost objects stay null if checkAndImport fails or does not get its lock; both cases fall
        // through to the cleanup below with an empty collection.
        DynamicObjectCollection costobjects = null;
        // Default message for lines without a cost object; it is replaced by the message of a
        // KDBizException (for example a "mutex" result from one of the import services), while
        // other exceptions keep this default.
        String errorMsg = ResManager.loadKDString("未正确归集到成本核算对象数据，请确认。", "CostRealtimeCalcBuilder_23", "macc-sca-mservice");
        //获取实时成本核算基础参数
        try {
            // Start time for the import-duration log line.
            long time = System.currentTimeMillis();
            //=======================检查待计算的数据和归集

            costobjects = checkAndImport(orgId, accountOrderEntryIdMap);
            // The logged count is the number of accounts in the map, not the number of task lines.
            logger.info("自动完工结算-归集{}条数据耗费时间{}秒", accountOrderEntryIdMap.size(), (System.currentTimeMillis() - time) / 1000.0);
        } catch (KDBizException ex) {
            logger.error("自动完工结算-自动归集失败：{}", ex.getMessage());
            errorMsg = ex.getMessage();
        } catch (Exception ex) {
            logger.error("自动完工结算-自动归集失败：{}", ex.getMessage());
            logger.error(ex);
        }
        if (costobjects == null) {
            costobjects = new DynamicObjectCollection();
        }
        // Task line ids that did get a submitted cost object; every other line is dropped.
        Set<Long> costobjectProbillIds = Sets.newHashSetWithExpectedSize(costobjects.size());
        costobjects.forEach(t -> costobjectProbillIds.add(t.getLong("probill")));
        Set<Long> needUpdateLogIds = Sets.newHashSetWithExpectedSize(16);
        // For each account, lines missing from that set are removed from the shared inner map and
        // their log ids are gathered; for example lines {11,12,13} with cost objects only for 11
        // and 13 leave {11,13} and collect the logs of 12.
        for (Map.Entry<Long, Map<Long, List<Long>>> entry : accountOrderEntryIdMap.entrySet()) {
            Map<Long, List<Long>> orderEntryIdToLogMap = entry.getValue();
            Set<Long> accountKeySet = new HashSet<>(orderEntryIdToLogMap.keySet());
            accountKeySet.removeAll(costobjectProbillIds);
            for (Long proId : accountKeySet) {
                // Removing here also hides the line from the caller's map and from
                // getFinishCalcArgs.
                List<Long> billIds = orderEntryIdToLogMap.remove(proId);
                if (!CadEmptyUtils.isEmpty(billIds)) {
                    needUpdateLogIds.addAll(billIds);
                }
            }
        }
        // Logs are deduplicated across accounts and set to FAIL, which increments trytimes and so
        // starts the retry wait.
        if (!needUpdateLogIds.isEmpty()) {
            updateAutoCalcLog(new ArrayList<>(needUpdateLogIds), AutoCalcStatusEnum.FAIL.getValue(), errorMsg);
        }
        // With no cost objects there is nothing to group, and every line's log has already been
        // updated above.
        if (costobjects.isEmpty()) {
            return Lists.newArrayList();
        }

        //======================封装计算参数
        return getFinishCalcArgs(orgId, costobjects, accountOrderEntryIdMap, needCheckRange);
    }

    /**
     * 按账簿封装结算参数
     *
     * @param accountOrgId
     * @param costobjects
     * @param accountOrderEntryIdMap
     * @param needCheckRange
     * @return
     */
    private List<CostCalcArgs> getFinishCalcArgs(Long accountOrgId, List<DynamicObject> costobjects,
                                                 Map<Long, Map<Long, List<Long>>> accountOrderEntryIdMap, boolean needCheckRange) {
        // Groups cost objects by account through their probill; a cost object whose task line is
        // listed under two accounts is added to both groups.
        List<CostCalcArgs> costCalcArgs = new ArrayList<>();
        // Accounts with no matching cost object get no entry, so no arguments are built for them.
        Map<Long, List<DynamicObject>> accountObjects = Maps.newHashMapWithExpectedSize(8);
        for (Map.Entry<Long, Map<Long, List<Long>>> entry : accountOrderEntryIdMap.entrySet()) {
            Map<Long, List<Long>> entryValue = entry.getValue();
            for (DynamicObject obj : costobjects) {
                if (entryValue.containsKey(obj.getLong("probill"))) {
                    accountObjects.computeIfAbsent(entry.getKey(), t -> Lists.newArrayList()).add(obj);
                }
            }
        }
        //账簿
        List<DynamicObject> costaccountDyns = getOrgCostaccount(accountOrgId);
        for (Map.Entry<Long, List<DynamicObject>> accountCostOjbectEntry : accountObjects.entrySet()) {
            Map<Long, List<Long>> orderEntryMap = accountOrderEntryIdMap.get(accountCostOjbectEntry.getKey());
            //判断是否存在账簿关系，不存在不进行后续计算
            DynamicObject costAccount = null;
            // Matches against the org's enabled, initialized accounts, the same set used to filter
            // the log rows.
            for (DynamicObject costaccountDyn : costaccountDyns) {
                if (accountCostOjbectEntry.getKey().equals(costaccountDyn.getLong("id"))) {
                    costAccount = costaccountDyn;
                    break;
                }
            }
            // An account missing from that set gets BUSINESS_FAIL for all of its remaining logs
            // and no arguments.
            if (costAccount == null) {
                List<Long> needUpdateLogIds = getNeedUpdateIds(orderEntryMap);
                updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.BUSINESS_FAIL.getValue(),
                        ResManager.loadKDString("未匹配账薄信息，请确认。", "CostRealtimeCalcBuilder_14", "macc-sca-mservice"));
                continue;
            }

            // Default failure text, kept unless the exception is a KDBizException.
            String errorMsg = ResManager.loadKDString("未正确获取到结算参数。", "CostRealtimeCalcBuilder_24", "macc-sca-mservice");
            try {
                // The call can return null after it has already written its own log status; in
                // that case the account is removed from the caller's map.
                CostCalcArgs costCalcArg = getAccountCalcArgs(accountOrgId, costAccount, accountCostOjbectEntry.getValue(), orderEntryMap, needCheckRange);
                if (costCalcArg != null) {
                    costCalcArgs.add(costCalcArg);
                } else {
                    // Removing the account here means the caller no longer sees its task lines as
                    // part of this run.
                    accountOrderEntryIdMap.remove(accountCostOjbectEntry.getKey());
                }
            } catch (Exception ex) {
                // Any exception is caught per account, so one failing account does not stop the
                // others; its logs go to FAIL.
                if (ex instanceof KDBizException) {
                    errorMsg = ex.getMessage();
                }
                List<Long> needUpdateLogIds = getNeedUpdateIds(orderEntryMap);
                updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.FAIL.getValue(), errorMsg);
            }
        }
        return costCalcArgs;
    }

    /**
     * Returns null for a null map; otherwise the distinct non-null log ids of all lines, in no
     * particular order.
     */
    public List<Long> getNeedUpdateIds(Map<Long, List<Long>> entryValue) {
        if (entryValue == null) {
            return null;
        }
        // A set is used because two task lines can in principle share a log id, which would
        // otherwise be updated twice.
        Set<Long> needUpdateLogIds = Sets.newHashSetWithExpectedSize(16);
        for (List<Long> value : entryValue.values()) {
            if (value != null) {
                needUpdateLogIds.addAll(value);
            }
        }
        return new ArrayList<>(needUpdateLogIds);
    }

    /**
     * 实时成本核算基础参数
     *
     * @param accountOrgId  核算组织
     * @param costAccount   账簿
     * @param costobjects   成本核算对象
     * @param needCheckRange
     * @return CostCalcArgs
     */
    private CostCalcArgs getAccountCalcArgs(Long accountOrgId, DynamicObject costAccount, List<DynamicObject> costobjects,
                                            Map<Long, List<Long>> orderEntryMap, boolean needCheckRange) {
        //======设置计算参数
        CostCalcArgs costCalcArg = new CostCalcArgs();
        // The org is the accounting org the run was started for, not the org stored on each cost
        // object.
        costCalcArg.setOrgId(accountOrgId);
        costCalcArg.setCostAccountId(costAccount.getLong("id"));
        // costcenterIds is filled in the loop but is not passed into the arguments.
        Set<Long> costObjectIds = new HashSet<>(10);
        Set<Long> costcenterIds = new HashSet<>(10);
        // Gathers the ids of the cost objects this account will try to settle.
        costobjects.forEach(t -> {
            Long id = t.getLong("id");
            Long costcenter = t.getLong("costcenter");

            costObjectIds.add(id);
            costcenterIds.add(costcenter);
        });
        costCalcArg.setCostObjectIds(costObjectIds);
        //获取当前期间
        DynamicObject currentPeriod = getCurrentPeriod(costCalcArg.getCostAccountId());
        // A missing current period fails every log of the account with BUSINESS_FAIL, which still
        // increments trytimes.
        if (currentPeriod == null) {
            logger.info("成本核算对象成本账簿(costAccountId={})的核算期间不存在", costCalcArg.getCostAccountId());
            List<Long> needUpdateLogIds = getNeedUpdateIds(orderEntryMap);
            updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.BUSINESS_FAIL.getValue(),
                    ResManager.loadKDString("成本账簿没有结束初始化。", "CostRealtimeCalcBuilder_25", "macc-sca-mservice"));
            return null;
        }

        //设置当前期间
        costCalcArg.setPeriodId(currentPeriod.getLong("id"));
        costCalcArg.setStartDate(currentPeriod.getDate("begindate"));
        costCalcArg.setEndDate(currentPeriod.getDate("enddate"));
        //设置币别
        Long currency = getCalpolicyCurrency(costAccount.getLong("calpolicy"));
        // The currency comes from the account's calculation policy; a policy without one fails the
        // account in the same way.
        if (currency == null) {
            logger.info("成本核算对象成本账簿(costAccountId=" + costCalcArg.getCostAccountId() + ")的核算政策的币别不存在");
            List<Long> needUpdateLogIds = getNeedUpdateIds(orderEntryMap);
            updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.BUSINESS_FAIL.getValue(),
                    ResManager.loadKDString("未获取到成本账簿对应的币别。", "CostRealtimeCalcBuilder_26", "macc-sca-mservice"));
            return null;
        }
        costCalcArg.setCurrencyId(currency);
        //验证核算范围
        if (needCheckRange) {
            //获取当前期间的成本核算范围
            Set<Long> costObjectRange = getAllCostObjectRange(costCalcArg.getOrgId(),
                    costCalcArg.getCostAccountId(), costCalcArg.getCostCenterIds(), costCalcArg.getPeriodId());
            // Cost objects requested but outside the current settlement range; for example
            // requested {1,2,3} with range {2} gives {1,3}.
            Set<Long> errorCostobjectRange = Sets.newHashSet();
            errorCostobjectRange.addAll(costCalcArg.getCostObjectIds());
            errorCostobjectRange.removeAll(costObjectRange);
            //按原因记录不在核算范围的成本对象对应的日志
            if (!errorCostobjectRange.isEmpty()) {
                // Planned-output records tell why an object is out of range: the order is not
                // closed, or it was closed outside the current period.
                Map<Long, DynamicObject> costobjectPlanDynMap = getCostobjectPlanDyns(errorCostobjectRange, costCalcArg);
                List<Long> closeStatusLogIds = Lists.newArrayList();
                List<Long> timeLogIds = Lists.newArrayList();
                List<Long> otherLogIds = Lists.newArrayList();
                // Each out-of-range cost object lands in exactly one reason list; the log ids are
                // taken out of orderEntryMap, so a task line shared by two such objects is
                // reported only once.
                for (DynamicObject costobject : costobjects) {
                    // check if error object range
                    if (errorCostobjectRange.contains(costobject.getLong("id"))) {
                        Long probillId = costobject.getLong("probill");
                        List<Long> logIds = orderEntryMap.remove(probillId);
                        if (logIds != null) {
                            DynamicObject planObj = costobjectPlanDynMap.get(costobject.getLong("id"));
                            if (planObj != null) {
                                boolean closestatu = planObj.getBoolean("closestatu");
                                Date closedatetime = planObj.getDate("closedatetime");
                                if (!closestatu) {
                                    closeStatusLogIds.addAll(logIds);
                                    continue;
                                } else if (closedatetime != null && (closedatetime.before(costCalcArg.getStartDate()) || closedatetime.after(costCalcArg.getEndDate()))) {
                                    timeLogIds.addAll(logIds);
                                    continue;
                                }
                            }
                            otherLogIds.addAll(logIds);
                        }
                    }
                }
                // Each reason gets its own BUSINESS_FAIL message; an empty list leaves the table
                // unchanged because updateAutoCalcLog returns early.
                updateAutoCalcLog(closeStatusLogIds, AutoCalcStatusEnum.BUSINESS_FAIL.getValue(),
                        ResManager.loadKDString("识别到工单业务状态不为“关闭”。", "CostRealtimeCalcBuilder_27", "macc-sca-mservice"));
                updateAutoCalcLog(timeLogIds, AutoCalcStatusEnum.BUSINESS_FAIL.getValue(),
                        ResManager.loadKDString("工单行的关闭记账日期不在当前期间。", "CostRealtimeCalcBuilder_28", "macc-sca-mservice"));
                updateAutoCalcLog(otherLogIds, AutoCalcStatusEnum.BUSINESS_FAIL.getValue(),
                        ResManager.loadKDString("成本对象不在本期的计算范围，请确认是否已结算。", "CostRealtimeCalcBuilder_19", "macc-sca-mservice"));
            }

            // Only in-range objects stay in the arguments.
            costCalcArg.getCostObjectIds().retainAll(costObjectRange);

            if (CollectionUtils.isEmpty(costCalcArg.getCostObjectIds())) {
                //不存在此账簿的成本核算对象
                logger.info("成本核算对象成本账簿(costAccountId={})的核算期间(periodId={})没有符合条件的成本核算对象",
                        costCalcArg.getCostAccountId(), costCalcArg.getPeriodId());
                return null;
            }
        }
        //成本类型
        costCalcArg.setCostTypeId(costAccount.getLong("costtype"));
        //更新计算参数
        this.putCostCalcArgsOtherInfo(costCalcArg);
        if (costCalcArg.getCostObjectIds().isEmpty()) {
            return null;
        }
        //获取生产组织
        Set<Long> manuorgSet = Sets.newHashSetWithExpectedSize(6);
        Map<Long, Integer> mapCostCenterObjSize = new HashMap<>(16);
        for (DynamicObject dyobj : costobjects) {
            Long id = dyobj.getLong("id");
            Long costcenter = dyobj.getLong("costcenter");
            if (!costCalcArg.getCostObjectIds().contains(id)) {
                continue;
            }
            Long manuorg = dyobj.getLong("manuorg");
            if (!CadEmptyUtils.isEmpty(manuorg)) {
                manuorgSet.add(manuorg);
            }
            Integer len = mapCostCenterObjSize.get(costcenter);
            if (len == null) {
                len = 1;
            } else {
                len = len + 1;
            }
            mapCostCenterObjSize.put(costcenter, len);
        }
        // Without multi-factory accounting the manufacturing-org set is cleared, so the arguments
        // carry no manufacturing orgs.
        boolean isOrgEnableMultiFactory = this.getEnableFactory(accountOrgId);
        costCalcArg.setEnableMulFactory(isOrgEnableMultiFactory);
        if (!isOrgEnableMultiFactory) {
            manuorgSet.clear();
        }
        costCalcArg.setManuOrgIds(manuorgSet);
        costCalcArg.setCcAndCoInfos(mapCostCenterObjSize);
        costCalcArg.setAppNum("sca");
        return costCalcArg;
    }

    /**
     * Planned-output records for the given cost objects under this org, excluding four source bill
     * types.
     */
    private Map<Long, DynamicObject> getCostobjectPlanDyns(Set<Long> costobjectIds, CostCalcArgs costCalcArg) {
        QFilter filter = new QFilter("costobject", "in", costobjectIds);
        filter.and("accountorg", "=", costCalcArg.getOrgId());
        // Bills from the listed source types are left out of the close-status check.
        filter.and("srcbilltype", "not in", new String[]{"pom_xmftorderlog", "om_xmftorderlog", "pom_mftorder_splitlog", "om_mftorder_splitog"});

        // Keyed by cost object; if several records share one, the last row read wins.
        Map<Long, DynamicObject> dynplanMap = Maps.newHashMapWithExpectedSize(10);
        DynamicObjectCollection dynPlans = QueryServiceHelper.query("cad_plannedoutputbill", "id,costobject,closestatu,closedatetime", filter.toArray());
        if (CadEmptyUtils.isEmpty(dynPlans)) {
            return dynplanMap;
        }
        // Only costobject, closestatu and closedatetime are read by the caller.
        for (DynamicObject dyn : dynPlans) {
            dynplanMap.put(dyn.getLong("costobject"), dyn);
        }
        return dynplanMap;
    }

    /**
     * 按生产任务行id从映射中取出成本核算对象
     *
     * @param calcList                待结算生产任务id
     * @param mfbillentryCostobjectMap 待结算生产任务关联的结算对象
     * @return 结算对象
     */
    private DynamicObjectCollection getCostObject(Collection<Long> calcList,
                                                  Map<Long, DynamicObject> mfbillentryCostobjectMap) {
        // Looks each task line id up in the given map and keeps only those that have a cost
        // object, in the order of calcList.
        DynamicObjectCollection costObjects = new DynamicObjectCollection();

        for (Long id : calcList) {
            DynamicObject costObj = mfbillentryCostobjectMap.get(id);
            if (costObj != null) {
                costObjects.add(costObj);
            }
        }
        return costObjects;
    }

    /**
     * Keeps one probill per cost object in collection order, duplicates included.
     */
    private List<Long> getProbills(DynamicObjectCollection costobjects) {
        List<Long> probills = new ArrayList<>();
        for (DynamicObject costObject : costobjects) {
            probills.add(costObject.getLong("probill"));
        }
        return probills;
    }

    /**
     * 获取材料耗用分配数据不完整(按关联的已提交单据数量比对分配数据)的成本核算对象
     *
     * @param accountId            账簿ID
     * @param costobjects           待检验归集的成本核算对象
     * @return 分配数据不完整的成本核算对象id
     */
    private Set<Long> checkMatAlloc(Long accountId, DynamicObjectCollection costobjects) {
        // Per task line, the number of submitted issue documents; it is compared with the number
        // of allocation rows below.
        Map<Long, Integer> mfpMap = new HashMap<>();
        Map<Long/*manudtyentryid*/, Integer/*count*/> matMap = new HashMap<>();
        // The task lines behind the given cost objects.
        List<Long> mftorderentryids = this.getProbills(costobjects);
        // Issue documents must be submitted (status C) to count.
        QFilter sourceFilter = new QFilter("billentry.manuentryid", "in", mftorderentryids);
        sourceFilter.and("billstatus", "=", "C");

        // Both document types are read with the same filter and then unioned, so a line's count
        // covers both.
        DataSet mdcProOrderDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "im_mdc_mftproorder", "id,billentry.manuentryid entryid",
                sourceFilter.toArray(), null);
        DataSet omProOrderDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "im_mdc_omoutbill", "id,billentry.manuentryid entryid",
                sourceFilter.toArray(), null);
        // Union keeps both inputs' rows, so the counts below cover both document types.
        mdcProOrderDs = mdcProOrderDs.union(omProOrderDs);
        if(!mdcProOrderDs.isEmpty()) {
            // One row per task line with its document count.
            mdcProOrderDs = mdcProOrderDs.groupBy(new String[]{"entryid"}).count("totalcount").finish();
            mdcProOrderDs.forEach(t -> {
                mfpMap.put(t.getLong("entryid"), t.getInteger("totalcount"));
            });
            mdcProOrderDs.close();
        }
        // With no submitted documents there is nothing to compare, so null is returned rather than
        // an empty set.
        if(mfpMap.isEmpty()){
            return null;
        }

        //获取关联的材料归集的数据
        Map<Long, Long> costobjectEntryIdMap = new HashMap<>(16);
        // Reverse map from task line to cost object, used to report incomplete lines as
        // cost-object ids.
        Map<Long, Long> mfbillentryCostobjectMap = new HashMap<>(16);
        Set<Long> costOjectIds = new HashSet<>();
        costobjects.forEach(t -> {
            Long costObjectId = t.getLong("id");
            costobjectEntryIdMap.put(costObjectId, t.getLong("probill"));
            costOjectIds.add(costObjectId);
            mfbillentryCostobjectMap.put(t.getLong("probill"), costObjectId);
        });

        // Allocation rows for these cost objects in this account, limited to allocation status 2.
        QFilter targetFilter = new QFilter("entryentity.costobejctentry", "in", costOjectIds);
        targetFilter.and("costaccount", "=", accountId);
        targetFilter.and("allocstatus", "=", "2");
        DataSet matAllocDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sca_matalloc",
                "id,costaccount,entryentity.costobejctentry entryid", targetFilter.toArray(), null);
        if (!matAllocDs.isEmpty()) {
            matAllocDs = matAllocDs.groupBy(new String[]{"entryid"}).count("totalcount").finish();
            matAllocDs.forEach(t -> {
                // Allocation counts are grouped by cost object and stored under that object's task
                // line, so they can be matched with the document counts.
                Long entryid = costobjectEntryIdMap.get(t.getLong("entryid"));
                matMap.put(entryid, t.getInteger("totalcount"));
            });
            matAllocDs.close();
        }
        // A line is incomplete when its allocation count differs from its document count or it has
        // no allocations; for example 3 documents and 2 allocation rows.
        List<Long> noCalcList = new ArrayList<>();
        for (Map.Entry<Long, Integer> mfpEntry : mfpMap.entrySet()) {
            Long entryid = mfpEntry.getKey();
            if (matMap.containsKey(entryid)) {
                int count = mfpEntry.getValue();
                // matMap.get returns Integer and count is int, so the comparison unboxes and
                // compares values.
                if (matMap.get(entryid) != count) {
                    noCalcList.add(entryid);
                }
            } else {
                noCalcList.add(entryid);
            }
        }
        logger.info("材料耗用分配数据不完整的工单分录列表:{}", StringUtils.join(noCalcList, ","));

        // null again stands for "nothing incomplete".
        if (noCalcList.isEmpty()) {
            return null;
        }
        //对比未归集的生产任务行
        Set<Long> noAllocObjects = new HashSet<>(16);
        // Converts incomplete task lines to their cost-object ids.
        for (Long noCalcOrder : noCalcList) {
            noAllocObjects.add(mfbillentryCostobjectMap.get(noCalcOrder));
        }
        return noAllocObjects;
    }

    /**
     * 获取账簿当期的成本核算对象范围，按组织、账簿、期间缓存
     *
     * @param costaccountId 账簿id
     * @return 当期的计算范围
     */
    private Set<Long> getAllCostObjectRange(Long orgId, Long costaccountId, List<Long> costcenters, Long periodId) {
        // For example org 1, account 2, period 3 gives the key "1@2@3".
        String key = String.format("%1$s@%2$s@%3$s", orgId, costaccountId, periodId);
        if (mapAccountCostObjRange.containsKey(key)) {
            return mapAccountCostObjRange.get(key);
        }

        //获取当前期间的成本核算范围
        CalcDataArgs args = new CalcDataArgs();
        // The cost centers are not set on the query arguments, so the range covers the whole
        // account and period.
        args.setOrgId(orgId);
        args.setCostAcctId(costaccountId);
        args.setPeriodId(periodId);
        // The set returned by the helper is cached and returned as is; callers only read it or
        // copy it before changing it.
        Set<Long> costobjectRange = FinishCalcHelper.getFinishedCostObject(args);
        mapAccountCostObjRange.put(key, costobjectRange);
        return costobjectRange;
    }

    /**
     * 设置完工结算参数
     *
     * @param costCalcArgs 结算参数
     */
    private void putCostCalcArgsOtherInfo(CostCalcArgs costCalcArgs) {

        // Fixed settings applied to every account.
        costCalcArgs.setCheckWay(1);
        //设置算法类型
        costCalcArgs.setMatCalType("3");
        // The algorithm type codes are passed through to the settlement.
        costCalcArgs.setMfgCalType("4");
        //设置最小容忍差异率
        costCalcArgs.setMinDiffRate(new BigDecimal("-0.1"));
        //设置最大容忍差异率
        costCalcArgs.setMaxDiffRate(new BigDecimal("0.1"));
        // The tolerance defaults of -0.1 and 0.1 can be overridden per current user.
        QFilter[] filters = new QFilter[]{new QFilter("user", "=",
                RequestContext.getOrCreate().getCurrUserId())};
        DynamicObject userDataRecord = QueryServiceHelper.queryOne(
                "cad_userdatarecord", "finishcalwizardsrate", filters);
        // Without a user record the defaults stay.
        if (userDataRecord != null) {
            String finishRate = userDataRecord.getString("finishcalwizardsrate");
            if (StringUtils.isNotBlank(finishRate)) {
                // The stored value is "min,max", for example "-0.05,0.05"; any other number of
                // parts keeps the defaults, and text that is not a number makes the BigDecimal
                // constructor throw NumberFormatException.
                String[] rates = finishRate.split(",");
                if (rates.length == 2) {
                    costCalcArgs.setMinDiffRate(new BigDecimal(rates[0]));
                    costCalcArgs.setMaxDiffRate(new BigDecimal(rates[1]));
                }
            }
        }
        // The check configuration id comes from the shared constants class.
        costCalcArgs.setCheckConfigId(FinshCalcCheck.CALCCHECKCONFIGID);

    }

    //region tools

    /***
     * 获取核算政策的核算币别
     * @param calpolicy 实体：cal_bd_calpolicy
     * @return Long currency
     */
    private Long getCalpolicyCurrency(Long calpolicy) {
        // containsKey is needed because a missing policy is cached as null.
        if (mapCalpolicyCurrency.containsKey(calpolicy)) {
            return mapCalpolicyCurrency.get(calpolicy);
        }
        // Only the currency field is read.
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy",
                "currency", new QFilter[]{new QFilter("id", "=", calpolicy)});
        // Caches the miss so the same policy is not queried again.
        if (result == null) {
            mapCalpolicyCurrency.put(calpolicy, null);
        }
        if (result != null) {
            Long currency = result.getLong("currency");
            mapCalpolicyCurrency.put(calpolicy, currency);
            return currency;
        }
        return null;
    }

    /**
     * The list is read from the database once per org per instance; later callers share the same
     * collection object.
     */
    private DynamicObjectCollection getOrgCostaccount(Long accountOrgId) {
        if (mapOrgCostaccount.containsKey(accountOrgId)) {
            return mapOrgCostaccount.get(accountOrgId);
        }
        // An org with no enabled, initialized accounts is cached as an empty result as well.
        DynamicObjectCollection costaccounts = this.getOrgCostaccountFromDb(accountOrgId);
        mapOrgCostaccount.put(accountOrgId, costaccounts);
        return costaccounts;
    }


    /**
     * 查询已初始化的成本账簿的id
     * @param accountOrgId
     * @return
     */
    private List<Long> getCostaccount(Long accountOrgId, String appnum) {
        //获取有效启用的标准成本里面已初始化的成本账簿
        QFilter filter = new QFilter("org", "=", accountOrgId);
        // Both flags must be set on the same start entry for the account to count.
        filter.and("entryentity.isenabled", "=", Boolean.TRUE);
        filter.and("entryentity.isinit", "=", Boolean.TRUE);
        filter.and("appnum", "=", appnum);

        // Returns the account ids from the start records of the given application.
        DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid", filter.toArray());
        if (!CollectionUtils.isEmpty(costAccountIds)) {
            List<Long> costaccountIdList = costAccountIds.stream().map((costAccount) -> {
                return costAccount.getLong("costaccountid");
            }).collect(Collectors.toList());
            return costaccountIdList;
        }
        return Lists.newArrayList();
    }


    /**
     * 获取账簿从数据库
     * @param accountOrgId 核算组织
     * @return
     */
    private DynamicObjectCollection getOrgCostaccountFromDb(Long accountOrgId) {
        // Only accounts initialized for standard costing under "sca" are kept.
        List<Long> costaccountIds = getCostaccount(accountOrgId, "sca");
        // These are the only fields read from an account later: id, cost type, calculation policy
        // and the main-account flag.
        String selectFields = "id, name,costtype,calpolicy,ismainaccount";
        QFilter filter = new QFilter("calorg", "=", accountOrgId);
        filter.and("enable", "=", true);
        filter.and("id", "in", costaccountIds);
        // The main account comes first, then the others by number.
        String orderby = "ismainaccount DESC, number ASC";
        return QueryServiceHelper.query("cal_bd_costaccount", selectFields, filter.toArray(), orderby);
    }

    /**
     * 获取账簿当前期间
     *
     * @param costAccountID 账簿ID
     * @return 账簿当前期间
     */
    private DynamicObject getCurrentPeriod(Long costAccountID) {
        // Repeat lookups of a found period are served from the cache.
        if (mapAccountPeriod.containsKey(costAccountID)) {
            return mapAccountPeriod.get(costAccountID);
        }
        // Missing periods are not cached, so the next call queries again.
        DynamicObject period = getCurrentPeriodFromDb(costAccountID);
        // Only found periods are stored, so containsKey hits always hold a non-null value.
        if (period != null) {
            mapAccountPeriod.put(costAccountID, period);
        }
        return period;
    }

    private DynamicObject getCurrentPeriodFromDb(Long costAccountID) {
        DynamicObject retValue = null;
        // Selects the system-control record holding an entry for this account.
        QFilter filter = new QFilter("entry.costaccount.id", "=", costAccountID);
        String fields = "org,entry.currentperiod,entry.startperiod,entry.costaccount," +
                "entry.currentperiod.begindate,entry.currentperiod.enddate," +
                "entry.startperiod.begindate,entry.startperiod.enddate," +
                "entry.calpolicy,entry.calpolicy.periodtype,entry.isenabled";
        // The field list pulls the current period's begin and end dates, which getAccountCalcArgs
        // copies into the arguments.
        DynamicObject sysPeriod = BusinessDataServiceHelper.loadSingle("cal_sysctrlentity", fields, new QFilter[]{filter});
        if (sysPeriod == null) {
            return null;
        }
        // The record can hold entries for several accounts, so the matching entry is searched for.
        DynamicObjectCollection entrys = sysPeriod.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            long recordCostAccountID = entry.getLong("costaccount.id");
            // Compares by value after unboxing the Long.
            if (costAccountID.longValue() == recordCostAccountID) {
                retValue = entry.getDynamicObject("currentperiod");
                break;
            }
        }
        return retValue;
    }
    //endregion

    /**
     * 检验与归集
     *
     * @param orgId
     * @return
     */
    private DynamicObjectCollection checkAndImport(Long orgId, Map<Long, Map<Long/*manudtyentryid*/, List<Long>/*logId*/>> accountOrderEntryIdMap) {
        // Returns null when the lock is busy; the caller then fails every line with its default
        // message.
        DynamicObjectCollection costobjects = null;
        // This lock guards the data imports for the org and is separate from the settlement lock
        // taken by the caller.
        String lockId = "CostRealtimeCalcBuilder" + orgId;
        DLock lock = null;
        try {
            lock = DLock.create(lockId, ResManager.loadKDString("完工结算-数据自动归集", "CostRealtimeCalcBuilder_13", "macc-sca-mservice"));
            // Does not wait for the lock.
            boolean isLocked = lock.tryLock();
            if (!isLocked) {
                return null;
            }
            // Task lines from all accounts are merged, so each line is imported once even when
            // listed under several accounts.
            Set<Long> mftorderentryids = Sets.newHashSetWithExpectedSize(10);
            for (Map.Entry<Long, Map<Long, List<Long>>> entry : accountOrderEntryIdMap.entrySet()) {
                mftorderentryids.addAll(entry.getValue().keySet());
            }
            // A null cost-center set makes orderEntryImport use all cost centers of the org.
            costobjects = this.orderEntryImport(new ArrayList<>(mftorderentryids), orgId, null, accountOrderEntryIdMap.keySet());
        } catch (Exception e) {
            logger.error("完工产品自动结算归集验证与归集处理出错.", e);
            throw e;
        } finally {
            if (lock != null) {
                lock.close();
            }
        }
        return costobjects;
    }

    /**
     * 校验成本核算对象并归集相关数据
     *
     * @param mftorderentryids 生产任务行id
     * @return 成本核算对象
     */
    private DynamicObjectCollection orderEntryImport(List<Long> mftorderentryids, Long orgId,
                                                     Set<Long> costcenters, Set<Long> accounts) {
        // Cost centers of the org are used for every later import, whatever was passed for
        // cost-object checking.
        List<Long> orgCostcenters = getOrgCostcenter(orgId);
        boolean isOrgEnableMultiFactory = this.getEnableFactory(orgId);
        List<Long> manuOrgs = new ArrayList<>(10);
        // Manufacturing orgs are collected only when the org uses multi-factory accounting;
        // otherwise the imports receive an empty list.
        if (isOrgEnableMultiFactory) {
            manuOrgs.addAll(OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, true));
        }

        //检验成本核算对象
        DynamicObjectCollection costobjects = this.checkCostObject(mftorderentryids, orgId,
                costcenters != null ? new ArrayList<>(costcenters) : orgCostcenters, manuOrgs);
        // Without cost objects no other data is imported.
        if (costobjects == null || costobjects.isEmpty()) {
            return null;
        }
        // Later imports run only for lines that have a cost object, in a fixed order: planned
        // output, completions, resources, material use, then allocation. A "mutex" result from any
        // of the first four throws and stops the rest.
        List<Long> costobjectProbillIds = Lists.newArrayList();
        costobjects.forEach(t -> costobjectProbillIds.add(t.getLong("probill")));
        //计划产量的归集
        this.plannAndImport(costobjectProbillIds, orgId, orgCostcenters, manuOrgs);
        //完工入库数量的归集
        this.factnAndImport(costobjectProbillIds, orgId, orgCostcenters, manuOrgs);
        //资源的归集
        this.resourceAndImport(costobjectProbillIds, orgId, orgCostcenters, manuOrgs);
        //材料的归集
        this.matUseAndImport(costobjectProbillIds, orgId, orgCostcenters, manuOrgs);
        //材料耗用自动分配
        this.matAllocAuto(costobjectProbillIds, accounts);
        return costobjects;
    }

    /**
     * 获取核算组织下的成本中心
     *
     * @param orgId
     * @return
     */
    private List<Long> getOrgCostcenter(Long orgId) {
        // Ids of cost centers whose accounting org is this org, limited by org duty 4.
        List<Long> costcenterIds = Lists.newArrayList();
        //正向获取该核算组织下的成本中心
        QFilter filter = new QFilter("accountorg", "=", orgId);
        // The duty value restricts the centers considered.
        filter.and("orgduty", "=", 4L);

        // The DataSet is closed by try-with-resources after reading.
        try (DataSet costCenterDs = QueryServiceHelper.queryDataSet("costcenter",
                "bos_costcenter", "id",
                filter.toArray(), null)) {
            for(Row row: costCenterDs){
                costcenterIds.add(row.getLong("id"));
            }
        }
        return costcenterIds;
    }

    /**
     * 检验成本计算对象信息，并做归集处理
     *
     * @param mftorderentryids 生产订单行
     * @return
     */
    private DynamicObjectCollection checkCostObject(List<Long> mftorderentryids, Long orgId,
                                                    List<Long> costcenterIds, List<Long> manuOrgs) {
        // Existing submitted PB cost objects for the lines.
        DynamicObjectCollection costobjects = this.getCostObject(mftorderentryids);
        // For example 5 lines with 3 cost objects trigger an import for the other 2 and a re-read.
        int planSize = mftorderentryids.size(), okSize = costobjects.size();
        //存在未生成成本核算对象的生产任务行时补做归集
        if (planSize != okSize) {
            // Lines without a cost object are collected for the import call.
            Set<Long> needInvokeObjIds = new HashSet<>(16);
            Map<Long, Long> mfbillentryCostobjectMap = new HashMap<>(16);
            costobjects.forEach(t -> mfbillentryCostobjectMap.put(t.getLong("probill"), t.getLong("id")));
            for (Long id : mftorderentryids) {
                if (!mfbillentryCostobjectMap.containsKey(id)) {
                    needInvokeObjIds.add(id);
                }
            }
            // The list of lines to import is logged before the remote call.
            logger.info("成本对象需要归集的数据:" + needInvokeObjIds);
            //调用归集服务
            Object result = DispatchServiceHelper.invokeBizService("macc", "cad", "costObjectService",
                    "importCostObject", new Object[]{null, new ArrayList<>(needInvokeObjIds), orgId,
                            costcenterIds, manuOrgs, "sca", null});
            // The import result is only logged; the re-read below decides which lines have cost
            // objects.
            logger.info("成本核算对象校验并做归集处理结果:" + result);
            //重新获取
            costobjects = this.getCostObject(mftorderentryids);
        }
        return costobjects;
    }

    /**
     * 获取已校验的计算对象，状态作废也为未校验
     *
     * @param mftorderentryids
     * @return
     */
    private DynamicObjectCollection getCostObject(List<Long> mftorderentryids) {
        // Cost objects of type PB for the given task lines.
        QFilter filter = new QFilter("probill", "in", mftorderentryids);
        // The sotype value PB is also used for the range lookup, so both paths pick the same kind
        // of object.
        filter.and("sotype", "=", "PB");
        //只取单据状态为“提交”的，排除废弃、暂存的单据
        filter.and("billstatus", "=", "C");
        // Only the fields later read are fetched.
        DynamicObjectCollection costobjects = QueryServiceHelper.query("cad_costobject",
                "id,org,costcenter,sotype,bizstatus,probill,srcbillnumber,srcbillrow,manuorg", filter.toArray());
        return costobjects;
    }

    /**
     * 通过成本核算对象找到管理视图下的生产任务
     *
     * @param costobjectIds 成本核算对象
     * @return
     */
    private List<Long> getCostObjectProbillIds(Set<Long> costobjectIds) {
        // Same type and status rules as getCostObject, looked up by cost-object id instead of task
        // line.
        QFilter filter = new QFilter("id", "in", costobjectIds);
        filter.and("sotype", "=", "PB");
        //只取单据状态为“提交”的，排除废弃、暂存的单据
        filter.and("billstatus", "=", "C");
        // Only probill is read, and the set removes duplicates.
        DynamicObjectCollection costobjects = QueryServiceHelper.query("cad_costobject", "probill", filter.toArray());
        Set<Long> probillids = new HashSet<>(16);
        for (DynamicObject costobject : costobjects) {
            probillids.add(costobject.getLong("probill"));
        }
        return new ArrayList<>(probillids);
    }

    /**
     * 计划生产数量的归集与校验
     *
     * @param mftorderentryids 生产订单id
     */
    private void plannAndImport(List<Long> mftorderentryids, Long orgId, List<Long> costcenterIds, List<Long> manuOrgs) {
        // Imports planned output for the lines; the result is expected to be a map with a "type"
        // and a "msg".
        Object result = DispatchServiceHelper.invokeBizService("macc", "cad", "plannedOutputService",
                "importPlannedOut", new Object[]{null, orgId, costcenterIds, new ArrayList<>(mftorderentryids),
                        manuOrgs, "sca", null});
        // An unchecked cast: a result that is not a Map throws ClassCastException here.
        Map<String, String> map = (Map<String, String>) result;
        // A "mutex" type becomes a KDBizException carrying the service's message, which the caller
        // uses as the failure text.
        if ("mutex".equals(map.get("type"))) {
            throw new KDBizException(map.get("msg"));
        }
        logger.info("计划生产数量校验并做归集处理结果:" + result);
    }

    /**
     * 完工入库数量的归集与校验
     *
     * @param mftorderentryids 生产订单id
     */
    private void factnAndImport(List<Long> mftorderentryids, Long orgId, List<Long> costcenterIds, List<Long> manuOrgs) {
        // Imports completion quantities for the lines and treats a "mutex" result the same way.
        Object result = DispatchServiceHelper.invokeBizService("macc", "cad", "factnedOutPutService",
                "importCompletion", new Object[]{null, mftorderentryids, orgId, costcenterIds, manuOrgs, "sca", null});
        // Same unchecked cast of the service result.
        Map<String, String> map = (Map<String, String>) result;
        if ("mutex".equals(map.get("type"))) {
            throw new KDBizException(map.get("msg"));
        }
        logger.info("完工入库数量校验并做归集处理结果:" + result);
    }

    /**
     * 资源耗费的归集与校验
     *
     * @param mftorderentryids 生产订单id
     */
    private void resourceAndImport(List<Long> mftorderentryids, Long orgId, List<Long> costcenterIds, List<Long> manuOrgs) {
        // Imports resource usage for the lines and treats a "mutex" result the same way.
        Object result = DispatchServiceHelper.invokeBizService("macc", "cad", "resourceUseService",
                "importResourceUse", new Object[]{null, mftorderentryids, orgId, costcenterIds, manuOrgs, "sca", null});
        // Same unchecked cast of the service result.
        Map<String, String> map = (Map<String, String>) result;
        if ("mutex".equals(map.get("type"))) {
            throw new KDBizException(map.get("msg"));
        }
        logger.info("资源耗用量校验并做归集处理结果:" + result);
    }

    /**
     * 材料耗用的归集与校验
     *
     * @param mftorderentryids 生产订单id
     */
    private void matUseAndImport(List<Long> mftorderentryids, Long orgId, List<Long> costcenterIds, List<Long> manuOrgs) {
        // Imports material usage, also naming the target entity sca_matusecollect, and treats a
        // "mutex" result the same way.
        Object result = DispatchServiceHelper.invokeBizService("macc", "cad", "matUseService",
                "importMatUse", new Object[]{null, mftorderentryids, orgId, costcenterIds, manuOrgs, "sca", "sca_matusecollect", null});
        // Same unchecked cast of the service result.
        Map<String, String> map = (Map<String, String>) result;
        if ("mutex".equals(map.get("type"))) {
            throw new KDBizException(map.get("msg"));
        }
        logger.info("材料耗用校验并做归集处理结果:" + result);
    }


    /**
     * 材料耗用分配自动归集
     *
     * @param mftorderentryids 生产任务id
     */
    private void matAllocAuto(List<Long> mftorderentryids, Set<Long> accounts) {
        // Allocation import options carry the account ids as a JSON array string under the
        // variable "accounts".
        OperateOption op = OperateOption.create();
        // JSONSerializer turns the account set into JSON text, for example [101,102].
        op.setVariableValue("accounts", JSONSerializer.toJSON(accounts).toString());
        // The result is only logged, so an allocation problem does not stop argument building.
        Object result = MatAllocImportHelper.importByWIP(mftorderentryids, op);
        logger.info("材料耗用分配的自动引入处理结果:" + result);
    }

    /**
     * 组织是否启用多工厂核算，按组织缓存
     */
    private Boolean getEnableFactory(Long orgId) {
        // Returns the cached flag when the org was looked up before.
        if (mapEnableFactory.containsKey(orgId)) {
            return mapEnableFactory.get(orgId);
        }
        // The flag is looked up once per org per instance.
        boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        mapEnableFactory.put(orgId, isOrgEnableMultiFactory);
        // Returns the value just stored, boxed as Boolean.
        return mapEnableFactory.get(orgId);

    }

    /**
     * 更新自动完工结算日志
     *
     * @param billIds 自动完工结算生产任务对应的日志id
     * @param status  自动完工结算状态
     * @param log     日志信息
     */
    public void updateAutoCalcLog(List<Long> billIds, String status, String log) {
        // Passes report id 0 for every update made by this class.
        updateAutoCalcLog(billIds, status, log, 0L);
    }

    /**
     * 更新自动完工结算日志
     *
     * @param billIds    自动完工结算生产任务对应的日志id
     * @param status     自动完工结算状态
     * @param log        日志信息
     * @param reportId   计算报告id
     */
    public void updateAutoCalcLog(List<Long> billIds, String status, String log, Long reportId) {
        // An empty list causes no database call.
        if (CadEmptyUtils.isEmpty(billIds)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int size = 0;
        // A null message is written as an empty string.
        if (log == null) {
            log = "";
        }
        // Messages over 2000 characters are cut to their first 1999 characters.
        if (log.length() > 2000) {
            log = log.substring(0, 1999);
        }
        // Non-running statuses use the SQL that increments trytimes and stores the report id.
        String sqlFormat = UPDATE_AUTOCALC_ERR_LOG;
        Object[] paramArray = new Object[]{status, new Date(), log, reportId};
        // RUNNING uses the shorter SQL, which has three parameters instead of four.
        if (AutoCalcStatusEnum.RUNNING.getValue().equals(status)) {
            sqlFormat = UPDATE_AUTOCALC_RUN_LOG;
            paramArray = new Object[]{status, new Date(), log};
        }
        //超过50条时分批执行更新
        for (Long billId : billIds) {
            // Ids are joined with commas and sent in chunks of 51, since the flush happens when
            // size passes 50; for example 120 ids give batches of 51, 51 and 18.
            size++;
            sb.append(billId).append(",");
            // Every batch reuses the same parameter array, so all rows get the same lastexecdate.
            if (size > 50) {
                // The trailing comma is cut off before the ids go into the IN clause.
                String sql = String.format(sqlFormat, sb.toString().substring(0, sb.length() - 1));
                this.doSqlExecute(DBRoute.of("cal"), sql, paramArray);
                sb.delete(0, sb.length());
                size = 0;
            }
        }
        // Writes whatever is left after the last full chunk.
        if (sb.length() > 0) {
            String sql = String.format(sqlFormat, sb.toString().substring(0, sb.length() - 1));
            DB.execute(DBRoute.of("cal"), sql, paramArray);
        }
    }

    /**
     * Runs one update statement on the "cal" route.
     */
    private void doSqlExecute(DBRoute cal, String sql, Object[] paramArray) {
        DB.execute(cal, sql, paramArray);
    }

}

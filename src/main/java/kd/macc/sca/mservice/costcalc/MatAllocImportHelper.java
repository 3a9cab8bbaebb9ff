/*
 * Runs material consumption allocation for a batch of production order entries. importByWIP finds
 * confirmed product cost objects whose source bill is one of the given entries, groups them by
 * accounting org, loads the enabled cost accounts of those orgs, and calls matAllocImport once per
 * org, summing the success counts. For each cost account, matAllocImport resolves the current
 * period and the consumption collection entry ids booked in it, and builds a parameter map. It
 * then locks the accounts under the "importcollc" mutex, runs ScaMatAllocHelper.toAlloc, and
 * releases the locks in a finally block.
 */
package kd.macc.sca.mservice.costcalc;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.output.AllocResult;
import kd.macc.sca.algox.alloc.ScaMatAllocHelper;

public class MatAllocImportHelper {

    private static final Log log = LogFactory.getLog(MatAllocImportHelper.class);

    /**
     * Reads the "appNum" option (default "sca") and an optional "accounts" JSON array of cost
     * account ids, and returns a map whose "successQty" is the total as a string, "0" when no cost
     * account matches.
     */
    public static Map<String, String> importByWIP(List<Long> mftorderentryids, OperateOption option) {

        Map<String, String> result = new HashMap<>(16);

        result.put("successQty", "0");

        // 应用编码，默认sca
        String appNum = option.getVariableValue("appNum", "sca");
        String accountJson = option.getVariableValue("accounts", null);
        List<Long> accounts = null;
        // When the option is absent or empty, accounts stays null and getCostaccount adds no id
        // filter. An explicit "[]" gives an empty list, which still adds an "in" filter.
        if (!StringUtils.isEmpty(accountJson)) {
            accounts = JSONObject.parseArray(accountJson, Long.class);
        }

        QFilter filter = new QFilter("probill", "in", mftorderentryids);
        filter.and("sotype", "=", "PB");// 产品
        filter.and("billstatus", "=", "C");// 确认
        DynamicObjectCollection costobjects = QueryServiceHelper.query("cad_costobject",
            "id,org,costcenter,sotype,bizstatus,probill", filter.toArray());

        Map<Long, Set<Long>> orgCostObjectIds = new HashMap<>();// key:核算组织id，值：成本对象id
        // Cost objects are grouped into sets keyed by accounting org, so an id that comes back
        // twice is counted once.
        costobjects.forEach(t -> orgCostObjectIds.computeIfAbsent(t.getLong("org"), s -> new HashSet<>()).add(t.getLong("id")));

        // key: 核算组织id，值：成本核算方案集合
        Map<Long, List<DynamicObject>> orgCostAccountMap = new HashMap<>(16);
        DynamicObjectCollection costaccounts = getCostaccount(orgCostObjectIds.keySet(), appNum, accounts);

        for (DynamicObject temp : costaccounts) {
            Long orgAccountId = temp.getLong("org");
            orgCostAccountMap.computeIfAbsent(orgAccountId, s -> new ArrayList<>()).add(temp);
        }
        int successQty = 0;
        if (!orgCostAccountMap.isEmpty()) {
            for (Map.Entry<Long, List<DynamicObject>> temp : orgCostAccountMap.entrySet()) {
                Long accountOrgId = temp.getKey();
                List<DynamicObject> costAccounts = temp.getValue();
                // The lookup is not null here, because every cost account was queried with calorg
                // restricted to the keys of orgCostObjectIds.
                int succNum = matAllocImport(accountOrgId, costAccounts, appNum, orgCostObjectIds.get(accountOrgId));
                successQty += succNum;
            }
        }
        result.put("successQty", String.valueOf(successQty));
        return result;
    }

    /**
     * Skips accounts with no current period and accounts with no matching collection entries.
     * Returns 0 when none remain, when a lock cannot be taken, or when the allocation result has
     * no successQty. Any exception from locking, allocation or parsing is rethrown as a
     * KDException with code 500.
     */
    private static int matAllocImport(Long orgId, List<DynamicObject> costAccounts, String appNum, Set<Long> costobjectIds) {

        List<Map<String, Object>> costAccountList = new ArrayList<>(10);
        Set<Long> costAccountSet = new HashSet<>(16);

        for (DynamicObject data : costAccounts) {
            Long costAccountId = data.getLong("id");
            Long currentperiod = getPeriod(orgId, costAccountId);// 根据核算组织和核算方案查询对应的当前期间
            if (currentperiod == null) {
                log.info("没有当前期间(orgId=" + orgId + ";costAccountId=" + costAccountId + ";mftorderentryids=" + StringUtils.join(costobjectIds, ",") + ")");
                continue;
            }

            Set<Long> sourcebillid = getSourceBillid(currentperiod, costobjectIds, orgId, appNum);
            if (sourcebillid == null || sourcebillid.isEmpty()) {
                log.info(ResManager.loadKDString("账簿不符合条件(orgId=", "MatAllocImportServiceImpl_1", "macc-cad-mservice") + orgId + ";costAccountId=" + costAccountId + ";mftorderentryids=" + StringUtils.join(costobjectIds, ",") + ")");
                continue;
            }

            Map<String, Object> costaccountMap = new HashMap<>();
            // Each entry of costAccountList is one parameter map handed to
            // ScaMatAllocHelper.toAlloc, so these keys are what it reads.
            costaccountMap.put("autoFinishCalc", "autoFinishCalc");// 生产组织完工自动完工结转标志
            costaccountMap.put("matUseBillIds", sourcebillid);// 耗用归集分录id
            costaccountMap.put("org", orgId);// 核算组织id
            costaccountMap.put("costaccountnum", data.getString("number"));// 核算方案编码
            costaccountMap.put("costaccountId", costAccountId);//核算方案id
            DynamicObject calpolicy = getCurrency(data.getLong("calpolicy"));
            // When the calculation policy is missing, the currency falls back to 0 and the amount
            // precision falls back to 10.
            costaccountMap.put("currencyId", calpolicy == null ? 0L : calpolicy.getLong("currency"));// 核算方案币别
            costaccountMap.put("amtprecision", calpolicy == null ? 10 : calpolicy.getInt("amtprecision"));
            Long costtypeId = data.getLong("costtype");
            boolean useMatVer = CostTypeHelper.isUseMatVersion(costtypeId);
            costaccountMap.put("costtypeId", costtypeId);
            costaccountMap.put("useMatVer", useMatVer);
            costaccountMap.put("currentperiodId", currentperiod);// 当前期间
            costaccountMap.put("appnum", appNum);
            costAccountList.add(costaccountMap);
            costAccountSet.add(costAccountId);
        }
        if (!costAccountList.isEmpty()) {
            // Cleared when locking fails, so the finally block does not release anything.
            // matAllocImportMutex has already released the locks it took before failing.
            boolean isGetLock = true;
            boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
            Set<Long> manuOrgs = new HashSet<>();
            // With multi-factory enabled, the lock is scoped to the manufacturing orgs the user
            // has "sca_matalloc" permission for. Otherwise manuOrgs stays empty.
            if (enableMulFactory) {
                List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "sca_matalloc", "sca");
                manuOrgs.addAll(manuorgList);
            }
            try {
                String lockErr = matAllocImportMutex(costAccountSet, manuOrgs, enableMulFactory);
                if (StringUtils.isNotEmpty(lockErr)) {
                    isGetLock = false;
                    return 0;
                }
                AllocResult allocRes = ScaMatAllocHelper.toAlloc(costAccountList, appNum);
                allocRes.setOrgId(orgId);
                log.info("材料耗用分配输出结果:" + SerializationUtils.toJsonString(allocRes));
                String qty = (String) allocRes.getReasonMap().get("successQty");
                if (qty == null) {
                    return 0;
                }
                // A non-numeric successQty makes parseInt throw, which the catch below wraps in a
                // KDException.
                return Integer.parseInt(qty);
            } catch (Exception e) {
                throw new KDException(e, new ErrorCode("500", e.getMessage()));
            } finally {
                if (isGetLock) {
                    for (Long costAccountId : costAccountSet) {
                        SimpleMutexHelper.releaseMuteFromSet("importcollc", enableMulFactory, costAccountId, manuOrgs);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Locks every account in the set or none. It stops at the first error, releases the accounts
     * already locked in this call, and returns that error. It returns null when all succeed or the
     * set is empty. synchronized keeps two callers in the same JVM from interleaving their
     * per-account acquisitions.
     */
    private synchronized static String matAllocImportMutex(Set<Long> costAccountSet, Set<Long> manuOrgIds, boolean enableMulFactory) {
        List<Long> cancelCostAccountIds = new ArrayList<>();
        String lockErr = null;
        boolean cancelFlag = false;
        for (Long costaccountId : costAccountSet) {
            //按核算方案加锁处理计算互斥
            lockErr = SimpleMutexHelper.checkMutexAndLock("importcollc", enableMulFactory, costaccountId, manuOrgIds);
            if (StringUtils.isNotEmpty(lockErr)) {
                cancelFlag = true;
                break;
            }
            cancelCostAccountIds.add(costaccountId);
        }
        if (StringUtils.isNotEmpty(lockErr)) {
            //有失败需要取消
            if (cancelFlag && cancelCostAccountIds.size() > 0) {
                for (Long id : cancelCostAccountIds) {
                    SimpleMutexHelper.releaseMuteFromSet("importcollc", enableMulFactory, id, manuOrgIds);
                }
            }
        }
        return lockErr;
    }

    /**
     * Returns the entry ids of sca_matusecollect bills for the given app and org whose bookdate
     * lies in the period's begin and end dates, both inclusive, and which reference one of the
     * cost objects. It returns null rather than an empty set when the period is missing or nothing
     * matches.
     */
    private static Set<Long> getSourceBillid(Long currentperiod, Set<Long> costobjectIds, Long orgId, String appnum) {
        QFilter periodFilter = new QFilter("id", "=", currentperiod);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,begindate,enddate", periodFilter.toArray());
        if (period == null) {
            log.info("没有符合期间条件的生产领料单数据(orgId=" + orgId + ";mftorderentryids=" + StringUtils.join(costobjectIds, ",") + ")");
            return null;
        }
        QFilter filter = new QFilter("appnum", "=", appnum);
        filter.and("bookdate", ">=", period.getDate("begindate"));
        filter.and("bookdate", "<=", period.getDate("enddate"));
        filter.and("org", "=", orgId);// 核算组织
        filter.and("entryentity.costobject", "in", costobjectIds);// 成本对象
        // try-with-resources closes the DataSet on every return path.
        try (DataSet ds = QueryServiceHelper.queryDataSet("matusecollect", "sca_matusecollect", "entryentity.id entryId", filter.toArray(), null)) {
            Set<Long> sourcebillid = new HashSet<>();
            if (!ds.isEmpty()) {
                for (Row row : ds) {
                    //分录
                    sourcebillid.add(row.getLong("entryId"));
                }
                return sourcebillid;
            }
            return null;
        }
    }

    /**
     * Keeps cost accounts of the given orgs that are enabled and pass StartCostHelper's
     * enabled-for-"sca" filter, optionally restricted to the given ids. Accounts with standard
     * cost enabled come first, then accounts by number. That is the order matAllocImport builds
     * costAccountList in.
     */
    private static DynamicObjectCollection getCostaccount(Set<Long> orgIdList, String appnum, List<Long> accounts) {
        String selectFields = "id,number, calorg As org,name,costtype,calpolicy,ismainaccount";
        String orderby = "enablestandardcost DESC, number ASC";

        QFilter filter = new QFilter("calorg", "in", orgIdList);
        if (accounts != null)
            filter.and("id", "in", accounts);
        filter.and(StartCostHelper.getEnabledCostAccountIdsFilter(new ArrayList<>(orgIdList), "sca"));
        QFilter isEnabledFilter = new QFilter("enable", "=", true);

        return QueryServiceHelper.query("cal_bd_costaccount", selectFields, new QFilter[]{filter, isEnabledFilter}, orderby);
    }

    /**
     * Returns null when either id is null or no row matches. If several rows match, only the first
     * row's current period is used.
     */
    private static Long getPeriod(Long orgId, Long costaccountId) {
        if (orgId == null || costaccountId == null)
            return null;
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costaccountQF = new QFilter("entry.costaccount", "=", costaccountId);
        DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity", "id, entry.currentperiod AS currentperiod", new QFilter[]{orgQF, costaccountQF});
        if (res == null || res.size() == 0)
            return null;
        return res.get(0).getLong("currentperiod");
    }

    private static DynamicObject getCurrency(Long calpolicyId) {
        if (calpolicyId == null)
            return null;
        return QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency, currency.amtprecision AS amtprecision", new QFilter[]{new QFilter("id", "=", calpolicyId)});
    }

}

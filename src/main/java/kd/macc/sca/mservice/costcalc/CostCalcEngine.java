/*
 * Runs the cost calculation and check jobs: finish calculation, automatic finish calculation per
 * cost account, period-end calculation, and the finish and period-end checks. Each public entry
 * fills a CostCalcContext with a task type, a task config id and a report type, then hands it to
 * doCalculate. doCalculate runs the action chain that ICalcAction.create returns for that task
 * type and then always runs AfterCalcAction. When a run throws, the error is written onto the
 * newest sca_taskrecord row, and the calc report is updated in a finally block from counters held
 * in the context. The finish and period-end calculations release their mutexes in finally, and the
 * finish paths also move matching auto-calc log rows to warn, success or fail status from the
 * result's status code.
 */
package kd.macc.sca.mservice.costcalc;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CalcReportHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.CostCalcResult;
import kd.macc.sca.common.enums.AutoCalcStatusEnum;
import kd.macc.sca.mservice.costcalc.action.AfterCalcAction;
import kd.macc.sca.mservice.costcalc.action.ICalcAction;

/**
 * 成本计算引擎
 */
public class CostCalcEngine {

    private static final Log logger = LogFactory.getLog(CostCalcEngine.class);

    /**
     * 完工计算
     */
    public CostCalcResult finishCalc(CostCalcArgs costCalcArgs) {

        // Logs before the flags below are overwritten, so isCalc in the log shows the value the
        // caller passed, not the forced true.
        logger.info(buildLogMessage("finishCalc", costCalcArgs));
        // Check way 1 with calc true is the pairing used by both finish calculation entries; the
        // check entries use 0 with false instead.
        costCalcArgs.setCheckWay(1);
        costCalcArgs.setCalc(true);

        // Created before the try because the finally block reads the check counters and custom
        // check time from this context, even when the calculation failed.
        CostCalcContext context = new CostCalcContext();
        context.setInputArgs(costCalcArgs);
        context.setTaskType(CalcTaskType.FinishCalc);
        context.setTaskConfigId(FinshCalcCheck.CALCTASKID);
        // 1期末核算 2完工核算 3实时完工
        context.setReportType("2");

        // Kept outside the try so the catch can still build a failure result from whatever the
        // manager collected before the error.
        CostCalcResultManager resultManager = new CostCalcResultManager();

        CostCalcResult result = new CostCalcResult();
        CostRealtimeCalcBuilder calcBuilder = new CostRealtimeCalcBuilder();
        try {
            // doCalculate rethrows any action failure after recording it on the task detail, so
            // the catch below also writes the error onto the task record itself.
            result = doCalculate(context, resultManager);
            // 如果计算成功
            if (result.isAllSuccess()) {
                // Maps the cost objects to their source order entry ids, then to auto-calc log
                // rows for this org and account that are still in business-fail or not-executed
                // status; the result may be null or empty.
                List<Long> needUpdateLogIds = getNeedUpdateIds(costCalcArgs);
                if (!CadEmptyUtils.isEmpty(needUpdateLogIds)) {
                    // Status "5" marks logs as warn and "4" as success; any other status leaves
                    // the log rows untouched here, while autoFinishCalc marks them as business
                    // fail.
                    if ("5".equals(result.getStatus())) {
                        // 警告
                        calcBuilder.updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.WARN.getValue(),
                            ResManager.loadKDString("计算报告状态为：警告，请联查结算日志。", "CostCalcEngine_19", "macc-sca-mservice", new Object[] {}), context.getInputArgs().getCalcReportId());
                    } else if ("4".equals(result.getStatus())) {
                        // 成功
                        calcBuilder.updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.SUCCESS.getValue(),
                            ResManager.loadKDString("计算报告状态为：成功。", "CostCalcEngine_20", "macc-sca-mservice", new Object[] {}), context.getInputArgs().getCalcReportId());
                    }
                }
            }
            return result;
        } catch (Throwable e) {
            // Catching Throwable means even JVM errors end as a failure result rather than
            // propagating to the caller.
            logger.error("成本计算错误，", e);
            writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e);
            return resultManager.buildResult(false);
        } finally {
            // No lock is taken in this method; the finally releases the account-level finish mutex
            // and then the per-org finish locks on success, failure or early return alike.
            CalcMutexHelper.releaseXMutex("finish", costCalcArgs.getCostAccountId());// 释放同一成本账簿下的所有组织锁

            // 确保锁必定会释放
            Set<Long> manuOrgIds = costCalcArgs.getManuOrgIds();
            // The account's multi-factory setting is passed to the set-based release together with
            // the manufacturing org ids from the arguments.
            boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(costCalcArgs.getCostAccountId());
            CalcMutexHelper.releaseMuteFromSet("finish", enableMulFactory, costCalcArgs.getCostAccountId(), manuOrgIds);

            // The report gets the no-pass and remind counters gathered in the context during the
            // run, including a run that threw partway.
            CalcReportHelper.updateReport(costCalcArgs.getTaskRecordId(), costCalcArgs.getCalcReportId(), costCalcArgs.getCheckReportId(), context.getCheckNoPassCount().intValue(), context.getCheckRemaindCount().intValue(), context.getCalcCheckRemaindCount().intValue(), context.getCusmTimeForCheck());
        }
    }

    /**
     * 获取需要更新实时结算日志的单据
     */
    private List<Long> getNeedUpdateIds(CostCalcArgs costCalcArgs) {
        // Null when there are no cost object ids or none of them has a probill value, which
        // finishCalc checks with CadEmptyUtils before updating logs.
        Set<Long> entryIds = getEntryId(costCalcArgs);
        if (CadEmptyUtils.isEmpty(entryIds)) {
            return null;
        }
        return getExistLogBill(costCalcArgs, entryIds);
    }

    /**
     * 获取成本对象的来源生产订单分录id
     */
    private Set<Long> getEntryId(CostCalcArgs costCalcArgs) {
        // Calls isEmpty directly, so the cost object id collection must not be null; an empty one
        // yields null instead of an empty set.
        if (!costCalcArgs.getCostObjectIds().isEmpty()) {
            Set<Long> entryIds = Sets.newHashSetWithExpectedSize(10);
            QFilter filter = new QFilter("id", "in", costCalcArgs.getCostObjectIds());
            // try-with-resources closes the DataSet even if reading a row throws.
            try (DataSet costObjects = QueryServiceHelper.queryDataSet("cadcostobject", "cad_costobject", "probill,id", filter.toArray(), null)) {
                for (Row costObject : costObjects) {
                    Long proBill = costObject.getLong("probill");
                    // Cost objects whose probill is empty by CadEmptyUtils add nothing; duplicate
                    // probill values collapse in the set.
                    if (!CadEmptyUtils.isEmpty(proBill)) {
                        entryIds.add(proBill);
                    }
                }
            }
            return entryIds;
        }
        return null;
    }

    /**
     * 获取需要更新自动结算日志的单据id
     */
    private List<Long> getExistLogBill(CostCalcArgs costCalcArgs, Collection<Long> mftorderentryids) {
        // Only log rows in BUSINESS_FAIL or NOT_EXECUTE status match, so rows already marked
        // success, warn or fail are never selected for rewriting.
        QFilter filter = new QFilter("orderentryid", "in", mftorderentryids);
        filter.and("org", "=", costCalcArgs.getOrgId());
        filter.and("costaccount", "=", costCalcArgs.getCostAccountId());
        filter.and("status", "in", new String[]{AutoCalcStatusEnum.BUSINESS_FAIL.getValue(), AutoCalcStatusEnum.NOT_EXECUTE.getValue()});
        List<Long> billIds = new ArrayList<>(10);
        // Returns an empty list, not null, when no row matches.
        try (DataSet ds = QueryServiceHelper.queryDataSet("autocalclog", "sca_autocalclog", "id", filter.toArray(), null)) {
            for (Row row : ds) {
                billIds.add(row.getLong("id"));
            }
        }
        return billIds;
    }

    /**
     * 自动完工结算，并回写日志状态
     */
    public String autoFinishCalc(Long orgId, List<Long> accountIds, String operType) {
        logger.info("计算方法ensureFinishCalc传入核算组织ID：{}，成本账簿id：{}", orgId, StringUtils.join(accountIds, ","));
        CostCalcResult result = new CostCalcResult();
        CostRealtimeCalcBuilder calcBuilder = new CostRealtimeCalcBuilder();
        // Passed empty to getFinishCalcList and later looked up by cost account id to find the
        // order entries whose log rows each branch updates.
        Map<Long, Map<Long, List<Long>>> accountOrderEntryIdMap = Maps.newHashMapWithExpectedSize(2);
        List<CostCalcArgs> costCalcArgsList = calcBuilder.getFinishCalcList(orgId, accountIds, operType, accountOrderEntryIdMap);
        // Cost account id to the number of cost objects sent to calculation, or 0 when the run
        // threw; accounts skipped for a held lock get no entry. For example, accounts 11 with 3
        // objects and 12 that threw give {11:3, 12:0}.
        Map<Long, Integer> costaccountExecuteMap = Maps.newHashMapWithExpectedSize(10);
        // A null list skips the loop and is reported below as a mutex error; an empty list just
        // returns an empty calcExec map.
        if (costCalcArgsList != null && !costCalcArgsList.isEmpty()) {
            for (CostCalcArgs costCalcArgs : costCalcArgsList) {

                logger.info(buildLogMessage("realtimeFinishCalc", costCalcArgs));

                costCalcArgs.setCheckWay(1);
                costCalcArgs.setCalc(true);
                CostCalcContext context = new CostCalcContext();
                context.setInputArgs(costCalcArgs);
                // Report type "3" with the real-time task type selects the real-time finish action
                // chain in doCalculate.
                context.setTaskType(CalcTaskType.RealtimeFinishCalc);
                context.setTaskConfigId(FinshCalcCheck.CALCTASKID);
                // 1期末核算 2完工核算 3实时完工
                context.setReportType("3");

                Long costAccountId = costCalcArgs.getCostAccountId();

                CostCalcResultManager resultManager = new CostCalcResultManager();

                // A non-empty string means the account's finish mutex could not be taken; its log
                // rows are marked FAIL and the account is skipped, and because the continue comes
                // before the try, the finally that releases the mutex does not run for a lock
                // never acquired.
                String lockErr = CalcMutexHelper.checkAndRequireXMutex("finish", costAccountId);
                if (kd.bos.util.StringUtils.isNotEmpty(lockErr)) {
                    logger.info("完工结算(costAccountId={})仍然在锁状态中，请继续等待....", costAccountId);
                    List<Long> needUpdateLogIds = calcBuilder.getNeedUpdateIds(accountOrderEntryIdMap.get(costCalcArgs.getCostAccountId()));
                    calcBuilder.updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.FAIL.getValue(), ResManager.loadKDString("获取完工结算锁失败，需要稍后再试。", "CostCalcEngine_16", "macc-sca-mservice", new Object[] {}));
                    continue;
                }
                try {

                    // Reassigned for each account; the value from the last account is not
                    // returned, since the method answers only with the JSON summary.
                    result = doCalculate(context, resultManager);
                    // Recorded before the log updates, so if a later step in this try throws, the
                    // catch overwrites this count with 0.
                    costaccountExecuteMap.put(costCalcArgs.getCostAccountId(), costCalcArgs.getCostObjectIds().size());

                    logger.info("工单关闭自动结算结果：{}", SerializationUtils.toJsonString(result));

                    // Success also requires at least one calc result id; an all-success run that
                    // produced no results falls to the business-fail branch.
                    if (result.isAllSuccess() && !result.getCalcResultIds().isEmpty()) {
                        List<Long> needUpdateLogIds = calcBuilder.getNeedUpdateIds(accountOrderEntryIdMap.get(costCalcArgs.getCostAccountId()));
                        // "5" means warn, "4" means success, and any other status is treated as a
                        // business failure pointing the user to the settlement log.
                        if ("5".equals(result.getStatus())) {
                            // 警告
                            calcBuilder.updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.WARN.getValue(),
                                ResManager.loadKDString("计算报告状态为：警告，请联查结算日志。", "CostCalcEngine_19", "macc-sca-mservice", new Object[] {}), context.getInputArgs().getCalcReportId());

                        } else if ("4".equals(result.getStatus())) {
                            // 成功
                            calcBuilder.updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.SUCCESS.getValue(),
                                ResManager.loadKDString("计算报告状态为：成功。", "CostCalcEngine_20", "macc-sca-mservice", new Object[] {}), context.getInputArgs().getCalcReportId());
                        } else {
                            // 失败
                            calcBuilder.updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.BUSINESS_FAIL.getValue(),
                                ResManager.loadKDString("计算报告状态为：错误，请联查结算日志。", "CostCalcEngine_21", "macc-sca-mservice", new Object[] {}), costCalcArgs.getCalcReportId());

                        }

                    } else {
                        // 失败
                        List<Long> needUpdateLogIds = calcBuilder.getNeedUpdateIds(accountOrderEntryIdMap.get(costCalcArgs.getCostAccountId()));
                        calcBuilder.updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.BUSINESS_FAIL.getValue(), ResManager.loadKDString("计算报告状态为：错误，请联查结算日志。", "CostCalcEngine_21", "macc-sca-mservice", new Object[] {}), costCalcArgs.getCalcReportId());

                    }
                } catch (Exception e) {
                    // Only Exception is caught here; an Error still runs the finally, so the mutex
                    // is released, and then it leaves the loop and the method.
                    writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e);
                    costaccountExecuteMap.put(costCalcArgs.getCostAccountId(), 0);
                    logger.error("自动完工计算调用出现错误：", e);
                    List<Long> needUpdateLogIds = calcBuilder.getNeedUpdateIds(accountOrderEntryIdMap.get(costCalcArgs.getCostAccountId()));
                    // The localized template's %s is filled with the exception message, which may
                    // be null.
                    calcBuilder.updateAutoCalcLog(needUpdateLogIds, AutoCalcStatusEnum.FAIL.getValue(), String.format(ResManager.loadKDString("完工结算出现错误：%s", "CostCalcEngine_18", "macc-sca-mservice", new Object[] {}), e.getMessage()), costCalcArgs.getCalcReportId());

                } finally {
                    // Released per iteration so that the next account in the list, or another
                    // caller, can take the finish mutex.
                    CalcMutexHelper.releaseXMutex("finish", costAccountId);// 释放同一成本账簿下的所有组织锁
                    CalcReportHelper.updateReport(costCalcArgs.getTaskRecordId(), costCalcArgs.getCalcReportId(), costCalcArgs.getCheckReportId(), context.getCheckNoPassCount().intValue(), context.getCheckRemaindCount().intValue(), context.getCalcCheckRemaindCount().intValue(), context.getCusmTimeForCheck());
                }
            }
        }
        JSONObject json = new JSONObject();
        json.put("calcExec", costaccountExecuteMap);
        // A null argument list from getFinishCalcList is reported as "error":"mutex" next to an
        // empty calcExec map.
        if (costCalcArgsList == null) {
            json.put("error", "mutex");
        }
        return json.toString();
    }

    /**
     * 期末核算
     */
    public CostCalcResult periodEndCalc(CostCalcArgs costCalcArgs) {

        // Unlike the finish paths, neither the check way nor the calc flag is forced here, so the
        // caller's values decide how the chain runs.
        logger.info(buildLogMessage("periodEndCalc", costCalcArgs));

        CostCalcContext context = new CostCalcContext();
        context.setInputArgs(costCalcArgs);
        context.setTaskType(CalcTaskType.PeriodEndCalc);
        // Period-end runs use the period-end task id and report type "1", the same pair the
        // period-end check uses.
        context.setTaskConfigId(TaskHelper.PDEND_TASKID);
        context.setReportType("1");

        CostCalcResultManager resultManager = new CostCalcResultManager();

        try {
            CostCalcResult result = doCalculate(context, resultManager);
            return result;
        } catch (Throwable e) {
            logger.error(e);
            writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e);
            return resultManager.buildResult(false);
        } finally {
            // Only the set-based "pdend" locks are released here; no account-level exclusive mutex
            // is released, unlike finishCalc.
            Set<Long> manuOrgIds = costCalcArgs.getManuOrgIds();
            boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(Long.valueOf(String.valueOf(costCalcArgs.getCostAccountId())));
            CalcMutexHelper.releaseMuteFromSet("pdend", enableMulFactory, costCalcArgs.getCostAccountId(), manuOrgIds);
            CalcReportHelper.updateReport(costCalcArgs.getTaskRecordId(), costCalcArgs.getCalcReportId(), costCalcArgs.getCheckReportId(), context.getCheckNoPassCount().intValue(), context.getCheckRemaindCount().intValue(), context.getCalcCheckRemaindCount().intValue(), context.getCusmTimeForCheck());
        }
    }

    /**
     * 完工校验
     */
    public CostCalcResult finishCalcCheck(CostCalcArgs costCalcArgs) {

        logger.info(buildLogMessage("finishCalcCheck", costCalcArgs));

        // Check mode is 0 with calc false; this is the only entry that stamps the start time
        // itself.
        costCalcArgs.setCheckWay(0);
        costCalcArgs.setCalc(false);
        costCalcArgs.setStartTime(new Date());

        CostCalcContext context = new CostCalcContext();
        context.setInputArgs(costCalcArgs);
        context.setTaskType(CalcTaskType.FinishCalcCheck);
        context.setTaskConfigId(FinshCalcCheck.CALCTASKID);
        // Shares report type "2" and the task config id with finishCalc; only the task type tells
        // the two chains apart.
        context.setReportType("2");

        CostCalcResultManager resultManager = new CostCalcResultManager();

        try {
            CostCalcResult result = doCalculate(context, resultManager);
            return result;
        } catch (Throwable e) {
            logger.error(e);
            writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e);
            return resultManager.buildResult(false);
        } finally {
            // Checks take no locks, so the finally only updates the report.
            CalcReportHelper.updateReport(costCalcArgs.getTaskRecordId(), costCalcArgs.getCalcReportId(), costCalcArgs.getCheckReportId(), context.getCheckNoPassCount().intValue(), context.getCheckRemaindCount().intValue(), context.getCalcCheckRemaindCount().intValue(), context.getCusmTimeForCheck());
        }
    }

    /**
     * 期末校验
     */
    public CostCalcResult periodEndCalcCheck(CostCalcArgs costCalcArgs) {

        logger.info(buildLogMessage("periodEndCalcCheck", costCalcArgs));

        // Same check flags as finishCalcCheck, but no start time is set here.
        costCalcArgs.setCheckWay(0);
        costCalcArgs.setCalc(false);

        CostCalcContext context = new CostCalcContext();
        context.setInputArgs(costCalcArgs);
        context.setTaskType(CalcTaskType.PeriodEndCalcCheck);
        context.setTaskConfigId(TaskHelper.PDEND_TASKID);
        context.setReportType("1");

        CostCalcResultManager resultManager = new CostCalcResultManager();

        try {
            CostCalcResult result = doCalculate(context, resultManager);
            return result;
        } catch (Throwable e) {
            logger.error(e);
            writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e);
            return resultManager.buildResult(false);
        } finally {
            CalcReportHelper.updateReport(costCalcArgs.getTaskRecordId(), costCalcArgs.getCalcReportId(), costCalcArgs.getCheckReportId(), context.getCheckNoPassCount().intValue(), context.getCheckRemaindCount().intValue(), context.getCalcCheckRemaindCount().intValue(), context.getCusmTimeForCheck());
        }
    }

    /**
     * 记录日志的时候，构建信息
     */
    private String buildLogMessage(String methodName, CostCalcArgs costCalcArgs) {

        StringBuilder sb = new StringBuilder();
        // Builds one line listing the arguments that identify the run; long id lists are cut down
        // to their size so the log stays short.
        sb.append(ResManager.loadKDString("成本计算-", "CostCalcEngine_12", "macc-sca-mservice",
            new Object[0])).append(methodName).append(": ");
        sb.append("isCalc=").append(costCalcArgs.isCalc()).append(", ");
        sb.append("checkResult=").append(costCalcArgs.getCheckResultId()).append(", ");
        sb.append("matCal='").append(costCalcArgs.getMatCalType()).append("', ");
        sb.append("mfgCal='").append(costCalcArgs.getMfgCalType()).append("', ");
        sb.append("org=").append(costCalcArgs.getOrgId()).append(", ");
        sb.append("costAcct=").append(costCalcArgs.getCostAccountId()).append(", ");
        sb.append("costtype=").append(costCalcArgs.getCostTypeId()).append(", ");
        sb.append("period=").append(costCalcArgs.getPeriodId()).append(", ");
        sb.append("manuOrgId=").append(costCalcArgs.getManuOrgId()).append(", ");

        if (costCalcArgs.getCostCenterIds() != null
                && !costCalcArgs.getCostCenterIds().isEmpty()) {
            // Up to 10 cost centers are listed in full; 11 or more log only the count, for example
            // "costCenters.size=11".
            if (costCalcArgs.getCostCenterIds().size() <= 10) {
                sb.append("costCenters=[").append(StringUtils.join(costCalcArgs.getCostCenterIds().toArray(), ",")).append("], ");
            } else {
                sb.append("costCenters.size=").append(costCalcArgs.getCostCenterIds().size()).append(", ");
            }
        } else {
            sb.append("costCenters=null, ");
        }

        if (costCalcArgs.getCostObjectIds() != null
                && !costCalcArgs.getCostObjectIds().isEmpty()) {
            // Up to 50 cost objects are listed; for example 60 logs "costObjects.size=60". Null or
            // empty logs "costObjects=null".
            if (costCalcArgs.getCostObjectIds().size() <= 50) {
                sb.append("costObjects=[").append(StringUtils.join(costCalcArgs.getCostObjectIds().toArray(), ",")).append("]");
            } else {
                sb.append("costObjects.size=").append(costCalcArgs.getCostObjectIds().size());
            }
        } else {
            sb.append("costObjects=null, ");
        }

        return sb.toString();
    }

    /**
     * 成本计算逻辑
     */
    private CostCalcResult doCalculate(CostCalcContext context,
                                       CostCalcResultManager resultManager) {

        // The manager holds this result while the actions run, and buildResult at the end turns it
        // into the returned object.
        CostCalcResult result = new CostCalcResult();
        resultManager.setResult(result);

        boolean isSuccess = true;
        // The chain depends on the task type; each action receives the shared context and manager
        // just before it runs, so state set by earlier actions is visible to later ones.
        List<ICalcAction> actions = ICalcAction.create(context.getTaskType());

        try {
            for (ICalcAction action : actions) {
                action.setContext(context);
                action.setResultManager(resultManager);
                action.execute();

                // 如果设置不让继续执行后面的action, 则跳出循环
                if (resultManager.isSkipNextAction()) {
                    break;
                }
            }
        } catch (Exception ex) {
            // Only the message is logged here; the full stack trace goes into the stored error
            // text below.
            logger.error("成本计算出现错误：{}", ex.getMessage());
            isSuccess = false;

            // The stored text is the cause message plus the stack trace, unless the exception is a
            // KDBizException with a message, which is stored alone.
            String errMsg = getExceptionErrorInfo(ex);
            if (ex instanceof KDBizException && !StringUtils.isEmpty(ex.getMessage())) {
                errMsg = ex.getMessage();
            }

            // The error is attached to the task detail currently being recorded, so it shows up
            // under the step that failed.
            long currentDetailId = resultManager.getTaskRecorder().getCurrentTaskRecordDetail();
            resultManager.getTaskRecorder().insertCalcErrorInfo(currentDetailId, 0L, errMsg);

            // Rethrown so each public entry's catch also marks the whole task record as failed and
            // returns a failure result.
            throw ex;

        } finally {
            // 执行最后一个 Action
            ICalcAction action = new AfterCalcAction();
            action.setContext(context);
            action.setResultManager(resultManager);
            action.execute();
        }

        // Only reached when no action threw, so isSuccess is always true at this point.
        return resultManager.buildResult(isSuccess);
    }

    /**
     * 把报错信息写到计算任务表上
     */
    private void writeErroToTaskRecord(Long taskRecordId, Throwable ex) {
        // Without a task record id or an exception there is nothing to write, so the method
        // returns silently.
        if (taskRecordId == null) {
            return;
        }

        if (ex == null) {
            return;
        }

        String errormsg = null;
        String errInfo = getExceptionErrorInfo(ex);
        // A KDBizException with a message stores that plain message in both fields; any other
        // exception stores the message plus the stack trace in both.
        if (ex instanceof KDBizException && !StringUtils.isEmpty(ex.getMessage())) {
            errormsg = ex.getMessage();
            errInfo = ex.getMessage();
        } else {
            errormsg = errInfo;
        }
        writeErroToTaskRecord(taskRecordId, ex, errInfo, errormsg);
    }

    private void writeErroToTaskRecord(Long taskRecordId, Throwable ex, String errInfo, String errMsg) {
        QFilter filter = new QFilter("id", "=", taskRecordId);
        // Loads the record with its sub-task entries; sorting by start time descending and taking
        // the first keeps one record even if the filter matched several.
        DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord",
            "id,progress,time,starttime,status,entryentity.subname,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,entryentity.subtime,entryentity.detail,entryentity.subparam,entryentity.subparam_tag",
            new QFilter[] {filter}, "starttime desc");

        if (records == null || records.length == 0) {
            return;
        }

        DynamicObject record = records[0];
        // The task is closed as failed: progress 100, status "3", and the elapsed seconds since
        // its start time.
        record.set("progress", 100);
        record.set("time", TimeUtils.getSecond(record.getDate("starttime"), new Date()));
        record.set("status", "3");

        final String STATUS_DOING = "2";
        final String STATUS_FAILED = "3";

        final String PROP_SUBSTATUS = "substatus";

        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        DynamicObject doingEntry = null;
        // The first entry in status "2" wins at once; otherwise the first in status "1" is kept.
        // For example, statuses [1, 1, 2] pick the third entry, and [1, 3, 1] pick the first.
        for (DynamicObject entry : entrys) {
            if (STATUS_DOING.equals(entry.getString(PROP_SUBSTATUS))) {
                doingEntry = entry;
                break;
            }

            // 获取状态为 1 的记录，如果有多条，只取第一条
            if (doingEntry == null && "1".equals(entry.getString(PROP_SUBSTATUS))) {
                doingEntry = entry;
            }
        }

        // With no running or pending entry, the last entry takes the error, or a new scheduling
        // entry is added when the list is empty.
        if (doingEntry == null) {
            // 没找到正在执行的计算任务，则取最后一条，没有则新增一条
            if (!entrys.isEmpty()) {
                doingEntry = entrys.get(entrys.size() - 1);
            } else {
                doingEntry = entrys.addNew();
                doingEntry.set("subname", ResManager.loadKDString("计算过程调度", "CostCalcEngine_13",
                        "macc-sca-mservice", new Object[0]));
            }
        }

        if (doingEntry != null) {
            // An entry with no recorded time gets the current time as its start and subtime "1",
            // so the failure shows a duration.
            if (doingEntry.getInt("subtime") == 0) {
                // 计算时间为空时，补上开始时间
                doingEntry.set("substarttime", new Date());
                doingEntry.set("subtime", "1");
            }

            doingEntry.set("substatus", STATUS_FAILED);
            // Only the detail is truncated to 255 characters; subparam_tag keeps the full message.
            doingEntry.set("detail", errInfo.length() > 255 ? errInfo.substring(0, 255) : errInfo);
            doingEntry.set("subparam_tag", errMsg);
        }
        // Saving the parent record also saves the changed or newly added entry.
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /**
     * 获取错误信息
     */
    private String getExceptionErrorInfo(Throwable ex) {
        StringBuilder erroStr = new StringBuilder();
        // The cause's message is preferred over the exception's own; a null cause message is
        // appended as the text "null", while a null own message becomes "".
        String errormsg = ex.getCause() == null ? (null == ex.getLocalizedMessage() ? "" : ex.getLocalizedMessage())
            : ex.getCause().getMessage();
        erroStr.append(errormsg).append("\n");
        erroStr.append(toStackTrace(ex));
        return erroStr.toString();
    }

    private String toStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        // printStackTrace writes the full trace, including any cause chain, into the in-memory
        // writer.
        e.printStackTrace(new PrintWriter(sw));

        try {
            // On failure the message is logged and an empty string is returned, so the caller
            // still gets text.
            return sw.toString();
        } catch (Exception e1) {
            logger.error("失败", e1);
            return "";
        }
    }
}

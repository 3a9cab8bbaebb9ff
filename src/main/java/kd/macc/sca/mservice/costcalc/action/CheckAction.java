/*
 * Runs the data-check step of a cost calculation and uses its outcome to decide whether the
 * calculation may proceed. doCheck creates the check actions for the task type and runs them
 * either one by one or on a thread pool, depending on a background parameter. It then copies the
 * fail and remind counts from the first action's context into the calculation context. doExecute
 * turns those counts into the calc flag, and when the check way is 1 it also updates the task
 * record's progress and detail status and attaches the check result id for the next page.
 * getCheckResult separately queries whether given check entries have result "2".
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractCalcCheckAction;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.SingleCalcCheckContext;
import kd.macc.cad.common.thread.TaskType;
import kd.macc.cad.common.thread.ThreadHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.TimeUtils;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.mservice.costcalc.CalcTaskType;
import kd.macc.sca.mservice.costcalc.TaskRecorder;

import net.sf.json.JSONObject;

class CheckAction extends AbstractCalcAction {
    private static final Log logger = LogFactory.getLog(CheckAction.class);
    /**
     * Background parameter read in doCheck; when it is absent the default of 1 selects the
     * concurrent path.
     */
    private static final String CHECK_ACTION_CONCURRENCY_SWITCH = "checkActionSwitch";
    /**
     * Check-level codes compared with each failed check's level to decide which counter it
     * increments.
     */
    private static final String CHECK_LEVEL_WARN = "1";
    private static final String CHECK_LEVEL_NO_PASS = "2";
    /**
     * Assigned at the start of doExecute; only used there, when the check way is 1.
     */
    private TaskRecorder taskRecorder;

    public CheckAction() {
    }

    @Override
    public Long getDetailTaskConfigId() {
        return FinshCalcCheck.CALCTASKCHECK;
    }

    @Override
    protected void doExecute() {
        logger.info("数据检查：开始");
        this.taskRecorder = this.getResultManager().getTaskRecorder();
        // When the check way is 1, the detail record is set to status "2" before the checks run
        // and updated again with the final status afterwards.
        if (this.getContext().getInputArgs().getCheckWay() == 1) {
            this.taskRecorder.upateTaskRecordDetail(this.getDetailTaskConfigId(), "2");
        }

        Long checkResultId = this.getContext().getInputArgs().getCheckReportId();
        this.getResultManager().setCheckResultId(checkResultId);
        this.doCheck(checkResultId);
        this.getContext().getInputArgs().setCheckResultId(checkResultId);
        // A single failing check is enough to disable the calculation; reminders alone still allow
        // it.
        if (this.getContext().getCheckNoPassCount() > 0) {
            this.getContext().getInputArgs().setCalc(false);
        } else {
            this.getContext().getInputArgs().setCalc(true);
        }

        if (this.getContext().getInputArgs().getCheckWay() == 1) {
            this.taskRecorder.upateTaskRecord(10, "2");
            // Failures take precedence over reminders: any failure gives "3", otherwise any
            // reminder gives "7", otherwise "4".
            String checkStatus = "4";
            if (this.getContext().getCheckNoPassCount() > 0) {
                checkStatus = "3";
            } else if (this.getContext().getCheckRemaindCount() > 0) {
                checkStatus = "7";
            }

            this.taskRecorder.upateTaskRecordDetail(this.getDetailTaskConfigId(), checkStatus);
            String detail = ResManager.loadKDString("检查报告", "CheckAction_0", "macc-sca-mservice", new Object[0]);
            JSONObject nextPagePara = new JSONObject();
            // checkResultId is dereferenced here, so it must be non-null whenever the check way is
            // 1.
            nextPagePara.accumulate("checkResultId", checkResultId.toString());
            this.taskRecorder.upateTaskRecordDetailPara(this.getDetailTaskConfigId(), detail, nextPagePara.toString());
        }

        logger.info(String.format("数据检查：结束。 checkResultId: %s", checkResultId));
    }

    private void doCheck(Long checkResultId) {
        CalcTaskType taskType = this.getContext().getTaskType();
        Date startTime = new Date();
        List<AbstractCalcCheckAction> checkActions = this.createCheckActions(taskType, checkResultId);
        boolean isConcurrency = CadBgParamUtils.getCadParamForInt(CHECK_ACTION_CONCURRENCY_SWITCH, 1) == 1;
        if (isConcurrency) {
            this.doCheckWithConcurrency(checkActions, checkResultId);
        } else {
            for (AbstractCalcCheckAction action : checkActions) {
                action.execute();
            }
        }

        // Elapsed time in seconds, measured whichever execution path was taken.
        this.getContext().setCusmTimeForCheck(TimeUtils.getSecondTime(startTime, new Date()));
        if (!CadEmptyUtils.isEmpty(checkActions)) {
            // Both paths leave their totals in the first action's context; the concurrent path
            // writes them there explicitly. With no check actions, the context's previous counts
            // are kept.
            this.getContext().setCheckNoPassCount(Integer.parseInt(String.valueOf(checkActions.get(0).getContext().getFailCount())));
            this.getContext().setCheckRemaindCount(Integer.parseInt(String.valueOf(checkActions.get(0).getContext().getRemindCount())));
        }

    }

    private void doCheckWithConcurrency(final List<AbstractCalcCheckAction> checkActions, Long checkResultId) {
        if (!CadEmptyUtils.isEmpty(checkActions)) {
            long startConcurrencyMills = System.currentTimeMillis();
            final AtomicInteger remindCount = new AtomicInteger(0);
            final AtomicInteger failCount = new AtomicInteger(0);
            logger.info("doCheckWithConcurrency start checkActions size={}, checkResultId={}", checkActions.size(), checkResultId);

            try {
                // The latch is sized to the number of actions, so await returns only after every
                // task has counted down.
                final CountDownLatch countDownLatch = new CountDownLatch(checkActions.size());

                for (final AbstractCalcCheckAction action : checkActions) {
                    final long startMills = System.currentTimeMillis();
                    ThreadHelper.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                CheckAction.logger.info("doCheckWithConcurrency cycle start action name={}", action.getClass().getName());
                                action.execute();
                                // An action that is not an AbstractSingleCalcCheckAction throws
                                // ClassCastException after executing, which the catch below counts
                                // as a failure.
                                AbstractSingleCalcCheckAction abstractSingleCalcCheckAction = (AbstractSingleCalcCheckAction)action;
                                SingleCalcCheckContext singleCalcCheckContext = abstractSingleCalcCheckAction.getSingleCheckContext();
                                boolean pass = singleCalcCheckContext.isPass();
                                if (!pass) {
                                    // A failed check counts as a reminder at level "1" and as a
                                    // failure at level "2". Any other level increments neither
                                    // counter.
                                    if (CHECK_LEVEL_WARN.equals(singleCalcCheckContext.getCheckLevel())) {
                                        remindCount.incrementAndGet();
                                    }

                                    if (CHECK_LEVEL_NO_PASS.equals(singleCalcCheckContext.getCheckLevel())) {
                                        failCount.incrementAndGet();
                                    }
                                }
                            } catch (Exception e) {
                                // An action that throws is counted as a failure rather than
                                // stopping the whole check.
                                CheckAction.logger.error("doCheckWithConcurrency cycle end error action name={}, costTime={},exception=", action.getClass().getName(), System.currentTimeMillis() - startMills, e);
                                failCount.incrementAndGet();
                            } finally {
                                // Counting down in finally keeps await from blocking forever when
                                // an action throws.
                                countDownLatch.countDown();
                            }

                            CheckAction.logger.info("doCheckWithConcurrency cycle end action name={}, costTime={}", action.getClass().getName(), System.currentTimeMillis() - startMills);
                        }
                    }, TaskType.SCA_CALCHECK);
                }

                // Interruption or any other exception here reaches the outer catch and is rethrown
                // as a KDBizException, which aborts the check step.
                countDownLatch.await();
                // Totals are stored in the first action's context because doCheck reads the counts
                // from there.
                checkActions.get(0).getContext().setFailCount(failCount.longValue());
                checkActions.get(0).getContext().setRemindCount(remindCount.longValue());
                logger.info("doCheckWithConcurrency end checkActions size={}, failCount={}, remindCount={} checkResultId={}, costTime={}", new Object[]{checkActions.size(), failCount.intValue(), remindCount.intValue(), checkResultId, System.currentTimeMillis() - startConcurrencyMills});
            } catch (Exception e) {
                logger.error("doCheckWithConcurrency Exception,checkResultId={}, exception=", checkResultId, e);
                throw new KDBizException("doCheckWithConcurrency checkResultId=" + checkResultId + " ,exception=" + e);
            }
        }
    }

    /**
     * Returns true when no entry of the given check result that matches one of checkItemId has
     * result "2". An empty query result, for example when the ids match nothing, also returns
     * true.
     */
    protected boolean getCheckResult(Long checkResultId, Long[] checkItemId) {
        QFilter filter = new QFilter("id", "=", checkResultId);
        filter.and(new QFilter("entryentity.result", "=", "2"));
        filter.and(new QFilter("entryentity.id", "in", checkItemId));
        DynamicObjectCollection checkResult = QueryServiceHelper.query("sca_checkresult", "entryentity.id", new QFilter[]{filter});
        return checkResult.size() == 0;
    }
}

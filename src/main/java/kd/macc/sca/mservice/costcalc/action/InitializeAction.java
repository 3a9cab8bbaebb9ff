/*
 * Fills in and validates the cost calculation arguments held by the execution context before a
 * calculation runs. doExecute rejects a missing cost account, loads a few fields of that account
 * from cache, then runs the setup steps in a fixed order, each writing into the same args object.
 * The order matters: the period lookup filters on the org id that checkAndInitOrg may set, and the
 * org, currency and cost type steps read the cached account loaded first. Values the caller leaves
 * empty are derived, while an org the caller supplies must match the account's.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CalcTaskType;

/**
 * <p>
 * 初始化任务参数
 * </p>
 */
public class InitializeAction extends AbstractCalcAction {

    private static final Log logger = LogFactory.getLog(InitializeAction.class);

    /**
     * Shared by every step; it is the same object the context returns, so values set here are seen
     * by later calculation actions.
     */
    private CostCalcArgs args;
    private DynamicObject costAcctObj; // 成本账簿的对象

    @Override
    protected void doExecute() {
        this.args = getContext().getInputArgs();
        // Null and 0 are both treated as "not supplied", the same convention every step below
        // uses.
        if (args.getCostAccountId() == null || Long.compare(0, args.getCostAccountId()) == 0) {

            throw new IllegalArgumentException(
                    ResManager.loadKDString("执行成本计算时，请传入成本账簿参数值。", "InitializeAction_0", "macc-sca-mservice", new Object[0]));
        }

        // 获取成本账簿信息
        List<String> selectFields = new ArrayList<>(4);
        selectFields.add("calorg");
        selectFields.add("costtype");
        selectFields.add("calpolicy");
        // A partial entity type with only these three fields, so the cached load stays small;
        // later reads of other properties on costAcctObj would not be populated.
        MainEntityType subCostAcctType = EntityMetadataCache.getSubDataEntityType("cal_bd_costaccount", selectFields);
        costAcctObj = BusinessDataServiceHelper.loadSingleFromCache(args.getCostAccountId(), subCostAcctType);

        // 是否启用多工厂
        initEnableFactory();
        // 参数校验——核算组织的赋值
        checkAndInitOrg();

        // 参数校验——期间的赋值
        checkAndInitPeriod();

        // 参数校验——币别的赋值
        checkAndInitCurrency();

        // 参数校验——成本类型的赋值
        checkAndInitCostType();

        // 参数校验——材料子任务计算类型、制造费用子任务计算类型的赋值
        checkAndInitCalType();

        // 参数校验——校验方式的赋值
        initCheckWay();

    }

    private void initEnableFactory() {
        args.setEnableMulFactory(CostAccountHelper.isEnableMulFactory(args.getCostAccountId()));
    }

    private void checkAndInitOrg() {
        // 成本账簿参数中的核算组织ID
        Long calOrgId = costAcctObj.getLong("calorg.id");
        // When the account has no org, the caller's org is kept as given; only when both are empty
        // is an error raised.
        if (calOrgId == null || Long.compare(0, calOrgId) == 0) {
            // 抛异常
            if (args.getOrgId() == null || Long.compare(0, args.getOrgId()) == 0) {
                throw new IllegalArgumentException(ResManager.loadKDString("执行成本计算时，请传入核算组织参数值。", "InitializeAction_1", "macc-sca-mservice", new Object[0]));
            } else {
                return;
            }
        }
        // Example: account org 100 and args org 0 gives orgId 100; args org 100 passes; args org
        // 200 throws, showing 200 and 100.
        if (args.getOrgId() == null || Long.compare(0, args.getOrgId()) == 0) {
            // 核算组织赋值
            args.setOrgId(calOrgId);
        } else {
            // 校验两个核算组织是否一致
            if (Long.compare(args.getOrgId(), calOrgId) != 0) {
                throw new IllegalArgumentException(
                        String.format(
                                ResManager.loadKDString("执行成本计算时，传入的核算组织参数值%1$s，和账簿的核算组织%2$s不一致。",
                                        "InitializeAction_3", "macc-sca-mservice",
                                        new Object[0]), args.getOrgId(), calOrgId));
            }
        }
    }

    private void checkAndInitPeriod() {
        // The current period comes from the system control record matching both org and account;
        // if no record matches, periodId stays empty and the date lookup below receives that empty
        // value.
        if (args.getPeriodId() == null || Long.compare(0, args.getPeriodId()) == 0) {
            // 从成本核算系统控制实体中，获取组织当前期间的赋值
            QFilter qfOrg = new QFilter("org", "=", args.getOrgId());
            QFilter qfCostAccount = new QFilter("entry.costaccount", "=", args.getCostAccountId());
            DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "id,entry.currentperiod currentperiod", new QFilter[] { qfOrg, qfCostAccount });
            if (sysCtrlEntity != null) {
                args.setPeriodId(sysCtrlEntity.getLong("currentperiod"));
            }
        }
        // Only the missing bound is filled, so a caller-supplied start or end date is kept even
        // when the other comes from the period.
        if (args.getStartDate() == null || args.getEndDate() == null) {
            Date[] dates;
            dates = getContext().getCurrPeriodDate(args.getPeriodId());
            if (args.getStartDate() == null) {
                args.setStartDate(dates[0]);
            }
            if (args.getEndDate() == null) {
                args.setEndDate(dates[1]);
            }
        }

        // Derived from the period id settled above, so it must run after the period step.
        if (args.getPrePeriodId() == null) {
            args.setPrePeriodId(PeriodHelper.getPrePeriodId(args.getPeriodId()));
        }
    }

    private void checkAndInitCurrency() {
        if (args.getCurrencyId() == null || Long.compare(0, args.getCurrencyId()) == 0) {
            // 为空的话，获取成本账簿的计算策略-币别
            Long calpolicy = costAcctObj.getLong("calpolicy.id");
            // With no calculation policy on the account, currency is left empty rather than
            // raising an error.
            if (calpolicy == null || Long.compare(0, calpolicy) == 0) {
                // 获取不到就不管了
                return;
            }

            DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                    new QFilter[] { new QFilter("id", "=", calpolicy) });
            args.setCurrencyId(result.getLong("currency"));
        }
    }

    private void checkAndInitCostType() {
        // 成本账簿参数中的成本类型ID，为空时不抛异常
        Long costTypeId = costAcctObj.getLong("costtype.masterid");
        args.setCostTypeId(costTypeId);
    }

    private void checkAndInitCalType() {
        // Task types other than these three leave the material and manufacturing calc types as the
        // caller set them.
        if (getContext().getTaskType() == CalcTaskType.FinishCalc || getContext().getTaskType() == CalcTaskType.RealtimeFinishCalc) {
            // 完工计算：材料、制造费用子任务计算类型
            args.setMatCalType("3");
            args.setMfgCalType("4");
        } else if (getContext().getTaskType() == CalcTaskType.PeriodEndCalc) {
            // 期末计算：材料、制造费用子任务计算类型
            args.setMatCalType("1");
            args.setMfgCalType("2");
        }
    }

    private void initCheckWay() {
        // Only the two check task types get check way 0; every other task type gets 1.
        if (getContext().getTaskType() == CalcTaskType.FinishCalcCheck || getContext().getTaskType() == CalcTaskType.PeriodEndCalcCheck) {
            args.setCheckWay(0);
        } else {
            args.setCheckWay(1);
        }
    }

}

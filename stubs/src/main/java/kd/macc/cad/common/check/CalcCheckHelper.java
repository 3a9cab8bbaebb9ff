/*
 * 成本数据应用（cad）公共库的替代：计算前检查的组装与结果登记。
 * 检查方案在实体 cad_checkplan 中：表头 wizard（向导表单，如 sca_finishcalwizards）、appnum、enable；
 * 分录每行一个检查项：itemname、level（"1" 提醒，"2" 不通过，空按 "2"）、plugin（检查项插件类，
 * 须继承 AbstractSingleCalcCheckAction，有无参构造器）、bizobject、customfilter、enable。检查项 id 即分录行 id。
 * 结果写到检查结果 sca_checkresult（id = 本次检查结果 id）：表头 org、costaccount、period、wizard，
 * 每个检查项一行 checkitem、checkitemname、level、result（"1" 通过，"2" 未通过）、errorcount。
 */
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class CalcCheckHelper {

    private static final Log logger = LogFactory.getLog(CalcCheckHelper.class);

    private static final String PLAN_ENTITY = "cad_checkplan";
    private static final String RESULT_ENTITY = "sca_checkresult";
    private static final String RESULT_PASS = "1";
    private static final String RESULT_NO_PASS = "2";

    /** 检查项可能并发登记结果，对检查结果的读改写串行进行 */
    private static final Object RESULT_LOCK = new Object();

    /**
     * 按向导的检查方案建出本次要执行的检查项（每项一个插件实例），并建立（或清空）本次的检查结果。
     * @param ctx 共享上下文
     * @param checkItemList 只执行这些检查项（分录行 id）；空时执行方案中全部启用的项
     * @param calType 向导表单：sca_finishcalwizards / sca_realtimefinishcal / sca_wipcalwizards
     * @param appNum 应用编码，如 "sca"
     */
    public static List<AbstractCalcCheckAction> getCheckActionList(CalcCheckContext ctx, List<Long> checkItemList,
        String calType, String appNum) {
        initCheckResult(ctx, calType);
        List<AbstractCalcCheckAction> actions = new ArrayList<>();
        QFilter filter = new QFilter("wizard", "=", calType);
        filter.and("enable", "=", Boolean.TRUE);
        filter.and("entryentity.enable", "=", Boolean.TRUE);
        if (appNum != null && !appNum.trim().isEmpty()) {
            // 没有指定应用的方案对所有应用适用
            filter.and(new QFilter("appnum", "=", appNum).or(new QFilter("appnum", "=", "")));
        }
        if (checkItemList != null && !checkItemList.isEmpty()) {
            filter.and("entryentity.id", "in", checkItemList);
        }
        DynamicObjectCollection items = QueryServiceHelper.query(PLAN_ENTITY,
            "id,entryentity.id as itemid,entryentity.seq as seq,entryentity.itemname as itemname,"
                + "entryentity.level as level,entryentity.plugin as plugin,"
                + "entryentity.bizobject as bizobject,entryentity.customfilter as customfilter",
            filter.toArray());
        List<DynamicObject> sorted = new ArrayList<>(items);
        sorted.sort(Comparator.comparingLong((DynamicObject o) -> o.getLong("id")).thenComparingInt(o -> o.getInt("seq")));

        Set<Long> seen = new HashSet<>();
        for (DynamicObject item : sorted) {
            long itemId = item.getLong("itemid");
            if (!seen.add(itemId)) {
                continue;
            }
            AbstractSingleCalcCheckAction action = newPlugin(item.getString("plugin"), item.getString("itemname"));
            SingleCalcCheckContext single = new SingleCalcCheckContext();
            single.setCheckItemId(itemId);
            single.setCheckItemName(item.getString("itemname"));
            String level = item.getString("level");
            single.setCheckLevel(level == null || level.trim().isEmpty() ? SingleCalcCheckContext.LEVEL_NO_PASS : level.trim());
            single.setBizObject(item.getString("bizobject"));
            single.setCustomFilter(item.getString("customfilter"));
            action.setContext(ctx);
            action.setSingleCheckContext(single);
            actions.add(action);
        }
        logger.info("计算前检查：向导 " + calType + " 的检查项 " + actions.size() + " 个，检查结果 id " + ctx.getCheckResultId());
        return actions;
    }

    /** 登记一个检查项的结果（线程安全） */
    static void saveCheckResult(CalcCheckContext ctx, SingleCalcCheckContext single) {
        logger.info("检查项 " + single.getCheckItemName() + "：" + (single.isPass() ? "通过" : "未通过")
            + "，问题数 " + single.getErrorCount() + (single.getCheckDetail() == null ? "" : "，" + single.getCheckDetail()));
        synchronized (RESULT_LOCK) {
            DynamicObject result = BusinessDataServiceHelper.loadSingle(ctx.getCheckResultId(), RESULT_ENTITY);
            DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
            DynamicObject row = entries.addNew();
            row.set("seq", entries.size());
            row.set("checkitem", single.getCheckItemId());
            row.set("checkitemname", single.getCheckItemName());
            row.set("level", single.getCheckLevel());
            row.set("result", single.isPass() ? RESULT_PASS : RESULT_NO_PASS);
            row.set("errorcount", (int) Math.min(single.getErrorCount(), Integer.MAX_VALUE));
            SaveServiceHelper.save(new DynamicObject[]{result});
        }
    }

    /** 建立本次的检查结果；已有同 id 的结果时清掉它以前的检查项行 */
    private static void initCheckResult(CalcCheckContext ctx, String calType) {
        synchronized (RESULT_LOCK) {
            DynamicObject result = BusinessDataServiceHelper.loadSingle(ctx.getCheckResultId(), RESULT_ENTITY);
            if (result == null) {
                result = BusinessDataServiceHelper.newDynamicObject(RESULT_ENTITY);
                result.set("id", ctx.getCheckResultId());
            } else {
                result.getDynamicObjectCollection("entryentity").clear();
            }
            result.set("org", ctx.getOrgId());
            result.set("costaccount", ctx.getCostAccountId());
            result.set("period", ctx.getPeriodId());
            result.set("wizard", calType);
            SaveServiceHelper.save(new DynamicObject[]{result});
        }
    }

    private static AbstractSingleCalcCheckAction newPlugin(String plugin, String itemName) {
        if (plugin == null || plugin.trim().isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("检查项“%s”没有设置插件。",
                "CalcCheckHelper_0", "macc-cad-common", new Object[0]), itemName));
        }
        try {
            Class<?> cls = Class.forName(plugin.trim(), true, CalcCheckHelper.class.getClassLoader());
            Object instance = cls.getDeclaredConstructor().newInstance();
            if (!(instance instanceof AbstractSingleCalcCheckAction)) {
                throw new KDBizException(String.format(ResManager.loadKDString("检查项“%1$s”的插件%2$s不是单项检查插件。",
                    "CalcCheckHelper_1", "macc-cad-common", new Object[0]), itemName, plugin));
            }
            return (AbstractSingleCalcCheckAction) instance;
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("检查项“%1$s”的插件%2$s无法创建：%3$s",
                "CalcCheckHelper_2", "macc-cad-common", new Object[0]), itemName, plugin, e));
        }
    }
}

/*
 * 成本数据应用（cad）公共库的替代：随替代库提供的一个检查项插件。
 * 数检查项业务对象（bizobject，实体名）中符合自定义过滤（customfilter，QFilter.of 的表达式）、
 * 且属于本次运行范围的单据数：核算组织（org / accountorg / calorg）、成本账簿（costaccount）、
 * 期间（period；没有期间字段时按 bizdate / bookdate 落在期间起止日内）、成本对象（costobject，
 * 实体本身是 cad_costobject 时按 id；只在上下文给出 checkCostobjectIds 且不空时限制）。
 * 实体没有的字段不参与限制；字段可以在表头或分录上。有符合的单据时该项不通过。
 */
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizObjectCheckAction extends AbstractSingleCalcCheckAction {

    /** 上下文附加参数：本次检查的成本对象 id 集合 */
    public static final String PARAM_COST_OBJECT_IDS = "checkCostobjectIds";

    @Override
    protected void doCheck() {
        SingleCalcCheckContext single = getSingleCheckContext();
        CalcCheckContext ctx = getContext();
        String entity = single.getBizObject() == null ? "" : single.getBizObject().trim();
        if (entity.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("检查项“%s”没有设置业务对象。",
                "BizObjectCheckAction_0", "macc-cad-common", new Object[0]), single.getCheckItemName()));
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);

        List<QFilter> filters = new ArrayList<>();
        String customFilter = single.getCustomFilter();
        if (customFilter != null && !customFilter.trim().isEmpty()) {
            filters.add(QFilter.of(customFilter.trim()));
        }
        addEquals(filters, findPath(type, "org", "accountorg", "calorg"), ctx.getOrgId());
        addEquals(filters, findPath(type, "costaccount"), ctx.getCostAccountId());
        String periodPath = findPath(type, "period");
        if (periodPath != null) {
            addEquals(filters, periodPath, ctx.getPeriodId());
        } else {
            String datePath = findPath(type, "bizdate", "bookdate");
            if (datePath != null && ctx.getPeriodStartDate() != null && ctx.getPeriodEndDate() != null) {
                filters.add(new QFilter(datePath, ">=", ctx.getPeriodStartDate()));
                filters.add(new QFilter(datePath, "<=", ctx.getPeriodEndDate()));
            }
        }
        Object costObjectIds = ctx.getParams().get(PARAM_COST_OBJECT_IDS);
        if (costObjectIds instanceof Collection && !((Collection<?>) costObjectIds).isEmpty()) {
            String costObjectPath = "cad_costobject".equalsIgnoreCase(entity) ? "id" : findPath(type, "costobject");
            if (costObjectPath != null) {
                filters.add(new QFilter(costObjectPath, "in", new ArrayList<>((Collection<?>) costObjectIds)));
            }
        }

        Set<Object> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0]))) {
            ids.add(row.get("id"));
        }
        single.setErrorCount(ids.size());
        single.setPass(ids.isEmpty());
        if (!ids.isEmpty()) {
            single.setCheckDetail(String.format(ResManager.loadKDString("%1$s中有%2$s张单据符合检查条件。",
                "BizObjectCheckAction_1", "macc-cad-common", new Object[0]), entity, ids.size()));
        }
    }

    private static void addEquals(List<QFilter> filters, String path, Long value) {
        if (path != null && value != null && value != 0L) {
            filters.add(new QFilter(path, "=", value));
        }
    }

    /** 第一个存在的字段的路径：表头字段名，或 分录名.字段名（含子分录） */
    private static String findPath(DynamicObjectType type, String... names) {
        for (String name : names) {
            String path = findPathIn(type, name, "");
            if (path != null) {
                return path;
            }
        }
        return null;
    }

    private static String findPathIn(DynamicObjectType type, String name, String prefix) {
        if (type.getProperty(name) != null) {
            return prefix + name;
        }
        for (DynamicObjectType entry : type.getEntryTypes()) {
            String path = findPathIn(entry, name, prefix + entry.getName() + ".");
            if (path != null) {
                return path;
            }
        }
        return null;
    }
}

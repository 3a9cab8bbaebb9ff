/*
 * 平台替身：组织服务。组织职能与组织间关系是替身元数据里两个实体的行（metadata/bos_org.json），经 ORM 读取：
 * bos_orgfunction（org 组织，func 职能编码）：组织具有的职能；
 * bos_orgrelation（fromorg/fromfunc → toorg/tofunc）：上级组织按某职能管辖下级组织的某职能，
 * 例如核算组织（10）→ 生产组织（04），生产组织（04）→ 库存组织（05）。
 * 职能编码就是调用方传入的 "10"、"04"、"05"。
 * includeSelf：组织本身也具有所要的职能时，把它放在结果最前面
 * （调用方传 false 之前都先用 checkOrgFunction 单独判断了组织本身）。
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    private static final String FUNCTION = "bos_orgfunction";
    private static final String RELATION = "bos_orgrelation";

    public static boolean checkOrgFunction(Long orgId, String orgFuncId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("func", "=", orgFuncId);
        return QueryServiceHelper.exists(FUNCTION, filter.toArray());
    }

    /**
     * 管辖组织 orgId（职能 toFunc）的职能为 fromFunc 的上级组织
     */
    public static List<Long> getFromOrgs(String toFunc, Long orgId, String fromFunc, boolean includeSelf) {
        return relatedOrgs("to", orgId, toFunc, "from", fromFunc, includeSelf);
    }

    /**
     * 组织 orgId（职能 fromFunc）管辖的职能为 toFunc 的下级组织
     */
    public static List<Long> getAllToOrg(String fromFunc, String toFunc, Long orgId, boolean includeSelf) {
        return relatedOrgs("from", orgId, fromFunc, "to", toFunc, includeSelf);
    }

    /** 关系中一方（side：from/to）是组织 orgId（职能 func）时，另一方（other）职能为 otherFunc 的组织 */
    private static List<Long> relatedOrgs(String side, Long orgId, String func, String other, String otherFunc,
            boolean includeSelf) {
        Set<Long> orgs = new LinkedHashSet<>();
        if (includeSelf && checkOrgFunction(orgId, otherFunc)) {
            orgs.add(orgId);
        }
        QFilter filter = new QFilter(side + "org", "=", orgId);
        filter.and(side + "func", "=", func);
        filter.and(other + "func", "=", otherFunc);
        for (DynamicObject row : QueryServiceHelper.query(RELATION, "id," + other + "org", filter.toArray(), "id")) {
            orgs.add(row.getLong(other + "org"));
        }
        return new ArrayList<>(orgs);
    }
}

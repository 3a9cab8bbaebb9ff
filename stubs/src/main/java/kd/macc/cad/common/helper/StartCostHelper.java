/*
 * 成本数据应用（cad）公共库的替代：启用标准成本（sca_startstdcost）的查询。
 * 给出这些核算组织在该应用下已启用且已初始化的成本账簿的 id 过滤条件。
 */
package kd.macc.cad.common.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class StartCostHelper {

    /** id in（已启用且已初始化的成本账簿）；没有时是一个空的 IN 列表，查不到任何账簿 */
    public static QFilter getEnabledCostAccountIdsFilter(List<Long> orgIds, String appNum) {
        Set<Long> costAccountIds = new LinkedHashSet<>();
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("appnum", "=", appNum);
        filter.and("entryentity.isenabled", "=", Boolean.TRUE);
        filter.and("entryentity.isinit", "=", Boolean.TRUE);
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_startstdcost",
            "entryentity.costaccount as costaccountid", filter.toArray());
        for (DynamicObject row : rows) {
            costAccountIds.add(row.getLong("costaccountid"));
        }
        return new QFilter("id", "in", costAccountIds);
    }
}

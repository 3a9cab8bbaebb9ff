/*
 * 成本数据应用（cad）公共库的替代：成本账簿（cal_bd_costaccount）相关判断。
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class CostAccountHelper {

    /** 账簿的核算组织是否启用了多工厂核算 */
    public static boolean isEnableMulFactory(Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,calorg",
            new QFilter[]{new QFilter("id", "=", costAccountId)});
        if (account == null) {
            return false;
        }
        return OrgHelper.isOrgEnableMultiFactory(account.getLong("calorg"));
    }
}

/*
 * Tells whether a cost account's cost type uses material versions. It reads the account's cost
 * type id and passes it to the shared cost-type helper, which does the check.
 */
package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本类型辅助类（按成本账簿）
 */
public class CostTypeHelper {

    /**
     * 成本账簿的成本类型是否启用物料版本
     *
     * @param costAccountId 成本账簿
     * @return 启用物料版本时为 true；成本类型不存在时为 false；成本账簿不存在时抛出异常
     */
    public static boolean isUseMatVer(Long costAccountId) {
        // Only id and cost type are fetched, filtered by the one account id, so at most one row is
        // expected.
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,costtype",
                new QFilter("id", "=", costAccountId).toArray());
        return kd.macc.cad.common.helper.CostTypeHelper.isUseMatVersion(costAccount.getLong("costtype"));
    }
}

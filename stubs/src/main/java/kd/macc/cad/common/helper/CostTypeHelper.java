/*
 * 成本数据应用（cad）公共库的替代：成本类型（cad_costtype）相关查询。
 */
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public final class CostTypeHelper {

    /** 成本类型是否启用物料版本（cad_costtype.usematversion） */
    public static boolean isUseMatVersion(Long costTypeId) {
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "id,usematversion",
            new QFilter[]{new QFilter("id", "=", costTypeId)});
        return costType != null && costType.getBoolean("usematversion");
    }

    /**
     * 取标准成本用的成本类型：核算组织启用多工厂且给出生产组织时，取成本类型适用组织（cal_bd_costtypeorg）中
     * 该核算组织下、生产组织对应库存组织当前有效的成本类型；否则（或找不到时）取成本账簿的成本类型。
     */
    public static Long getCostTypeIdByManuOrgIdFromCal(Long costAccountId, Long orgId, Long manuOrgId) {
        if (manuOrgId != null && manuOrgId != 0L && OrgHelper.isOrgEnableMultiFactory(orgId)) {
            Long storageOrgId = getStorageOrg(manuOrgId);
            if (storageOrgId != null) {
                Date now = new Date();
                QFilter filter = new QFilter("calorg", "=", orgId);
                filter.and("storageorgunit", "=", storageOrgId);
                filter.and("bizstatus", "=", "1");
                filter.and("effectdate", "<=", now);
                filter.and("invaliddate", ">", now);
                DynamicObjectCollection rows = QueryServiceHelper.query("cal_bd_costtypeorg", "id,costtype", filter.toArray(), "id");
                for (DynamicObject row : rows) {
                    long costTypeId = row.getLong("costtype");
                    if (costTypeId != 0L) {
                        return costTypeId;
                    }
                }
            }
        }
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,costtype",
            new QFilter[]{new QFilter("id", "=", costAccountId)});
        return account == null ? 0L : account.getLong("costtype");
    }

    /** 生产组织本身是库存组织时是它自己，否则是它委托的第一个库存组织（生产 "04" -> 库存 "05"） */
    private static Long getStorageOrg(Long manuOrgId) {
        if (OrgUnitServiceHelper.checkOrgFunction(manuOrgId, "05")) {
            return manuOrgId;
        }
        List<Long> storageOrgs = OrgUnitServiceHelper.getAllToOrg("04", "05", manuOrgId, false);
        return storageOrgs.isEmpty() ? null : storageOrgs.get(0);
    }
}

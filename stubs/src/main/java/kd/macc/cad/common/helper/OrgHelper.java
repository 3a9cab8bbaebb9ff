/*
 * 成本数据应用（cad）公共库的替代：组织的核算设置。
 * 多工厂核算的开关在实体 cad_multifactory（org、enable）中，按核算组织设置。
 */
package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OrgHelper {

    /** 核算组织是否启用了多工厂核算 */
    public static boolean isOrgEnableMultiFactory(Long accountingOrgId) {
        QFilter filter = new QFilter("org", "=", accountingOrgId);
        filter.and("enable", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("cad_multifactory", filter.toArray());
    }
}

/*
 * 成本数据应用（cad）公共库的替代：引入（归集）时的组织范围。
 * 核算组织委托的生产组织（组织关系 会计 "10" -> 生产 "04"）。平台替身没有功能权限模型，
 * 当前用户对所有组织都有权限，所以按实体的权限过滤不去掉任何组织。
 */
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public final class ImportServiceHelper {

    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entity, String appNum) {
        return OrgUnitServiceHelper.getAllToOrg("10", "04", accOrgId, true);
    }
}

/*
 * Carries an org id and a list of maps, each pairing an account cost type with a plan cost type,
 * through plain getters and setters; the list is stored and returned as given, without copying.
 */
package kd.macc.sca.common.plancost;

import java.util.List;
import java.util.Map;

/**
 * 计划成本计算参数：核算组织及其成本类型对应关系
 */
public class PlanCostParams {

    /** 核算组织 */
    private Long org;
    /**
     * 成本类型对应关系，每个Map包含：
     * accountCostType 账簿成本类型，planCostType 计划成本类型
     */
    private List<Map<String, Long>> costTypeMap;

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public List<Map<String, Long>> getCostTypeMap() {
        return costTypeMap;
    }

    public void setCostTypeMap(List<Map<String, Long>> costTypeMap) {
        this.costTypeMap = costTypeMap;
    }
}

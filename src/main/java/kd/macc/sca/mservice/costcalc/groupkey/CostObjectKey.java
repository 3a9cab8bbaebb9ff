/*
 * Key identifying a cost object by organization, account book, cost center, currency, period and
 * cost object id, plus a belonging cost object id and a product type. Both constructors replace
 * null arguments with 0L. The four-argument form leaves currency and period at 0L, so it matches
 * only keys whose currency and period are also zero. belongCostObjectId and productType start at
 * 0L and C and are changed together through one setter. The hash is recomputed on every call
 * rather than cached, so it always follows that setter.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

/**
 * 成本对象
 */
public class CostObjectKey {

    private Long orgId = 0L;// 成本中心组织
    private Long costAccountId = 0L;// 核算账簿
    private Long costCenterId = 0L;// 成本中心
    private Long currencyId = 0L;// 本位币
    private Long periodId = 0L;// 期间
    private Long costObjectId = 0L;// 成本对象

    private Long belongCostObjectId = 0L;// 所属成本对象
    /**
     * The default C takes part in equality, so two keys differ if only one has had its product
     * type changed.
     */
    private String productType = "C";// 产品类型

    public CostObjectKey() { }

    /**
     * Currency and period are not taken by this constructor and stay 0L.
     */
    public CostObjectKey(Long orgId, Long costAccountId, Long costCenterId, Long costObjectId) {
        if (orgId != null) {
            this.orgId = orgId;
        }
        if (costAccountId != null) {
            this.costAccountId = costAccountId;
        }
        if (costCenterId != null) {
            this.costCenterId = costCenterId;
        }
        if (costObjectId != null) {
            this.costObjectId = costObjectId;
        }
    }

    public CostObjectKey(Long orgId, Long costAccountId, Long costCenterId, Long currencyId, Long periodId,
        Long costObjectId) {
        if (orgId != null) {
            this.orgId = orgId;
        }
        if (costAccountId != null) {
            this.costAccountId = costAccountId;
        }
        if (costCenterId != null) {
            this.costCenterId = costCenterId;
        }
        if (currencyId != null) {
            this.currencyId = currencyId;
        }
        if (periodId != null) {
            this.periodId = periodId;
        }
        if (costObjectId != null) {
            this.costObjectId = costObjectId;
        }
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public Long getCostCenterId() {
        return costCenterId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getCostObjectId() {
        return costObjectId;
    }

    public Long getBelongCostObjectId() {
        return belongCostObjectId;
    }

    public String getProductType() {
        return productType;
    }

    /**
     * Both values are stored without the null check the constructors apply; equalsValue and
     * buildHashCode still handle null. Calling this on a key already held in a hash-based
     * collection changes its hash, so later lookups will miss it.
     */
    public void setBelongObjectIdAndProductType(Long belongCostObjectId, String productType) {
        this.belongCostObjectId = belongCostObjectId;
        this.productType = productType;
    }

    @Override
    public int hashCode() {
        // Nothing is cached here, so the hash always reflects the current belongCostObjectId and
        // productType.
        return buildHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CostObjectKey)) {
            return false;
        }
        CostObjectKey other = (CostObjectKey)obj;
        return equalsValue(this.orgId, other.orgId) && equalsValue(this.costAccountId, other.costAccountId)
            && equalsValue(this.costCenterId, other.costCenterId) && equalsValue(this.currencyId, other.currencyId)
            && equalsValue(this.periodId, other.periodId) && equalsValue(this.costObjectId, other.costObjectId)
            && equalsValue(this.belongCostObjectId, other.belongCostObjectId)
            && equalsValue(this.productType, other.productType);
    }

    @Override
    public String toString() {
        // Every part is followed by an underscore, including the last. For example, new
        // CostObjectKey(1L, 2L, 3L, 4L) prints 1_2_3_0_0_4_0_C_.
        StringBuilder sb = new StringBuilder();
        sb.append(this.orgId).append("_");
        sb.append(this.costAccountId).append("_");
        sb.append(this.costCenterId).append("_");
        sb.append(this.currencyId).append("_");
        sb.append(this.periodId).append("_");
        sb.append(this.costObjectId).append("_");
        sb.append(this.belongCostObjectId).append("_");
        sb.append(this.productType).append("_");
        return sb.toString();
    }

    private int buildHashCode() {
        int result = 1;
        result = 31 * result + ((orgId == null) ? 0 : orgId.hashCode());
        result = 31 * result + ((costAccountId == null) ? 0 : costAccountId.hashCode());
        result = 31 * result + ((costCenterId == null) ? 0 : costCenterId.hashCode());
        result = 31 * result + ((currencyId == null) ? 0 : currencyId.hashCode());
        result = 31 * result + ((periodId == null) ? 0 : periodId.hashCode());
        result = 31 * result + ((costObjectId == null) ? 0 : costObjectId.hashCode());
        result = 31 * result + ((belongCostObjectId == null) ? 0 : belongCostObjectId.hashCode());
        result = 31 * result + ((productType == null) ? 0 : productType.hashCode());
        return result;
    }

    /**
     * Null-safe comparison: two nulls match, and null never matches a value. Otherwise the first
     * value's equals decides.
     */
    private boolean equalsValue(Object v1, Object v2) {
        if (v1 == null) {
            return v2 == null;
        }
        return v1.equals(v2);
    }

}

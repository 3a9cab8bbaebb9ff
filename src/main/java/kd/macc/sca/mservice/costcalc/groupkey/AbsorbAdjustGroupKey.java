/*
 * Value key over seven fields: account book, cost center, cost object, resource, element,
 * sub-element and data type. The full constructor turns any null argument into 0L or the empty
 * string, so keys built from partly missing data still compare field by field. Setters store
 * values as given, including null, which equalsValue and buildHashCode both handle. equals and
 * hashCode cover all seven fields, so instances can group rows in hash maps. The hash is cached on
 * first use, so every field should be set before the key is first hashed.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

/**
 * 调整单分摊
 */
public class AbsorbAdjustGroupKey {

    private Long costAccountId = 0L;// 成本核算账簿
    private Long costCenterId = 0L;// 成本中心
    private Long costObjectId = 0L;// 成本对象
    private Long resourceId = 0L;// 资源
    private Long elementId = 0L;// 成本要素
    private Long subElementId = 0L;// 成本次要素
    /**
     * These defaults make a no-arg key equal to one built with all-null constructor arguments.
     */
    private String dataType = "";// 数据类型

    /**
     * Holds the result of buildHashCode. It is null until hashCode is first called.
     */
    private Integer hashcode;

    public AbsorbAdjustGroupKey() { }

    public AbsorbAdjustGroupKey(Long costAccountId, Long costCenterId, Long costObjectId, Long resourceId,
        Long elementId, Long subElementId, String dataType) {
        if (costAccountId != null) {
            this.costAccountId = costAccountId;
        }
        if (costCenterId != null) {
            this.costCenterId = costCenterId;
        }
        if (costObjectId != null) {
            this.costObjectId = costObjectId;
        }
        if (resourceId != null) {
            this.resourceId = resourceId;
        }
        if (elementId != null) {
            this.elementId = elementId;
        }
        if (subElementId != null) {
            this.subElementId = subElementId;
        }
        if (dataType != null) {
            this.dataType = dataType;
        }
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getCostCenterId() {
        return costCenterId;
    }

    public void setCostCenterId(Long costCenterId) {
        this.costCenterId = costCenterId;
    }

    public Long getCostObjectId() {
        return costObjectId;
    }

    public void setCostObjectId(Long costObjectId) {
        this.costObjectId = costObjectId;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public Long getElementId() {
        return elementId;
    }

    public void setElementId(Long elementId) {
        this.elementId = elementId;
    }

    public Long getSubElementId() {
        return subElementId;
    }

    public void setSubElementId(Long subElementId) {
        this.subElementId = subElementId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    @Override
    public int hashCode() {
        // The hash is computed once and then kept. A setter called after this point does not
        // change the returned value, so a key already stored in a hash-based collection must not
        // be changed.
        if (hashcode == null) {
            hashcode = buildHashCode();
        }
        return hashcode;
    }

    /**
     * Folds the fields in declaration order with multiplier 31, counting null as 0. For example,
     * with all defaults every field hash is 0, so the result is 31^7 = 27512614111, which int
     * overflow wraps to 1742810335.
     */
    private int buildHashCode() {
        int result = 1;
        result = 31 * result + ((costAccountId == null) ? 0 : costAccountId.hashCode());
        result = 31 * result + ((costCenterId == null) ? 0 : costCenterId.hashCode());
        result = 31 * result + ((costObjectId == null) ? 0 : costObjectId.hashCode());
        result = 31 * result + ((resourceId == null) ? 0 : resourceId.hashCode());
        result = 31 * result + ((elementId == null) ? 0 : elementId.hashCode());
        result = 31 * result + ((subElementId == null) ? 0 : subElementId.hashCode());
        result = 31 * result + ((dataType == null) ? 0 : dataType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        // The cached hashcode field is not compared.
        if (!(obj instanceof AbsorbAdjustGroupKey)) {
            return false;
        }
        AbsorbAdjustGroupKey other = (AbsorbAdjustGroupKey)obj;
        return equalsValue(this.costAccountId, other.costAccountId)
            && equalsValue(this.costCenterId, other.costCenterId) && equalsValue(this.costObjectId, other.costObjectId)
            && equalsValue(this.resourceId, other.resourceId) && equalsValue(this.elementId, other.elementId)
            && equalsValue(this.subElementId, other.subElementId) && equalsValue(this.dataType, other.dataType);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("costAccountId").append("=").append(costAccountId).append(",");
        sb.append("costCenterId").append("=").append(costCenterId).append(",");
        sb.append("costObjectId").append("=").append(costObjectId).append(",");
        sb.append("resourceId").append("=").append(resourceId).append(",");
        sb.append("elementId").append("=").append(elementId).append(",");
        sb.append("subElementId").append("=").append(subElementId).append(",");
        // Every field is followed by a comma, including the last, giving for example
        // {costAccountId=1,...,dataType=A,}.
        sb.append("dataType").append("=").append(dataType).append(",");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Null-safe comparison: two nulls match, and null never matches a value. Otherwise the first
     * value's equals decides, and Long and String compare by value.
     */
    private boolean equalsValue(Object v1, Object v2) {
        if (v1 == null) {
            return v2 == null;
        }
        return v1.equals(v2);
    }

}

/*
 * Key pairing a source bill id with a CostObjectSubItemKey, built the same way as
 * CostObjectItemIdKey but for the sub-item level. Equality and hashing combine both parts. The
 * sub-item part is delegated to CostObjectSubItemKey's own equals and hashCode, and the combined
 * hash is cached on first use.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

/**
 * 成本对象次级明细，分组key
 */
public class CostObjectSubItemIdKey {

    private Long srcBillId;
    private CostObjectSubItemKey subItemKey;
    /**
     * Filled on the first hashCode call. setSrcBillId and setSubItemKey are not reflected in it
     * afterwards, so set both before putting the key into a hash map.
     */
    private Integer hashcode;

    public CostObjectSubItemIdKey() { }

    public CostObjectSubItemIdKey(Long srcBillId, CostObjectSubItemKey subItemKey) {
        this.srcBillId = srcBillId;
        this.subItemKey = subItemKey;
    }

    public Long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(Long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public CostObjectSubItemKey getSubItemKey() {
        return subItemKey;
    }

    public void setSubItemKey(CostObjectSubItemKey subItemKey) {
        this.subItemKey = subItemKey;
    }

    @Override
    public int hashCode() {
        if (hashcode == null) {
            hashcode = buildHashCode();
        }
        return hashcode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CostObjectSubItemIdKey)) {
            return false;
        }
        CostObjectSubItemIdKey other = (CostObjectSubItemIdKey)obj;
        // Both parts must match. Two keys with the same bill id and null sub-item keys are equal.
        return equalsValue(this.srcBillId, other.srcBillId) && equalsValue(this.subItemKey, other.subItemKey);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints billId_subItemKey, for example 7_null when no sub-item key is set.
        sb.append(this.getSrcBillId()).append("_");
        if (this.getSubItemKey() == null) {
            sb.append("null");
        } else {
            sb.append(this.getSubItemKey().toString());
        }
        return sb.toString();
    }

    private int buildHashCode() {
        int result = 1;
        result = 31 * result + ((srcBillId == null) ? 0 : srcBillId.hashCode());
        result = 31 * result + ((subItemKey == null) ? 0 : subItemKey.hashCode());
        return result;
    }

    private boolean equalsValue(Object v1, Object v2) {
        if (v1 == null) {
            return v2 == null;
        }
        return v1.equals(v2);
    }

}

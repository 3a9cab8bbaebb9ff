/*
 * Key pairing a source bill id with a CostObjectItemKey, so the same item detail from different
 * bills stays in separate groups. Equality and hashing combine both parts. The item part is
 * delegated to CostObjectItemKey's own equals and hashCode, and the combined hash is cached after
 * first use.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

/**
 * 成本对象明细，分组key
 */
public class CostObjectItemIdKey {

    private Long srcBillId;
    private CostObjectItemKey itemKey;
    /**
     * Filled on the first hashCode call. Setters called afterwards are not reflected in it.
     */
    private Integer hashcode;

    public CostObjectItemIdKey() { }

    public CostObjectItemIdKey(Long srcBillId, CostObjectItemKey itemKey) {
        this.srcBillId = srcBillId;
        this.itemKey = itemKey;
    }

    public Long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(Long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public CostObjectItemKey getItemKey() {
        return itemKey;
    }

    public void setItemKey(CostObjectItemKey itemKey) {
        this.itemKey = itemKey;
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
        if (!(obj instanceof CostObjectItemIdKey)) {
            return false;
        }
        CostObjectItemIdKey other = (CostObjectItemIdKey)obj;
        return equalsValue(this.srcBillId, other.srcBillId) && equalsValue(this.itemKey, other.itemKey);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints as billId_itemKey, with the literal null when no item key is set.
        sb.append(this.getSrcBillId()).append("_");
        if (this.getItemKey() == null) {
            sb.append("null");
        } else {
            sb.append(this.getItemKey().toString());
        }
        return sb.toString();
    }

    /**
     * Example: srcBillId 5 with no item key gives 31*1+5 = 36, then 31*36+0 = 1116.
     */
    private int buildHashCode() {
        int result = 1;
        result = 31 * result + ((srcBillId == null) ? 0 : srcBillId.hashCode());
        result = 31 * result + ((itemKey == null) ? 0 : itemKey.hashCode());
        return result;
    }

    private boolean equalsValue(Object v1, Object v2) {
        if (v1 == null) {
            return v2 == null;
        }
        return v1.equals(v2);
    }

}

/*
 * Keys data by a source bill and one of its entries, for grouping in hash maps. The fields have no
 * defaults, and the no-argument constructor leaves both null. equalsValue and buildHashCode treat
 * null as a value of its own. hashCode is cached on first call.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

/**
 * 分摊到服务委外资源key
 *
 */
public class ResAbsorbResourceKey {

    private Long srcBill;
    private Long srcBillEntry;

    private Integer hashcode;

    /**
     * Leaves both fields null; they must be set before the key is first hashed, because the cached
     * hash is not refreshed.
     */
    public ResAbsorbResourceKey() {
    }

    /**
     * Stores both values as given, nulls included.
     */
    public ResAbsorbResourceKey(Long srcBill, Long srcBillEntry) {
        this.srcBill = srcBill;
        this.srcBillEntry = srcBillEntry;
    }

    public Long getSrcBill() {
        return srcBill;
    }

    public void setSrcBill(Long srcBill) {
        this.srcBill = srcBill;
    }

    public Long getSrcBillEntry() {
        return srcBillEntry;
    }

    public void setSrcBillEntry(Long srcBillEntry) {
        this.srcBillEntry = srcBillEntry;
    }

    @Override
    public int hashCode() {
        // Computed on the first call only.
        if (hashcode == null) {
            hashcode = buildHashCode();
        }
        return hashcode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ResAbsorbResourceKey)) {
            return false;
        }
        ResAbsorbResourceKey other = (ResAbsorbResourceKey) obj;
        return equalsValue(this.srcBill, other.srcBill)
                && equalsValue(this.srcBillEntry, other.srcBillEntry);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("srcBill").append("=").append(this.srcBill).append(",");
        sb.append("srcBillEntry").append("=").append(this.srcBillEntry).append(",");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Example: srcBill=5 and srcBillEntry=7 give 31*1+5=36, then 31*36+7=1123.
     */
    private int buildHashCode() {
        int result = 1;
        result = 31 * result + (this.srcBill == null ? 0 : this.srcBill.hashCode());
        result = 31 * result + (this.srcBillEntry == null ? 0 : this.srcBillEntry.hashCode());
        return result;
    }

    /**
     * Null equals only null; otherwise the first value's equals decides.
     */
    private boolean equalsValue(Object v1, Object v2) {
        if (v1 == null) {
            return v2 == null;
        } else {
            return v1.equals(v2);
        }
    }
}

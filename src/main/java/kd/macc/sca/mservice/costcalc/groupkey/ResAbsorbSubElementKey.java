/*
 * Keys data by source bill, resource, bill entry and sub-element, for grouping in hash maps.
 * Fields have no defaults and may be null, including all four after the no-argument constructor.
 * equalsValue matches null only with null, and buildHashCode counts null as 0. hashCode is
 * computed once and cached, so every field must be set before the key is stored.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

/**
 * 分摊到服务委外子成本项key
 *
 */
public class ResAbsorbSubElementKey {

    private Long srcBill;
    /**
     * May be null, and a null resource matches only another null resource.
     */
    private Long resource;//非服务行存公共组合项标识
    private Long srcBillEntry;
    private Long subElement;

    private Integer hashcode;

    /**
     * Leaves every field null until the setters fill them.
     */
    public ResAbsorbSubElementKey() {
    }

    /**
     * Stores all four values as given, nulls included; note that resource comes second, before
     * srcBillEntry.
     */
    public ResAbsorbSubElementKey(Long srcBill, Long resource,
                                  Long srcBillEntry, Long subElement) {
        this.srcBill = srcBill;
        this.resource = resource;
        this.srcBillEntry = srcBillEntry;
        this.subElement = subElement;
    }

    public Long getSrcBill() {
        return srcBill;
    }

    public void setSrcBill(Long srcBill) {
        this.srcBill = srcBill;
    }

    public Long getResource() {
        return resource;
    }

    public void setResource(Long resource) {
        this.resource = resource;
    }

    public Long getSrcBillEntry() {
        return srcBillEntry;
    }

    public void setSrcBillEntry(Long srcBillEntry) {
        this.srcBillEntry = srcBillEntry;
    }

    public Long getSubElement() {
        return subElement;
    }

    public void setSubElement(Long subElement) {
        this.subElement = subElement;
    }

    @Override
    public int hashCode() {
        // Computed on the first call only; later setter calls do not change the returned hash.
        if (hashcode == null) {
            hashcode = buildHashCode();
        }
        return hashcode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ResAbsorbSubElementKey)) {
            return false;
        }
        ResAbsorbSubElementKey other = (ResAbsorbSubElementKey) obj;
        // Same four fields in the same order as buildHashCode.
        return equalsValue(this.srcBill, other.srcBill)
                && equalsValue(this.resource, other.resource)
                && equalsValue(this.srcBillEntry, other.srcBillEntry)
                && equalsValue(this.subElement, other.subElement);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("srcBill").append("=").append(this.srcBill).append(",");
        sb.append("resource").append("=").append(this.resource).append(",");
        sb.append("srcBillEntry").append("=").append(this.srcBillEntry).append(",");
        sb.append("subElement").append("=").append(this.subElement);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Example: srcBill=1, resource=null, srcBillEntry=2 and subElement=3 give 32, then 992, then
     * 30754, then 953377.
     */
    private int buildHashCode() {
        int result = 1;
        result = 31 * result + (this.srcBill == null ? 0 : this.srcBill.hashCode());
        result = 31 * result + (this.resource == null ? 0 : this.resource.hashCode());
        result = 31 * result + (this.srcBillEntry == null ? 0 : this.srcBillEntry.hashCode());
        result = 31 * result + (this.subElement == null ? 0 : this.subElement.hashCode());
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

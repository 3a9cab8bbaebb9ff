/*
 * Grouping key for a cost object detail line: a nested CostObjectKey plus materialId,
 * materialId_count, matVersionId, auxPtyId, elementId, subElementId and a keycol/keycolId pair.
 * The constructor stores arguments as given, nulls included, so missing values stay null rather
 * than 0L. All nine fields take part in equals and in the cached hashCode. The nested key
 * contributes through its own equals and hashCode. CostObjectItemIdKey wraps this key, so its hash
 * depends on this one.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

/**
 * 成本对象明细，分组key
 */
public class CostObjectItemKey {

    private CostObjectKey costObjectKey;
    private Long materialId;
    private Long matVersionId;
    private Long auxPtyId;
    private String keycol;
    private Long keycolId;
    private Long materialId_count;

    private Long elementId;
    private Long subElementId;

    /**
     * Null until hashCode runs. Afterwards only keycol and keycolId can still change through their
     * setters, and such changes are not reflected in this value.
     */
    private Integer hashcode;

    public CostObjectItemKey() { }

    /**
     * Parameter order differs from field order: materialId_count comes second, and keycol and
     * keycolId come last. Positional calls must follow this signature.
     */
    public CostObjectItemKey(CostObjectKey costObjectKey, Long materialId, Long materialId_count, Long matVersionId,
        Long auxPtyId, Long elementId, Long subElementId, String keycol, Long keycolId) {
        this.costObjectKey = costObjectKey;
        this.materialId = materialId;
        this.materialId_count = materialId_count;
        this.matVersionId = matVersionId;
        this.auxPtyId = auxPtyId;
        this.elementId = elementId;
        this.subElementId = subElementId;
        this.keycol = keycol;
        this.keycolId = keycolId;
    }

    public CostObjectKey getCostObjectKey() {
        return costObjectKey;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public Long getMaterialId_count() {
        return materialId_count;
    }

    public Long getMatVersionId() {
        return matVersionId;
    }

    public Long getAuxPtyId() {
        return auxPtyId;
    }

    public String getKeycol() {
        return keycol;
    }

    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }

    public Long getKeycolId() {
        return keycolId;
    }

    public void setKeycolId(Long keycolId) {
        this.keycolId = keycolId;
    }

    public Long getElementId() {
        return elementId;
    }

    public Long getSubElementId() {
        return subElementId;
    }

    @Override
    public int hashCode() {
        // The nested CostObjectKey's hash is read only once, here. A later
        // setBelongObjectIdAndProductType on that key changes how it compares but not this cached
        // value.
        if (hashcode == null) {
            hashcode = buildHashCode();
        }
        return hashcode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CostObjectItemKey)) {
            return false;
        }
        CostObjectItemKey other = (CostObjectItemKey)obj;
        return equalsValue(this.costObjectKey, other.costObjectKey)
            && equalsValue(this.materialId, other.materialId)
            && equalsValue(this.materialId_count, other.materialId_count)
            && equalsValue(this.matVersionId, other.matVersionId)
            && equalsValue(this.auxPtyId, other.auxPtyId)
            && equalsValue(this.elementId, other.elementId)
            && equalsValue(this.subElementId, other.subElementId)
            && equalsValue(this.keycol, other.keycol)
            && equalsValue(this.keycolId, other.keycolId);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A missing cost object prints as a fixed run of zeros and underscores instead of null.
        if (this.costObjectKey == null) {
            sb.append("0_0_0_0_0_0_");
        } else {
            // CostObjectKey.toString already ends in an underscore, so materialId follows with no
            // extra separator, for example 1_2_3_0_0_4_0_C_10_...
            sb.append(this.costObjectKey.toString());
        }
        sb.append(this.materialId).append("_");
        sb.append(this.materialId_count).append("_");
        sb.append(this.matVersionId).append("_");
        sb.append(this.auxPtyId).append("_");
        sb.append(this.elementId).append("_");
        sb.append(this.subElementId).append("_");
        sb.append(this.keycol).append("_");
        // keycolId ends the string, with no trailing underscore.
        sb.append(this.keycolId);
        return sb.toString();
    }

    private int buildHashCode() {
        int result = 1;
        result = 31 * result + ((costObjectKey == null) ? 0 : costObjectKey.hashCode());
        result = 31 * result + ((materialId == null) ? 0 : materialId.hashCode());
        result = 31 * result + ((materialId_count == null) ? 0 : materialId_count.hashCode());
        result = 31 * result + ((matVersionId == null) ? 0 : matVersionId.hashCode());
        result = 31 * result + ((auxPtyId == null) ? 0 : auxPtyId.hashCode());
        result = 31 * result + ((elementId == null) ? 0 : elementId.hashCode());
        result = 31 * result + ((subElementId == null) ? 0 : subElementId.hashCode());
        result = 31 * result + ((keycol == null) ? 0 : keycol.hashCode());
        result = 31 * result + ((keycolId == null) ? 0 : keycolId.hashCode());
        return result;
    }

    private boolean equalsValue(Object v1, Object v2) {
        if (v1 == null) {
            return v2 == null;
        }
        return v1.equals(v2);
    }

}

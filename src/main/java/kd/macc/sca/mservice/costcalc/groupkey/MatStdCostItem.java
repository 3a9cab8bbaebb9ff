/*
 * Holds one material standard-cost combination row as a value that can serve as a hash key. The
 * row covers material, version, auxpty, resource, calc basis, element and sub-element, quantity,
 * standard price, data type and keycol. The constructor replaces field defaults only with usable
 * arguments, so most fields start as 0L, "" or BigDecimal.ZERO. equals and buildHashCode both walk
 * the same thirteen fields through the null-tolerant equalsValue, and tmpAmt is left out of both.
 * hashCode caches its first result, so every field that matters must be set before the item is
 * first hashed.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 材料标准成本成本组合项key
 *
 */
public class MatStdCostItem {

    /**
     * Defaults to 0L, so passing null to the constructor gives the same key as passing 0L
     * explicitly.
     */
    private Long materialId = 0L;
    private Long matVersionId = 0L;
    private Long auxptyId = 0L;
    /**
     * Unlike the other identity fields it has no default, so it stays null when the constructor
     * gets null; null then compares equal only to null and adds 0 to the hash.
     */
    private String keycol;
    private Long keycolId = 0L;
    private Long resourceId = 0L;// 服务,委外组合项标识
    private String calcbasis = "";
    private Long elementId = 0L;
    private Long subElementId = 0L;
    private String subElementType = "";
    /**
     * qty and stdPrice are compared with BigDecimal.equals, which also checks scale, so a qty of
     * 1.0 and one of 1.00 make two different keys with different hashes.
     */
    private BigDecimal qty = BigDecimal.ZERO;
    private BigDecimal stdPrice = BigDecimal.ZERO;
    private String dataType = "";

    /**
     * The constructor never sets it, so it is null until setTmpAmt is called.
     */
    private BigDecimal tmpAmt;//临时变量,不参与比较和哈希

    /**
     * Cache for hashCode; null means not yet computed. No setter resets it, so once an item sits
     * in a HashMap or HashSet, changing any compared field leaves lookups using the old hash.
     */
    private Integer hashcode;

    /**
     * Each argument overrides its default only when present: null ids, qty and stdPrice keep 0L or
     * ZERO, and keycol keeps null. calcbasis and dataType keep "" unless StringUtils.isNotBlank
     * accepts them, whereas subElementType only needs to be non-null.
     */
    public MatStdCostItem(Long materialId, Long matVersionId, Long auxptyId, Long resourceId/*服务委外组合项维度*/, String calcbasis,
            Long elementId, Long subElementId, String subElementType,
            BigDecimal qty, BigDecimal stdPrice, String dataType,
                          String keycol, Long keycolId) {
        if (materialId != null) {
            this.materialId = materialId;
        }
        if (matVersionId != null) {
            this.matVersionId = matVersionId;
        }
        if (auxptyId != null) {
            this.auxptyId = auxptyId;
        }
        if (resourceId != null) {
            this.resourceId = resourceId;
        }
        if (StringUtils.isNotBlank(calcbasis)) {
            this.calcbasis = calcbasis;
        }
        if (elementId != null) {
            this.elementId = elementId;
        }
        if (subElementId != null) {
            this.subElementId = subElementId;
        }
        if (subElementType != null) {
            this.subElementType = subElementType;
        }
        if (qty != null) {
            this.qty = qty;
        }
        if (stdPrice != null) {
            this.stdPrice = stdPrice;
        }
        if (StringUtils.isNotBlank(dataType)) {
            this.dataType = dataType;
        }
        if (keycol != null) {
            this.keycol = keycol;
        }
        if (keycolId != null) {
            this.keycolId = keycolId;
        }
    }

    public Long getMaterialId() {
        return materialId;
    }

    /**
     * Like every setter here, this stores the value as given, null included, bypassing the
     * constructor's defaults, and leaves the cached hash untouched.
     */
    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getMatVersionId() {
        return matVersionId;
    }

    public void setMatVersionId(Long matVersionId) {
        this.matVersionId = matVersionId;
    }

    public Long getAuxptyId() {
        return auxptyId;
    }

    public void setAuxptyId(Long auxptyId) {
        this.auxptyId = auxptyId;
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

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public String getCalcbasis() {
        return calcbasis;
    }

    public void setCalcbasis(String calcbasis) {
        this.calcbasis = calcbasis;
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

    public String getSubElementType() {
        return subElementType;
    }

    public void setSubElementType(String subElementType) {
        this.subElementType = subElementType;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getStdPrice() {
        return stdPrice;
    }

    public void setStdPrice(BigDecimal stdPrice) {
        this.stdPrice = stdPrice;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    @Override
    public int hashCode() {
        // Computed on the first call only and reused afterwards.
        if (hashcode == null) {
            hashcode = buildHashCode();
        }
        return hashcode;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(obj instanceof MatStdCostItem)) {
            return false;
        }
        MatStdCostItem other = (MatStdCostItem) obj;
        // Compares the same thirteen fields that buildHashCode folds, which keeps equal items'
        // hashes equal; the order puts the cheap Long comparisons first.
        return equalsValue(this.materialId, other.materialId)
                && equalsValue(this.matVersionId, other.matVersionId)
                && equalsValue(this.auxptyId, other.auxptyId)
                && equalsValue(this.resourceId, other.resourceId)
                && equalsValue(this.calcbasis, other.calcbasis)
                && equalsValue(this.elementId, other.elementId)
                && equalsValue(this.subElementId, other.subElementId)
                && equalsValue(this.subElementType, other.subElementType)
                && equalsValue(this.qty, other.qty)
                && equalsValue(this.stdPrice, other.stdPrice)
                && equalsValue(this.dataType, other.dataType)
                && equalsValue(this.keycol, other.keycol)
                && equalsValue(this.keycolId, other.keycolId);
    }

    @Override
    public String toString() {
        // Prints fields up to dataType only, so keycol, keycolId and tmpAmt do not appear in the
        // text.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("materialId").append("=").append(this.materialId).append(",");
        sb.append("matVersionId").append("=").append(this.matVersionId).append(",");
        sb.append("auxptyId").append("=").append(this.auxptyId).append(",");
        sb.append("resourceId").append("=").append(this.resourceId).append(",");
        sb.append("calcbasis").append("=").append(this.calcbasis).append(",");
        sb.append("elementId").append("=").append(this.elementId).append(",");
        sb.append("subElementId").append("=").append(this.subElementId).append(",");
        sb.append("subElementType").append("=").append(this.subElementType).append(",");
        sb.append("qty").append("=").append(this.qty).append(",");
        sb.append("stdPrice").append("=").append(this.stdPrice).append(",");
        sb.append("dataType").append("=").append(this.dataType);
        sb.append("}");
        return sb.toString();
    }

    /**
     * A 31-multiplier fold starting at 1, with 0 for a null field; for example, materialId=5 gives
     * 31*1+5=36 after the first step.
     */
    private int buildHashCode() {
        int result = 1;
        result = 31 * result + (this.materialId == null ? 0 : this.materialId.hashCode());
        result = 31 * result + (this.matVersionId == null ? 0 : this.matVersionId.hashCode());
        result = 31 * result + (this.auxptyId == null ? 0 : this.auxptyId.hashCode());
        result = 31 * result + (this.resourceId == null ? 0 : this.resourceId.hashCode());
        result = 31 * result + (this.calcbasis == null ? 0 : this.calcbasis.hashCode());
        result = 31 * result + (this.elementId == null ? 0 : this.elementId.hashCode());
        result = 31 * result + (this.subElementId == null ? 0 : this.subElementId.hashCode());
        result = 31 * result + (this.subElementType == null ? 0 : this.subElementType.hashCode());
        result = 31 * result + (this.qty == null ? 0 : this.qty.hashCode());
        result = 31 * result + (this.stdPrice == null ? 0 : this.stdPrice.hashCode());
        result = 31 * result + (this.dataType == null ? 0 : this.dataType.hashCode());
        result = 31 * result + (this.keycol == null ? 0 : this.keycol.hashCode());
        result = 31 * result + (this.keycolId == null ? 0 : this.keycolId.hashCode());
        return result;
    }

    /**
     * Two nulls are equal, and null never equals a value; otherwise the first value's own equals
     * decides.
     */
    private boolean equalsValue(Object v1, Object v2) {
        if (v1 == null) {
            return v2 == null;
        } else {
            return v1.equals(v2);
        }
    }

    public BigDecimal getTmpAmt() {
        return tmpAmt;
    }

    public void setTmpAmt(BigDecimal tmpAmt) {
        this.tmpAmt = tmpAmt;
    }
}

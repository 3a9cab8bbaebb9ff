/*
 * Identifies a material standard price by material, version, auxpty, effective window, purPrice
 * flag and keycol, for use as a hash key. The constructor keeps defaults for null arguments: 0L
 * ids, "" keycol, epoch time 0 for effectDate, TimeUtils.getDeFaultExpDate() for expDate and false
 * for purPrice. equals and buildHashCode cover all eight fields through equalsValue. hashCode
 * caches its first result, so the setters must not change a key that is already stored in a hash
 * map.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

import java.util.Date;

import kd.macc.sca.algox.utils.TimeUtils;

/**
 * 物料标准价key
 *
 */
public class MatStdCostKey {

    private Long materialId = 0L;
    private Long matVersionId = 0L;
    private Long auxptyId = 0L;
    private String keycol = "";
    private Long keycolId = 0L;
    /**
     * Time 0, used when no start date is given.
     */
    private Date effectDate = new Date(0);
    /**
     * Evaluated once for each instance at construction; a null expDate argument keeps this value.
     */
    private Date expDate = TimeUtils.getDeFaultExpDate();
    private Boolean purPrice = false;

    /**
     * Lazily filled by hashCode and never reset by the setters.
     */
    private Integer hashcode;

    /**
     * Each null argument keeps its field's default, so keys built with null or with the matching
     * default compare equal, for example a null auxptyId and 0L.
     */
    public MatStdCostKey(Long materialId, Long matVersionId, Long auxptyId,
                         Date effectDate, Date expDate, Boolean purPrice,String keycol, Long keycolId) {
        if (materialId != null) {
            this.materialId = materialId;
        }
        if (matVersionId != null) {
            this.matVersionId = matVersionId;
        }
        if (auxptyId != null) {
            this.auxptyId = auxptyId;
        }
        if (effectDate != null) {
            this.effectDate = effectDate;
        }
        if (expDate != null) {
            this.expDate = expDate;
        }
        if (purPrice != null) {
            this.purPrice = purPrice;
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

    /**
     * Returns the Boolean object, which is false by default but can be null if setPurPrice(null)
     * was called.
     */
    public Boolean isPurPrice() {
        return purPrice;
    }

    public void setPurPrice(Boolean purPrice) {
        this.purPrice = purPrice;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public Date getExpDate() {
        return expDate;
    }

    public void setExpDate(Date expDate) {
        this.expDate = expDate;
    }

    @Override
    public int hashCode() {
        // Computed on the first call only; later field changes do not alter the returned value.
        if (hashcode == null) {
            hashcode = buildHashCode();
        }
        return hashcode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MatStdCostKey)) {
            return false;
        }
        MatStdCostKey other = (MatStdCostKey) obj;
        // Dates compare by Date.equals, which means exact milliseconds, so keys whose effectDate
        // differs only in time of day are different keys.
        return equalsValue(this.materialId, other.materialId)
                && equalsValue(this.matVersionId, other.matVersionId)
                && equalsValue(this.auxptyId, other.auxptyId)
                && equalsValue(this.effectDate, other.effectDate)
                && equalsValue(this.expDate, other.expDate)
                && equalsValue(this.purPrice, other.purPrice)
                && equalsValue(this.keycol, other.keycol)
                && equalsValue(this.keycolId, other.keycolId);
    }

    /**
     * Leaves out keycol and keycolId, so two keys that differ only there print identically.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("materialId").append("=").append(this.materialId).append(",");
        sb.append("matVersionId").append("=").append(this.matVersionId).append(",");
        sb.append("auxptyId").append("=").append(this.auxptyId).append(",");
        sb.append("effectDate").append("=").append(this.effectDate).append(",");
        sb.append("expDate").append("=").append(this.expDate).append(",");
        sb.append("purPrice").append("=").append(this.purPrice);
        sb.append("}");
        return sb.toString();
    }

    /**
     * A 31-multiplier fold from 1, with 0 for null; purPrice adds Boolean.hashCode, 1231 for true
     * and 1237 for false.
     */
    private int buildHashCode() {
        int result = 1;
        result = 31 * result + (this.materialId == null ? 0 : this.materialId.hashCode());
        result = 31 * result + (this.matVersionId == null ? 0 : this.matVersionId.hashCode());
        result = 31 * result + (this.auxptyId == null ? 0 : this.auxptyId.hashCode());
        result = 31 * result + (this.effectDate == null ? 0 : this.effectDate.hashCode());
        result = 31 * result + (this.expDate == null ? 0 : this.expDate.hashCode());
        result = 31 * result + (this.purPrice == null ? 0 : this.purPrice.hashCode());
        result = 31 * result + (this.keycol == null ? 0 : this.keycol.hashCode());
        result = 31 * result + (this.keycolId == null ? 0 : this.keycolId.hashCode());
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

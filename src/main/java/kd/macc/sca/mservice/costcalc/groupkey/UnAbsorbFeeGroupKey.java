/*
 * Composite key built from cost center, cost object, owning finished product, product type,
 * sub-element and source type, with value equality over all six so records can be grouped in
 * hashed maps or sets. The constructor keeps the field default (0L, "C" for productType, 0 for
 * sourceType) wherever an argument is null. The hash is built on first use and cached, and setters
 * do not clear it, so a key should not be changed after it is stored.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

public class UnAbsorbFeeGroupKey {

    private Long costCenterId = 0L;
    private Long costObjectId = 0L;
    private Long belongObjectId = 0L;//所属成品
    private String productType = "C";//产品类型
    private Long subelementId = 0L;
    private Integer sourceType = 0;//来源类型

    /**
     * Cached hash; stays null until hashCode first runs.
     */
    private Integer hashcode;

    /**
     * Null arguments keep the defaults, so a key built with a null productType equals one built
     * with "C".
     */
    public UnAbsorbFeeGroupKey(Long costCenterId,
                               Long costObjectId,
                               Long belongObjectId,
                               String productType,
                               Long subelementId,
                               Integer sourceType) {

        if (costCenterId != null){
            this.costCenterId = costCenterId;
        }
        if (costObjectId != null){
            this.costObjectId = costObjectId;
        }
        if(belongObjectId != null){
            this.belongObjectId = belongObjectId;
        }
        if (productType != null){
            this.productType = productType;
        }
        if (subelementId != null){
            this.subelementId = subelementId;
        }
        if (sourceType != null){
            this.sourceType = sourceType;
        }

    }

    public Long getCostCenterid() {
        return costCenterId;
    }

    public void setCostCenterid(Long costCenterId) {
        this.costCenterId = costCenterId;
    }

    public Long getCostObjectId() {
        return costObjectId;
    }

    public void setCostObjectId(Long costObjectId) {
        this.costObjectId = costObjectId;
    }

    /**
     * Unboxes the Long field; the setter takes a primitive, so belongObjectId cannot be set to
     * null through it.
     */
    public long getBelongObjectId() {
        return belongObjectId;
    }

    public void setBelongObjectId(long belongObjectId) {
        this.belongObjectId = belongObjectId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public Long getSubelementId() {
        return subelementId;
    }

    public void setSubelementId(Long subelementId) {
        this.subelementId = subelementId;
    }

    public Integer getSourceType() {
        return sourceType;
    }

    public void setSourceType(Integer sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    public int hashCode() {
        if (hashcode == null){
            this.hashcode = buildHashCode();
        }
        return hashcode.intValue();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UnAbsorbFeeGroupKey))
            return false;

        UnAbsorbFeeGroupKey other = (UnAbsorbFeeGroupKey) obj;
        // Compares the same six fields, in the same order, that buildHashCode combines, so equal
        // keys always get equal hashes.
        return equalsValue(this.costCenterId, other.costCenterId)
                && equalsValue(this.costObjectId, other.costObjectId)
                && equalsValue(this.belongObjectId, other.belongObjectId)
                && equalsValue(this.productType, other.productType)
                && equalsValue(this.subelementId, other.subelementId)
                && equalsValue(this.sourceType, other.sourceType);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        sb.append("costCenterId")
                .append("=").append(costCenterId)
                .append(",");

        sb.append("costObjectId")
                .append("=").append(costObjectId)
                .append(",");
        sb.append("belongObjectId")
                .append("=").append(belongObjectId)
                .append(",");
        sb.append("productType")
                .append("=").append(productType)
                .append(",");
        sb.append("subelementId")
                .append("=").append(subelementId)
                .append(",");
        // sourceType is written under the label elementType and wrapped in quotes, e.g.
        // ...,elementType='0'}.
        sb.append("elementType")
                .append("=").append("'" + sourceType + "'")
                .append("}");
        return sb.toString();
    }

    /**
     * Folds six fields with multiplier 31 from 1; null fields, which the object setters allow, add
     * 0.
     */
    private int buildHashCode(){
        int result = 1;
        result = 31 * result + (costCenterId == null ? 0 : costCenterId.hashCode());
        result = 31 * result + (costObjectId == null ? 0 : costObjectId.hashCode());
        result = 31 * result + (belongObjectId == null ? 0 : belongObjectId.hashCode());
        result = 31 * result + (productType == null ? 0 : productType.hashCode());
        result = 31 * result + (subelementId == null ? 0 : subelementId.hashCode());
        result = 31 * result + (sourceType == null ? 0 : sourceType.hashCode());
        return result;
    }

    /**
     * Two nulls match; a null against a value never does.
     */
    private boolean equalsValue(Object v1, Object v2){
        if (v1 == null){
            return v2 == null;
        } else {
            return v1.equals(v2);
        }
    }

}

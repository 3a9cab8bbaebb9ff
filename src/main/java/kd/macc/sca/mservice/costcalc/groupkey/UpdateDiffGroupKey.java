/*
 * Serves as a twelve-field composite key with value equality, so diff entries that agree on every
 * identifier fall under one entry of a hash map or set. The constructor turns each null argument
 * into the field default, 0L for ids and an empty string for the two text fields. hashCode and
 * equals read the same twelve fields in the same order, and the hash is cached on its first call.
 * Setters do not refresh that cache, so a key must be fully set before it is put into a hashed
 * collection.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

/**
 * 计算系数差异单分录汇总
 */
public class UpdateDiffGroupKey {
    /**
     * Every id defaults to 0L and each text field to the empty string, so a key built entirely
     * from nulls still has no null fields.
     */
    private Long orgId = 0L;
    private Long costAccountId = 0L;
    private Long costCenterId = 0L;
    private Long costObjectId = 0L;
    private Long elementId = 0L;
    private Long subelementId = 0L;
    private Long materialId = 0L;
    private Long matVersionId = 0L;
    private Long auxptyId = 0L;
    private Long resourceId = 0L;
    private String calcBasis = "";
    private String dataType = "";

    /**
     * Filled by hashCode on first call; null means not yet computed.
     */
    private Integer hashcode;

    /**
     * The null checks make null and the default interchangeable: a key with calcBasis null equals
     * one with calcBasis "", and orgId null equals orgId 0L.
     */
    public UpdateDiffGroupKey(Long orgId,
                              Long costAccountId,
                              Long costCenterId,
                              Long costObjectId,
                              Long elementId,
                              Long subelementId,
                              Long materialId,
                              Long matVersionId,
                              Long auxptyId,
                              Long resourceId,
                              String calcBasis,
                              String dataType
                              ) {

        if (orgId != null){
            this.orgId = orgId;
        }
        if(costAccountId != null){
            this.costAccountId = costAccountId;
        }
        if (costCenterId != null){
            this.costCenterId = costCenterId;
        }
        if (costObjectId != null){
            this.costObjectId = costObjectId;
        }
        if (elementId != null){
            this.elementId = elementId;
        }
        if (subelementId != null){
            this.subelementId = subelementId;
        }
        if (materialId != null){
            this.materialId = materialId;
        }
        if (matVersionId != null){
            this.matVersionId = matVersionId;
        }
        if (auxptyId != null){
            this.auxptyId = auxptyId;
        }
        if (resourceId != null){
            this.resourceId = resourceId;
        }
        if (calcBasis != null){
            this.calcBasis = calcBasis;
        }
        if (dataType != null){
            this.dataType = dataType;
        }

    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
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

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public String getCalcBasis() {
        return calcBasis;
    }

    public void setCalcBasis(String calcBasis) {
        this.calcBasis = calcBasis;
    }

    public Long getElementId() {
        return elementId;
    }

    public void setElementId(Long elementId) {
        this.elementId = elementId;
    }

    public Long getSubelementId() {
        return subelementId;
    }

    public void setSubelementId(Long subelementId) {
        this.subelementId = subelementId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getAuxptyId() {
        return auxptyId;
    }

    public void setAuxptyId(Long auxptyId) {
        this.auxptyId = auxptyId;
    }

    public Long getMatVersionId() {
        return matVersionId;
    }

    public void setMatVersionId(Long matVersionId) {
        this.matVersionId = matVersionId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Builds the hash only once; later calls return the stored value even if a setter has run
     * since, so fields must not change while the key sits in a hashed collection.
     */
    @Override
    public int hashCode() {
        if (hashcode == null){
            this.hashcode = buildHashCode();
        }
        return hashcode.intValue();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UpdateDiffGroupKey))
            return false;

        UpdateDiffGroupKey other = (UpdateDiffGroupKey) obj;
        // Order differs from the field declarations but matches buildHashCode, with resource and
        // calc basis ahead of element. Any single difference, e.g. dataType "A" against "B", makes
        // the keys unequal.
        return equalsValue(this.orgId, other.orgId)
                && equalsValue(this.costAccountId, other.costAccountId)
                && equalsValue(this.costCenterId, other.costCenterId)
                && equalsValue(this.costObjectId, other.costObjectId)
                && equalsValue(this.resourceId, other.resourceId)
                && equalsValue(this.calcBasis, other.calcBasis)
                && equalsValue(this.elementId, other.elementId)
                && equalsValue(this.subelementId, other.subelementId)
                && equalsValue(this.materialId, other.materialId)
                && equalsValue(this.auxptyId, other.auxptyId)
                && equalsValue(this.matVersionId, other.matVersionId)
                && equalsValue(this.dataType, other.dataType);
    }

    @Override
    public String toString() {
        // Output follows the equals order, with calcBasis and dataType quoted and no trailing
        // comma, e.g. {orgId=1,...,calcBasis='X',...,dataType='Y'}.
        StringBuilder sb = new StringBuilder("{");
        sb.append("orgId")
                .append("=").append(orgId)
                .append(",");

        sb.append("costAccountId")
                .append("=").append(costAccountId)
                .append(",");
        sb.append("costCenterId")
                .append("=").append(costCenterId)
                .append(",");
        sb.append("costObjectId")
                .append("=").append(costObjectId)
                .append(",");
        sb.append("resourceId")
                .append("=").append(resourceId)
                .append(",");
        sb.append("calcBasis")
                .append("=").append("'" + calcBasis + "'")
                .append(",");
        sb.append("elementId")
                .append("=").append(elementId)
                .append(",");
        sb.append("subelementId")
                .append("=").append(subelementId)
                .append(",");
        sb.append("materialId")
                .append("=").append(materialId)
                .append(",");
        sb.append("auxptyId")
                .append("=").append(auxptyId)
                .append(",");
        sb.append("matVersionId")
                .append("=").append(matVersionId)
                .append(",");
        sb.append("dataType")
                .append("=").append("'" + dataType + "'")
                .append("}");
        return sb.toString();
    }

    /**
     * Folds twelve fields with multiplier 31 starting from 1; for orgId 5 the first step gives
     * 31*1+5 = 36, since Long.hashCode of a small non-negative value is the value itself. Later
     * steps overflow and wrap as plain int arithmetic.
     */
    private int buildHashCode(){
        int result = 1;
        result = 31 * result + (orgId == null ? 0 : orgId.hashCode());
        result = 31 * result + (costAccountId == null ? 0 : costAccountId.hashCode());
        result = 31 * result + (costCenterId == null ? 0 : costCenterId.hashCode());
        result = 31 * result + (costObjectId == null ? 0 : costObjectId.hashCode());
        result = 31 * result + (resourceId == null ? 0 : resourceId.hashCode());
        result = 31 * result + (calcBasis == null ? 0 : calcBasis.hashCode());
        result = 31 * result + (elementId == null ? 0 : elementId.hashCode());
        result = 31 * result + (subelementId == null ? 0 : subelementId.hashCode());
        result = 31 * result + (materialId == null ? 0 : materialId.hashCode());
        result = 31 * result + (auxptyId == null ? 0 : auxptyId.hashCode());
        result = 31 * result + (matVersionId == null ? 0 : matVersionId.hashCode());
        result = 31 * result + (dataType == null ? 0 : dataType.hashCode());
        return result;
    }

    /**
     * Null-safe field comparison used by equals; two nulls match, and null against a value does
     * not.
     */
    private boolean equalsValue(Object v1, Object v2){
        if (v1 == null){
            return v2 == null;
        } else {
            return v1.equals(v2);
        }
    }

}

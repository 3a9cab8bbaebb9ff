/*
 * Serves as a value key that groups finished-material calculation rows on 18 fields, with equals
 * and hashCode covering all of them. The constructor and the three setters normalize every value
 * the same way, so keys built from query rows and from calculation result rows compare equal when
 * their dimensions match. Because setBelongCostObjectId, setProductType and setDataType change
 * fields that equals and hashCode read, a key must not be changed while it sits in a HashMap or
 * HashSet, or lookups will miss it.
 */
package kd.macc.sca.common.costcalc.groupkey;

import static kd.macc.sca.common.costcalc.CalcResultEntryRow.nvl;

import java.util.Objects;

/**
 * 完工材料计算分组键
 * <p>
 * 以组织、账簿、成本中心、成本核算对象（主产品）、归属成本核算对象、产品类别、资源、成本层级、计算基础、
 * 要素、子要素、物料、辅助属性、物料版本、数据类型、差异类型、归集维度区分一条汇总行。
 * 空值统一处理（id 为空按0，字符串为空白按空串），使来自查询结果与来自计算结果单的键可以互相匹配。
 * 键在使用过程中会被修改（数据类型、归属成本核算对象、产品类别），因此 equals/hashCode 覆盖全部字段且不缓存哈希值。
 * </p>
 */
public class MatFinalGroupKey {

    /** 核算组织 */
    private Long orgId;
    /** 成本账簿 */
    private Long costAccountId;
    /** 成本中心 */
    private Long costCenterId;
    /** 成本核算对象（主产品） */
    private Long costObjectId;
    /** 归属成本核算对象（联副产品时为联副产品） */
    private Long belongCostObjectId;
    /** 产品类别 */
    private String productType;
    /** 资源 */
    private Long resourceId;
    /** 成本层级 */
    private String costLevel;
    /** 计算基础 */
    private String calcBasis;
    /** 成本要素 */
    private Long elementId;
    /** 成本子要素 */
    private Long subElementId;
    /** 物料 */
    private Long materialId;
    /** 辅助属性 */
    private Long auxptyId;
    /** 物料版本 */
    private Long matVersionId;
    /** 数据类型 */
    private String dataType;
    /** 差异类型 */
    private String diffType;
    /** 归集维度 */
    private String keycol;
    /** 归集维度id */
    private Long keycolId;

    /**
     * Many neighbouring parameters share the type Long or String, so the compiler catches no
     * swapped argument; the order must follow this declaration.
     */
    public MatFinalGroupKey(Long orgId, Long costAccountId, Long costCenterId, Long costObjectId,
            Long belongCostObjectId, String productType, Long resourceId, String costLevel, String calcBasis,
            Long elementId, Long subElementId, Long materialId, Long auxptyId, Long matVersionId,
            String dataType, String diffType, String keycol, Long keycolId) {
        // Ids go through CalcResultEntryRow.nvl, the same normalizer ProAllocStdHelper applies to
        // its key parts.
        this.orgId = nvl(orgId);
        this.costAccountId = nvl(costAccountId);
        this.costCenterId = nvl(costCenterId);
        this.costObjectId = nvl(costObjectId);
        this.belongCostObjectId = nvl(belongCostObjectId);
        this.productType = nvlStr(productType);
        this.resourceId = nvl(resourceId);
        this.costLevel = nvlStr(costLevel);
        this.calcBasis = nvlStr(calcBasis);
        this.elementId = nvl(elementId);
        this.subElementId = nvl(subElementId);
        this.materialId = nvl(materialId);
        this.auxptyId = nvl(auxptyId);
        this.matVersionId = nvl(matVersionId);
        this.dataType = nvlStr(dataType);
        this.diffType = nvlStr(diffType);
        this.keycol = nvlStr(keycol);
        this.keycolId = nvl(keycolId);
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public Long getCostCenterid() {
        return costCenterId;
    }

    public Long getCostObjectId() {
        return costObjectId;
    }

    /**
     * Normalized as in the constructor, so a key changed here still matches one built directly
     * with the same value.
     */
    public void setBelongCostObjectId(Long belongCostObjectId) {
        this.belongCostObjectId = nvl(belongCostObjectId);
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = nvlStr(productType);
    }

    public Long getResourceId() {
        return resourceId;
    }

    public String getCostLevel() {
        return costLevel;
    }

    public String getCalcBasis() {
        return calcBasis;
    }

    public Long getElementId() {
        return elementId;
    }

    public Long getSubelementId() {
        return subElementId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public Long getAuxptyId() {
        return auxptyId;
    }

    public Long getMatVersionId() {
        return matVersionId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = nvlStr(dataType);
    }

    public String getDiffType() {
        return diffType;
    }

    public String getKeycol() {
        return keycol;
    }

    public Long getKeycolId() {
        return keycolId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing classes instead of using instanceof means an instance of a subclass never
        // equals an instance of this class.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MatFinalGroupKey other = (MatFinalGroupKey) obj;
        // Every field takes part, including those the setters change; two keys differing only in
        // dataType are different groups.
        return Objects.equals(orgId, other.orgId) &&
                Objects.equals(costAccountId, other.costAccountId) &&
                Objects.equals(costCenterId, other.costCenterId) &&
                Objects.equals(costObjectId, other.costObjectId) &&
                Objects.equals(belongCostObjectId, other.belongCostObjectId) &&
                Objects.equals(productType, other.productType) &&
                Objects.equals(resourceId, other.resourceId) &&
                Objects.equals(costLevel, other.costLevel) &&
                Objects.equals(calcBasis, other.calcBasis) &&
                Objects.equals(elementId, other.elementId) &&
                Objects.equals(subElementId, other.subElementId) &&
                Objects.equals(materialId, other.materialId) &&
                Objects.equals(auxptyId, other.auxptyId) &&
                Objects.equals(matVersionId, other.matVersionId) &&
                Objects.equals(dataType, other.dataType) &&
                Objects.equals(diffType, other.diffType) &&
                Objects.equals(keycol, other.keycol) &&
                Objects.equals(keycolId, other.keycolId);
    }

    @Override
    public int hashCode() {
        // Recomputed on each call from the same 18 fields as equals, so it follows setter changes;
        // a key changed after insertion still sits in the bucket for its old hash.
        return Objects.hash(orgId, costAccountId, costCenterId, costObjectId, belongCostObjectId, productType, resourceId, costLevel, calcBasis, elementId, subElementId, materialId, auxptyId, matVersionId, dataType, diffType, keycol, keycolId);
    }

    private static String nvlStr(String value) {
        // Only blank values are replaced; others are kept untrimmed, so null, "" and "  " all
        // become "" while "A " stays "A " and does not equal "A".
        return value == null || value.trim().isEmpty() ? "" : value;
    }
}

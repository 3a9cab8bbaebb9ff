/*
 * Sums the production quantities of one cost object across several add calls, with start, planned
 * and finished quantities each starting at zero and a null input counted as zero. The weight has
 * no default and stays null until setWeight is called.
 */
package kd.macc.sca.common.costcalc;

import static kd.macc.sca.common.costcalc.CalcResultEntryRow.nvl;

import java.math.BigDecimal;

/**
 * 成本核算对象的产量信息（主产品及其联副产品组内的一个成本对象）
 * <p>
 * 期初在产数量 + 本期投入数量 - 本期完工数量 = 期末在产数量；
 * 联产品按权重分摊完工与期末在产。数量默认为0，累加时空值按0处理。
 * </p>
 */
public class CalcResultObjectInfo {

    /** 成本核算对象 */
    private Long costObjectId;
    /** 产品类别：C 主产品，A 联产品，B 副产品 */
    private String productType;
    /** 期初在产数量 */
    private BigDecimal startQty = BigDecimal.ZERO;
    /** 本期投入（计划产出）数量 */
    private BigDecimal planQty = BigDecimal.ZERO;
    /** 本期完工数量 */
    private BigDecimal finishQty = BigDecimal.ZERO;
    /** 联产品分摊权重 */
    private BigDecimal weight;

    public Long getCostObjectId() {
        return costObjectId;
    }

    public void setCostObjectId(Long costObjectId) {
        this.costObjectId = costObjectId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public BigDecimal getStartQty() {
        return startQty;
    }

    /**
     * 累加期初在产数量
     */
    public void addStartQty(BigDecimal qty) {
        // Adding 10, then null, then 5 leaves startQty at 15, because the null counts as zero
        // before the sum.
        this.startQty = this.startQty.add(nvl(qty));
    }

    public BigDecimal getPlanQty() {
        return planQty;
    }

    /**
     * 累加本期投入数量
     */
    public void addPlanQty(BigDecimal qty) {
        this.planQty = this.planQty.add(nvl(qty));
    }

    public BigDecimal getFinishQty() {
        return finishQty;
    }

    /**
     * 累加本期完工数量
     */
    public void addFinishQty(BigDecimal qty) {
        this.finishQty = this.finishQty.add(nvl(qty));
    }

    public BigDecimal getWeight() {
        // This returns null when no weight has been set, unlike the quantity getters, which start
        // at zero.
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }
}

/*
 * Holds a standard price for one material, type, element and sub-element within an effective
 * window. It is a value object whose equality covers every field, including the price and both
 * dates. Null constructor arguments keep defaults: 0L ids, type 1, BigDecimal.ZERO price, epoch
 * start and the TimeUtils.getDeFaultExpDate() end. hashCode is computed on first call and cached,
 * so the setters must not be used once an instance sits in a hash-based collection.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

import java.math.BigDecimal;
import java.util.Date;

import kd.macc.sca.algox.utils.TimeUtils;

/**
 * 委外加工标准价格
 *
 */
public class OutSourcePrice {
    private Long material = 0L;
    /**
     * Defaults to 1 when the constructor receives null.
     */
    private Integer type = 1;
    private Long element = 0L;
    private Long subElement = 0L;
    /**
     * Compared with BigDecimal.equals, so 10.5 and 10.50 make unequal prices.
     */
    private BigDecimal price = BigDecimal.ZERO;
    private Date effectDate = new Date(0);
    /**
     * Evaluated for each instance at construction and kept when the expDate argument is null.
     */
    private Date expDate = TimeUtils.getDeFaultExpDate();

    private Integer hashcode;

    /**
     * Each argument replaces its default only when it is non-null.
     */
    public OutSourcePrice(Long material, Integer type, Long element, Long subElement,
                      BigDecimal price , Date effectDate, Date expDate) {
        if (material != null) {
            this.material = material;
        }
        if (type != null) {
            this.type = type;
        }
        if (element != null) {
            this.element = element;
        }
        if (subElement != null) {
            this.subElement = subElement;
        }
        if (price != null) {
            this.price = price;
        }
        if (effectDate != null) {
            this.effectDate = effectDate;
        }
        if (expDate != null) {
            this.expDate = expDate;
        }
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getElement() {
        return element;
    }

    public void setElement(Long element) {
        this.element = element;
    }

    public Long getSubElement() {
        return subElement;
    }

    public BigDecimal getPrice() {
        return price;
    }

    /**
     * The price takes part in equals and hashCode, so changing it after hashing leaves the cached
     * hash on the old value.
     */
    public void setPrice(BigDecimal amount) {
        this.price = amount;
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
        // Computed on the first call only.
        if (hashcode == null) {
            hashcode = buildHashCode();
        }
        return hashcode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OutSourcePrice)) {
            return false;
        }
        OutSourcePrice other = (OutSourcePrice) obj;
        // Because price and both dates are included, two prices for the same material and element
        // that differ in amount or window are separate entries.
        return equalsValue(this.material, other.material)
                && equalsValue(this.type, other.type)
                && equalsValue(this.element, other.element)
                && equalsValue(this.subElement, other.subElement)
                && equalsValue(this.price, other.price)
                && equalsValue(this.effectDate, other.effectDate)
                && equalsValue(this.expDate, other.expDate);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("material").append("=").append(this.material).append(",");
        sb.append("type").append("=").append(this.type).append(",");
        sb.append("element").append("=").append(this.element).append(",");
        sb.append("subelement").append("=").append(this.subElement).append(",");
        sb.append("price").append("=").append(this.price).append(",");
        sb.append("effectDate").append("=").append(this.effectDate).append(",");
        sb.append("expDate").append("=").append(this.expDate).append(",");
        sb.append("}");
        return sb.toString();
    }

    /**
     * A 31-multiplier fold from 1, with 0 for null, over the same seven fields that equals
     * compares.
     */
    private int buildHashCode() {
        int result = 1;
        result = 31 * result + (this.material == null ? 0 : this.material.hashCode());
        result = 31 * result + (this.type == null ? 0 : this.type.hashCode());
        result = 31 * result + (this.element == null ? 0 : this.element.hashCode());
        result = 31 * result + (this.subElement == null ? 0 : this.subElement.hashCode());
        result = 31 * result + (this.price == null ? 0 : this.price.hashCode());
        result = 31 * result + (this.effectDate == null ? 0 : this.effectDate.hashCode());
        result = 31 * result + (this.expDate == null ? 0 : this.expDate.hashCode());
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

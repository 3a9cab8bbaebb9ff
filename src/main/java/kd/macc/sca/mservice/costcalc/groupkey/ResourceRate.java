/*
 * Holds one allocation rate row for a resource and cost element, with its price and validity
 * window, and acts as a value key in hashed collections. The constructor swaps each null argument
 * for a fixed default, so a newly built instance has no null fields. equals and the cached hash
 * cover all nine fields, while equalsResource matches on just the five identifying ones.
 * sortByEffectDate returns a copy of a collection ordered with the latest effective date first.
 * Setters write straight to the fields and do not reset the cached hash, so an instance should be
 * left unchanged once it is placed in a hash set or map.
 */
package kd.macc.sca.mservice.costcalc.groupkey;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.macc.sca.algox.utils.TimeUtils;

/**
 * 资源分摊费率
 */
public class ResourceRate {
    /**
     * 资源
     */
    private Long resource = 0L;
    /**
     * 资源类别
     */
    private Integer type = 1;
    /**
     * 费用要素
     */
    private Long element = 0L;
    /**
     * 费用子要素
     */
    private Long subelement = 0L;
    /**
     * 计价基础
     */
    private String calcbasis = "";
    /**
     * 资源计量单位
     */
    private String resourceunit = "";
    /**
     * 费用费率金额
     */
    private BigDecimal price = BigDecimal.ZERO;
    /**
     * 费率生效日期
     */
    private Date effectDate =  new Date(0);
    /**
     * 费率失效日期
     */
    private Date expDate =  TimeUtils.getDeFaultExpDate();

    /**
     * Hash value stored by hashCode on its first call; it stays null until then and nothing else
     * clears it.
     */
    private Integer hashcode;

    /**
     * Each null argument leaves the field default in place, e.g. a null price stays
     * BigDecimal.ZERO and a null effectDate stays the epoch Date(0), so a rate built from nulls
     * equals one built from those defaults.
     */
    public ResourceRate(Long resource, Integer type, Long element, Long subelement, String calcbasis, String resourceunit,
                        BigDecimal price, Date effectDate, Date expDate){
        if (resource != null){
            this.resource = resource;
        }
        if (type != null){
            this.type = type;
        }
        if (element != null){
            this.element = element;
        }
        if (subelement != null){
            this.subelement = subelement;
        }
        if (calcbasis != null){
            this.calcbasis = calcbasis;
        }
        if (resourceunit != null){
            this.resourceunit = resourceunit;
        }
        if (price != null){
            this.price = price;
        }
        if (effectDate != null){
            this.effectDate = effectDate;
        }
        if (expDate != null){
            this.expDate = expDate;
        }

    }

    public Long getResource() {
        return resource;
    }

    public void setResource(Long resource) {
        this.resource = resource;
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

    public Long getSubelement() {
        return subelement;
    }

    public void setSubelement(Long subelement) {
        this.subelement = subelement;
    }

    public String getCalcbasis() {
        return calcbasis;
    }

    public void setCalcbasis(String calcbasis) {
        this.calcbasis = calcbasis;
    }

    public String getResourceunit() {
        return resourceunit;
    }

    public void setResourceunit(String resourceunit) {
        this.resourceunit = resourceunit;
    }

    public BigDecimal getPrice() {
        return price;
    }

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

    /**
     * Computes the hash once and returns the stored value on later calls, even if fields have been
     * set since.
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
        if (!(obj instanceof ResourceRate))
            return false;

        ResourceRate other = (ResourceRate) obj;
        // Fields are compared in the same order buildHashCode mixes them. price uses
        // BigDecimal.equals, which counts scale, so 1.0 and 1.00 are not equal here.
        return equalsValue(this.resource, other.resource)
                && equalsValue(this.type, other.type)
                && equalsValue(this.element, other.element)
                && equalsValue(this.subelement, other.subelement)
                && equalsValue(this.calcbasis, other.calcbasis)
                && equalsValue(this.resourceunit, other.resourceunit)
                && equalsValue(this.price, other.price)
                && equalsValue(this.effectDate, other.effectDate)
                && equalsValue(this.expDate, other.expDate);
    }

    /**
     * 不对资源计量单位、生效日期、失效日期、费率金额做判断
     */
    public boolean equalsResource(Object obj) {
        if (!(obj instanceof ResourceRate))
            return false;

        ResourceRate other = (ResourceRate) obj;
        // Returns true for two rates that differ only in unit, price or validity window, e.g. the
        // same resource priced at 10 and at 12 over different periods, where equals returns false.
        return equalsValue(this.resource, other.resource)
                && equalsValue(this.type, other.type)
                && equalsValue(this.element, other.element)
                && equalsValue(this.subelement, other.subelement)
                && equalsValue(this.calcbasis, other.calcbasis);
    }

    /**
     * 按生效日期倒排
     */
    public static List<ResourceRate> sortByEffectDate(Collection<ResourceRate> resSet) {
        // Copies into a new list, so the caller's collection keeps its own order.
        List<ResourceRate> resList = new ArrayList<ResourceRate>(resSet);

        // Descending by effectDate millis: times 100, 300, 200 come back as 300, 200, 100. Equal
        // times return 0 and List.sort is stable, so ties keep the collection's iteration order. A
        // null effectDate, possible only through setEffectDate, throws NullPointerException here.
        resList.sort(new Comparator<ResourceRate>() {
            @Override
            public int compare(ResourceRate o1, ResourceRate o2) {
                if (o1.getEffectDate().getTime() > o2.getEffectDate().getTime()){
                    return -1;
                } else if(o1.getEffectDate().getTime() < o2.getEffectDate().getTime()){
                    return 1;
                } else {
                    return 0;
                }
            };
        });
        return resList;
    }

    @Override
    public String toString() {
        // Output reads like {resource=1,type=1,...,calcbasis='X',...,expDate=...,} with only
        // calcbasis in quotes and a comma left before the closing brace.
        StringBuilder sb = new StringBuilder("{");
        sb.append("resource")
                .append("=").append(resource)
                .append(",");

        sb.append("type")
                .append("=").append(type)
                .append(",");

        sb.append("element")
                .append("=").append(element)
                .append(",");
        sb.append("subelement")
                .append("=").append(subelement)
                .append(",");
        sb.append("calcbasis")
                .append("=").append("'" + calcbasis + "'")
                .append(",");
        sb.append("resourceunit")
                .append("=").append(resourceunit)
                .append(",");
        sb.append("price")
                .append("=").append(price)
                .append(",");
        sb.append("effectDate")
                .append("=").append(effectDate)
                .append(",");
        sb.append("expDate")
                .append("=").append(expDate)
                .append(",");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Folds all nine fields with multiplier 31 starting from 1; the null checks are needed because
     * setters can store null, which adds 0.
     */
    private int buildHashCode(){
        int result = 1;
        result = 31 * result + (resource == null ? 0 : resource.hashCode());
        result = 31 * result + (type == null ? 0 : type.hashCode());
        result = 31 * result + (element == null ? 0 : element.hashCode());
        result = 31 * result + (subelement == null ? 0 : subelement.hashCode());
        result = 31 * result + (calcbasis == null ? 0 : calcbasis.hashCode());
        result = 31 * result + (resourceunit == null ? 0 : resourceunit.hashCode());
        result = 31 * result + (price == null ? 0 : price.hashCode());
        result = 31 * result + (effectDate == null ? 0 : effectDate.hashCode());
        result = 31 * result + (expDate == null ? 0 : expDate.hashCode());
        return result;
    }

    /**
     * Null-safe comparison: two nulls are equal, and null against a value is not.
     */
    private boolean equalsValue(Object v1, Object v2){
        if (v1 == null){
            return v2 == null;
        } else {
            return v1.equals(v2);
        }
    }

}

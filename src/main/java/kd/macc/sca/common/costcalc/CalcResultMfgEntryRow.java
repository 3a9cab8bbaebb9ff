/*
 * Holds one unabsorbed manufacturing-fee line in memory: the cost object and element keys, six
 * quantity and amount pairs, and a log of where each value came from. Set and add methods both
 * pass their input through nvl, so the numeric fields start at zero and several partial rows can
 * be summed into one by repeated add calls. Source records build up in a TaskValInfoLog that
 * belongs to the row, and they become a string only when getMfgSourceInfo is called.
 */
package kd.macc.sca.common.costcalc;

import static kd.macc.sca.common.costcalc.CalcResultEntryRow.nvl;

import java.math.BigDecimal;

/**
 * 制费未吸收分录行（内存对象）
 * <p>
 * 对应计算结果单（sca_calcresult）的分录 unabsorbentry（表 t_sca_unabsorbentry），
 * 由计算动作以SQL批量写入，不经过ORM保存；也用作汇总计算时的累加器。
 * 数量、金额默认为0，累加（add…）与设置时空值按0处理；
 * 取数来源（addTaskValInfo 等）序列化后写入来源信息字段 fsourceinfo。
 * </p>
 */
public class CalcResultMfgEntryRow {

    /** 分录id（fentryid） */
    private Long entryId;
    /** 计算结果单表头id（fid） */
    private Long id;
    /** 分录行号 */
    private int seq;
    /** 归属成本核算对象（mfgobj） */
    private Long costObjectId = 0L;
    /** 成本要素 */
    private Long mfgElement = 0L;
    /** 成本子要素 */
    private Long mfgSubElement = 0L;
    /** 类型：1 子要素明细，5 产品汇总 */
    private String type;
    /** 产品类别：C 主产品，A 联产品，B 副产品 */
    private String productType;
    /** 期初数量 */
    private BigDecimal mfgPdStartQty = BigDecimal.ZERO;
    /** 期初金额 */
    private BigDecimal mfgPdStartAmt = BigDecimal.ZERO;
    /** 本期数量 */
    private BigDecimal mfgPdCurrQty = BigDecimal.ZERO;
    /** 本期金额 */
    private BigDecimal mfgPdCurrAmt = BigDecimal.ZERO;
    /** 期末在产数量 */
    private BigDecimal mfgPdEndQty = BigDecimal.ZERO;
    /** 期末在产金额 */
    private BigDecimal mfgPdEndAmt = BigDecimal.ZERO;
    /** 本期转完工数量 */
    private BigDecimal mfgPdDiffQty = BigDecimal.ZERO;
    /** 本期转完工金额 */
    private BigDecimal mfgPdDiffAmt = BigDecimal.ZERO;
    /** 累计差异数量 */
    private BigDecimal mfgTotalDiffQty = BigDecimal.ZERO;
    /** 累计差异金额 */
    private BigDecimal mfgTotalDiffAmt = BigDecimal.ZERO;
    /** 上期累计差异数量（不保存） */
    private BigDecimal mfgPreTotalDiffQty = BigDecimal.ZERO;
    /** 上期累计差异金额（不保存） */
    private BigDecimal mfgPreTotalDiffAmt = BigDecimal.ZERO;
    /** 取数来源记录 */
    private final TaskValInfoLog taskValInfos = new TaskValInfoLog();

    /**
     * 分录id，由 {@link CalcResultHeader#addMfgFeeEntry(String)} 分配
     */
    public Long getEntryId() {
        // This returns null until setEntryId is called, because the field has no initial value;
        // getId behaves the same way.
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    /**
     * 所属计算结果单表头id，由 {@link CalcResultHeader#addMfgFeeEntry(String)} 设置
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * seq is a primitive int, so a row whose seq was never set reports 0 rather than null.
     */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getCostObjectId() {
        return costObjectId;
    }

    /**
     * 设置归属成本核算对象（mfgobj），为空时按0处理
     */
    public void setCostObjectId(Long costObjectId) {
        // costObjectId, mfgElement and mfgSubElement all start at 0L and are set through nvl, so
        // these three keys hold a value even when the caller passes null.
        this.costObjectId = nvl(costObjectId);
    }

    public Long getMfgElement() {
        return mfgElement;
    }

    /**
     * 设置成本要素，为空时按0处理
     */
    public void setMfgElement(Long mfgElement) {
        this.mfgElement = nvl(mfgElement);
    }

    public Long getMfgSubElement() {
        return mfgSubElement;
    }

    /**
     * 设置成本子要素，为空时按0处理
     */
    public void setMfgSubElement(Long mfgSubElement) {
        this.mfgSubElement = nvl(mfgSubElement);
    }

    public String getType() {
        // type and productType are stored exactly as given and have no default, so a row that
        // never had them set returns null here.
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public BigDecimal getMfgPdStartQty() {
        // The start and current quantities have set methods but no add method, so when rows are
        // summed only the matching amounts accumulate; the quantity has to be set directly.
        return mfgPdStartQty;
    }

    /**
     * 设置期初数量，为空时按0处理
     */
    public void setMfgPdStartQty(BigDecimal mfgPdStartQty) {
        this.mfgPdStartQty = nvl(mfgPdStartQty);
    }

    public BigDecimal getMfgPdStartAmt() {
        return mfgPdStartAmt;
    }

    /**
     * 设置期初金额，为空时按0处理
     */
    public void setMfgPdStartAmt(BigDecimal mfgPdStartAmt) {
        this.mfgPdStartAmt = nvl(mfgPdStartAmt);
    }

    /**
     * 累加期初金额，为空时按0处理
     */
    public void addMfgPdStartAmt(BigDecimal mfgPdStartAmt) {
        // BigDecimal.add keeps the larger scale of the two operands, so 12.50 plus 3 gives 15.50,
        // and the stored scale can grow as more rows are summed.
        this.mfgPdStartAmt = this.mfgPdStartAmt.add(nvl(mfgPdStartAmt));
    }

    public BigDecimal getMfgPdCurrQty() {
        return mfgPdCurrQty;
    }

    /**
     * 设置本期数量，为空时按0处理
     */
    public void setMfgPdCurrQty(BigDecimal mfgPdCurrQty) {
        this.mfgPdCurrQty = nvl(mfgPdCurrQty);
    }

    public BigDecimal getMfgPdCurrAmt() {
        return mfgPdCurrAmt;
    }

    /**
     * 设置本期金额，为空时按0处理
     */
    public void setMfgPdCurrAmt(BigDecimal mfgPdCurrAmt) {
        this.mfgPdCurrAmt = nvl(mfgPdCurrAmt);
    }

    /**
     * 累加本期金额，为空时按0处理
     */
    public void addMfgPdCurrAmt(BigDecimal mfgPdCurrAmt) {
        this.mfgPdCurrAmt = this.mfgPdCurrAmt.add(nvl(mfgPdCurrAmt));
    }

    public BigDecimal getMfgPdEndQty() {
        return mfgPdEndQty;
    }

    /**
     * 设置期末在产数量，为空时按0处理
     */
    public void setMfgPdEndQty(BigDecimal mfgPdEndQty) {
        this.mfgPdEndQty = nvl(mfgPdEndQty);
    }

    /**
     * 累加期末在产数量，为空时按0处理
     */
    public void addMfgPdEndQty(BigDecimal mfgPdEndQty) {
        this.mfgPdEndQty = this.mfgPdEndQty.add(nvl(mfgPdEndQty));
    }

    public BigDecimal getMfgPdEndAmt() {
        return mfgPdEndAmt;
    }

    /**
     * 设置期末在产金额，为空时按0处理
     */
    public void setMfgPdEndAmt(BigDecimal mfgPdEndAmt) {
        this.mfgPdEndAmt = nvl(mfgPdEndAmt);
    }

    /**
     * 累加期末在产金额，为空时按0处理
     */
    public void addMfgPdEndAmt(BigDecimal mfgPdEndAmt) {
        this.mfgPdEndAmt = this.mfgPdEndAmt.add(nvl(mfgPdEndAmt));
    }

    public BigDecimal getMfgPdDiffQty() {
        return mfgPdDiffQty;
    }

    /**
     * 设置本期转完工数量，为空时按0处理
     */
    public void setMfgPdDiffQty(BigDecimal mfgPdDiffQty) {
        this.mfgPdDiffQty = nvl(mfgPdDiffQty);
    }

    /**
     * 累加本期转完工数量，为空时按0处理
     */
    public void addMfgPdDiffQty(BigDecimal mfgPdDiffQty) {
        // Starting from zero, add(4), then add(null), then add(1.5) leaves 5.5, because the null
        // is counted as zero before the sum.
        this.mfgPdDiffQty = this.mfgPdDiffQty.add(nvl(mfgPdDiffQty));
    }

    public BigDecimal getMfgPdDiffAmt() {
        return mfgPdDiffAmt;
    }

    /**
     * 设置本期转完工金额，为空时按0处理
     */
    public void setMfgPdDiffAmt(BigDecimal mfgPdDiffAmt) {
        this.mfgPdDiffAmt = nvl(mfgPdDiffAmt);
    }

    /**
     * 累加本期转完工金额，为空时按0处理
     */
    public void addMfgPdDiffAmt(BigDecimal mfgPdDiffAmt) {
        this.mfgPdDiffAmt = this.mfgPdDiffAmt.add(nvl(mfgPdDiffAmt));
    }

    public BigDecimal getMfgTotalDiffQty() {
        return mfgTotalDiffQty;
    }

    /**
     * 设置累计差异数量，为空时按0处理
     */
    public void setMfgTotalDiffQty(BigDecimal mfgTotalDiffQty) {
        this.mfgTotalDiffQty = nvl(mfgTotalDiffQty);
    }

    /**
     * 累加累计差异数量，为空时按0处理
     */
    public void addMfgTotalDiffQty(BigDecimal mfgTotalDiffQty) {
        this.mfgTotalDiffQty = this.mfgTotalDiffQty.add(nvl(mfgTotalDiffQty));
    }

    public BigDecimal getMfgTotalDiffAmt() {
        return mfgTotalDiffAmt;
    }

    /**
     * 设置累计差异金额，为空时按0处理
     */
    public void setMfgTotalDiffAmt(BigDecimal mfgTotalDiffAmt) {
        this.mfgTotalDiffAmt = nvl(mfgTotalDiffAmt);
    }

    /**
     * 累加累计差异金额，为空时按0处理
     */
    public void addMfgTotalDiffAmt(BigDecimal mfgTotalDiffAmt) {
        this.mfgTotalDiffAmt = this.mfgTotalDiffAmt.add(nvl(mfgTotalDiffAmt));
    }

    /**
     * The pre-period totals have set methods only, so a summed row keeps the last value set here
     * rather than a running total.
     */
    public BigDecimal getMfgPreTotalDiffQty() {
        return mfgPreTotalDiffQty;
    }

    /**
     * 设置上期累计差异数量（不保存），为空时按0处理
     */
    public void setMfgPreTotalDiffQty(BigDecimal mfgPreTotalDiffQty) {
        this.mfgPreTotalDiffQty = nvl(mfgPreTotalDiffQty);
    }

    public BigDecimal getMfgPreTotalDiffAmt() {
        return mfgPreTotalDiffAmt;
    }

    /**
     * 设置上期累计差异金额（不保存），为空时按0处理
     */
    public void setMfgPreTotalDiffAmt(BigDecimal mfgPreTotalDiffAmt) {
        this.mfgPreTotalDiffAmt = nvl(mfgPreTotalDiffAmt);
    }

    /**
     * 记录一条取数来源：目标属性 targetProp 从来源单据（或公式）取得值 value
     *
     * @param srcEntity         来源实体；本行计算时为 this
     * @param srcBillId         来源单据id
     * @param srcFieldOrFormula 来源字段或计算公式
     * @param targetProp        目标属性，如 PdCurrAmt
     * @param value             值
     */
    public void addTaskValInfo(String srcEntity, String srcBillId, String srcFieldOrFormula, String targetProp,
            BigDecimal value) {
        // Each call appends one record to this row's own log and leaves every amount field
        // unchanged, so the matching set or add call for the value must still be made separately.
        taskValInfos.add(srcEntity, srcBillId, srcFieldOrFormula, targetProp, value);
    }

    /**
     * 复制来源行中目标属性为 targetProp 的取数来源；targetProp 为空时复制全部
     */
    public void addAllTaskValInfos(CalcResultMfgEntryRow src, String targetProp) {
        // A null source is skipped so callers can pass a row that may be absent; only source
        // records are copied, and the numeric fields of both rows stay as they are.
        if (src == null) {
            return;
        }
        taskValInfos.addAll(src.taskValInfos, targetProp);
    }

    /**
     * 取数来源信息（JSON数组），写入来源信息字段
     */
    public String getMfgSourceInfo() {
        // The string is rebuilt from the log on every call, so it shows only the records added so
        // far; read it after all addTaskValInfo and addAllTaskValInfos calls for this row.
        return taskValInfos.toSourceInfo();
    }
}

/*
 * Holds one calc-result entry row in memory: dimension ids, type codes, quantity and amount pairs
 * for each stage, a per-collection-dimension quantity map and a log of where each value came from.
 * Id fields default to 0 and numeric fields to zero, and every Long or BigDecimal setter and add
 * method turns null into zero through nvl, so those getters never return null. The String type
 * codes have no default and stay null until set. The add methods let a row act as an accumulator,
 * unionKeyColVal merges dimension quantities, and the task-value methods copy, clear or serialize
 * source records.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 计算结果分录行（内存对象）
 * <p>
 * 对应计算结果单（sca_calcresult）的分录 entryentity（表 t_sca_calcresultentry），
 * 由计算动作以SQL批量写入，不经过ORM保存；也用作汇总计算时的累加器。
 * 数量、金额默认为0，累加（add…）与设置时空值按0处理；
 * 归集维度数量（keycolValMap）写入子分录 t_sca_calcresultsubentry；
 * 取数来源（addTaskValInfo 等）序列化后写入来源信息字段 fsourceinfo。
 * </p>
 */
public class CalcResultEntryRow {

    /** 分录id（fentryid） */
    private Long entryId;
    /** 计算结果单表头id（fid） */
    private Long id;
    /** 分录行号 */
    private int seq;
    /** 要素 */
    private Long element = 0L;
    /** 子要素 */
    private Long subElement = 0L;
    /** 资源 */
    private Long resource = 0L;
    /** 归属成本核算对象 */
    private Long costObject = 0L;
    /** 物料 */
    private Long material = 0L;
    /** 辅助属性 */
    private Long auxpty = 0L;
    /** 物料版本 */
    private Long matVersion = 0L;
    /** 归集维度id */
    private Long keycolId = 0L;
    /** 数据类型：1 综合项，2 分项，3 制费，98/99 合计行；为空时不保存 */
    private String dataType;
    /** 计算类型：1 期末材料，2 期末制费，3 完工材料，4 完工制费，5 合计行 */
    private String calType;
    /** 差异类型：1 材料差异，2 制费差异，3 成本更新差异 */
    private String diffType;
    /** 计算基础 */
    private String calcbasis;
    /** 成本层级 */
    private String costLevel;
    /** 产品类别：C 主产品，A 联产品，B 副产品 */
    private String productType;
    /** 归集维度 */
    private String keycol;
    /** 期初数量 */
    private BigDecimal pdStartQty = BigDecimal.ZERO;
    /** 期初金额 */
    private BigDecimal pdStartAmount = BigDecimal.ZERO;
    /** 本期投入数量 */
    private BigDecimal pdCurrQty = BigDecimal.ZERO;
    /** 本期投入金额 */
    private BigDecimal pdCurrAmount = BigDecimal.ZERO;
    /** 本期完工数量 */
    private BigDecimal pdCompQty = BigDecimal.ZERO;
    /** 本期完工金额 */
    private BigDecimal pdCompAmount = BigDecimal.ZERO;
    /** 期末在产数量 */
    private BigDecimal pdEndQty = BigDecimal.ZERO;
    /** 期末在产金额 */
    private BigDecimal pdEndAmount = BigDecimal.ZERO;
    /** 累计完工数量 */
    private BigDecimal totalQty = BigDecimal.ZERO;
    /** 累计完工金额 */
    private BigDecimal totalAmount = BigDecimal.ZERO;
    /** 累计标准数量 */
    private BigDecimal stdQty = BigDecimal.ZERO;
    /** 累计标准金额 */
    private BigDecimal stdAmount = BigDecimal.ZERO;
    /** 差异数量 */
    private BigDecimal diffQty = BigDecimal.ZERO;
    /** 差异金额 */
    private BigDecimal diffAmount = BigDecimal.ZERO;
    /** 成本更新差异数量 */
    private BigDecimal costUpdateDiffQty = BigDecimal.ZERO;
    /** 成本更新差异金额 */
    private BigDecimal costUpdateDiffAmount = BigDecimal.ZERO;

    /** 归集维度id -> 数量（子分录），默认为空 */
    private Map<Long, BigDecimal> keycolValMap;
    /** 取数来源记录 */
    private final TaskValInfoLog taskValInfos = new TaskValInfoLog();

    /**
     * 分录id，由 {@link CalcResultHeader#addNew()} 分配
     */
    public Long getEntryId() {
        // Unlike the dimension ids, the entry id and header id have no default and stay null until
        // addNew or a caller sets them.
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    /**
     * 所属计算结果单表头id，由 {@link CalcResultHeader#addNew()} 设置
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * A primitive int, so it reads 0 until a row number is assigned.
     */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getElement() {
        return element;
    }

    /**
     * 设置要素，为空时按0处理
     */
    public void setElement(Long element) {
        // Storing 0 instead of null means rows can be compared or grouped by element without null
        // checks, with 0 standing for no element.
        this.element = nvl(element);
    }

    public Long getSubElement() {
        return subElement;
    }

    /**
     * 设置子要素，为空时按0处理
     */
    public void setSubElement(Long subElement) {
        this.subElement = nvl(subElement);
    }

    public Long getResource() {
        return resource;
    }

    /**
     * 设置资源，为空时按0处理
     */
    public void setResource(Long resource) {
        this.resource = nvl(resource);
    }

    public Long getCostObject() {
        return costObject;
    }

    /**
     * 设置归属成本核算对象，为空时按0处理
     */
    public void setCostObject(Long costObject) {
        // As with the other ids, a null cost object is stored as 0, so a row without an owner
        // reads 0, not null.
        this.costObject = nvl(costObject);
    }

    public Long getMaterial() {
        return material;
    }

    /**
     * 设置物料，为空时按0处理
     */
    public void setMaterial(Long material) {
        this.material = nvl(material);
    }

    public Long getAuxpty() {
        return auxpty;
    }

    /**
     * 设置辅助属性，为空时按0处理
     */
    public void setAuxpty(Long auxpty) {
        this.auxpty = nvl(auxpty);
    }

    public Long getMatVersion() {
        return matVersion;
    }

    /**
     * 设置物料版本，为空时按0处理
     */
    public void setMatVersion(Long matVersion) {
        this.matVersion = nvl(matVersion);
    }

    public Long getKeycolId() {
        return keycolId;
    }

    /**
     * 设置归集维度id，为空时按0处理
     */
    public void setKeycolId(Long keycolId) {
        this.keycolId = nvl(keycolId);
    }

    /**
     * May be null. Per the field doc, a row whose data type is empty is not saved.
     */
    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        // No nvl here: a null data type is stored as null, which keeps the row out of the save.
        this.dataType = dataType;
    }

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public String getDiffType() {
        return diffType;
    }

    public void setDiffType(String diffType) {
        this.diffType = diffType;
    }

    public String getCalcbasis() {
        return calcbasis;
    }

    public void setCalcbasis(String calcbasis) {
        this.calcbasis = calcbasis;
    }

    public String getCostLevel() {
        return costLevel;
    }

    public void setCostLevel(String costLevel) {
        this.costLevel = costLevel;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getKeycol() {
        return keycol;
    }

    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }

    public BigDecimal getPdStartQty() {
        return pdStartQty;
    }

    /**
     * 设置期初数量，为空时按0处理
     */
    public void setPdStartQty(BigDecimal pdStartQty) {
        // Replaces the value rather than adding to it, so any amount accumulated earlier is lost.
        this.pdStartQty = nvl(pdStartQty);
    }

    /**
     * 累加期初数量，为空时按0处理
     */
    public void addPdStartQty(BigDecimal pdStartQty) {
        // BigDecimal is immutable, so add returns a new value that must be assigned back, and a
        // value fetched earlier through the getter does not change. For example, 5 plus add(3)
        // plus add(null) ends at 8.
        this.pdStartQty = this.pdStartQty.add(nvl(pdStartQty));
    }

    public BigDecimal getPdStartAmount() {
        return pdStartAmount;
    }

    /**
     * 设置期初金额，为空时按0处理
     */
    public void setPdStartAmount(BigDecimal pdStartAmount) {
        this.pdStartAmount = nvl(pdStartAmount);
    }

    /**
     * 累加期初金额，为空时按0处理
     */
    public void addPdStartAmount(BigDecimal pdStartAmount) {
        // The scale of the sum is the larger of the two scales: 1.50 plus 2 gives 3.50.
        this.pdStartAmount = this.pdStartAmount.add(nvl(pdStartAmount));
    }

    public BigDecimal getPdCurrQty() {
        return pdCurrQty;
    }

    /**
     * 设置本期投入数量，为空时按0处理
     */
    public void setPdCurrQty(BigDecimal pdCurrQty) {
        this.pdCurrQty = nvl(pdCurrQty);
    }

    /**
     * 累加本期投入数量，为空时按0处理
     */
    public void addPdCurrQty(BigDecimal pdCurrQty) {
        // Repeated calls sum the inputs: adding 10, -4 and null to a row holding 0 leaves 6.
        this.pdCurrQty = this.pdCurrQty.add(nvl(pdCurrQty));
    }

    public BigDecimal getPdCurrAmount() {
        return pdCurrAmount;
    }

    /**
     * 设置本期投入金额，为空时按0处理
     */
    public void setPdCurrAmount(BigDecimal pdCurrAmount) {
        this.pdCurrAmount = nvl(pdCurrAmount);
    }

    /**
     * 累加本期投入金额，为空时按0处理
     */
    public void addPdCurrAmount(BigDecimal pdCurrAmount) {
        // Used when rows are summed into one accumulator row; a negative input lowers the total.
        this.pdCurrAmount = this.pdCurrAmount.add(nvl(pdCurrAmount));
    }

    public BigDecimal getPdCompQty() {
        return pdCompQty;
    }

    /**
     * 设置本期完工数量，为空时按0处理
     */
    public void setPdCompQty(BigDecimal pdCompQty) {
        this.pdCompQty = nvl(pdCompQty);
    }

    /**
     * 累加本期完工数量，为空时按0处理
     */
    public void addPdCompQty(BigDecimal pdCompQty) {
        this.pdCompQty = this.pdCompQty.add(nvl(pdCompQty));
    }

    public BigDecimal getPdCompAmount() {
        return pdCompAmount;
    }

    /**
     * 设置本期完工金额，为空时按0处理
     */
    public void setPdCompAmount(BigDecimal pdCompAmount) {
        this.pdCompAmount = nvl(pdCompAmount);
    }

    /**
     * 累加本期完工金额，为空时按0处理
     */
    public void addPdCompAmount(BigDecimal pdCompAmount) {
        this.pdCompAmount = this.pdCompAmount.add(nvl(pdCompAmount));
    }

    public BigDecimal getPdEndQty() {
        return pdEndQty;
    }

    /**
     * 设置期末在产数量，为空时按0处理
     */
    public void setPdEndQty(BigDecimal pdEndQty) {
        // There is no add method for the period-end quantity, so a caller that needs a summed
        // value must compute it and set it here.
        this.pdEndQty = nvl(pdEndQty);
    }

    public BigDecimal getPdEndAmount() {
        return pdEndAmount;
    }

    /**
     * 设置期末在产金额，为空时按0处理
     */
    public void setPdEndAmount(BigDecimal pdEndAmount) {
        this.pdEndAmount = nvl(pdEndAmount);
    }

    /**
     * 累加期末在产金额，为空时按0处理
     */
    public void addPdEndAmount(BigDecimal pdEndAmount) {
        // Accumulates only the period-end amount; the period-end quantity is set through its
        // setter alone.
        this.pdEndAmount = this.pdEndAmount.add(nvl(pdEndAmount));
    }

    public BigDecimal getTotalQty() {
        return totalQty;
    }

    /**
     * 设置累计完工数量，为空时按0处理
     */
    public void setTotalQty(BigDecimal totalQty) {
        this.totalQty = nvl(totalQty);
    }

    /**
     * 累加累计完工数量，为空时按0处理
     */
    public void addTotalQty(BigDecimal totalQty) {
        this.totalQty = this.totalQty.add(nvl(totalQty));
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * 设置累计完工金额，为空时按0处理
     */
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = nvl(totalAmount);
    }

    /**
     * 累加累计完工金额，为空时按0处理
     */
    public void addTotalAmount(BigDecimal totalAmount) {
        // A row holding 100.00 that gets add(25.5) then add(-0.5) ends at 125.00.
        this.totalAmount = this.totalAmount.add(nvl(totalAmount));
    }

    public BigDecimal getStdQty() {
        return stdQty;
    }

    /**
     * 设置累计标准数量，为空时按0处理
     */
    public void setStdQty(BigDecimal stdQty) {
        this.stdQty = nvl(stdQty);
    }

    /**
     * 累加累计标准数量，为空时按0处理
     */
    public void addStdQty(BigDecimal stdQty) {
        this.stdQty = this.stdQty.add(nvl(stdQty));
    }

    public BigDecimal getStdAmount() {
        return stdAmount;
    }

    /**
     * 设置累计标准金额，为空时按0处理
     */
    public void setStdAmount(BigDecimal stdAmount) {
        this.stdAmount = nvl(stdAmount);
    }

    /**
     * 累加累计标准金额，为空时按0处理
     */
    public void addStdAmount(BigDecimal stdAmount) {
        // Works like the other add methods: null adds nothing and the result is reassigned.
        this.stdAmount = this.stdAmount.add(nvl(stdAmount));
    }

    public BigDecimal getDiffQty() {
        return diffQty;
    }

    /**
     * 设置差异数量，为空时按0处理
     */
    public void setDiffQty(BigDecimal diffQty) {
        // Set only; the difference quantity has no add method, while the difference amount below
        // has one.
        this.diffQty = nvl(diffQty);
    }

    public BigDecimal getDiffAmount() {
        return diffAmount;
    }

    /**
     * 设置差异金额，为空时按0处理
     */
    public void setDiffAmount(BigDecimal diffAmount) {
        this.diffAmount = nvl(diffAmount);
    }

    /**
     * 累加差异金额，为空时按0处理
     */
    public void addDiffAmount(BigDecimal diffAmount) {
        // A row holding -3 that gets add(5) ends at 2; differences may be negative.
        this.diffAmount = this.diffAmount.add(nvl(diffAmount));
    }

    public BigDecimal getCostUpdateDiffQty() {
        return costUpdateDiffQty;
    }

    /**
     * 设置成本更新差异数量，为空时按0处理
     */
    public void setCostUpdateDiffQty(BigDecimal costUpdateDiffQty) {
        this.costUpdateDiffQty = nvl(costUpdateDiffQty);
    }

    public BigDecimal getCostUpdateDiffAmount() {
        return costUpdateDiffAmount;
    }

    /**
     * 设置成本更新差异金额，为空时按0处理
     */
    public void setCostUpdateDiffAmount(BigDecimal costUpdateDiffAmount) {
        this.costUpdateDiffAmount = nvl(costUpdateDiffAmount);
    }

    /**
     * 累加成本更新差异金额，为空时按0处理
     */
    public void addCostUpdateDiffAmount(BigDecimal costUpdateDiffAmount) {
        // Accumulates only the cost-update amount; the cost-update quantity is set through its
        // setter alone.
        this.costUpdateDiffAmount = this.costUpdateDiffAmount.add(nvl(costUpdateDiffAmount));
    }

    /**
     * 归集维度数量：归集维度id -> 数量，未设置时为空
     */
    public Map<Long, BigDecimal> getKeycolValMap() {
        // Returns the live map, or null until setKeycolValMap is given a map or addKeycolVal runs.
        // Changes made through the returned map alter this row.
        return keycolValMap;
    }

    /**
     * 设置归集维度数量（复制一份，避免与来源行共用同一个Map）
     */
    public void setKeycolValMap(Map<Long, BigDecimal> keycolValMap) {
        // Passing null resets the field to null, not to an empty map, so getKeycolValMap returns
        // null again.
        this.keycolValMap = keycolValMap == null ? null : new LinkedHashMap<>(keycolValMap);
    }

    /**
     * 按归集维度累加数量
     *
     * @param calckeycolId 归集维度id
     * @param qty          数量，为空时按0处理
     */
    public void addKeycolVal(Long calckeycolId, BigDecimal qty) {
        if (keycolValMap == null) {
            // The map is created on the first add, so rows that never get a dimension quantity
            // keep null.
            keycolValMap = new LinkedHashMap<>(8);
        }
        // merge adds to an existing entry or inserts a new one. A null id becomes key 0 and a null
        // quantity adds zero, so {7: 2} followed by add(7, 3) and add(null, 1) gives {7: 5, 0: 1}.
        keycolValMap.merge(nvl(calckeycolId), nvl(qty), BigDecimal::add);
    }

    /**
     * 合并另一行的归集维度数量（按归集维度累加），参数为空时不处理
     */
    public void unionKeyColVal(Map<Long, BigDecimal> otherKeycolValMap) {
        // Null or empty input leaves this row untouched, including a null map staying null.
        if (otherKeycolValMap == null || otherKeycolValMap.isEmpty()) {
            return;
        }
        // 先取快照，防止合并自身
        Map<Long, BigDecimal> snapshot = new LinkedHashMap<>(otherKeycolValMap);
        // Each entry goes through addKeycolVal, so null keys become 0. Merging a row's own map
        // into itself doubles each quantity, for example {7: 2} becomes {7: 4}.
        for (Map.Entry<Long, BigDecimal> entry : snapshot.entrySet()) {
            addKeycolVal(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 记录一条取数来源：目标属性 targetProp 从来源单据（或公式）取得值 value
     *
     * @param srcEntity         来源实体，如 sca_matalloc；本行计算时为 this
     * @param srcBillId         来源单据id
     * @param srcFieldOrFormula 来源字段或计算公式
     * @param targetProp        目标属性，如 PdCurrQty
     * @param value             值
     */
    public void addTaskValInfo(String srcEntity, String srcBillId, String srcFieldOrFormula, String targetProp,
            BigDecimal value) {
        // Appends to this row's own log. The log is created with the row and the field is final,
        // so each row keeps its own records.
        taskValInfos.add(srcEntity, srcBillId, srcFieldOrFormula, targetProp, value);
    }

    /**
     * 复制来源行中目标属性为 targetProp 的取数来源；targetProp 为空时复制全部
     */
    public void addAllTaskValInfos(CalcResultEntryRow src, String targetProp) {
        // A null source row is ignored and nothing is copied.
        if (src == null) {
            return;
        }
        // Reads the source row's private log directly, which Java allows because both objects are
        // the same class.
        taskValInfos.addAll(src.taskValInfos, targetProp);
    }

    /**
     * 清除目标属性为 targetProp 的取数来源；为空时清除全部
     */
    public void clearTaskValInfos(String targetProp) {
        taskValInfos.clear(targetProp);
    }

    /**
     * 取数来源信息（JSON数组），写入来源信息字段
     */
    public String getSourceInfo() {
        // Delegates to the log; this row stores no copy of the serialized text.
        return taskValInfos.toSourceInfo();
    }

    /** 空值按0处理（计算结果分录、制费未吸收分录、产量信息共用） */
    static BigDecimal nvl(BigDecimal value) {
        // Returns the argument itself when it is non-null, and BigDecimal.ZERO otherwise.
        return value == null ? BigDecimal.ZERO : value;
    }

    /** 空值按0处理（计算结果分录、分组键、在产品分配标准、材料耗用分配共用） */
    public static Long nvl(Long value) {
        // Long.valueOf(0L) returns the cached instance, so every defaulted id is the same object.
        // Ids must be compared with equals, not ==, because values outside -128..127 are not
        // cached.
        return value == null ? Long.valueOf(0L) : value;
    }
}

/*
 * 成本数据应用（cad）公共库的替代：单个检查项的上下文。
 * 检查方案分录给出的检查项设置（项、级别、业务对象、自定义过滤等），以及执行后的结果（是否通过、问题数、说明）。
 */
package kd.macc.cad.common.check;

public class SingleCalcCheckContext {

    /** 检查级别：提醒 */
    public static final String LEVEL_REMIND = "1";
    /** 检查级别：不通过 */
    public static final String LEVEL_NO_PASS = "2";

    private Long checkItemId;
    private String checkItemName;
    /** "1" 提醒，"2" 不通过 */
    private String checkLevel;
    private String bizObject;
    private String customFilter;

    private volatile boolean pass;
    private volatile long errorCount;
    private volatile String checkDetail;

    public Long getCheckItemId() {
        return checkItemId;
    }

    public void setCheckItemId(Long checkItemId) {
        this.checkItemId = checkItemId;
    }

    public String getCheckItemName() {
        return checkItemName;
    }

    public void setCheckItemName(String checkItemName) {
        this.checkItemName = checkItemName;
    }

    public String getCheckLevel() {
        return checkLevel;
    }

    public void setCheckLevel(String checkLevel) {
        this.checkLevel = checkLevel;
    }

    public String getBizObject() {
        return bizObject;
    }

    public void setBizObject(String bizObject) {
        this.bizObject = bizObject;
    }

    public String getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(String customFilter) {
        this.customFilter = customFilter;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    /** 查出的问题行数 */
    public long getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(long errorCount) {
        this.errorCount = errorCount;
    }

    /** 结果说明 */
    public String getCheckDetail() {
        return checkDetail;
    }

    public void setCheckDetail(String checkDetail) {
        this.checkDetail = checkDetail;
    }
}

/*
 * 成本数据应用（cad）公共库的替代：单据基础状态。
 * 只有本服务用到的“已审核”单据状态（billstatus = "C"）。
 */
package kd.macc.cad.common.enums;

public enum BillBaseEnum {

    /** 已审核 */
    BILL_STATUS_AUDITED("C");

    private final String value;

    BillBaseEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Pairs each automatic settlement log status with the two-digit code that getValue returns for
 * storage, e.g. WARN gives "05".
 */
package kd.macc.sca.common.enums;

/**
 * 自动完工结算日志（sca_autocalclog）执行状态
 */
public enum AutoCalcStatusEnum {

    /** 未执行：工单关闭后新生成、待结算的日志 */
    NOT_EXECUTE("00"),
    /** 执行中 */
    RUNNING("01"),
    /** 成功 */
    SUCCESS("02"),
    /** 系统失败：稍后重试 */
    FAIL("03"),
    /** 业务失败：数据或设置不满足结算条件 */
    BUSINESS_FAIL("04"),
    /** 成功但有警告 */
    WARN("05");

    private final String value;

    AutoCalcStatusEnum(String value) {
        this.value = value;
    }

    /**
     * 状态值（保存在 t_sca_autocalclog.fstatus）
     */
    public String getValue() {
        return value;
    }
}

package kd.macc.sca.algox.utils;

/**
 * 期末成本计算的任务配置常量
 * <p>
 * 值为预置任务配置（sca_taskconfig，见 metadata/sca.sql）的主键：
 * PDEND_TASKID 为期末成本计算任务，PDENDENTRY_* 为该任务各计算步骤（分录）的主键。
 * 任务记录按步骤主键记录执行状态，因此这里的值必须与预置数据一致。
 * </p>
 */
public class TaskHelper {

    /**
     * 期末成本计算任务配置id（期末计算、期末计算检查共用）
     */
    public static final Long PDEND_TASKID = 2000L;

    /**
     * 步骤：数据检查
     */
    public static final Long PDENDENTRY_CHECK_TASKID = 2001L;

    /**
     * 步骤：材料费用分配
     */
    public static final Long PDENDENTRY_MATALLOC_TASKID = 2002L;

    /**
     * 步骤：吸收材料费用
     */
    public static final Long PDENDENTRY_MATCALC_TASKID = 2003L;

    /**
     * 步骤：吸收制造费用
     */
    public static final Long PDENDENTRY_MFGALLOC_TASKID = 2004L;

    /**
     * 步骤：完工及累计费用
     */
    public static final Long PDENDENTRY_MFGCALC_TASKID = 2005L;

    /**
     * 步骤：汇总计算结果
     */
    public static final Long PDENDENTRY_CREATEDIFFBILL_TASKID = 2006L;

    /**
     * 步骤：未吸收费用计算（分批计算的最后一步）
     */
    public static final Long PDENDENTRY_COSTCENTERCALC_TASKID = 2007L;
}

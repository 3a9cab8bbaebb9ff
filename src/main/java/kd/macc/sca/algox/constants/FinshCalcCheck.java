package kd.macc.sca.algox.constants;

/**
 * 完工产品结算的任务配置常量
 * <p>
 * 值为预置任务配置（sca_taskconfig，见 metadata/sca.sql）的主键：
 * CALCTASKID 为完工结算任务，CALCTASK* 为该任务各计算步骤（分录）的主键。
 * 任务记录按步骤主键记录执行状态，因此这里的值必须与预置数据一致。
 * </p>
 */
public class FinshCalcCheck {

    /**
     * 完工产品结算任务配置id（完工结算、实时完工结算、完工结算检查共用）
     */
    public static final Long CALCTASKID = 1000L;

    /**
     * 步骤：数据检查
     */
    public static final Long CALCTASKCHECK = 1001L;

    /**
     * 步骤：清除历史数据（标记失效的计算结果单）
     */
    public static final Long CALCTASKCLEARCALCRES = 1002L;

    /**
     * 步骤：吸收材料费用
     */
    public static final Long CALCTASKABSORBEDFEE = 1003L;

    /**
     * 步骤：吸收制造费用
     */
    public static final Long CALCTASKGETBEGINFEE = 1004L;

    /**
     * 步骤：完工及累计费用
     */
    public static final Long CALCTASKTOTALFINISHFEE = 1005L;

    /**
     * 步骤：汇总计算结果
     */
    public static final Long CALCTASKTOTALCALCRESULT = 1006L;

    /**
     * 步骤：生成成本确认单（分批计算的最后一步）
     */
    public static final Long CALCTASKGENCOSTCONFIRM = 1007L;

    /**
     * 步骤：处理计算结果（计算完成后的收尾）
     */
    public static final Long CALCTASKDEALCALCRESULT = 1008L;

    /**
     * 完工结算检查方案配置id（实时完工结算写入计算参数）
     */
    public static final Long CALCCHECKCONFIGID = 1100L;
}

/*
 * 成本数据应用（cad）公共库的替代：计算前检查项的基类。
 * 每个检查项持有一次检查共用的上下文；execute() 执行检查并登记结果（可在多个线程上同时执行）。
 */
package kd.macc.cad.common.check;

public abstract class AbstractCalcCheckAction {

    private CalcCheckContext context;

    public CalcCheckContext getContext() {
        return context;
    }

    public void setContext(CalcCheckContext context) {
        this.context = context;
    }

    /** 执行检查，结果写入检查结果（sca_checkresult），未通过时累加共享上下文的不通过/提醒计数 */
    public abstract void execute();
}

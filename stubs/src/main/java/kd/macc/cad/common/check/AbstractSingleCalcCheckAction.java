/*
 * 成本数据应用（cad）公共库的替代：单个检查项的基类（检查方案中每个检查项的插件类都继承它）。
 * execute() 调 doCheck()，按它在单项上下文中给出的结果累加共享计数（级别 "2" 不通过，"1" 提醒），
 * 再把结果登记到检查结果。doCheck() 出异常时该项按未通过处理。
 */
package kd.macc.cad.common.check;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractSingleCalcCheckAction extends AbstractCalcCheckAction {

    private static final Log logger = LogFactory.getLog(AbstractSingleCalcCheckAction.class);

    private SingleCalcCheckContext singleCheckContext;

    public SingleCalcCheckContext getSingleCheckContext() {
        return singleCheckContext;
    }

    public void setSingleCheckContext(SingleCalcCheckContext singleCheckContext) {
        this.singleCheckContext = singleCheckContext;
    }

    @Override
    public final void execute() {
        SingleCalcCheckContext single = getSingleCheckContext();
        single.setPass(true);
        single.setErrorCount(0L);
        single.setCheckDetail(null);
        try {
            doCheck();
        } catch (RuntimeException e) {
            logger.error("检查项执行出错：" + single.getCheckItemName() + "（" + getClass().getName() + "）", e);
            single.setPass(false);
            single.setCheckDetail(String.valueOf(e.getMessage()));
        }
        if (!single.isPass()) {
            if (SingleCalcCheckContext.LEVEL_NO_PASS.equals(single.getCheckLevel())) {
                getContext().addFailCount();
            } else if (SingleCalcCheckContext.LEVEL_REMIND.equals(single.getCheckLevel())) {
                getContext().addRemindCount();
            }
        }
        CalcCheckHelper.saveCheckResult(getContext(), single);
    }

    /**
     * 检查本身：把结果写进 getSingleCheckContext()（setPass、setErrorCount、setCheckDetail）
     */
    protected abstract void doCheck();
}

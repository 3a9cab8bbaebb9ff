/*
 * Single-batch action step whose execute step performs no work.
 */
package kd.macc.sca.mservice.costcalc.action;

/**
 * 空实现，不向数据库insert
 */
class ConfirmCostAction extends AbstractSingleBatchAction {

    @Override
    protected void doExecute() {
    }
}

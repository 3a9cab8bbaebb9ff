/*
 * Extends calculation actions with accessors for a per-batch context and a per-batch result
 * manager, used by single-batch actions.
 */
package kd.macc.sca.mservice.costcalc.action;

interface ISingleBatchAction extends ICalcAction {

    void setSingleBatchContext(SingleBatchContext singleBatchContext);

    SingleBatchContext getSingleBatchContext();

    void setSingleBatchResultManager(SingleBatchResultManager singleBatchResultManager);

    SingleBatchResultManager getSingleBatchResultManager();
}

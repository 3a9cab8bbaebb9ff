/*
 * Runs the unabsorbed-fee calculation for a costing run. It exits early unless the args ask for
 * calculation, or when cost objects were passed but no unabsorbed manufacturing orgs are recorded.
 * One single-batch context (batch 1 of 1, no cost objects) is shared by every
 * MfgUnAbsorbFeeCalcAction it runs. Each run gets its own result manager wrapping the shared one.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.costcalc.CostCalcArgs;

class DealUnAbsorbCalcAction extends AbstractCalcAction {

    private static final Log LOG = LogFactory.getLog(DealUnAbsorbCalcAction.class);

    @Override
    protected void doExecute() {
        CostCalcArgs args = getContext().getInputArgs();
        if (!args.isCalc()) {
            return;
        }
        // With an empty cost object list, the run goes ahead even when no unabsorbed orgs are
        // recorded.
        if (!args.getCostObjectIds().isEmpty()) {
            if (CadEmptyUtils.isEmpty(getContext().getUnAbsorbManuorgs())) {
                return;
            }
        }
        LOG.info("DealUnAbsorbCalcAction.doExecute() bengin");
        SingleBatchContext singleBatchContext = new SingleBatchContext(getContext());
        singleBatchContext.setBatchCount(1);
        singleBatchContext.setCurrBatchSeq(1);
        singleBatchContext.setCostObjectIds(new ArrayList(0));
        Set<Long> manuOrgIds = null;
        // With no orgs in args, the action runs once and no org ID is written into args.
        if (CadEmptyUtils.isEmpty(args.getManuOrgIds())) {
            SingleBatchResultManager singleBatchResultManager = new SingleBatchResultManager(getResultManager());
            MfgUnAbsorbFeeCalcAction action = new MfgUnAbsorbFeeCalcAction();
            action.setSingleBatchContext(singleBatchContext);
            action.setSingleBatchResultManager(singleBatchResultManager);
            action.execute();
        } else {
            // When unabsorbed orgs exist they replace this set, so orgs passed in but absent there
            // are skipped.
            manuOrgIds = args.getManuOrgIds();
            // 有未吸收费用的生产组织时，以其代替传入的生产组织
            if (!CadEmptyUtils.isEmpty(getContext().getUnAbsorbManuorgs())) {
                manuOrgIds = getContext().getUnAbsorbManuorgs();
            }
            Iterator<Long> manuOrgIterator = manuOrgIds.iterator();
            while (manuOrgIterator.hasNext()) {
                Long manuOrg = manuOrgIterator.next();
                SingleBatchResultManager singleBatchResultManager = new SingleBatchResultManager(getResultManager());
                // Args are changed in place, so after the loop the org ID stays at the last org
                // iterated.
                args.setManuOrgId(manuOrg);
                MfgUnAbsorbFeeCalcAction action = new MfgUnAbsorbFeeCalcAction();
                action.setSingleBatchContext(singleBatchContext);
                action.setSingleBatchResultManager(singleBatchResultManager);
                action.execute();
            }
        }
    }
}

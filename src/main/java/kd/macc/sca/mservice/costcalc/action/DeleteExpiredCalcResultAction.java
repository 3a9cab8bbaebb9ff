/*
 * Deletes cost calculation results that the single-batch result manager lists as expired.
 * doExecute reads the ID set and logs and stops when it is empty. Otherwise it passes the delete
 * of the sca_calcresult records to a background thread, so the action returns before the rows are
 * gone.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 删除过期的计算结果
 * 1.加载需删除的计算结果ID列表
 * 2.删除过期的计算结果以及子分录
 */
@Deprecated
public class DeleteExpiredCalcResultAction extends AbstractSingleBatchAction {


    private static final Log logger = LogFactory.getLog(DeleteExpiredCalcResultAction.class);


    @Override
    protected void doExecute() {
        Set<Long> expiredCalcResultIds = this.getSingleBatchResultManager().getExpiredCalcResultIds();
        if (expiredCalcResultIds.isEmpty()) {
            logger.info(String.format("删除过期计算结果：没有过期计算结果，返回"));
            return;
        }
        logger.info(String.format("删除过期计算结果：共 %s 张", expiredCalcResultIds.size()));
        // The set returned by the manager is handed to the background task without copying, and
        // the task deletes whatever IDs it holds when it runs.
        ThreadPools.executeOnce("DeleteExpiredCalcResultAction.deleteCalcResult", new Runnable() {
            @Override
            public void run() {
                deleteCalcResult(expiredCalcResultIds);
            }
        });
    }

    private void deleteCalcResult(Set<Long> calcResultId) {
        if (calcResultId == null || calcResultId.isEmpty()) {
            return;
        }
        MainEntityType dt = EntityMetadataCache.getDataEntityType("sca_calcresult");
        DeleteServiceHelper.delete(dt, calcResultId.toArray());
    }
}

/*
 * Rebuilds the auto-finish settlement log entries for a list of calculation args, as a Runnable
 * for a background thread. For each args, run first deletes the existing logs matching its org,
 * cost objects, cost account and period. It then writes one new log per cost object found in
 * cad_costobject and saves them in one batch. The log type picks both the status and the detail
 * text, which comes from getMessage.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;

@Deprecated
public class CalcLogRunnable implements Runnable {

    private static final Log logger = LogFactory.getLog(CalcLogRunnable.class);
    /**
     * Args to process; a null or empty list makes run do nothing.
     */
    private List<CostCalcArgs> calcArgs;
    /**
     * Log type code read by getMessage and stored on each log; "2" also sets status B.
     */
    private String logtype;
    /**
     * Raw error text, read only for type "1" in getMessage.
     */
    private String message;

    public CalcLogRunnable(List<CostCalcArgs> calcArgs, String logtype, String message) {
        this.calcArgs = calcArgs;
        this.logtype = logtype;
        this.message = message;
    }


    @Override
    public void run() {
        // Returns before logging or reading the request context.
        if(calcArgs==null || calcArgs.isEmpty()){
            return;
        }
        // The trace ID read next is taken once, so every log written by this run shares it across
        // all args.
        logger.info("线程写入自动完工结算日志");
        // 日志记录追踪ID，同一批次日志的追踪ID相同
        String traceId = RequestContext.get().getTraceId();

        // Args are handled one after another with no catch, so an exception stops the loop and
        // leaves the logs of earlier args already saved.
        for(CostCalcArgs temp : calcArgs){
            saveAutofinishCalclog(temp, traceId);
        }
    }


    /**
     * 保存自动完工结算异常确认日志
     * @param calcArgs
     */
    private void saveAutofinishCalclog(CostCalcArgs calcArgs, String traceId){
        // Deleting first makes a rerun replace the logs for these cost objects instead of adding
        // to them.
        deleteAutofinishCalclog(calcArgs);

        // The detail text is built once per args and shared by all its logs; for type "0" this
        // queries the cost account.
        String message = getMessage(calcArgs.getCostAccountId(), logtype, this.message);
        // Only ids that have a cad_costobject row get a log; other ids are skipped.
        DynamicObjectCollection costobjects = getCostobjects(calcArgs);
        List<DynamicObject> calcLogList = new ArrayList<>();
        // One time per args, used for the bill number suffix and for both modify and create time.
        Date today = TimeServiceHelper.now();
        for(DynamicObject temp : costobjects){
            DynamicObject calclog = BusinessDataServiceHelper.newDynamicObject("sca_autofinish_calclog");
            String srcbillno = temp.getString("srcbillnumber");
            // 单据号为源单单号+时间戳
            String billNo = srcbillno + "-" + today.getTime();
            // For example, source bill SO-1 with getTime 1000 gives billno SO-1-1000.
            calclog.set("billno", billNo);
            calclog.set("org", temp.getLong("org"));
            calclog.set("costaccount", calcArgs.getCostAccountId());
            // Type "2" gives status B; every other type, including null, gives A.
            if("2".equals(logtype)) {
                calclog.set("billstatus", "B");
            }else{
                calclog.set("billstatus", "A");
            }
            calclog.set("period", calcArgs.getPeriodId());
            calclog.set("costobject",temp.getLong("id"));
            //保存成本对象的源单编号、行号、来源单据
            calclog.set("srcbillno", srcbillno);
            calclog.set("srcentryseq", temp.getLong("srcbillrow"));
            calclog.set("srcentryid", temp.getLong("probill"));
            calclog.set("logtype", logtype);
            calclog.set("logdetail", message);
            // 日志记录追踪ID，同一批的相同
            calclog.set("traceid", traceId);
            calclog.set("modifytime", today);
            calclog.set("createtime", today);
            calcLogList.add(calclog);
        }
        // One save per args; with no cost objects the array is empty.
        SaveServiceHelper.save(calcLogList.toArray(new DynamicObject[calcLogList.size()]));
    }

    /**
     * 重新计算前，先删除
     * @param calcArgs
     */
    private void deleteAutofinishCalclog(CostCalcArgs calcArgs){
        // The expected count is the number of requested cost object ids; the actual count is the
        // number of matching log rows deleted, so the two can differ.
        logger.info("预计删除自动完工结算日志数量:" + calcArgs.getCostObjectIds().size());
        QFilter filter = new QFilter("org", "=", calcArgs.getOrgId());
        filter.and("costobject", "in", calcArgs.getCostObjectIds());
        filter.and("costaccount", "=", calcArgs.getCostAccountId());
        filter.and("period", "=", calcArgs.getPeriodId());
        int num = DeleteServiceHelper.delete("sca_autofinish_calclog", filter.toArray());
        logger.info("实际删除自动完工结算日志数量:" + num);
    }

    /**
     * 获取提示内容。
     *
     * @param costAccountId
     *            核算账簿id
     * @param logtype
     *            日志类别
     * @param message
     *            日志内容
     * @return 提示信息
     */
    public static String getMessage(Long costAccountId, String logtype, String message) {
        // Type "2" ignores both the account and the message.
        if ("2".equals(logtype)) {
            return ResManager.loadKDString("成功", "CalcLogRunnable_3", "macc-sca-mservice");
        }

        if ("0".equals(logtype)) {
            QFilter filter = new QFilter("id", "=", costAccountId);
            // Type "0" reads the account's calc org name and account name to fill the two
            // placeholders.
            DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,number,name,calorg.name orgname", filter.toArray());
            return String.format(ResManager.loadKDString("互斥-%1$s,%2$s其他工单正在进行自动完工结算", "CalcLogRunnable_11", "macc-sca-mservice"),
                    account.getString("orgname"), account.getString("name"));
        }

        if ("1".equals(logtype)) {
            String errMsg = String.format(ResManager.loadKDString("异常中断原因-%s", "CalcLogRunnable_10", "macc-sca-mservice"), message);
            // A null or empty message replaces the formatted text with a fixed one.
            if (StringUtils.isEmpty(message)) {
                errMsg = ResManager.loadKDString("异常中断", "CalcLogRunnable_7", "macc-sca-mservice");
            }
            // Capped at 250 characters; for example, a 300-character text keeps its first 250.
            if (errMsg.length() > 250) {
                errMsg = errMsg.substring(0, 250);
            }
            return errMsg;
        }

        if ("3".equals(logtype)) {
            return ResManager.loadKDString("材料耗用分配数据不完整。", "CalcLogRunnable_8", "macc-sca-mservice");
        }

        // Any other code, including null, falls through to this fixed text.
        return ResManager.loadKDString("不存在的日志类型", "CalcLogRunnable_9", "macc-sca-mservice");
    }

    /**
     * 获取成本对象数据
     */
    private DynamicObjectCollection getCostobjects(CostCalcArgs calcArgs){
        // Looks up the cost objects by id, with the source bill number, source row, probill and
        // org that each log copies.
        QFilter filter = new QFilter("id", "in", calcArgs.getCostObjectIds());
        DynamicObjectCollection costobjects = QueryServiceHelper.query("cad_costobject", "id,org,costcenter,sotype,bizstatus,srcbillnumber,probill,srcbillrow",
                filter.toArray());
        return costobjects;
    }
}

/*
 * Creates or reuses the header of a cost calculation report and saves its cost-center and
 * manufacturing-org entries. If the input args carry a nonzero report id and a header with that id
 * loads, that header goes to the result manager and nothing is written. Otherwise a header is
 * built from the task config, the input args and the request user, then saved. Its id is written
 * back into the input args so later actions can see it, and each entry is saved after the header,
 * keyed to the header id.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.common.costcalc.CalcReportCostCenter;
import kd.macc.sca.common.costcalc.CalcReportHeader;
import kd.macc.sca.common.costcalc.CalcReportManuOrg;

/**
 * 创建计算报告表头
 */
class CreateCalcReportHeaderAction extends AbstractCalcAction {

    private static final Log logger = LogFactory.getLog(CreateCalcReportHeaderAction.class);

    @Override
    protected void doExecute() {
        IDataEntityType rptHeadType = CalcReportHeader.getDataEntityType();

        // 重试
        Long id = this.getContext().getInputArgs().getCalcReportId();
        logger.info(String.format("创建计算报告：开始, 已传入calcReportId: %s", id));
        // Long.compare(0L, id) returns 0 only when id is 0, so a null or zero id takes the else
        // branch and gets a fresh global id.
        if ((id != null) && (0L != Long.compare(0L, id))) {
            Object[] rptObjs = BusinessDataServiceHelper.load(new Object[]{id}, rptHeadType);
            // A nonzero id that loads nothing falls through, so the new header is created under
            // the id the caller passed.
            if ((rptObjs != null) && (rptObjs.length > 0)) {
                CalcReportHeader calcRpt = (CalcReportHeader) rptObjs[0];
                this.getResultManager().setCalcReport(calcRpt);
                logger.info("计算报告已存在，不需创建，退出");
                return;
            }
        } else {
            id = DBServiceHelper.genGlobalLongId();
        }

        // Reached only on the create path, because the reuse branch returns first; an id of 123
        // becomes the key "123".
        this.getContext().setLogUniqueKey(id + "");

        DynamicObject taskConfig = this.getContext().getTaskConfig();

        CalcReportHeader reportHeader = new CalcReportHeader();
        List<CalcReportCostCenter> costCenters = new ArrayList<>();

        reportHeader.setId(id);
        reportHeader.setTaskName(taskConfig.getString("name"));
        // Falls back to the current time when the caller supplied no start time.
        if (this.getContext().getInputArgs().getStartTime() != null) {
            reportHeader.setStartTime(this.getContext().getInputArgs().getStartTime());
        } else {
            reportHeader.setStartTime(new Date());
        }
        reportHeader.setUseTime(0L);
        reportHeader.setStatus("2");
        reportHeader.setProgress(0);
        // The request user id string is parsed to a long, so a non-numeric id throws
        // NumberFormatException before anything is saved.
        reportHeader.setExecutor(Long.parseLong(RequestContext.get().getUserId()));
        reportHeader.setReportType(this.getContext().getReportType());
        reportHeader.setOrg(this.getContext().getInputArgs().getOrgId());
        reportHeader.setCostAccount(this.getContext().getInputArgs().getCostAccountId());
        reportHeader.setCurrency(this.getContext().getInputArgs().getCurrencyId());
        reportHeader.setPeriod(this.getContext().getInputArgs().getPeriodId());

        if (this.getContext().getInputArgs().getCostCenterIds() != null) {
            for (Long costCenterId : this.getContext().getInputArgs().getCostCenterIds()) {
                CalcReportCostCenter costCenter = new CalcReportCostCenter();
                // The shared id links the entry to the header, while each pkid is freshly
                // generated, so duplicate cost center ids become separate entries.
                costCenter.setId(id);
                costCenter.setPkid(DBServiceHelper.genGlobalLongId());
                costCenter.setCostCenter(costCenterId);
                costCenters.add(costCenter);
            }
        }

        List<CalcReportManuOrg> manuOrgs = new ArrayList<>();
        if (this.getContext().getInputArgs().getManuOrgIds() != null) {
            for (Long manuOrgId : this.getContext().getInputArgs().getManuOrgIds()) {
                CalcReportManuOrg manuOrg = new CalcReportManuOrg();
                manuOrg.setId(id);
                manuOrg.setPkid(DBServiceHelper.genGlobalLongId());
                manuOrg.setManuOrg(manuOrgId);
                manuOrgs.add(manuOrg);
            }
        }


        // The header is saved, and the input args and result manager updated, before any entry is
        // saved.
        SaveServiceHelper.save(rptHeadType, new Object[]{reportHeader});
        this.getContext().getInputArgs().setCalcReportId(id);
        this.getResultManager().setCalcReport(reportHeader);

        // A null or empty id list leaves the list empty, so no entry save is issued.
        if (!costCenters.isEmpty()) {
            IDataEntityType entryType = OrmUtils.getDataEntityType(CalcReportCostCenter.class);
            SaveServiceHelper.save(entryType, costCenters.toArray());
        }
        if (!manuOrgs.isEmpty()) {
            IDataEntityType entryType = OrmUtils.getDataEntityType(CalcReportManuOrg.class);
            SaveServiceHelper.save(entryType, manuOrgs.toArray());
        }


        logger.info(String.format("创建计算报告：结束。 calcReportId: %s", reportHeader.getId()));
    }


}

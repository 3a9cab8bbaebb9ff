/*
 * Wraps one row of the calc report's multi-select cost-center entry as a dynamic object typed from
 * this class's ORM metadata. Its setters write the row key, the parent report id and the
 * cost-center id.
 */
package kd.macc.sca.common.costcalc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * 计算报告的成本中心（多选基础资料），实体 sca_calcreport 的分录 costcenter
 * <p>
 * 每行：主键 Pkid（分录主键 id）、所属计算报告 Id（上级 parentid，列 fid）、成本中心（fbasedataid_id，引用 bos_costcenter）。
 * </p>
 */
public class CalcReportCostCenter extends DynamicObject {

    private static final String PK_ID = "id";
    /**
     * setId writes this parent field, so the id passed there is the owning report's id. The row's
     * own key goes through setPkid.
     */
    private static final String PARENT_ID = "parentid";
    private static final String BASEDATA_ID = "fbasedataid_id";

    public CalcReportCostCenter() {
        super((DynamicObjectType) OrmUtils.getDataEntityType(CalcReportCostCenter.class));
    }

    /**
     * 所属计算报告id
     */
    public void setId(Long id) {
        set(PARENT_ID, id);
    }

    /**
     * 行主键
     */
    public void setPkid(Long pkid) {
        set(PK_ID, pkid);
    }

    /**
     * 成本中心id
     */
    public void setCostCenter(Long costCenter) {
        set(BASEDATA_ID, costCenter);
    }
}

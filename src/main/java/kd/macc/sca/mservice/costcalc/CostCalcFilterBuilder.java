/*
 * Builds ORM query filters for cost calculation queries from a CostCalcArgs and renders filters as
 * text for logging. The warp and wrap methods append conditions to a list the caller owns, while
 * buildCalcResultCommonFilter returns one combined filter. The date and period variants first add
 * the org condition, plus the cost account condition when hasAcct is true, and then add their own
 * range or equality. The class has no fields, so calls do not affect each other.
 */
package kd.macc.sca.mservice.costcalc;

import java.util.List;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.sca.common.costcalc.CostCalcArgs;

/**
 * 过滤器创建助手
 *
 */
public class CostCalcFilterBuilder {

    
    public QFilter buildCalcResultCommonFilter(CostCalcArgs args, List<Object> costObjects,boolean isPeriod, boolean isCostObject, boolean isCostAcct) {
        // With no org id no filter is built and null is returned, so callers must handle null.
        if (args.getOrgId() == null) {
            return null;
        }
        // Starts from the org equality and ANDs each optional condition only when its flag is true
        // and its value is present; with isPeriod true but a null period id, no period condition
        // is added.
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        if (isCostAcct && args.getCostAccountId() != null) {
            filter.and(new QFilter("costaccount", QCP.equals, args.getCostAccountId()));
        }
        if (isPeriod && args.getPeriodId() != null) {
            filter.and(new QFilter("period", QCP.equals, args.getPeriodId()));
        }
        // An empty but non-null list still adds an "in" condition here, unlike
        // wrapQFilter4CostObjects.
        if (isCostObject && costObjects != null) {
            filter.and(new QFilter("costobject", QCP.in, costObjects));
        }
        return filter;
    }

    /**
     * org与成本账簿过滤
     */
    public void warpQFilter4Org(List<QFilter> filters, String orgField,
                                CostCalcArgs inputArgs) {
        filters.add(new QFilter(orgField, QCP.equals, inputArgs.getOrgId()));
        // Unlike buildCalcResultCommonFilter, the cost account equality is added even when the id
        // is null; only the org field name is chosen by the caller.
        filters.add(new QFilter("costaccount", QCP.equals, inputArgs.getCostAccountId()));
    }

    /**
     * org单独字段过滤
     */
    public void warpQFilter4OrgNoAcct(List<QFilter> filters, String orgField,
                                      CostCalcArgs inputArgs) {
        filters.add(new QFilter(orgField, QCP.equals, inputArgs.getOrgId()));
    }


    public void warpQFilter4BizDate(List<QFilter> filters, String orgField,
                                    boolean hasAcct,
                                    CostCalcArgs inputArgs) {
        if (hasAcct) {
            warpQFilter4Org(filters, orgField, inputArgs);
        } else {
            warpQFilter4OrgNoAcct(filters, orgField, inputArgs);
        }

        // Both bounds are inclusive, so records dated exactly on the start or end date are
        // included.
        filters.add(new QFilter("bizdate", ">=", inputArgs.getStartDate()));
        filters.add(new QFilter("bizdate", "<=", inputArgs.getEndDate()));
    }

    public void warpQFilter4BookDate(List<QFilter> filters, String orgField,
                                     boolean hasAcct,
                                     CostCalcArgs inputArgs) {
        if (hasAcct) {
            warpQFilter4Org(filters, orgField, inputArgs);
        } else {
            warpQFilter4OrgNoAcct(filters, orgField, inputArgs);
        }

        filters.add(new QFilter("bookdate", ">=", inputArgs.getStartDate()));
        filters.add(new QFilter("bookdate", "<=", inputArgs.getEndDate()));
    }


    public void warpQFilter4Period(List<QFilter> filters, String orgField,
                                   boolean hasAcct,
                                   CostCalcArgs inputArgs) {
        if (hasAcct) {
            warpQFilter4Org(filters, orgField, inputArgs);
        } else {
            warpQFilter4OrgNoAcct(filters, orgField, inputArgs);
        }

        filters.add(new QFilter("period", QCP.equals, inputArgs.getPeriodId()));
    }


    public void wrapQFilter4CostObjects(List<QFilter> filters, String field, List<Object> costObjects) {
        // A null or empty list adds nothing, leaving the query unrestricted by cost object.
        if (costObjects != null && !costObjects.isEmpty()) {
            filters.add(new QFilter(field, QCP.in, costObjects));
        }
    }


    public QFilter wrapQFilter4OrgAndCostCenter(List<QFilter> filters, String orgField, String costCenterField, CostCalcArgs args) {
        // With no org id the list is left unchanged and null is returned.
        if (args.getOrgId() == null) {
            return null;
        }
        QFilter filter = new QFilter(orgField, QCP.equals, args.getOrgId());
        if (args.getCostCenterIds() != null && !args.getCostCenterIds().isEmpty()) {
            filter.and(new QFilter(costCenterField, QCP.in, args.getCostCenterIds()));
        }
        // The same instance is both added to the list and returned.
        filters.add(filter);
        return filter;
    }


    public String buildQFilterLogString(List<QFilter> qFilters) {
        if (qFilters == null || qFilters.isEmpty()) {
            return "";
        }
        return buildQFilterLogString(qFilters.toArray(new QFilter[0]));
    }


    public String buildQFilterLogString(QFilter[] qFilters) {
        if (qFilters == null || qFilters.length == 0) {
            return "";
        }
        // A single filter is rendered without brackets.
        if (qFilters.length == 1) {
            return qFilters[0].toString();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < qFilters.length; i++) {
            if (i > 0) {
                // Several filters are bracketed and separated by a comma and CRLF, so two filters
                // give "[f1, \r\nf2]"; a null element renders as an empty string.
                sb.append(", \r\n");
            }
            sb.append(buildQFilterLogString(qFilters[i]));
        }
        sb.append("]");
        return sb.toString();
    }


    public String buildQFilterLogString(QFilter qfilter) {
        if (qfilter == null) {
            return "";
        }
        return qfilter.toString();
    }


}

/*
 * Turns business events raised on manufacturing orders, their stock requisition bills and process
 * route bills into pending plan-cost calculation log records. handleEvent keeps only six entity
 * names, parses the keys and processes them in batches of 100. For each batch, addPlanCostCalcLog
 * resolves the keys to source order rows through getQueryOrderFilter, which also fills a map of
 * release dates. It then groups the orders by org, finds cost types through getCostTypeByOrg and
 * skips orgs whose accounting org has no enabled plan-cost setting. It saves one log record per
 * order entry and cost type pair.
 */
package kd.macc.sca.mservice.event;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.sca.common.plancost.PlanCostParams;

public class PomOrderSendDownEvent implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(PomOrderSendDownEvent.class);

    @Override
    public Object handleEvent(KDBizEvent e) {
        // The cast assumes every event routed here is an EntityEvent; any other KDBizEvent subtype
        // throws ClassCastException before anything is logged.
        EntityEvent entityEvent = (EntityEvent) e;
        List<String> businessKeys = entityEvent.getBusinesskeys();
        String entityNumber = entityEvent.getEntityNumber();
        List<String> entityList = getEntityList();
        logger.info("计划成本日志事件触发，实体编码==>{},参数==》{}", entityNumber, businessKeys);
        // Events for any other entity are still acknowledged by returning the event id, with no
        // query made.
        if (entityList.contains(entityNumber)) {
            // All keys are parsed before partitioning, so one non-numeric key throws before any
            // batch is written; 250 keys give batches of 100, 100 and 50, each with its own
            // queries and save call.
            List<List<Long>> list = Lists.partition(idConversion(businessKeys), 100);
            for(List<Long> ids : list){
                try{
                    addPlanCostCalcLog(entityNumber, ids);
                }catch (Exception exception){
                    logger.error("计划成本日志同步异常==>{}", exception);
                    // Rethrowing after logging hands the failure to the event framework and stops
                    // the remaining batches.
                    throw exception;
                }
            }
        }
        return e.getEventId();
    }

    /**
     * 新增计划成本日志
     *
     * @param entityNumber
     * @param ids
     */
    private void addPlanCostCalcLog(String entityNumber, List<Long> ids) {
        List<DynamicObject> saveList = new ArrayList<>();
        // Filled as a side effect of getQueryOrderFilter: keyed by order id for stock bills and by
        // order entry id for route bills, it supplies the release date read in the loop below.
        Map<Long, Date> idDateMap = new HashMap<>(16);
        QFilter filter = getQueryOrderFilter(entityNumber, ids, idDateMap);
        Map<Long, List<Long>> orgOrderMap = new HashMap<>(ids.size());
        // getEntityNumber maps requisition and route entities to their order entity, so this
        // always reads order rows even when the event came from another bill.
        DynamicObjectCollection objectCollection = QueryServiceHelper.query(getEntityNumber(entityNumber), "org,id",
                new QFilter[]{filter});
        for(DynamicObject dynamicObject : objectCollection){
            // Grouping by org means each org's cost types and plan-cost setting are looked up once
            // per batch rather than once per order.
            orgOrderMap.computeIfAbsent(dynamicObject.getLong("org"), s-> new ArrayList<>()).add(dynamicObject.getLong("id"));
        }

        for(Map.Entry<Long, List<Long>> entry : orgOrderMap.entrySet()){
            Long manuOrg = entry.getKey();
            List<Long> orderIds = entry.getValue();
            PlanCostParams planCostParam = getCostTypeByOrg(manuOrg);
            if(planCostParam == null){
                logger.info("根据生产组织未找到对应的成本类型，生产组织==>{}", manuOrg);
                continue;
            }
            //获取核算组织下启用的计划成本设置
            QFilter configFilter = new QFilter("org", "=", planCostParam.getOrg());
            configFilter.and("isplancost", "=", "1");
            configFilter.and("enable", "=", "1");
            // filter_tag holds the setting's serialized bill condition, which getBillFilters turns
            // into a QFilter on the order entity.
            DynamicObject planConfig = QueryServiceHelper.queryOne("cad_plancost_setting", "filter_tag", new QFilter[]{configFilter});
            if(planConfig == null){
                logger.info("当前核算组织未启用计划成本，暂时跳过，核算组织==>{}", planCostParam.getOrg());
                continue;
            }
            QFilter billFilters = getBillFilters(getEntityNumber(entityNumber), planConfig.getString("filter_tag"));
            if(billFilters == null){
                billFilters = new QFilter("id", "in", orderIds);
            }else{
                billFilters.and("id", "in", orderIds);
            }
            // The query keeps the org's orders, entries of product type C, the setting's condition
            // and the same order or entry restriction built earlier.
            billFilters.and("treeentryentity.producttype", "=", "C");
            //源单过滤：工艺路线只取其对应的工单分录
            billFilters.and(filter);
            // Rows come back per order entry, so an order with three matching entries yields three
            // rows.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(getEntityNumber(entityNumber),
                    "id,org,billno,treeentryentity.seq as seq,treeentryentity.id as entryid,treeentryentity.transmittime as transmittime",
                    new QFilter[]{billFilters});

            for(DynamicObject dynamicObject : dynamicObjects){
                // Each entry row is multiplied by the cost type pairs: two pairs and three rows
                // give six log records.
                for(Map<String, Long> map : planCostParam.getCostTypeMap()){
                    DynamicObject planCostObj = BusinessDataServiceHelper.newDynamicObject("sca_plancostcalclog");
                    planCostObj.set("org", planCostParam.getOrg());
                    planCostObj.set("plancosttype", map.get("planCostType"));
                    planCostObj.set("accountcosttype", map.get("accountCostType"));
                    planCostObj.set("billtype", getEntityNumber(entityNumber));
                    planCostObj.set("syncdate", new Date());
                    Date releaseDate = null;
                    // Release date source: for stock bills the requisition's auditdate keyed by
                    // order id, for route bills the route's auditdate keyed by entry id, otherwise
                    // the entry's own transmittime.
                    if(getIsStock(entityNumber)){
                        releaseDate = idDateMap.get(dynamicObject.getLong("id"));
                    }else if(isManftech(entityNumber)){
                        releaseDate = idDateMap.get(dynamicObject.getLong("entryid"));
                    }else{
                        releaseDate = dynamicObject.getDate("transmittime");
                    }
                    planCostObj.set("releasedate", releaseDate);
                    planCostObj.set("orderno", dynamicObject.getString("billno"));
                    planCostObj.set("orderentryseq", dynamicObject.getInt("seq"));
                    planCostObj.set("orderentryid", dynamicObject.getLong("entryid"));
                    // New records start in status "00" with no last execution date and zero tries.
                    planCostObj.set("status", "00");
                    planCostObj.set("lastexecdate", null);
                    planCostObj.set("trytimes", 0);
                    saveList.add(planCostObj);
                }
            }
        }
        // One save call per batch, made only when at least one record was built.
        if(!saveList.isEmpty()){
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
    }


    /**
     * 根据生产组织获取关联的计划成本类型,如生产组织启用了多工厂，则需获取第一个库存组织对应的有效成本类型，否则获取生产组织对应的有效成本类型
     * @param manuOrg 生产组织
     * @return
     */
    private PlanCostParams getCostTypeByOrg(Long manuOrg) {
        // Returns null when no accounting org, stock org, cost type org row or enabled cost type
        // is found; the caller then skips that org.
        PlanCostParams planCostParam = new PlanCostParams();
        List<Map<String, Long>> result = new ArrayList<>(5);
        long queryOrg = 0L;
        Boolean account = OrgUnitServiceHelper.checkOrgFunction(manuOrg, "10");
        Boolean produce = OrgUnitServiceHelper.checkOrgFunction(manuOrg, "04");
        if(account && produce){
            //如果当前组织既是会计组织又是生产组织
            queryOrg = manuOrg;
        }else{
            // Otherwise the first org from getFromOrgs becomes the accounting org; when several
            // are returned only the first is used.
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", manuOrg, "10", false);
            if(fromOrgs.isEmpty()){
                return null;
            }
            queryOrg = fromOrgs.get(0);
        }
        // Only cost type org rows with type 0 and status 1 whose validity window includes now
        // qualify; effectdate is inclusive and invaliddate exclusive.
        QFilter filter = new QFilter("costtype.type", "=", "0");
        filter.and("bizstatus", "=", "1");
        filter.and("effectdate", "<=", new Date());
        filter.and("invaliddate", ">", new Date());
        // The multi-factory check is made on the accounting org, but the stock org comes from
        // manuOrg: manuOrg itself when it has function "05", else the first org from getAllToOrg.
        if(OrgHelper.isOrgEnableMultiFactory(queryOrg)){
            boolean inventOrg = OrgUnitServiceHelper.checkOrgFunction(manuOrg, "05");
            if(inventOrg){
                filter.and("storageorgunit", "=", manuOrg);
            }else{
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("04", "05", manuOrg, false);
                if(allToOrg.isEmpty()){
                    return null;
                }
                filter.and("storageorgunit", "=", allToOrg.get(0));
            }
        }else{
            // Without multi-factory, rows are matched on the accounting org itself.
            filter.and("calorg", "=", queryOrg);
        }
        DynamicObjectCollection costTypeObjs = QueryServiceHelper.query("cal_bd_costtypeorg", "costtype.id as costType", new QFilter[]{filter});
        if(costTypeObjs.isEmpty()){
            return null;
        }
        // The set drops duplicate cost type ids coming from several cost type org rows.
        Set<Long> costTypeIds = costTypeObjs.stream().map(d -> d.getLong("costType")).collect(Collectors.toSet());
        logger.info("计划成本日志自动同步，根据生产组织找到对应的成本类型，生产组织==>{},成本类型==>{}", manuOrg, costTypeIds);
        QFilter costTypeFilter = new QFilter("id", "in", costTypeIds);
        costTypeFilter.and("enable", "=", "1");
        // Keeps enabled cost types having an entry whose costtypeattr is 2; each matching entry
        // returns its own row.
        costTypeFilter.and("costtypeentry.costtypeattr", "=", "2");
        DynamicObjectCollection costTypes = QueryServiceHelper.query("cad_costtype", "id,costtypeentry.costtype.id as planCostId",
                new QFilter[]{costTypeFilter});
        if(costTypes.isEmpty()){
            return null;
        }
        // Each row becomes a map pairing the cost type id as accountCostType with its entry's cost
        // type id as planCostType, so a cost type with two matching entries yields two maps.
        for(DynamicObject costType : costTypes){
            Map<String, Long> map = new HashMap<>(5);
            map.put("accountCostType", costType.getLong("id"));
            map.put("planCostType", costType.getLong("planCostId"));
            result.add(map);
        }
        // The org stored is the accounting org, not manuOrg, and it is the org written on every
        // log record.
        planCostParam.setOrg(queryOrg);
        planCostParam.setCostTypeMap(result);
        return planCostParam;
    }

    /**
     * 获取需要同步的单据实体
     *
     * @return
     */
    private List<String> getEntityList() {
        // Only these six entity names lead handleEvent to create logs.
        List<String> list = new ArrayList<>(7);
        list.add("pom_mftorder");
        list.add("om_mftorder");
        list.add("pom_xmftstock");
        list.add("om_xmftstock");
        list.add("sfc_xmanftech");
        list.add("sfc_manftech");
        return list;
    }

    private boolean getIsStock(String entityNumber) {
        // True only for the two requisition entities; the list is rebuilt on each call.
        List<String> list = new ArrayList<>(5);
        list.add("pom_xmftstock");
        list.add("om_xmftstock");
        return list.contains(entityNumber);
    }

    /**
     * @param entityNum
     * @return 获取领料单的源单实体编码
     */
    private String getEntityNumber(String entityNum) {
        // pom_xmftstock maps to pom_mftorder, om_xmftstock to om_mftorder, both route entities to
        // pom_mftorder, and order entities to themselves.
        if(getIsStock(entityNum)){
            if("pom_xmftstock".equals(entityNum)){
                return "pom_mftorder";
            }
            return "om_mftorder";
        }else if(isManftech(entityNum)){
            return "pom_mftorder";
        }
        return entityNum;
    }

    /**
     * 获取源单的过滤
     * @param entityNumber
     * @param ids
     * @param idDateMap
     * @return
     */
    private QFilter getQueryOrderFilter(String entityNumber, List<Long> ids, Map<Long, Date> idDateMap) {
        // The filter applies to the order entity from getEntityNumber; it starts from product type
        // C and adds an order or entry restriction chosen by source kind.
        QFilter filter = new QFilter("treeentryentity.producttype", "=", "C");
        if (getIsStock(entityNumber)) {
            try {
                // These rows serve as the emptiness check for both requisition entities, and
                // supply the order ids only for om_xmftstock.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityNumber, "forderid,auditdate",
                        new QFilter[]{new QFilter("id", "in", ids)});
                if (dynamicObjects.isEmpty()) {
                    // Pinning the filter to id -1 keeps an id restriction in place; leaving it out
                    // would select every type C order.
                    filter.and("id", "=", -1L);
                } else {
                    List<Long> orderIds = new ArrayList<>(10);
                    if ("pom_xmftstock".equals(entityNumber)) {
                        // pom_xmftstock requisitions link through order entry ids, which are
                        // re-queried here and resolved to order ids by getMftOrderId.
                        DynamicObjectCollection mftDynamicObjects = QueryServiceHelper.query(entityNumber, "stockentry.entryorderentryid entryorderentryid,auditdate",
                                new QFilter[]{new QFilter("id", "in", ids)});
                        getMftOrderId(idDateMap, mftDynamicObjects, filter);
                    } else {
                        for (DynamicObject dynamicObject : dynamicObjects) {
                            orderIds.add(dynamicObject.getLong("forderid"));
                            // When several requisitions point to one order, the auditdate of the
                            // last row read wins.
                            idDateMap.put(dynamicObject.getLong("forderid"), dynamicObject.getDate("auditdate"));
                        }
                        filter.and("id", "in", orderIds);
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
                throw e;
            }
        } else if (isManftech(entityNumber)) {
            // For route bills, mftentryseq values are used as order entry ids: they restrict
            // treeentryentity.id and key idDateMap, matching the entryid lookup in
            // addPlanCostCalcLog.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityNumber, "mftentryseq,auditdate",
                    new QFilter[]{new QFilter("id", "in", ids)});
            if (dynamicObjects.isEmpty()) {
                filter.and("id", "=", -1L);
            } else {
                List<Long> orderEntryIds = new ArrayList<>(10);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    orderEntryIds.add(dynamicObject.getLong("mftentryseq"));
                    idDateMap.put(dynamicObject.getLong("mftentryseq"), dynamicObject.getDate("auditdate"));
                }
                filter.and("treeentryentity.id", "in", orderEntryIds);
            }
        } else {
            // Order events filter directly on their own ids.
            filter.and("id", "in", ids);
        }
        return filter;
    }

    /**
     * 获取领料单关联的生产订单id
     *
     * @param idDateMap
     * @param dynamicObjects
     */
    private static void getMftOrderId(Map<Long, Date> idDateMap, DynamicObjectCollection dynamicObjects, QFilter filter) {
        Set<Long> entryorderentryIdSet = new HashSet<>(16);
        Set<Long> orderIds = new HashSet<>(16);
        // The set drops entry ids repeated across requisition rows before the lookup.
        dynamicObjects.forEach(x -> entryorderentryIdSet.add(x.getLong("entryorderentryid")));
        // Always reads pom_mftorder, the order entity getEntityNumber gives for pom_xmftstock.
        DynamicObjectCollection mftOrderDy = QueryServiceHelper.query("pom_mftorder", "id,treeentryentity.id entryid",
                new QFilter[]{new QFilter("treeentryentity.id", "in", entryorderentryIdSet)});
        if (mftOrderDy.isEmpty()) {
            filter.and("id", "=", -1L);
        } else {
            Map<Long, Long> mftIdMap = mftOrderDy.stream()
                    .collect(Collectors.toMap(e -> e.getLong("entryid"), e -> e.getLong("id"), (o1, o2) -> o1));
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long orderId = mftIdMap.get(dynamicObject.getLong("entryorderentryid"));
                orderIds.add(orderId);
                // When several requisition rows resolve to one order, the last row's auditdate
                // wins.
                idDateMap.put(orderId, dynamicObject.getDate("auditdate"));
            }
            filter.and("id", "in", orderIds);
        }
    }

    private boolean isManftech(String entityNumber) {
        // True only for the two route entities; the list is rebuilt on each call.
        List<String> list = new ArrayList<>(5);
        list.add("sfc_xmanftech");
        list.add("sfc_manftech");
        return list.contains(entityNumber);
    }

    /**
     * 字符串集合批量转long集合
     *
     * @param businessKeys
     * @return
     */
    private List<Long> idConversion(List<String> businessKeys) {
        // An empty key list gives an empty id list, so handleEvent makes no batch; a null or
        // non-numeric key throws NumberFormatException.
        List<Long> ids = new ArrayList<>();
        businessKeys.forEach(id -> {
            ids.add(Long.parseLong(id));
        });
        return ids;
    }

    /**
     *
     * @param entityName  数据实体
     * @param filterTag   过滤标签
     * @return                过滤条件QFilter
     */
    private QFilter getBillFilters(String entityName, String filterTag) {
        // An empty or null tag yields the always-true 1=1 filter, so the caller's and() calls
        // alone decide which orders match.
        if(StringUtils.isEmpty(filterTag)){
            return QFilter.of("1=1");
        }
        // A non-empty tag is parsed as a JSON FilterCondition and built against entityName's
        // metadata, so the fields it names must exist on that order entity.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterTag, FilterCondition.class);
        MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(entityName);
        FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
        filterBuilder.buildFilter();
        return filterBuilder.getQFilter();
    }

}

/*
 * Collects raw-material sub-element ids into one set. A raw-material sub-element is one whose type
 * is one of the two listed codes, and the set holds both each sub-element's own id and its
 * master-data id, so callers can match either kind of id.
 */
package kd.macc.sca.algox.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本要素辅助类
 */
public class ElementHelper {

    /**
     * 原材料类子要素的类型：001、002
     */
    private static final String[] MAT_SUBELEMENT_TYPES = new String[]{"001", "002"};

    /**
     * 获取原材料子要素（cad_subelement 类型为 001、002）。
     * 取数处有的用子要素id，有的用子要素的主数据id（masterid），因此两者都放入结果。
     *
     * @return 原材料子要素id及其主数据id
     */
    public static Set<Long> getMatSubEle() {
        Set<Long> matSubElements = new HashSet<>(16);
        QFilter filter = new QFilter("type", "in", MAT_SUBELEMENT_TYPES);
        DynamicObjectCollection subElements = QueryServiceHelper.query("cad_subelement", "id,masterid",
                filter.toArray());
        for (DynamicObject subElement : subElements) {
            matSubElements.add(subElement.getLong("id"));
            Long masterId = subElement.getLong("masterid");
            // A master id that is null or counts as empty is not added. Ids and master ids share
            // one set, so a value that appears as both is stored once.
            if (!CadEmptyUtils.isEmpty(masterId)) {
                matSubElements.add(masterId);
            }
        }
        return matSubElements;
    }
}

/*
 * 平台替身：把 FilterCondition 的各行拼成一个 QFilter（各行“并且”）；没有条件行时 getQFilter 为 null。
 */
package kd.bos.entity.filter;

import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        filter = null;
        if (condition == null) {
            return;
        }
        for (Map<String, Object> row : condition.getFilterRow()) {
            Object field = row.get("fieldName");
            if (field == null || field.toString().trim().isEmpty()) {
                continue;
            }
            Object cp = row.get("compareType");
            QFilter f = new QFilter(field.toString(), cp == null ? "=" : cp.toString(), row.get("value"));
            if (filter == null) {
                filter = f;
            } else {
                filter.and(f);
            }
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}

/*
 * 平台替身：保存下来的过滤条件（JSON，由 SerializationUtils.fromJsonString 读入）。
 * 替身的格式：{"filterRow": [{"fieldName": "billstatus", "compareType": "=", "value": "C"}, …]}，
 * compareType 是 QFilter 的比较符（=、!=、in、>、>=、<、<=、like、is null …），各行之间是“并且”。
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterCondition {

    private List<Map<String, Object>> filterRow = new ArrayList<>();

    public List<Map<String, Object>> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<Map<String, Object>> filterRow) {
        this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
    }
}

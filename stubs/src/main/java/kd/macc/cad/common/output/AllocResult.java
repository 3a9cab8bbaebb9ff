/*
 * 成本数据应用（cad）公共库的替代：材料耗用分配的输出结果。
 * 核算组织和一张原因表（如 "successQty" -> 成功分配的数量，字符串），按 JSON 序列化写日志。
 */
package kd.macc.cad.common.output;

import java.util.HashMap;
import java.util.Map;

public class AllocResult {

    private Long orgId;
    private final Map<String, Object> reasonMap = new HashMap<>(8);

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /** 原因表，永不为 null */
    public Map<String, Object> getReasonMap() {
        return reasonMap;
    }
}

/*
 * 平台替身：实体业务事件：实体标识和单据主键（文本）。
 */
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {

    private final String entityNumber;
    private final List<String> businesskeys;

    public EntityEvent(String eventId, String entityNumber, List<String> businesskeys) {
        super(eventId, null);
        this.entityNumber = entityNumber;
        this.businesskeys = businesskeys;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }
}

/*
 * 平台替身：业务事件：事件 id 和事件源（文本，例如 JSON）。
 */
package kd.bos.bec.model;

public class KDBizEvent {

    private final String eventId;
    private final String source;

    public KDBizEvent(String eventId, String source) {
        this.eventId = eventId;
        this.source = source;
    }

    public String getEventId() {
        return eventId;
    }

    public String getSource() {
        return source;
    }
}

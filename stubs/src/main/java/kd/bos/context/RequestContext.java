/*
 * 平台替身：请求上下文（当前用户、组织、跟踪号）。由宿主设置；整个进程共用一个上下文，
 * 调度任务和异步线程看到的也是它。
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static RequestContext current;

    private String userId = "0";
    private String userName = "";
    private String traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

    /**
     * 当前上下文；宿主尚未设置时建一个默认的（用户 0）
     */
    public static RequestContext get() {
        return getOrCreate();
    }

    public static synchronized RequestContext getOrCreate() {
        if (current == null) {
            current = new RequestContext();
        }
        return current;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return userId == null || userId.trim().isEmpty() ? 0L : Long.parseLong(userId.trim());
    }

    public String getUserName() {
        return userName;
    }

    public String getTraceId() {
        return traceId;
    }
}

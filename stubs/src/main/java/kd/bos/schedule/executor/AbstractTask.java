/*
 * 平台替身：调度任务的基类。JobClient 按类名建实例（公共无参构造）并调 execute。
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException;
}

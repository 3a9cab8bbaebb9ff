/*
 * 平台替身：调度作业的分派。dispatch 在实体 sch_task 中记一条任务（status、runtime），
 * 在新线程上按类名建 JobInfo 指定的 AbstractTask 并带参数执行：开始时 status 为 RUNNING、runtime 为开始时间，
 * 正常结束为 COMPLETED，抛出异常为 FAILED。返回任务 id（sch_task 的 id 的文本），调用方轮询 sch_task 等它结束。
 */
package kd.bos.schedule.executor;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class JobClient {

    private static final Log logger = LogFactory.getLog(JobClient.class);

    private static final String ENTITY = "sch_task";

    public static String dispatch(JobInfo job) {
        long taskId = ID.genLongId();
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        task.set("id", taskId);
        task.set("status", "SCHEDULED");
        task.set("runtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {task});
        Thread thread = new Thread(() -> run(taskId, job), "sch-task-" + taskId);
        thread.setDaemon(true);
        thread.start();
        return String.valueOf(taskId);
    }

    private static void run(long taskId, JobInfo job) {
        setStatus(taskId, "RUNNING", TimeServiceHelper.now());
        String status = "COMPLETED";
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor()
                    .newInstance();
            task.execute(RequestContext.get(), job.getParams());
        } catch (Throwable e) {
            logger.error("调度任务 " + taskId + "（" + job.getName() + "）执行失败", e);
            status = "FAILED";
        }
        setStatus(taskId, status, null);
    }

    private static void setStatus(long taskId, String status, Date runtime) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, ENTITY);
        task.set("status", status);
        if (runtime != null) {
            task.set("runtime", runtime);
        }
        SaveServiceHelper.save(new DynamicObject[] {task});
    }
}

/*
 * 成本数据应用（cad）公共库的替代：按类别把任务交给线程池异步执行，立即返回。
 * 用平台的 ThreadPools（线程名按类别），请求上下文由平台替身在进程内共用。
 */
package kd.macc.cad.common.thread;

import kd.bos.threads.ThreadPools;

public final class ThreadHelper {

    public static void execute(Runnable task, TaskType type) {
        ThreadPools.executeOnce("cad-" + type.name().toLowerCase(), task);
    }
}

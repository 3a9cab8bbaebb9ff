/*
 * 平台替身：线程池。任务在进程内的线程上异步执行，异常写日志。
 * 替身附加：awaitAll() 等已交出的任务都执行完（宿主退出前、测试检查结果前调用）。
 */
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log logger = LogFactory.getLog(ThreadPools.class);

    /**
     * Threads are daemons, so unfinished tasks do not keep the process alive; call awaitAll first.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });

    private static final List<Future<?>> PENDING = new ArrayList<>();

    public static void executeOnce(String name, Runnable task) {
        Future<?> future = POOL.submit(() -> {
            Thread thread = Thread.currentThread();
            String oldName = thread.getName();
            thread.setName(name);
            try {
                task.run();
            } catch (Throwable e) {
                logger.error("线程池任务 " + name + " 出错", e);
            } finally {
                thread.setName(oldName);
            }
        });
        synchronized (PENDING) {
            PENDING.add(future);
        }
    }

    /**
     * 替身附加：等已交出的任务（包括执行中又交出的）都执行完
     */
    public static void awaitAll() {
        while (true) {
            Future<?> next;
            synchronized (PENDING) {
                if (PENDING.isEmpty()) {
                    return;
                }
                next = PENDING.remove(0);
            }
            try {
                next.get();
            } catch (Exception e) {
                // 任务里的异常已写日志
            }
        }
    }
}

/*
 * 平台替身：全局 id。进程内递增计数，起点取自当前时间（毫秒 × 1000），两次运行用同一个文件数据库时 id 也不重复。
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000L);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}

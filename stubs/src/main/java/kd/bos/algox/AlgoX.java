/*
 * 平台替身：AlgoX 入口。作业在内存里、在同一批行上立即执行。
 */
package kd.bos.algox;

public final class AlgoX {

    public static JobSession createSession(String name) {
        return new JobSession();
    }
}

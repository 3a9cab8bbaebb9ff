/*
 * 成本数据应用（cad）公共库的替代：线程池任务的类别。ThreadHelper 按类别给执行线程命名，
 * 各类别的任务都交给平台的同一个线程池（ThreadPools）。
 */
package kd.macc.cad.common.thread;

public enum TaskType {

    /** 标准成本计算检查（计算前检查项、计算后数据检查） */
    SCA_CALCHECK;
}

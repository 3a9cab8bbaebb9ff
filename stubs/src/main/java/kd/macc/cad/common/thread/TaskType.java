/*
 * 成本数据应用（cad）公共库的替代：线程池的类别，每个类别一个专用线程池（见 ThreadHelper）。
 */
package kd.macc.cad.common.thread;

public enum TaskType {

    /** 标准成本计算检查（计算前检查项、计算后数据检查） */
    SCA_CALCHECK;
}

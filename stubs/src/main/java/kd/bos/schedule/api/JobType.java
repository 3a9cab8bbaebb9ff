/*
 * 平台替身：调度作业类型。
 */
package kd.bos.schedule.api;

public enum JobType {
    BIZ
}

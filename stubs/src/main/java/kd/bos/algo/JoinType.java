/*
 * 平台替身：DataSet 连接方式（代码只用左连接）。
 */
package kd.bos.algo;

public enum JoinType {
    LEFT
}

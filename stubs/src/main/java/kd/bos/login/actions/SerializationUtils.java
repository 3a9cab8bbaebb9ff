/*
 * 平台替身：JSON 序列化（kd.bos.login.actions），与 kd.bos.dataentity.serialization.SerializationUtils 相同。
 */
package kd.bos.login.actions;

public class SerializationUtils extends kd.bos.dataentity.serialization.SerializationUtils {
}

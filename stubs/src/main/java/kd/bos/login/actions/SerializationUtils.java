/*
 * 平台替身：JSON 序列化（kd.bos.login.actions），用 fastjson。
 */
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}

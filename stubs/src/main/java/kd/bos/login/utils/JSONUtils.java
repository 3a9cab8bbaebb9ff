/*
 * 平台替身：JSON 写出（kd.bos.login.utils），用 fastjson；写出的文本由 kd.bos.util.JSONUtils.cast 读回。
 */
package kd.bos.login.utils;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    public static String toString(Object value) throws IOException {
        try {
            return JSON.toJSONString(value);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}

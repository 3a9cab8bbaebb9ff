/*
 * 平台替身：JSON 读入（kd.bos.util）。读 kd.bos.login.utils.JSONUtils.toString 写出的文本
 * （fastjson 写出；com.alibaba.fastjson 建在 fastjson2 上，这里直接用它的读入器）。
 * 没有声明类型的位置（如 CalcTaskActionParam 的 List<Object> 成本核算对象）上的整数一律读成 Long：这些位置放的都是 id。
 */
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONReader;

public class JSONUtils {

    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        try {
            return JSON.parseObject(json, clazz, JSONReader.Feature.UseLongForInts, JSONReader.Feature.SupportSmartMatch);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}

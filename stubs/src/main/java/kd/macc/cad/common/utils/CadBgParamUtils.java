/*
 * 成本数据应用（cad）公共库的替代：后台参数。
 * 值来自后台参数实体 cad_bgparam（paramkey -> paramvalue），每次现读，一次运行前写入即生效；
 * 没有该参数、值为空或不能解析时用调用方给的默认值。供应链（scm）参数也放在同一实体里。
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class CadBgParamUtils {

    private static final Log logger = LogFactory.getLog(CadBgParamUtils.class);

    private static final String ENTITY = "cad_bgparam";

    public static int getCadParamForInt(String key, int defaultValue) {
        return toInt(key, readValue(key), defaultValue);
    }

    public static String getCadBgParamForString(String key, String defaultValue) {
        String value = readValue(key);
        return value == null ? defaultValue : value;
    }

    public static int getScmParamForInt(String key, int defaultValue) {
        return getCadParamForInt(key, defaultValue);
    }

    /** 参数值（去掉首尾空白）；没有或为空时 null */
    private static String readValue(String key) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id,paramvalue",
            new QFilter[]{new QFilter("paramkey", "=", key)});
        for (DynamicObject row : rows) {
            String value = row.getString("paramvalue");
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return null;
    }

    private static int toInt(String key, String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            logger.warn("后台参数 " + key + " 的值不是整数：" + value + "，用默认值 " + defaultValue);
            return defaultValue;
        }
    }
}

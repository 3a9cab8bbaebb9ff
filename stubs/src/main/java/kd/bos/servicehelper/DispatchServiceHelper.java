/*
 * 平台替身：调用其他应用的服务。
 * 这里只会调到成本数据应用（cad）的归集服务（costObjectService、plannedOutputService、factnedOutPutService、
 * resourceUseService、matUseService）。它们属于兄弟应用，没有重建：替身一律回答"归集完成、没有新数据"
 * （type 为 success，不是 mutex），这些服务本应归集的数据直接来自数据库。
 */
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        // This never calls the named service and always answers success, where the platform
        // invokes the target application's service.
        Map<String, String> result = new HashMap<>();
        result.put("type", "success");
        result.put("msg", cloudId + "/" + appId + "/" + serviceName + "." + methodName
                + "：未重建的兄弟应用服务，没有归集到新数据");
        return result;
    }
}

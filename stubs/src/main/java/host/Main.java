/*
 * 宿主替身：平台加载本服务的部分。打开数据库（kd.db.url），建表与预置数据，执行 kd.db.seed 指定的 SQL 脚本，
 * 设置请求上下文，按命令行调用一个作业，把作业返回的结果以 JSON 打印。它本身不做任何计算。
 */
package host;

import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;

import com.alibaba.fastjson.JSON;

import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.Database;
import kd.bos.id.ID;
import kd.bos.threads.ThreadPools;
import kd.bos.util.JSONUtils;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CostCalcEngine;
import kd.macc.sca.mservice.costcalc.MatAllocImportHelper;
import kd.macc.sca.mservice.costcalc.action.task.CalcTaskAction;
import kd.macc.sca.mservice.costcalc.action.task.MfgUnAbsorbFeeCalcTaskAction;
import kd.macc.sca.mservice.event.MftOrderCloseEvent;
import kd.macc.sca.mservice.event.PomOrderSendDownEvent;

public class Main {

    public static void main(String[] args) throws Exception {
        Connection conn = Database.get();
        String seed = System.getProperty("kd.db.seed");
        if (seed != null) {
            try (Reader reader = new FileReader(seed)) {
                RunScript.execute(conn, reader);
            }
        }
        RequestContext.getOrCreate().setUserId(System.getProperty("kd.user.id", "1"));
        Object result = run(args);
        ThreadPools.awaitAll();
        System.out.println(JSON.toJSONString(result));
        System.exit(0);
    }

    /**
     * 按作业名调用作业，参数见 README
     */
    public static Object run(String... args) throws Exception {
        switch (args[0]) {
            case "finishCalc":
                return new CostCalcEngine().finishCalc(JSONUtils.cast(args[1], CostCalcArgs.class));
            case "periodEndCalc":
                return new CostCalcEngine().periodEndCalc(JSONUtils.cast(args[1], CostCalcArgs.class));
            case "finishCalcCheck":
                return new CostCalcEngine().finishCalcCheck(JSONUtils.cast(args[1], CostCalcArgs.class));
            case "periodEndCalcCheck":
                return new CostCalcEngine().periodEndCalcCheck(JSONUtils.cast(args[1], CostCalcArgs.class));
            case "autoFinishCalc":
                return JSON.parse(new CostCalcEngine().autoFinishCalc(Long.valueOf(args[1]), ids(args[2]), args[3]));
            case "mftOrderClose":
                return new MftOrderCloseEvent().handleEvent(new KDBizEvent(String.valueOf(ID.genLongId()), args[1]));
            case "pomOrderSendDown":
                return new PomOrderSendDownEvent().handleEvent(
                        new EntityEvent(String.valueOf(ID.genLongId()), args[1], Arrays.asList(args[2].split(","))));
            case "calcTask":
                new CalcTaskAction().execute(RequestContext.get(), params("param", args[1]));
                return "COMPLETED";
            case "mfgUnAbsorbFeeTask":
                new MfgUnAbsorbFeeCalcTaskAction().execute(RequestContext.get(),
                        params("param", args[1], "expireObjectIds", args[2], "elementDetails", args[3]));
                return "COMPLETED";
            case "matAllocImport":
                OperateOption option = OperateOption.create();
                if (args.length > 2) {
                    option.setVariableValue("accounts", args[2]);
                }
                return MatAllocImportHelper.importByWIP(ids(args[1]), option);
            default:
                throw new IllegalArgumentException("unknown job: " + args[0]);
        }
    }

    private static List<Long> ids(String list) {
        List<Long> ids = new ArrayList<>();
        for (String id : list.split(",")) {
            ids.add(Long.valueOf(id.trim()));
        }
        return ids;
    }

    private static Map<String, Object> params(String... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }
}

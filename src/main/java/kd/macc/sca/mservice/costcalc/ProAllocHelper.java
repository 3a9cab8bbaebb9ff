/*
 * Sums order quantities for one accounting org over every entry whose product type is not "B". One
 * method returns work in process, computed as start plus planned minus finished. The other returns
 * finished quantity alone.
 */
package kd.macc.sca.mservice.costcalc;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * @description 生产订单分配辅助类
 */
public class ProAllocHelper {
    private static final Log logger = LogFactory.getLog(ProAllocHelper.class);

    /**
     * 计算单个核算组织主联产品期末在产总数量
     *
     * @return 主联在产量
     */
    public static BigDecimal getMainAndJoinEndQty(Map<Long, CalcResultObjectInfo> objectInfoMap) {
        BigDecimal proEndQty = BigDecimal.ZERO;
        for (Map.Entry<Long, CalcResultObjectInfo> objectInfoEntry : objectInfoMap.entrySet()) {
            CalcResultObjectInfo info = objectInfoEntry.getValue();
            if (!"B".equals(info.getProductType())) {
                // Example: start 10, planned 50, finished 45 gives 15. A result below zero is
                // added as is, with no clamping.
                BigDecimal endQty = info.getStartQty().add(info.getPlanQty()).subtract(info.getFinishQty());
                proEndQty = proEndQty.add(endQty);
            }
        }
        return proEndQty;
    }


    /**
     * 计算单个核算组织主联产品完工总数量
     *
     * @param objectInfoMap 核算组织内订单信息
     * @return 主联完工量
     */
    public static BigDecimal getMainAndJoinFinQty(Map<Long, CalcResultObjectInfo> objectInfoMap) {
        BigDecimal proFinQty = BigDecimal.ZERO;
        for (Map.Entry<Long, CalcResultObjectInfo> objectInfoEntry : objectInfoMap.entrySet()) {
            CalcResultObjectInfo value = objectInfoEntry.getValue();
            if (!"B".equals(value.getProductType())) {
                BigDecimal finishQty = value.getFinishQty();
                proFinQty = proFinQty.add(finishQty);
            }
        }
        return proFinQty;
    }
}

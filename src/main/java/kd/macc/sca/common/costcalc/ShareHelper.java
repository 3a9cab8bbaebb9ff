package kd.macc.sca.common.costcalc;

import java.util.Map;

/**
 * 联副产品分摊工具
 */
public class ShareHelper {

    /** 产品类别：联产品 */
    private static final String PRODUCT_TYPE_JOIN = "A";

    /**
     * 主产品组内是否存在联产品（产品类别为 A 的成本核算对象）
     * <p>
     * 存在联产品时，主、联产品的完工数和期末在产数需要按权重重新计算。
     * </p>
     *
     * @param objectInfoMap 成本核算对象id -> 产量信息（主产品及其联副产品）
     * @return 存在联产品时返回 true
     */
    public static boolean existsJoinPro(Map<Long, CalcResultObjectInfo> objectInfoMap) {
        for (CalcResultObjectInfo info : objectInfoMap.values()) {
            if (PRODUCT_TYPE_JOIN.equals(info.getProductType())) {
                return true;
            }
        }
        return false;
    }
}

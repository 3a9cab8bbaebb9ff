/*
 * 成本数据应用（cad）公共库的替代：尾差处理。
 * 把舍入差额加到一组对象中金额（绝对值）最大的那一个上（相同时取第一个），结果按金额精度四舍五入。
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.algo.RowMeta;

public final class TailDiffHelper {

    /**
     * @param items 对象（RowX 或 Java Bean）
     * @param amtField 金额字段
     * @param diffAmt 差额
     * @param amtScale 金额精度
     * @param rowMeta 对象是 RowX 时的行结构，Bean 时为 null
     */
    public static void tailDiff(List<?> items, String amtField, BigDecimal diffAmt, int amtScale, RowMeta rowMeta) {
        if (items.isEmpty() || diffAmt.signum() == 0) {
            return;
        }
        Object maxItem = null;
        BigDecimal maxAmt = null;
        for (Object item : items) {
            BigDecimal amt = (BigDecimal) ObjectPropertyHelper.getFieldValue(item, amtField, rowMeta);
            if (maxItem == null || amt.abs().compareTo(maxAmt.abs()) > 0) {
                maxItem = item;
                maxAmt = amt;
            }
        }
        BigDecimal newAmt = maxAmt.add(diffAmt).setScale(amtScale, RoundingMode.HALF_UP);
        ObjectPropertyHelper.setFieldValue(maxItem, amtField, newAmt, rowMeta);
    }
}

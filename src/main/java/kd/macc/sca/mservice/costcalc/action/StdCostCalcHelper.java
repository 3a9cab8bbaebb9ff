/*
 * Sets a per-item amount for a quantity's standard cost so that rounded item amounts add up to
 * rounded group totals. Each item first gets price times quantity, rounded to the amount scale, in
 * a temporary field. Then three correction passes run through TailDiffHelper. First, type 2 items
 * that share a sub-element are matched to their group's rounded price sum. Second, each type 2 and
 * 3 group is matched with only its type 3 items taking the difference. Last, type 4 items absorb
 * the gap between all rounded sub-element totals and the sum of type 2 and 4 amounts.
 */
package kd.macc.sca.mservice.costcalc.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.helper.ObjectPropertyHelper;
import kd.macc.cad.common.helper.TailDiffHelper;

/**
 *  标准成本计算助手
 */
public class StdCostCalcHelper {

    private static final Log logger = LogFactory.getLog(StdCostCalcHelper.class);

    /**
     * 根据成本项目汇总计算单个对象产量的总标准成本，差额按照尾差处理
     * @param qty 计算总量
     * @param costItems  标准成本项目列表
     * @param amtScale 金额精度
     */
    public static void effectTailDiff(BigDecimal qty, List<Object> costItems, int amtScale, String datatypeAlias,
        String subElementIdAlias, String stdPriceAlias, String tmpAmtAlias, RowMeta rowmeta){

        // 子要素和标准单价汇总
        Map<String, BigDecimal> subAmtMap = Maps.newHashMapWithExpectedSize(16);

        // 按照子要素分组的分录
        // 结构 <子要素,(List<成本项目>,总成本)>
        Map<String, Object[]> dataType3Map = Maps.newHashMapWithExpectedSize(16);
        // 成本项目类型为 4 的标准价单列表
        List<Object> type4List = Lists.newArrayList();

        /***************
         * 类型为 2 和 4 的成本项目的总价
         * */
        BigDecimal type4total = BigDecimal.ZERO;

        // <子要素以及对应的成本项目>
        Map<String, List<Object>> levelMfgItemMaps = new HashMap<>(10);
        // 预处理,尾差处理
        for (Object matStdCostItem : costItems) {
            String datatype = (String)ObjectPropertyHelper.getFieldValue(matStdCostItem, datatypeAlias, rowmeta);
            // The sub-element ID is turned into text to serve as the grouping key, so IDs with the
            // same text form fall into one group.
            String key = ObjectPropertyHelper.getFieldValue(matStdCostItem, subElementIdAlias, rowmeta) + "";
            // A null standard price fails with a NullPointerException at the multiply below.
            BigDecimal stdPrice = (BigDecimal) ObjectPropertyHelper.getFieldValue(matStdCostItem, stdPriceAlias, rowmeta);
            // 设置成本项目总成本
            ObjectPropertyHelper.setFieldValue(matStdCostItem, tmpAmtAlias, stdPrice.multiply(qty).setScale(amtScale, RoundingMode.HALF_UP), rowmeta);
            // 对类型为 2 的成本项目先进行尾差矫正
            if ("2".equals(datatype)) {
                // Only type 2 items are grouped here, for the first correction pass.
                levelMfgItemMaps.computeIfAbsent(key, t -> new ArrayList<>(5)).add(matStdCostItem);
            }

        }
        // 子要素相同的成本项目分别四舍五入后,汇总金额与单价汇总*数量之间可能产生尾差
        // 对该层级各子要素单独处理尾差
        for (Map.Entry<String, List<Object>> entry : levelMfgItemMaps.entrySet()) {
            // A lone item already equals its own rounded price times quantity, so there is no gap
            // to correct.
            if (entry.getValue().size() == 1) {
                continue;
            }
            BigDecimal stdPrice = BigDecimal.ZERO, totalAmt = BigDecimal.ZERO;
            for (Object matStdCostItem : entry.getValue()) {
                BigDecimal stditemPrice = (BigDecimal) ObjectPropertyHelper.getFieldValue(matStdCostItem, stdPriceAlias, rowmeta);
                BigDecimal stditemAmt = (BigDecimal) ObjectPropertyHelper.getFieldValue(matStdCostItem, tmpAmtAlias, rowmeta);
                totalAmt = totalAmt.add(stditemAmt);
                stdPrice = stdPrice.add(stditemPrice);
            }
            // 同一子要素按单价汇总计算的标准金额
            BigDecimal stdAmt = stdPrice.multiply(qty).setScale(amtScale, RoundingMode.HALF_UP);
            // 标准金额与明细汇总金额的差额
            BigDecimal diffAmt = stdAmt.subtract(totalAmt);
            // 存在差额时,尾差处理
            if (diffAmt.compareTo(BigDecimal.ZERO) != 0) {
                // Example with quantity 1, scale 2 and two prices of 0.335: each item rounds to
                // 0.34, which sums to 0.68, while the group gives 0.670, which rounds to 0.67, so
                // a difference of -0.01 is handed to the group's items.
                TailDiffHelper.tailDiff(entry.getValue(), tmpAmtAlias, diffAmt, amtScale, rowmeta);
            }

        }
        // This pass reads amounts already corrected above, so it must run after the type 2 pass.
        for (Object matStdCostItem : costItems) {
            String datatype = (String)ObjectPropertyHelper.getFieldValue(matStdCostItem, datatypeAlias, rowmeta);
            String key = ObjectPropertyHelper.getFieldValue(matStdCostItem, subElementIdAlias, rowmeta) + "";
            BigDecimal stdPrice = (BigDecimal) ObjectPropertyHelper.getFieldValue(matStdCostItem, stdPriceAlias, rowmeta);
            // 类型 2 和 3 按子要素汇总标准单价及明细金额
            if ("2".equals(datatype) || "3".equals(datatype)) {
                // The sum starts at zero, and the put below stores the new total because
                // BigDecimal is immutable.
                BigDecimal tmpBg = subAmtMap.computeIfAbsent(key, s -> BigDecimal.ZERO);
                tmpBg = tmpBg.add(stdPrice);
                subAmtMap.put(key, tmpBg);
                // 统计子要素成本金额
                Object[] dataType3Arr = dataType3Map.computeIfAbsent(key, s -> new Object[] {Lists.newArrayList(),BigDecimal.ZERO});
                // 添加成本项目总成本
                dataType3Arr[1] = ((BigDecimal) dataType3Arr[1]).add((BigDecimal) ObjectPropertyHelper.getFieldValue(matStdCostItem, tmpAmtAlias, rowmeta));
                // Type 2 amounts count toward the group total, but only type 3 items are kept for
                // correction, so type 2 amounts stay as set by the first pass.
                if ("3".equals(datatype)) {
                    ((List<Object>) dataType3Arr[0]).add(matStdCostItem);
                }
            }
            // Type 2 reaches both accumulations, while any type other than 2 and 4 stops here.
            if (!("2".equals(datatype) || "4".equals(datatype))) {
                continue;
            }
            // Despite its name, this total holds both type 2 and type 4 amounts.
            type4total = type4total.add((BigDecimal) ObjectPropertyHelper.getFieldValue(matStdCostItem, tmpAmtAlias, rowmeta));
            logger.info("type:{},type4total:{}",datatype,type4total);
            if ("4".equals(datatype)) {
                type4List.add(matStdCostItem);
            }
        }

        /***************
         * 按子要素汇总的总标准成本
         * */
        BigDecimal standardTotal = BigDecimal.ZERO;
        // Replaces each price sum with its rounded amount. A put on an existing key does not
        // change the map's structure, so the iteration is not disturbed.
        for (Map.Entry<String, BigDecimal> entry : subAmtMap.entrySet()) {
            BigDecimal tmpBg = entry.getValue();
            tmpBg = tmpBg.multiply(qty).setScale(amtScale, RoundingMode.HALF_UP);
            subAmtMap.put(entry.getKey(), tmpBg);
            standardTotal = standardTotal.add(tmpBg);
            logger.info("子要素：{},单位成本：{},成本:{}", entry.getKey(),entry.getValue(),tmpBg);
        }

        /** 类型 3 的成本项目按子要素尾差处理 */
        for (Map.Entry<String, BigDecimal> entry : subAmtMap.entrySet()) {
            // Keys come from the same branch that filled dataType3Map, so the lookup below always
            // finds an entry.
            String key = entry.getKey();
            BigDecimal value = entry.getValue();
            // 单个子要素
            Object[] dataType3Arr = dataType3Map.get(key);
            // 差异 = 子要素汇总成本 -  子物料分项汇总成本
            BigDecimal diffAmt = value.subtract((BigDecimal) dataType3Arr[1]);
            logger.info("子要素:{},分项汇总成本:{},子物料分项汇总成本:{},差异:{},size{}",key,value,(BigDecimal)dataType3Arr[1],diffAmt,((List) dataType3Arr[0]).size());
            // Example: one type 2 item and one type 3 item, each priced 0.335, with quantity 1.
            // The amounts sum to 0.68 against a group total of 0.67, so -0.01 goes to the type 3
            // item list.
            TailDiffHelper.tailDiff((List) dataType3Arr[0], tmpAmtAlias, diffAmt, amtScale, rowmeta);
        }

        /**
         * 类型 4 的成本项目尾差处理
         * */
        // 存在类型 4 的成本项目时,尾差处理
        if(type4List.size()>0){
            logger.info("总标准成本{},综合汇总金额{},type4List.size{}",standardTotal,type4total,type4List.size());
            // Example: a standard total of 10.00 against type 2 and 4 amounts of 9.99 sends 0.01
            // to a fresh copy of the type 4 list. Without type 4 items, this gap is left as is.
            TailDiffHelper.tailDiff(Lists.newArrayList(type4List), tmpAmtAlias, standardTotal.subtract(type4total), amtScale, rowmeta);
        }

    }

}

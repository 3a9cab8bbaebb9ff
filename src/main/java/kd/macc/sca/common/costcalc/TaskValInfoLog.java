/*
 * Collects value-source records in insertion order and renders them as one length-bounded JSON
 * array string. add appends one record, addAll copies the records of a target property from
 * another log, clear drops them, and toSourceInfo builds the output. Item objects are immutable,
 * so records shared between logs through addAll cannot be changed by either log.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * 计算结果分录的取数来源日志（计算过程追溯）
 * <p>
 * 每一条记录表示：目标属性（如 PdCurrQty）从某张单据的某个字段（或按某个公式）取得了某个值。
 * 计算结果保存时序列化为JSON数组写入分录的来源信息字段（fsourceinfo）。
 * </p>
 */
final class TaskValInfoLog {

    /** 来源信息字段可容纳的最大长度，超出部分的记录不再输出 */
    static final int MAX_SOURCE_INFO_LENGTH = 4000;

    private final List<Item> items = new ArrayList<>(4);

    /**
     * 记录一条取数来源
     *
     * @param srcEntity         来源实体（单据标识），如 sca_matalloc；本行自身计算时为 this
     * @param srcBillId         来源单据id
     * @param srcFieldOrFormula 来源字段或计算公式
     * @param targetProp        目标属性，如 PdCurrQty
     * @param value             取得的值
     */
    void add(String srcEntity, String srcBillId, String srcFieldOrFormula, String targetProp, BigDecimal value) {
        items.add(new Item(srcEntity, srcBillId, srcFieldOrFormula, targetProp, value));
    }

    /**
     * 复制另一行中目标属性为 targetProp 的来源记录；targetProp 为空时复制全部
     */
    void addAll(TaskValInfoLog src, String targetProp) {
        // 源与目标可能是同一行，先取快照再追加
        List<Item> snapshot = new ArrayList<>(src.items);
        for (Item item : snapshot) {
            // A null targetProp copies everything; duplicates are not filtered, so copying the
            // same property twice doubles its records.
            if (targetProp == null || targetProp.equals(item.targetProp)) {
                items.add(item);
            }
        }
    }

    /**
     * 清除目标属性为 targetProp 的来源记录
     */
    void clear(String targetProp) {
        // equals is called on targetProp, so targetProp must not be null whenever the log has
        // records.
        items.removeIf(item -> targetProp.equals(item.targetProp));
    }

    /**
     * 序列化为JSON数组字符串，按记录顺序输出，总长度不超过 {@link #MAX_SOURCE_INFO_LENGTH}；没有记录时返回空串
     */
    String toSourceInfo() {
        // An empty log gives "", not "[]".
        if (items.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(256);
        sb.append('[');
        boolean first = true;
        for (Item item : items) {
            String json = item.toJson();
            // 预留逗号与结尾括号的长度
            if (sb.length() + json.length() + 2 > MAX_SOURCE_INFO_LENGTH) {
                // Breaks rather than skips, so once one record does not fit, no later record is
                // written, even a shorter one; e.g. at length 3990 a 10-char record needs 4002 and
                // stops the loop. A first record over 3998 chars leaves just "[]".
                break;
            }
            if (!first) {
                sb.append(',');
            }
            sb.append(json);
            first = false;
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * 一条取数来源记录（不可变）
     */
    private static final class Item {
        private final String srcEntity;
        private final String srcBillId;
        private final String srcField;
        private final String targetProp;
        private final BigDecimal value;

        private Item(String srcEntity, String srcBillId, String srcField, String targetProp, BigDecimal value) {
            this.srcEntity = srcEntity;
            this.srcBillId = srcBillId;
            this.srcField = srcField;
            this.targetProp = targetProp;
            this.value = value;
        }

        private JSONObject toJsonObject() {
            // fastjson's ordered JSONObject keeps keys in put order: prop, entity, billid, field,
            // value.
            JSONObject obj = new JSONObject(true);
            obj.put("prop", targetProp);
            obj.put("entity", srcEntity);
            obj.put("billid", srcBillId);
            obj.put("field", srcField);
            // toPlainString avoids exponent form, e.g. 1E+3 is written as "1000".
            obj.put("value", value == null ? null : value.toPlainString());
            return obj;
        }

        private String toJson() {
            return toJsonObject().toJSONString();
        }
    }
}

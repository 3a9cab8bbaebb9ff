/*
 * Cuts a list into consecutive independent copies of at most the given size. For example, 5
 * elements with size 2 give batches of 2, 2 and 1.
 */
package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表工具
 */
public class CadListUtils {

    /**
     * 按顺序把列表切分为若干个不超过指定大小的子列表，子列表为独立的副本
     *
     * @param list 原列表
     * @param size 每个子列表的最大元素数
     * @return 子列表集合；原列表为空时返回空集合
     */
    public static List<List<Object>> splitLists(List<?> list, int size) {
        List<List<Object>> result = new ArrayList<>();
        // A size of zero or less makes the whole list a single batch. An empty list yields no
        // batches.
        int batchSize = size <= 0 ? list.size() : size;
        for (int start = 0; start < list.size(); start += batchSize) {
            int end = Math.min(start + batchSize, list.size());
            result.add(new ArrayList<Object>(list.subList(start, end)));
        }
        return result;
    }
}

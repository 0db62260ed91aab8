/*
 * Sorts loaded bill objects in place by several fields in priority order, with each field
 * ascending or descending.
 */
package kd.mpscmm.msbd.reserve.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据列表排序工具。
 */
public class ListSortUtils {

    /**
     * 按多个字段对列表原地排序，排序稳定，空值总是排在最后。
     * @param list 待排序的单据
     * @param fields 排序字段，按先后顺序比较，可为带点的属性路径
     * @param asc 与 fields 一一对应，true 为升序，false 为降序
     */
    public static void sort(List<DynamicObject> list, String[] fields, boolean[] asc) {
        // List.sort is a stable merge sort, so rows that tie on every key keep their order.
        list.sort((left, right) -> {
            // The first field whose values differ decides the order. The fields and asc arrays
            // must have the same length, since asc is read at each field's index.
            for (int i = 0; i < fields.length; i++) {
                int result = compareValue(left.get(fields[i]), right.get(fields[i]), asc[i]);
                if (result != 0) {
                    return result;
                }
            }
            return 0;
        });
    }

    /**
     * Base-data values are compared by their primary key. Nulls go last in both directions, so
     * the direction is applied only to two non-null values.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValue(Object left, Object right, boolean asc) {
        if (left instanceof DynamicObject) {
            left = ((DynamicObject) left).getPkValue();
        }
        if (right instanceof DynamicObject) {
            right = ((DynamicObject) right).getPkValue();
        }
        if (left == null) {
            return right == null ? 0 : 1;
        }
        if (right == null) {
            return -1;
        }
        // Values of different types in the same field make this raw compareTo throw
        // ClassCastException.
        int result = ((Comparable) left).compareTo(right);
        // Example with asc false and values 3, null, 5: the non-null values are flipped to 5, 3,
        // and null still ends last.
        return asc ? result : -result;
    }
}

package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * List helpers.
 */
public final class SWCListUtils {

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Joins the elements' texts with the separator, e.g. [a, b] and "、" give "a、b".
     */
    public static String join(Collection<?> list, String separator) {
        if (list == null) {
            return "";
        }
        return list.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    /**
     * Cuts the list into consecutive parts of at most size elements, e.g. 1100 elements by 500
     * give parts of 500, 500 and 100; an empty or null list gives no part.
     */
    public static <T> List<List<T>> split(List<T> list, int size) {
        List<List<T>> result = new ArrayList<>(10);
        if (list == null) {
            return result;
        }
        for (int from = 0; from < list.size(); from += size) {
            result.add(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        }
        return result;
    }
}

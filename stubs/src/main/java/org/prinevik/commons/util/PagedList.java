// Stand-in for the platform core's paged list.
package org.prinevik.commons.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * A page of a list: when asked to, sorts the rows by a bean property and keeps rows start..start+rows,
 * remembering the total before paging.
 */
public class PagedList<T> extends ArrayList<T> {

    public PagedList(boolean sortAndPage, Collection<T> items, String sort, Boolean desc, Integer start, Integer rows, Integer total) {
        List<T> list = new ArrayList<>(items);
        if (sortAndPage) {
            if (sort != null && !sort.isEmpty()) {
                Comparator<T> cmp = Comparator.comparing(o -> property(o, sort), Comparator.nullsFirst(Comparator.naturalOrder()));
                list.sort(Boolean.TRUE.equals(desc) ? cmp.reversed() : cmp);
            }
            int from = Math.min(start == null ? 0 : Math.max(start, 0), list.size());
            int to = (rows == null || rows < 0) ? list.size() : Math.min(from + rows, list.size());
            list = list.subList(from, to);
        }
        addAll(list);
    }

    private static String property(Object o, String name) {
        try {
            Method m = o.getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
            Object v = m.invoke(o);
            return v == null ? null : v.toString();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}

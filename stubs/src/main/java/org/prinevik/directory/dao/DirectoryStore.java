// Stand-in for the platform core's directory storage: entries kept in memory, with the filter,
// sort and paging the directory's lists take.
package org.prinevik.directory.dao;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.BeansException;

public class DirectoryStore<T> {

    private final Map<String, T> entries = new ConcurrentHashMap<String, T>();
    private final Function<T, String> idOf;

    public DirectoryStore(Function<T, String> idOf) {
        this.idOf = idOf;
    }

    public T get(String id) {
        return id != null ? entries.get(id) : null;
    }

    public T find(Predicate<T> match) {
        return entries.values().stream().filter(match).findFirst().orElse(null);
    }

    public Boolean add(T entry) {
        return entries.putIfAbsent(idOf.apply(entry), entry) == null;
    }

    public Boolean update(T entry) {
        return entries.replace(idOf.apply(entry), entry) != null;
    }

    public Boolean delete(String id) {
        return id != null && entries.remove(id) != null;
    }

    /** The matching entries, sorted by the named property (nulls first), then paged. */
    public List<T> list(Predicate<T> match, String sort, Boolean desc, Integer start, Integer rows) {
        List<T> result = entries.values().stream().filter(match).collect(Collectors.toCollection(ArrayList::new));
        if (sort != null && !sort.isEmpty()) {
            Comparator<T> order = Comparator.comparing(e -> property(e, sort), Comparator.nullsFirst(Comparator.naturalOrder()));
            result.sort(Boolean.TRUE.equals(desc) ? order.reversed() : order);
        }
        int from = Math.min(start != null ? start : 0, result.size());
        int to = rows != null && rows > 0 ? Math.min(from + rows, result.size()) : result.size();
        return new ArrayList<T>(result.subList(from, to));
    }

    public Long count(Predicate<T> match) {
        return entries.values().stream().filter(match).count();
    }

    /** A property's value as text, for sorting and matching. */
    public static String property(Object entry, String name) {
        try {
            Object value = new BeanWrapperImpl(entry).getPropertyValue(name);
            return value != null ? value.toString() : null;
        } catch (BeansException e) {
            // a nested path through a missing entry
            return null;
        }
    }

    /** True when the filter is empty or one of the named properties contains it, ignoring case. */
    public static boolean matches(Object entry, String filterString, String... properties) {
        if (filterString == null || filterString.isEmpty()) {
            return true;
        }
        for (String name : properties) {
            String value = property(entry, name);
            if (value != null && value.toLowerCase().contains(filterString.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /** True when the wanted value is empty or equals the entry's property. */
    public static boolean is(Object entry, String name, String wanted) {
        return wanted == null || wanted.isEmpty() || wanted.equals(property(entry, name));
    }
}

// Stand-in for the platform core's entity DAO: queries over the stand-in's own stores (entity
// "Setting": the setup manager's settings; "User": the directory's users). A condition is HQL-like:
// "where e.field = ?" (or <>, like), joined with "and", one parameter per "?".
package org.prinevik.commons.spring.model;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.directory.dao.UserDao;
import org.springframework.beans.BeanUtils;

public abstract class AbstractSpringDao {

    private static final Pattern TERM = Pattern.compile("e\\.(\\w+)\\s*(=|<>|like)\\s*\\?", Pattern.CASE_INSENSITIVE);

    private Collection<?> store(String entity) {
        if ("Setting".equals(entity)) {
            return ((SetupManager) AppUtil.getApplicationContext().getBean("setupManager")).getSettings();
        } else if ("User".equals(entity)) {
            return ((UserDao) AppUtil.getApplicationContext().getBean("userDao"))
                    .getUsers(null, null, null, null, null, null, null, null, null, null, null);
        }
        throw new IllegalArgumentException("Unknown entity: " + entity);
    }

    private static Object read(Object bean, String field) {
        PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(bean.getClass(), field);
        if (pd == null || pd.getReadMethod() == null) {
            throw new IllegalArgumentException("Unknown field: " + field);
        }
        try {
            return pd.getReadMethod().invoke(bean);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Object> filter(String entity, String condition, Object[] params) {
        List<Object> list = new ArrayList<Object>(store(entity));
        String c = (condition != null) ? condition.trim().replaceFirst("(?i)^where\\s+", "") : "";
        if (c.isEmpty()) {
            return list;
        }
        String[] terms = c.split("(?i)\\s+and\\s+");
        int p = 0;
        for (String term : terms) {
            Matcher m = TERM.matcher(term.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("Unsupported condition: " + term);
            }
            String field = m.group(1);
            String op = m.group(2).toLowerCase();
            String param = String.valueOf(params[p++]);
            list.removeIf(bean -> {
                String value = String.valueOf(read(bean, field));
                if (op.equals("=")) {
                    return !value.equals(param);
                } else if (op.equals("<>")) {
                    return value.equals(param);
                }
                String regex = Pattern.quote(param).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return !Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
            });
        }
        return list;
    }

    public Collection find(String entity, String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows) {
        List<Object> list = filter(entity, condition, params);
        if (sort != null && !sort.isEmpty()) {
            Comparator<Object> byField = Comparator.comparing(bean -> String.valueOf(read(bean, sort)));
            list.sort(Boolean.TRUE.equals(desc) ? byField.reversed() : byField);
        }
        int from = Math.min(start != null ? start : 0, list.size());
        int to = (rows != null && rows > 0) ? Math.min(from + rows, list.size()) : list.size();
        return new ArrayList<Object>(list.subList(from, to));
    }

    public Long count(String entity, String condition, Object[] params) {
        return (long) filter(entity, condition, params).size();
    }
}

// Stand-in for the platform core's entity relationship diagram model.
package org.prinevik.apps.form.service;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class FormERD {

    public static class Entity {
        private final String tableName;
        private Boolean external = Boolean.FALSE;
        private String primaryKey;
        private final Set<String> indexes = new LinkedHashSet<String>();
        private final Map<String, Field> fields = new LinkedHashMap<String, Field>();

        public Entity(String tableName) {
            this.tableName = tableName;
        }

        public void setExternal(Boolean external) {
            this.external = external;
        }

        public void setPrimaryKey(String primaryKey) {
            this.primaryKey = primaryKey;
        }

        public void addIndexes(Collection<String> names) {
            indexes.addAll(names);
        }

        public void addField(String name, Field field) {
            fields.put(name, field);
        }
    }

    public static class Field {
        private final String id;
        private final String label;
        private final String type;

        public Field(String id, String label, String type) {
            this.id = id;
            this.label = label;
            this.type = type;
        }

    }
}

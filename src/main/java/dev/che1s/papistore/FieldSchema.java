/*
 * Holds an immutable, ordered set of columns and their placeholder expressions, with lookup that
 * ignores case. Every change returns a new instance. The constructor copies the map and builds a
 * lowercase-to-stored-name index, and contains, findColumn, getExpression, withField and select
 * all go through that index.
 */
package dev.che1s.papistore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class FieldSchema {
    private final Map<String, String> fields;
    /**
     * Keys are lower-cased with Locale.ROOT, and values are the column names as spelled in fields.
     */
    private final Map<String, String> normalizedNames;

    private FieldSchema(Map<String, String> fields) {
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<String, String>(fields));
        Map<String, String> names = new LinkedHashMap<String, String>();
        for (String field : fields.keySet()) {
            names.put(field.toLowerCase(Locale.ROOT), field);
        }
        this.normalizedNames = Collections.unmodifiableMap(names);
    }

    /**
     * name always comes first with %player_name%, whatever the input holds for it; null or invalid
     * column names and blank expressions are skipped.
     */
    public static FieldSchema fromColumns(Map<String, String> columns) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("name", "%player_name%");
        for (Map.Entry<String, String> entry : columns.entrySet()) {
            String column = entry.getKey();
            if (column == null || !SqlIdentifiers.isValidColumn(column) || "name".equalsIgnoreCase(column)) {
                continue;
            }
            if (entry.getValue() == null || entry.getValue().trim().isEmpty()) {
                continue;
            }
            fields.put(column, entry.getValue());
        }
        return new FieldSchema(fields);
    }

    public FieldSchema withField(String column, String expression) {
        if (!SqlIdentifiers.isValidColumn(column)) {
            throw new IllegalArgumentException("Invalid column name: " + column);
        }
        Map<String, String> updated = new LinkedHashMap<String, String>(fields);
        // Removing the case variant first keeps one entry per column. For example, with Ping
        // present, withField("ping", e) drops Ping and appends ping at the end. A null expression
        // is stored as an empty string.
        String existing = findColumn(column);
        if (existing != null) {
            updated.remove(existing);
        }
        updated.put(column, expression == null ? "" : expression);
        return new FieldSchema(updated);
    }

    public boolean contains(String column) {
        return column != null && normalizedNames.containsKey(column.toLowerCase(Locale.ROOT));
    }

    public String findColumn(String column) {
        return column == null ? null : normalizedNames.get(column.toLowerCase(Locale.ROOT));
    }

    public String getExpression(String column) {
        String actual = findColumn(column);
        return actual == null ? null : fields.get(actual);
    }

    public List<String> columnNames() {
        return Collections.unmodifiableList(new ArrayList<String>(fields.keySet()));
    }

    /**
     * name is placed first when present, then the wanted columns in request order under their
     * stored spelling; unknown names are ignored, and repeats collapse into one entry.
     */
    public FieldSchema select(Collection<String> wantedColumns) {
        Map<String, String> selected = new LinkedHashMap<String, String>();
        String name = findColumn("name");
        if (name != null) {
            selected.put(name, fields.get(name));
        }
        for (String wanted : wantedColumns) {
            String actual = findColumn(wanted);
            if (actual != null) {
                selected.put(actual, fields.get(actual));
            }
        }
        return new FieldSchema(selected);
    }

    /**
     * Returns the unmodifiable map itself, in column order.
     */
    public Map<String, String> asMap() {
        return fields;
    }
}

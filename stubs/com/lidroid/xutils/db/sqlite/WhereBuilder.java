// Small replacement of xUtils 2 (not served by any registry here): a WHERE clause of "column op value" terms joined by AND.
package com.lidroid.xutils.db.sqlite;

import com.lidroid.xutils.db.converter.ColumnConverter;
import com.lidroid.xutils.db.converter.ColumnConverterFactory;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** op: an SQL comparison such as "=", "!=", ">"; "in" and "not in" take an array or a collection; "=" / "!=" null test IS [NOT] NULL. */
public class WhereBuilder {
    private final List<String> terms = new ArrayList<>();

    private WhereBuilder() {
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        return new WhereBuilder().and(columnName, op, value);
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        terms.add(term(columnName, op.trim(), value));
        return this;
    }

    @Override
    public String toString() {
        return String.join(" AND ", terms);
    }

    private static String term(String columnName, String op, Object value) {
        if (value == null && (op.equals("=") || op.equals("!="))) {
            return columnName + (op.equals("=") ? " IS NULL" : " IS NOT NULL");
        }
        String lower = op.toLowerCase();
        if (lower.equals("in") || lower.equals("not in")) {
            Iterable<?> items = value instanceof Iterable ? (Iterable<?>) value : arrayItems(value);
            List<String> literals = new ArrayList<>();
            for (Object item : items) {
                literals.add(literal(item));
            }
            return columnName + " " + lower.toUpperCase() + " (" + String.join(",", literals) + ")";
        }
        return columnName + " " + op + " " + literal(value);
    }

    private static List<Object> arrayItems(Object array) {
        Object[] items = new Object[Array.getLength(array)];
        for (int i = 0; i < items.length; i++) {
            items[i] = Array.get(array, i);
        }
        return Arrays.asList(items);
    }

    /** the SQL literal of a value, through the converter registered for its type */
    private static String literal(Object value) {
        if (value != null) {
            Class<?> type = value instanceof Enum ? ((Enum<?>) value).getDeclaringClass() : value.getClass();
            ColumnConverter converter = ColumnConverterFactory.getColumnConverter(type);
            if (converter != null) {
                value = converter.fieldValue2ColumnValue(value);
            }
        }
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}

// Small replacement of xUtils 2 (not served by any registry here): the converters the app registers for its own field types.
package com.lidroid.xutils.db.converter;

import java.util.concurrent.ConcurrentHashMap;

public class ColumnConverterFactory {
    private static final ConcurrentHashMap<Class<?>, ColumnConverter> converters = new ConcurrentHashMap<>();

    private ColumnConverterFactory() {
    }

    public static void registerColumnConverter(Class<?> columnType, ColumnConverter converter) {
        converters.put(columnType, converter);
    }

    /** null when the type has no registered converter */
    public static ColumnConverter getColumnConverter(Class<?> columnType) {
        return converters.get(columnType);
    }
}

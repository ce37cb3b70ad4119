// Small replacement of xUtils 2 (not served by any registry here): turns a field of an app type into a column value and back.
package com.lidroid.xutils.db.converter;

import android.database.Cursor;

import com.lidroid.xutils.db.sqlite.ColumnDbType;

public interface ColumnConverter {
    Object getFieldValue(Cursor cursor, int index);

    Object getFieldValue(String fieldStringValue);

    Object fieldValue2ColumnValue(Object fieldValue);

    ColumnDbType getColumnDbType();
}

// Small replacement of xUtils 2 (not served by any registry here): the SQLite type of a column.
package com.lidroid.xutils.db.sqlite;

public enum ColumnDbType {
    INTEGER, REAL, TEXT, BLOB
}

/*
 * Caches one category's book list in the database, keyed by the category id as given rather than a
 * generated one.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;
import java.util.List;

public class AbcBookListEntity implements Serializable
{
    @Id
    @NoAutoIncrement
    public int cat_id;
    /**
     * Not a column, so only book_json_string survives a database round trip.
     */
    @Transient
    public List<ABCTimeBookEntity> book;
    public String scene = "";
    public String book_json_string;
}

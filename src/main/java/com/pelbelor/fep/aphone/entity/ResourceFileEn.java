/*
 * Serializable resource file record stored under an xUtils @Id key, with equality and hashing
 * based on id, type and url.
 */
package com.pelbelor.fep.aphone.entity;

import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;

public class ResourceFileEn implements Serializable {

    /**
     * Database key, kept apart from id and left out of equality.
     */
    @Id
    public long _id;
    public long id;
    public String url = "";
    public long size;
    public int type;
    public int width;
    public int height;
    public String group_name;
    public String md5;

    @Override
    public boolean equals(Object o) {
        if (o instanceof ResourceFileEn) {
            ResourceFileEn record = (ResourceFileEn) o;
            // The url default of an empty string keeps this call from meeting a null unless url is
            // set to null.
            return record.id == this.id && record.type == this.type && record.url.equals(this.url);
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields, so for url "a", id 5 and type 2 it hashes "a_5_2".
        return (url + "_" + id + "_" + type).hashCode();
    }

}

/*
 * Hobby tag data whose identity rests on its id and source, not on its display name.
 */
package com.pelbelor.fep.aphone.entity.me;

/**
* 爱好标签
*/
public class HobbyTagEntity {
    /**
     * 标签名
     */
    public String tag_name;
    /**
     * 是否选中
     */
    public int if_select;
    /**
     * 标签来源
     */
    public int source;
    /**
     * 标签id
     */
    public int tag_id;

    /**
     * Only the name is set, so tag_id and source stay 0 and compare equal to any other tag built
     * this way.
     */
    public HobbyTagEntity(String name) {
        tag_name = name;
    }

    public HobbyTagEntity() {
    }

    /**
     * Compares only tag_id and source, so two tags that differ only in name or if_select are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HobbyTagEntity that = (HobbyTagEntity) o;

        if (tag_id != that.tag_id) {
            return false;
        }

        return source == that.source;

    }

    /**
     * Uses the same two fields as equals, so equal tags hash alike; tag_id 5 and source 2 give
     * 31*5+2 = 157.
     */
    @Override
    public int hashCode() {
        int result = tag_id;
        result = 31 * result + source;
        return result;
    }
}

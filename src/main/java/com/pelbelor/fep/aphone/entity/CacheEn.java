package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * 缓存实体
 */
public class CacheEn implements Serializable {
    /**
     * Neither constructor sets this field, so it stays 0 unless assigned.
     */
    public int _id;
    public String cacheKey;
    public String cacheValue;

    public CacheEn() {
    }

    /**
     * Sets only the key and the value. _id keeps its default of 0.
     */
    public CacheEn(String cacheKey, String cacheValue) {
        this.cacheKey = cacheKey;
        this.cacheValue = cacheValue;
    }
}

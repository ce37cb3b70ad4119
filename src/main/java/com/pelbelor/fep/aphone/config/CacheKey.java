package com.pelbelor.fep.aphone.config;

import com.google.gson.reflect.TypeToken;

/**
 * 本地缓存的键：分类 + 编号，以及读回时的数据类型（CacheDao 按 "分类;;;_;;;编号" 存取）
 */
public class CacheKey {
    public Enum<?> category;
    public long id;
    public TypeToken<?> typeToken;
}

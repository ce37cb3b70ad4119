/*
 * Immutable holder of a cache policy, a cache mode and a max age, all set once in the constructor
 * and only read through getters. No check is made on the values, so a null policy or mode, or a
 * negative age, is stored as given.
 */
package com.android.network;

/**
 * 请求的缓存设置（RequestSender 按它读写回复缓存）：
 * 策略 NO_CACHE 不读缓存；方式 CACHE 有未过期（maxAge 秒内）的缓存即直接交付，不访问网络；
 * 方式 DEFAULT 先访问网络，失败时交付缓存。成功的回复都会写入缓存。
 */
public class CacheConfig {

	public enum CachePolicy {
		DEFAULT, NO_CACHE
	}

	public enum CacheMode {
		DEFAULT, CACHE
	}

	private final CachePolicy cachePolicy;
	private final CacheMode cacheMode;
	private final int maxAge;

	public CacheConfig(CachePolicy cachePolicy, CacheMode cacheMode, int maxAge) {
		this.cachePolicy = cachePolicy;
		this.cacheMode = cacheMode;
		this.maxAge = maxAge;
	}

	public CachePolicy getCachePolicy() {
		return cachePolicy;
	}

	public CacheMode getCacheMode() {
		return cacheMode;
	}

	public int getMaxAge() {
		return maxAge;
	}
}

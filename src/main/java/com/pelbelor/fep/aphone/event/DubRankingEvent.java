/*
 * Carries a DubRankingEntity together with an integer position given alongside it.
 */
package com.pelbelor.fep.aphone.event;

import com.pelbelor.fep.aphone.entity.dubbing.DubRankingEntity;

/**
 * 配音秀排行榜事件
 */
public class DubRankingEvent {
	public DubRankingEntity ranking;
	public int position;
	
	public DubRankingEvent(DubRankingEntity ranking, int position) {
		this.ranking = ranking;
		this.position = position;
	}
}

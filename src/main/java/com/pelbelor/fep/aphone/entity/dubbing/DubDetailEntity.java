/*
 * Holds a finished count and two lists of DubRankingEntity, each starting as an empty list instead
 * of null.
 */
package com.pelbelor.fep.aphone.entity.dubbing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述: 配音详情entity
 */
public class DubDetailEntity implements Serializable {
    public int finish_count;//		配音已完成人数
    public List<DubRankingEntity> finish_rank_list = new ArrayList<>();//配音进度排行
    public List<DubRankingEntity> praise_rank_list = new ArrayList<>();//点赞排行
}

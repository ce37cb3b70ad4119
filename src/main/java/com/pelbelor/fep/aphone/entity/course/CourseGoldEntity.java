/*
 * Carries one gold count, the only field, as a serializable value.
 */
package com.pelbelor.fep.aphone.entity.course;

import java.io.Serializable;

/**
 * 描述: 课程任务奖励试玩币数量
 */
public class CourseGoldEntity implements Serializable{
    public int gold;
}

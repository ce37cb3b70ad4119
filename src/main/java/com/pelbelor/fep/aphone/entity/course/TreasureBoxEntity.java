/*
 * Describes a treasure box: status, reward, and an unfinished title, position and module.
 */
package com.pelbelor.fep.aphone.entity.course;

import java.io.Serializable;

/**
 * 描述: 课程宝箱信息
 */
public class TreasureBoxEntity implements Serializable {
    public int box_status;//宝箱状态1表示可开启7
    public int reward_num;//奖励数量7
    public String reward_name;//奖励名称
    public String unfinished_title;//标题
    /**
     * Defaults to -1 until a list position is assigned.
     */
    public int unfinished_position = -1;//所在列表的位置
    public int unfinish_module;
    public int before_status;
}

/*
 * Robot challenge entry: a lesson id and the challenged user's id and name.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * 机器人闯关 实体类
 */
public class RobotPkEntity implements Serializable {
    public int lesson_id;
    public long be_pk_uid;
    public String be_pk_user_name;

}

package com.pelbelor.fep.aphone.entity.mclass;

import java.io.Serializable;

/**
 * 描述: 花名册信息
 */
public class RosterInfoEntity implements Serializable {

    /**
     * sid is a long, unlike the int ids used in most other entities.
     */
    public long sid;
    public String real_name;//姓名
    public int star_count;//星星数量
    public int if_claim;//是否被认领,1:是 2:否（未认领的孩子）

}

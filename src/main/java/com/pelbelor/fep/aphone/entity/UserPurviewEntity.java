/*
 * Permission entry with a code and a name, tagged with the current user.
 */
package com.pelbelor.fep.aphone.entity;

import com.pelbelor.fep.aphone.OwnApplicationLike;

import java.io.Serializable;

public class UserPurviewEntity implements Serializable {
    private static final long serialVersionUID = -9132205310425806613L;
    /**
     * Read from OwnApplicationLike.getUserId() each time an instance is created.
     */
    public long userId = OwnApplicationLike.getUserId();
    public String code;
    public String name;
}

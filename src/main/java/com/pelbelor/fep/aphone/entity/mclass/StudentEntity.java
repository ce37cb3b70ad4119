/*
 * Holds a user's uid, role, avatar and name. Equality compares uid alone, so entries that differ
 * only in name or avatar are equal.
 */
package com.pelbelor.fep.aphone.entity.mclass;

import java.io.Serializable;

/**
 * 描述: 点赞用户实体
 */
public class StudentEntity implements Serializable {
    public long uid;
    public int role_type;// 角色 0, "家长" 1;"老师" 2,"学生" 3,"管理员"

	public String avatar_url;
	public String real_name;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		StudentEntity student = (StudentEntity) o;

		if (uid != student.uid) return false;

		return true;
	}
}

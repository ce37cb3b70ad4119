/*
 * Holds a redirect URL, a remark and a member type code.
 */
package com.pelbelor.fep.aphone.entity;

public class MiGuUrlEntity{

	public String redirect_url;
	public String remark;
	public int member_type;
}

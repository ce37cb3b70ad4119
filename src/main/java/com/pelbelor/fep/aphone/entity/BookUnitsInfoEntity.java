/*
 * Table of contents for one textbook: the book name and its list of units.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;
import java.util.ArrayList;

/** 课本目录JSON数据实体 */
public class BookUnitsInfoEntity implements Serializable {

	/** 课本名字 */
	public String book_name;

	public ArrayList<BookUnitEntity> unit_data;
}

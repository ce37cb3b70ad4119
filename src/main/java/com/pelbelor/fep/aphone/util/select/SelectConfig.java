/*
 * Holds the items and title for one picker level, plus a school flag that SelectManager passes on
 * as an intent extra. The setters ignore null, so entities and title are never null.
 */
package com.pelbelor.fep.aphone.util.select;

import java.util.ArrayList;
import java.util.List;

public class SelectConfig {
	private List<SelectEntity> entities = new ArrayList<>();
	private String title = "";
	//是否是选择学校,为了判断是否设置无学校
	public boolean selectingSchool = false;

	public SelectConfig(){
	}

	public SelectConfig(List<SelectEntity> entities, String title){
		setEntities(entities);
		setTitle(title);
	}

	public List<SelectEntity> getEntities() {
		return entities;
	}

	public void setEntities(List<SelectEntity> entities) {
		if(entities != null){
			this.entities = entities;
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		if(title != null){
			this.title = title;
		}
	}
}

/*
 * Caches resource files keyed by id and type. Files that belong to a textbook page share a group
 * name built from five book coordinates. Lookups and deletes by book rebuild that name, so they
 * must receive the same values used when the rows were stored. Database errors are printed, and
 * the call then returns null or changes nothing.
 */
package com.pelbelor.fep.aphone.dao;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;

import java.util.ArrayList;
import java.util.List;

/**
 * 资源文件dao实例
 */
public class ResourceFileDao extends BaseDao<ResourceFileEn> {
	private static ResourceFileDao instance;

	private ResourceFileDao() {
		super(ResourceFileEn.class);
	}

	public static ResourceFileDao getInstance() {
		if (instance == null) {
			instance = new ResourceFileDao();
		}
		return instance;
	}
	
	@Override
	public void saveOrUpdateAll(List<ResourceFileEn> data){
		setConfigAllowTransaction(true);
		try {
			super.saveOrUpdateAll(data);
		} catch (DbException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Returns the first row that matches both id and type, or null.
	 */
	public ResourceFileEn findByIdAndType(long id, int type){
		ResourceFileEn rs = null;
		Selector sel = Selector.from(classT).where("id", "=", id);
		sel.and("type", "=", type);
		try {
			rs = this.findFirst(sel);
		} catch (DbException e) {
			e.printStackTrace();
		}

		return rs;
	}
	
	/**
	 * Joins the five values after "book_": class type 1, edition 2, volume 3, unit 4 and page 5
	 * give "book_1_2_3_4_5".
	 */
	public void deleteByBook(int class_type, int edition_sub_id, int book_vol, int unit_number, int page_number){
	    String group_name = "book_" + class_type + "_" + 
	                        edition_sub_id + "_" + 
	                        book_vol + "_" + 
	                        unit_number + "_" +  
	                        page_number;
	    
	    try {
	        this.delete(WhereBuilder.b("group_name", "=", group_name));
        } catch (DbException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Builds the same name as deleteByBook, so it reads exactly the rows that method removes.
	 */
	public List<ResourceFileEn> findByBook(int class_type, int edition_sub_id, int book_vol, int unit_number, int page_number){
	    String group_name = "book_" + class_type + "_" + 
                edition_sub_id + "_" + 
                book_vol + "_" + 
                unit_number + "_" +  
                page_number;
	    
	    List<ResourceFileEn> list = null;
	    try {
	        list = this.findAll(Selector.from(classT).where("group_name", "=", group_name));
        } catch (DbException e) {
            e.printStackTrace();
        }
	    
	    return list;
	}
	
	/**
	 * Matches any id in the list together with the single type; the query result is cast to
	 * ArrayList.
	 */
	public ArrayList<ResourceFileEn> findByIdsAndType(ArrayList<Long> ids,int type){
		ArrayList<ResourceFileEn> rfens = null;
		Selector sel = Selector.from(classT).where("id", "in", ids);
		sel.and("type", "=", type);
		try {
			 rfens = (ArrayList<ResourceFileEn>)this.findAll(sel);
		} catch (DbException e) {
			e.printStackTrace();
		}

		return rfens;
	}


	/**
	 * Clears the whole table; errors are printed only.
	 */
	@Override
	public void deleteAll() {
		try {
			super.deleteAll();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
}

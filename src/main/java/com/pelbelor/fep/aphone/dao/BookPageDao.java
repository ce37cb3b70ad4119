/*
 * Reads and writes book pages filtered by the same five keys, and joins each page with its click
 * data from BookPageDataDao by matching page id to page_id. findPageList is the base query;
 * findPagesWithClickData and deletePagesWithData pass its result to BookPageDataDao, and
 * findPageById does the same for one page. Errors are printed and show up as a null result or no
 * action, except in saveAll, which throws.
 */
package com.pelbelor.fep.aphone.dao;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.entity.BookPageEntity;

import java.util.ArrayList;
import java.util.List;

public class BookPageDao extends BaseDao<BookPageEntity> {
    private static BookPageDao instance;

    private BookPageDao() {
        super(BookPageEntity.class);
    }

    public static BookPageDao getInstance() {
        if (instance == null) instance = new BookPageDao();
        return instance;
    }

    @Override
    public void saveOrUpdateAll(List<BookPageEntity> entities) {
        // Turns on transactions before the bulk write, as saveAll also does.
        setConfigAllowTransaction(true);
        try {
            super.saveOrUpdateAll(entities);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveAll(List<BookPageEntity> entities) throws DbException {
        setConfigAllowTransaction(true);
        super.saveAll(entities);
    }


    public List<BookPageEntity> findPageList(int grade_id, int volume, int book_type, int exercise_type, int business_id) {
        List<BookPageEntity> pageList = null;
        try {
            // Pages come back sorted by natural_code ascending; null is returned on a DbException.
            pageList = findAll(Selector.from(classT).where("grade_id", "=", grade_id).and("volume", "=", volume).and("book_type", "=", book_type).and("exercise_type", "=", exercise_type).and("business_id", "=", business_id).orderBy("natural_code", false));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return pageList;
    }

    /**
     * 查询所有页 包含精点数据
     *
     * @param grade_id
     * @param volume
     * @param book_type
     * @return
     */
    public List<BookPageEntity> findPagesWithClickData(int grade_id, int volume, int book_type, int exercise_type, int business_id) {
        List<BookPageEntity> pageList = null;
        try {
            // If findPageList returns null, the loop below throws, the catch prints the error, and
            // null is returned.
            pageList = findPageList(grade_id, volume, book_type, exercise_type, business_id);
            // One query fetches the click data for all pages, sorted by sort, and the loop then
            // hands it out page by page.
            List<BookPageDataEntity> pageDatas = BookPageDataDao.getInstance().findDataByPages(pageList);
            List<BookPageDataEntity> matchPageDatas;
            for (int i = 0; i < pageList.size(); i++) {
                matchPageDatas = new ArrayList<>();
                for (int j = 0; j < pageDatas.size(); j++) {
                    // Each page collects the entries whose page_id equals its id, keeping their
                    // sort order. A page with no entries gets an empty list, not null.
                    if (pageList.get(i).id == pageDatas.get(j).page_id) {
                        matchPageDatas.add(pageDatas.get(j));
                    }
                }
                pageList.get(i).click_data = matchPageDatas;
                // Matched entries are removed so that later pages scan a shorter list. With 3
                // pages and 10 entries, 4 of them on the first page, the second page scans 6.
                pageDatas.removeAll(matchPageDatas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pageList;
    }

    /**
     * 删除指定栏目路径下的所有数据
     *
     * @param grade_id
     * @param volume
     * @param book_type
     */
    public void deletePagesWithData(int grade_id, int volume, int book_type, int exercise_type, int business_id) {
        try {
            List<BookPageEntity> pageList = findPageList(grade_id, volume, book_type, exercise_type, business_id);
            if (pageList == null || pageList.size() == 0) {
                return;
            }
            // Click data is deleted before the pages it belongs to; a null or empty result skips
            // that step.
            List<BookPageDataEntity> pageDatas = BookPageDataDao.getInstance().findDataByPages(pageList);
            if (pageDatas != null && pageDatas.size() != 0) {
                BookPageDataDao.getInstance().deleteAll(pageDatas);
            }
            super.deleteAll(pageList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BookPageEntity findPageById(int page_id) {
        BookPageEntity pageEn = null;
        try {
            pageEn = findFirst(Selector.from(classT).where("id", "=", page_id));
            if (pageEn != null) {
                // click_data is assigned only when entries exist, so a page without any keeps
                // whatever click_data it was loaded with.
                List<BookPageDataEntity> clickDatas = BookPageDataDao.getInstance().findDataByPageId(page_id);
                if (clickDatas != null && clickDatas.size() != 0) {
                    pageEn.click_data = clickDatas;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including one in the click-data query, yields null instead of the page
            // found.
            pageEn = null;
        }
        return pageEn;
    }
}

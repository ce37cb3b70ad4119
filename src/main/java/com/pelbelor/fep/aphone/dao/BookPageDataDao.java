/*
 * Queries click-data entries for book pages by a list of pages, by one page id or by one lesson
 * id, each sorted by sort ascending. BookPageDao calls findDataByPages and findDataByPageId to
 * attach these entries to pages and to delete them. Query failures are printed and come back as
 * null; bulk writes turn on transactions first.
 */
package com.pelbelor.fep.aphone.dao;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.entity.BookPageEntity;

import java.util.ArrayList;
import java.util.List;

public class BookPageDataDao extends BaseDao<BookPageDataEntity> {

    private static BookPageDataDao instance;

    private BookPageDataDao() {
        super(BookPageDataEntity.class);
    }

    public static BookPageDataDao getInstance() {
        if (instance == null) instance = new BookPageDataDao();
        return instance;
    }

    /**
     * 根据页信息查询页面所有数据
     *
     * @param pages
     * @return
     */
    public List<BookPageDataEntity> findDataByPages(List<BookPageEntity> pages) {
        List<BookPageDataEntity> pageDatas = null;
        // Collects the page ids for a single IN query. A null pages list throws a
        // NullPointerException, which the DbException catch does not handle, so it reaches the
        // caller.
        List<Integer> codes = new ArrayList<>();
        try {
            for (int i = 0; i < pages.size(); i++) {
                codes.add(pages.get(i).id);
            }
            pageDatas = findAll(Selector.from(classT).where(WhereBuilder.b("page_id", "in", codes)).orderBy("sort", false));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return pageDatas;
    }

    /**
     * 根据页code编号查询
     *
     * @return
     */
    public List<BookPageDataEntity> findDataByPageId(int page_id) {
        // The empty list is replaced by the query result, or by null if the query fails, so
        // callers must check for null.
        List<BookPageDataEntity> pageDatas = new ArrayList<>();
        try {
            pageDatas = findAll(Selector.from(classT).where(WhereBuilder.b("page_id", "=", page_id)).orderBy("sort", false));
        } catch (DbException e) {
            e.printStackTrace();
            pageDatas = null;
        }
        return pageDatas;
    }

    /**
     * 根据lessonId 查全册
     *
     * @return
     */
    public List<BookPageDataEntity> findDataByLessonId(int lesson_id) {

        List<BookPageDataEntity> pageDatas = null;
        try {
            // Filters on lesson_id alone, across all pages; returns null on a DbException.
            pageDatas = findAll(Selector.from(classT).where(WhereBuilder.b("lesson_id", "=", lesson_id)).orderBy("sort", false));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return pageDatas;
    }

    @Override
    public void saveOrUpdateAll(List<BookPageDataEntity> entities) {
        // Transactions are switched on before the bulk write. Errors are printed here, whereas
        // saveAll lets them propagate.
        setConfigAllowTransaction(true);
        try {
            super.saveOrUpdateAll(entities);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveAll(List<BookPageDataEntity> entities) throws DbException {
        setConfigAllowTransaction(true);
        super.saveAll(entities);
    }
}

/*
 * Stores exercise papers, at most one row for each pair of paper_type and business_id. The
 * ExerciseType field is mapped to an integer column. getInstance registers PaperTypeConverter with
 * the library's converter factory before it creates the instance, so the mapping is in place
 * before any paper is read or written. savePaper deletes the matching pair first and then inserts,
 * so saving again replaces the earlier row.
 */
package com.pelbelor.fep.aphone.dao;

import android.database.Cursor;

import com.lidroid.xutils.db.converter.ColumnConverter;
import com.lidroid.xutils.db.converter.ColumnConverterFactory;
import com.lidroid.xutils.db.sqlite.ColumnDbType;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.config.ExerciseType;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;

public class PaperDao extends BaseDao<PaperEntity> {
    private static PaperDao instance;

    private PaperDao() {
        super(PaperEntity.class);
    }

    public static PaperDao getInstance() {
        if (instance == null) {
            // Runs only on the first call and comes before any database use of PaperEntity through
            // this class.
            ColumnConverterFactory.registerColumnConverter(ExerciseType.class, new PaperTypeConverter());
            instance = new PaperDao();
        }

        return instance;
    }

    public void savePaper(PaperEntity paper) {
        // Removes any earlier paper with the same type and business id; if that fails, the error
        // is printed and the save still runs.
        deleteByPaper(paper);

        try {
            super.save(paper);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void deleteByPaper(PaperEntity paper) {
        try {
            super.delete(WhereBuilder.b("paper_type", "=", paper.paper_type).and("business_id", "=", paper.business_id));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored paper for this type and business id, or null when none exists or the
     * query throws.
     */
    public PaperEntity findPaper(ExerciseType type, int business_id) {
        PaperEntity paper = null;
        try {
            paper = super.findFirst(Selector.from(PaperEntity.class).where("paper_type", "=", type).and("business_id", "=", business_id));
        } catch (DbException e) {
            e.printStackTrace();
        }

        return paper;
    }

    /**
     * Stores an ExerciseType as its integer code and rebuilds it from a cursor with fromCode; null
     * maps to null in both directions.
     */
    private static class PaperTypeConverter implements ColumnConverter {

        @Override
        public Object fieldValue2ColumnValue(Object fieldValue) {
            return toColumnValue((ExerciseType)fieldValue);
        }

        @Override
        public Object getFieldValue(Cursor cursor, int index) {
            return readFromCursor(cursor, index);
        }

        @Override
        public Object getFieldValue(String fieldStringValue) {
            return readFromString(fieldStringValue);
        }

        @Override
        public ColumnDbType getColumnDbType() {
            return ColumnDbType.INTEGER;
        }

        public ExerciseType readFromCursor(Cursor cursor, int index) {
            return ExerciseType.fromCode(cursor.getInt(index));
        }

        /**
         * Parses the text by enum constant name with valueOf, which throws
         * IllegalArgumentException for text that names no constant.
         */
        public ExerciseType readFromString(String fieldStringValue) {
            return fieldStringValue == null ? null : ExerciseType.valueOf(fieldStringValue);
        }

        public Object toColumnValue(ExerciseType fieldValue) {
            return fieldValue != null ? fieldValue.getCode() : null;
        }
    }
}

/*
 * Stores a user's answers to one paper as a group, named from the paper's type code and business
 * id. saveGroupAnswers sets that name on every answer, deletes the previous group and saves the
 * new one. findByPaper and deleteByPaper select rows by the same name. Batch writes call
 * setConfigAllowTransaction(true) before passing to the base class, and every database error is
 * printed, not thrown.
 */
package com.pelbelor.fep.aphone.dao;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;

import java.util.List;

/**
 * 习题用户答案
 */
public class QUserAnswerDao extends BaseDao<QUserAnswerEntity> {
    private static QUserAnswerDao instance;

    private QUserAnswerDao() {
        super(QUserAnswerEntity.class);
    }

    public static QUserAnswerDao getInstance() {
        if (instance == null) {
            instance = new QUserAnswerDao();
        }

        return instance;
    }

    /**
     * A null or empty list returns before the delete, so answers already stored for the paper
     * stay.
     */
    public void saveGroupAnswers(List<QUserAnswerEntity> answers, PaperEntity paper) {
        if (answers == null || answers.size() == 0) {
            return;
        }

        for (QUserAnswerEntity answer : answers) {
            // The name depends only on the paper, so every answer gets the same value.
            answer.group_name = buildGroupName(paper);
        }

        this.deleteByPaper(paper);
        this.saveAll(answers);
    }

    public void deleteByPaper(PaperEntity paper) {
        setConfigAllowTransaction(true);
        try {
            this.delete(WhereBuilder.b("group_name", "=", buildGroupName(paper)));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public List<QUserAnswerEntity> findByPaper(PaperEntity paper) {
        List<QUserAnswerEntity> list = null;
        try {
            list = this.findAll(Selector.from(this.classT).where("group_name", "=", buildGroupName(paper)));

        } catch (DbException e) {
            e.printStackTrace();
        }

        return list;

    }

    /**
     * Copies each answer's question_guid in list order; null or empty input gives a zero-length
     * array.
     */
    public String[] extractQuestionGuids(List<QUserAnswerEntity> answers) {
        String[] guids;
        if (answers == null || answers.size() == 0) {
            guids = new String[]{};
        } else {
            guids = new String[answers.size()];
            for (int i = 0; i < answers.size(); i++) {
                guids[i] = answers.get(i).question_guid;
            }
        }

        return guids;
    }

    /**
     * A paper with type code 3 and business id 42 gets the name "3_42"; paper_type must not be
     * null.
     */
    public String buildGroupName(PaperEntity paper) {
        //type_businessId
        return paper.paper_type.getCode() + "_" + paper.business_id;
    }

    @Override
    public void saveAll(List<QUserAnswerEntity> entityList) {
        setConfigAllowTransaction(true);
        try {
            super.saveAll(entityList);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveOrUpdateAll(List<QUserAnswerEntity> entityList) {
        setConfigAllowTransaction(true);
        try {
            super.saveOrUpdateAll(entityList);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


}

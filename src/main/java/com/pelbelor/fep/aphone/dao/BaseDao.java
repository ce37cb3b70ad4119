/*
 * Base data-access class for every DAO in this package. Each subclass passes in its entity class,
 * and all of them open the same database file, so one schema version and one upgrade routine cover
 * every table. onUpdate migrates an older schema step by step, falling through switch cases from
 * the stored version up to the one getVersion gives. Each migration statement goes through
 * execSql, which prints and swallows a DbException so that one failed statement does not stop the
 * steps after it.
 */
package com.pelbelor.fep.aphone.dao;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.DAOImpl;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.config.AppConfig;
import zhl.common.utils.DisplayUtils;

public class BaseDao<T> extends DAOImpl<T> {
    /**
     * Picks the database location from AppConfig.initialized. When it is true, the file is
     * xxfz_debug.db under the zhlgjyy/db folder of DisplayUtils.getStoragePath(); otherwise it is
     * the bare name xxfz.db. Every subclass goes through this constructor, so all DAOs share
     * whichever file is chosen.
     */
    public BaseDao(Class<T> tClass) {
        super(OwnApplicationLike.getOauthApplicationContext(),
                tClass, AppConfig.initialized ? DisplayUtils.getStoragePath()
                + "/zhlgjyy/db/xxfz_debug.db" : "xxfz.db");
    }

    /**
     * Nothing runs when the two versions are equal. The cases have no break until case 15, so
     * every case from oldVersion onward runs in order. For example, oldVersion 13 drops
     * PaperEntity, then case 14 drops QUserAnswerEntity and PaperEntity, then case 15 drops
     * AppAdConfigEntity. An oldVersion outside 1 to 15 reaches default and changes nothing.
     */
    @Override
    public void onUpdate(DbUtils dbUtils, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            switch (oldVersion) {
                case 1:
                    execSql(dbUtils, "DELETE FROM com_pelbelor_fep_aphone_entity_BookVersionEntity");
                case 2:
                    execSql(dbUtils, "ALTER TABLE com_pelbelor_fep_aphone_entity_SpokenResultEntity ADD COLUMN share_id INTEGER");
                case 3:
                    execSql(dbUtils, "ALTER TABLE com_pelbelor_fep_aphone_entity_question_QUserAnswerEntity ADD COLUMN parent_guid TEXT");
                case 4:
                    // The column is added before the rows are deleted, so the cached lessons,
                    // which were stored without source_type, are discarded.
                    execSql(dbUtils, "ALTER TABLE com_pelbelor_fep_aphone_entity_outward_OutwardLessonEntity ADD COLUMN source_type INTEGER");
                    // 删除课表缓存
                    execSql(dbUtils, "DELETE FROM com_pelbelor_fep_aphone_entity_outward_OutwardLessonEntity");
                case 5:
                    // 添加礼物动效相关字段
                    execSql(dbUtils, "ALTER TABLE com_pelbelor_fep_aphone_entity_mclass_GiftEntity ADD COLUMN dynamic_image_url TEXT");
                    execSql(dbUtils, "ALTER TABLE com_pelbelor_fep_aphone_entity_mclass_GiftEntity ADD COLUMN dynamic_audio_url TEXT");
                    execSql(dbUtils, "ALTER TABLE com_pelbelor_fep_aphone_entity_mclass_GiftEntity ADD COLUMN dynamic_image_id INTEGER");
                    execSql(dbUtils, "ALTER TABLE com_pelbelor_fep_aphone_entity_mclass_GiftEntity ADD COLUMN dynamic_audio_id INTEGER");
                    execSql(dbUtils, "ALTER TABLE com_pelbelor_fep_aphone_entity_mclass_MyGiftEntity ADD COLUMN dynamic_image_url TEXT");
                    execSql(dbUtils, "ALTER TABLE com_pelbelor_fep_aphone_entity_mclass_MyGiftEntity ADD COLUMN dynamic_audio_url TEXT");
                    execSql(dbUtils, "ALTER TABLE com_pelbelor_fep_aphone_entity_mclass_MyGiftEntity ADD COLUMN dynamic_image_id INTEGER");
                    execSql(dbUtils, "ALTER TABLE com_pelbelor_fep_aphone_entity_mclass_MyGiftEntity ADD COLUMN dynamic_audio_id INTEGER");

                    // These updates call dbUtils directly instead of execSql so that a DbException
                    // reaches the catch below. Any failure there clears both tables rather than
                    // leaving some rows rotated and others not.
                    try {
                        // paper_type 取值轮换：1→2，2→3，3→1
                        dbUtils.execNonQuery("UPDATE com_pelbelor_fep_aphone_entity_question_PaperEntity set paper_type = 100 where paper_type = 1 ");
                        dbUtils.execNonQuery("UPDATE com_pelbelor_fep_aphone_entity_question_PaperEntity set paper_type = 200 where paper_type = 2 ");
                        dbUtils.execNonQuery("UPDATE com_pelbelor_fep_aphone_entity_question_PaperEntity set paper_type = 1 where paper_type = 3 ");
                        dbUtils.execNonQuery("UPDATE com_pelbelor_fep_aphone_entity_question_PaperEntity set paper_type = 2 where paper_type = 100 ");
                        dbUtils.execNonQuery("UPDATE com_pelbelor_fep_aphone_entity_question_PaperEntity set paper_type = 3 where paper_type = 200 ");
                        // answer表 group_name字段同理
                        dbUtils.execNonQuery("UPDATE com_pelbelor_fep_aphone_entity_question_QUserAnswerEntity set group_name = replace(group_name,'1_','100_') where group_name like '1_%'");
                        dbUtils.execNonQuery("UPDATE com_pelbelor_fep_aphone_entity_question_QUserAnswerEntity set group_name = replace(group_name,'2_','200_') where group_name like '2_%'");
                        dbUtils.execNonQuery("UPDATE com_pelbelor_fep_aphone_entity_question_QUserAnswerEntity set group_name = replace(group_name,'3_','1_')   where group_name like '3_%'");
                        dbUtils.execNonQuery("UPDATE com_pelbelor_fep_aphone_entity_question_QUserAnswerEntity set group_name = replace(group_name,'100_','2_') where group_name like '100_%'");
                        dbUtils.execNonQuery("UPDATE com_pelbelor_fep_aphone_entity_question_QUserAnswerEntity set group_name = replace(group_name,'200_','3_') where group_name like '200_%'");
                    } catch (Exception e) {
                        // 修改过程出现错误 清空表
                        execSql(dbUtils, "DELETE FROM com_pelbelor_fep_aphone_entity_question_PaperEntity");
                        execSql(dbUtils, "DELETE FROM com_pelbelor_fep_aphone_entity_question_QUserAnswerEntity");
                    }
                case 6:
                    // PK数据增加数据来源
                    execSql(dbUtils, "ALTER TABLE com_pelbelor_fep_aphone_entity_spoken_LessonPKResultEntity ADD COLUMN type INTEGER");
                case 7:
                    // 增加小题页码索引规则
                    execSql(dbUtils, "ALTER TABLE com_pelbelor_fep_aphone_entity_question_PaperEntity ADD COLUMN sub_question_index_string TEXT");
                case 8:
                    // 消息表增加remark字段
                    execSql(dbUtils, "ALTER TABLE message_version_one ADD COLUMN remark TEXT");
                case 9:
                    // 增加jump_op字段
                    execSql(dbUtils, "ALTER TABLE message_version_one ADD COLUMN jump_op TEXT");
                    // A failing DROP TABLE, for example one whose table is already gone, is
                    // printed and swallowed by execSql. Repeating these drops in case 10 therefore
                    // still lets the remaining steps run.
                    execSql(dbUtils, "DROP TABLE com_pelbelor_fep_aphone_entity_BookDownloadInfoEntity");
                    execSql(dbUtils, "DROP TABLE com_pelbelor_fep_aphone_entity_BookPageEntity");
                    execSql(dbUtils, "DROP TABLE com_pelbelor_fep_aphone_entity_BookVersionEntity");
                    execSql(dbUtils, "DROP TABLE com_pelbelor_fep_aphone_entity_ContentEntity");
                    execSql(dbUtils, "DROP TABLE com_pelbelor_fep_aphone_entity_ResourceFileEn");
                    execSql(dbUtils, "DROP TABLE com_pelbelor_fep_aphone_entity_spoken_LessonEntity");
                    execSql(dbUtils, "DROP TABLE com_pelbelor_fep_aphone_entity_AppAdConfigEntity");
                    execSql(dbUtils, "DROP TABLE com_pelbelor_fep_aphone_entity_BookUnitEntity");
                case 10:
                    // 删除定制相关表 Book表等
                    execSql(dbUtils, "DROP TABLE com_pelbelor_fep_aphone_entity_BookDownloadInfoEntity");
                    execSql(dbUtils, "DROP TABLE com_pelbelor_fep_aphone_entity_BookPageEntity");
                    execSql(dbUtils, "DROP TABLE com_pelbelor_fep_aphone_entity_BookVersionEntity");
                    execSql(dbUtils, "DROP TABLE com_pelbelor_fep_aphone_entity_ContentEntity");
                    execSql(dbUtils, "DROP TABLE com_pelbelor_fep_aphone_entity_ResourceFileEn");
                    execSql(dbUtils, "DROP TABLE com_pelbelor_fep_aphone_entity_spoken_LessonEntity");
                    execSql(dbUtils, "DROP TABLE com_pelbelor_fep_aphone_entity_BookUnitEntity");
                // Version 11 has no step of its own and falls through to the version 12 step.
                case 11:
                case 12:
                    // DubEntity table 增加评测缓存字段
                    execSql(dbUtils, "ALTER TABLE com_pelbelor_fep_aphone_entity_dubbing_DubEntity ADD COLUMN fluency INTEGER");
                    execSql(dbUtils, "ALTER TABLE com_pelbelor_fep_aphone_entity_dubbing_DubEntity ADD COLUMN integrity INTEGER");
                    execSql(dbUtils, "ALTER TABLE com_pelbelor_fep_aphone_entity_dubbing_DubEntity ADD COLUMN pronunciation  INTEGER");
                case 13:
                    execSql(dbUtils, "DROP TABLE com_pelbelor_fep_aphone_entity_question_PaperEntity");
                case 14:
                    execSql(dbUtils, "DROP TABLE com_pelbelor_fep_aphone_entity_question_QUserAnswerEntity");
                    execSql(dbUtils, "DROP TABLE com_pelbelor_fep_aphone_entity_question_PaperEntity");
                case 15:
                    // 删除旧的 AppAdConfigEntity 表
                    execSql(dbUtils, "DROP TABLE com_pelbelor_fep_aphone_entity_AppAdConfigEntity");
                    // This break ends the fall-through, so steps for a higher version have to sit
                    // before it.
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only prints a DbException, so callers cannot tell whether the statement succeeded.
     */
    private void execSql(DbUtils dbUtils, String sql) {
        try {
            dbUtils.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Current schema version, which matches the last case in onUpdate; raising it needs a matching
     * upgrade step there.
     */
    @Override
    public int getVersion() {
        return 15;
    }
}

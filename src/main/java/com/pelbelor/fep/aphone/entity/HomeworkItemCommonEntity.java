/*
 * Flattens a server homework item into rows for a multi-type list adapter. getFromItem builds one
 * row per detail entry, or one row for the whole item when it has no details. Item-level fields
 * are copied into every row, and detail-level fields are added when a detail exists. getTitle and
 * getSubtitle choose the display text from the item's deal_type. getItemType returns onlineType,
 * so the adapter's view type is the online or offline flag.
 */
package com.pelbelor.fep.aphone.entity;

import android.support.annotation.NonNull;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 作业练习完成情况实体
 */
public class HomeworkItemCommonEntity implements MultiItemEntity, Serializable {
    // 作业id
    public int homeworkId;

    // 作业item的类型
    public int itemTypeId;

    // 作业item的类型名
    public String itemTypeName;

    // tts资源类型
    public int resourceType;

    // 课程类型
    public int courseType;

    /**
     * 处理的内容类型(公共)
     * <p/>
     * 1--首页进入 文本朗读(听写)---直接播放tts，message_id--->
     * 2--【资源包与课文】首页进入 从资源包获取文本处理
     * 3--首页进入-只有单词
     * 4--首页进入 语音识别后文本处理
     */
    public int dealType;

    // 线上线下类型 1-线上 2-线下
    public int onlineType;

    // 目录(章节)IDS--多个(麦学练--单课下载)(文本处理类型 1 2 3 4---都有)
    public Integer[] catalogIds;

    // 白字前台预览的word_ids
    public Integer[] wordIds;

	/*---首页作业item 底下不同作业具体内容所需ID---*/

    // 题目ID(处理类型 3 时为单词ID)
    public Object[] questionGuIds;

    // --文本朗读(文本处理类型 1---有)【这里是解析过的数据】
    public String homeworkContent;

    // item公有----数据格式化后内容

    // 分数
    public int score;

    // 副标题
    public String subtitle;

    // 用时
    public int spendTime;

	/* 不同作业项隐藏的内容 */

    // 目录id
    public int catalogId;

    // 课程id
    public int lessonId;

    // 资源目录名字(中文)
    public String catalogZhName;

    // 资源目录名字(英文)
    public String catalogEnName;

    // 课程名字
    public String lessonName;

    // 年级 ---首页作业item【*跟读】
    public int gradeId;

    // 册，上下---首页作业item【爱典 跟读】
    public int volume;

    // 书ID---首页作业item【爱典】
    public int bookId;

    // 书类型---首页作业item【爱典】
    public int bookType;

    // 读几遍---首页作业item【*跟读】
    public int readCount;

    // 跟读ID--
    public int dubId;

    // 页码id
    public int pageId;

    // 标题
    public String title;

    // 爱典书ID---首页作业item【爱典】
    public int abcBookId;

    // 爱典书名---首页作业item【爱典】
    public int abcBookName;

    /**
     * Returns one row for each element of item_detail. For example, an item with three details
     * gives three rows that share homeworkId and the item-level arrays. When item_detail is null,
     * a single row is built from item-level values. An empty but non-null item_detail gives an
     * empty list, not a fallback row.
     */
    public static List<HomeworkItemCommonEntity> getFromItem(@NonNull HomeworkItemEntity item, int homeworkId) {
        List<HomeworkItemCommonEntity> results = new ArrayList<>();
        if (item.item_detail != null) {
            HomeworkItemCommonEntity common;
            for (HomeworkItemDetailEntity detail : item.item_detail) {
                common = new HomeworkItemCommonEntity();
                common.homeworkId = homeworkId;
                common.itemTypeId = item.item_type_id;
                common.itemTypeName = item.item_type_name;
                common.resourceType = item.resource_type;
                common.courseType = item.course_type;
                common.dealType = item.deal_type;
                common.onlineType = item.online_type;
                // These array references are shared, not copied. Every row from the same item, and
                // the item itself, see any change made to them.
                common.catalogIds = item.catalog_ids;
                common.wordIds = item.word_ids;
                // For deal_type 3, word_ids serve as the question ids. For example, word_ids [5,
                // 8] give questionGuIds [5, 8], whatever question_guids holds.
                common.questionGuIds = item.deal_type == 3 ? item.word_ids : item.question_guids;
                common.homeworkContent = item.homework_content;
                // In this branch, score and spend time come from each detail, not from the item.
                common.score = detail.score;
                common.spendTime = detail.spend_time;
                common.catalogId = detail.catalog_id;
                common.lessonId = detail.lesson_id;
                common.lessonName = detail.lesson_name;
                common.dubId = detail.dub_id;
                common.catalogEnName = detail.catalog_en_name;
                common.catalogZhName = detail.catalog_zh_name;
                common.gradeId = detail.grade_id;
                common.volume = detail.volume;
                common.bookId = detail.book_id;
                common.bookType = detail.book_type;
                common.readCount = detail.read_count;
                common.pageId = detail.page_id;
                common.abcBookId = detail.abc_book_id;

                common.title = getTitle(item, detail);
                common.subtitle = getSubtitle(item, detail);

                results.add(common);
            }
        } else {
            // No detail exists here, so catalogId, lessonId, the names and the other detail-level
            // fields keep their defaults of 0 or null.
            HomeworkItemCommonEntity common = new HomeworkItemCommonEntity();
            common.homeworkId = homeworkId;
            common.itemTypeId = item.item_type_id;
            common.itemTypeName = item.item_type_name;
            common.resourceType = item.resource_type;
            common.courseType = item.course_type;
            common.dealType = item.deal_type;
            common.onlineType = item.online_type;
            common.catalogIds = item.catalog_ids;
            common.wordIds = item.word_ids;
            common.questionGuIds = item.deal_type == 3 ? item.word_ids : item.question_guids;
            common.homeworkContent = item.homework_content;
            common.score = item.score;
            common.spendTime = item.spend_time;

            // Passing a null detail only works for deal_type values whose title does not read
            // detail: 2, 3, 4, 8 or any unlisted value. Types 1, 5, 6, 7 and 9 read detail fields,
            // and getSubtitle reads detail for type 5.
            common.title = getTitle(item, null);
            common.subtitle = getSubtitle(item, null);

            results.add(common);
        }
        return results;
    }

    /**
     * Types 1 and 5 use the English catalog name. Type 2 counts question_guids: four GUIDs give
     * "共有4道题目". Types 3 and 4 count word_ids, and a null array counts as 0. Type 6 appends the
     * read count, as in "Lesson 2 （3遍）". Type 7 uses the lesson name, type 8 uses homework_content
     * and type 9 uses the book name. Any other type gives "". The counts for types 2, 3 and 4 come
     * from the item, so every row of a multi-detail item gets the same title for these types, and
     * the same holds for type 8.
     */
    private static String getTitle(HomeworkItemEntity item, HomeworkItemDetailEntity detail) {
        String title = "";
        switch (item.deal_type) {
            case 1:
                title = detail.catalog_en_name;
                break;
            case 2:
                title = "共有" + (item.question_guids != null ? item.question_guids.length : 0) + "道题目";
                break;
            case 3:
                title = "共有" + (item.word_ids != null ? item.word_ids.length : 0) + "个单词";
                break;
            case 4:
                title = "共有" + (item.word_ids != null ? item.word_ids.length : 0) + "个单词";
                break;
            case 5:
                title = detail.catalog_en_name;
                break;
            case 6:
                title = detail.lesson_name + " （" + detail.read_count + "遍）";
                break;
            case 7:
                title = detail.lesson_name;
                break;
            case 8:
                title = item.homework_content;
                break;
            case 9:
                title = detail.abc_book_name;
                break;
        }
        return title;
    }

    /**
     * Only deal_type 5 gets a subtitle: "摘自：" followed by the Chinese catalog name. Every other
     * type gets "".
     */
    private static String getSubtitle(HomeworkItemEntity item, HomeworkItemDetailEntity detail) {
        String subtitle = "";
        switch (item.deal_type) {
            case 5:
                subtitle = "摘自：" + detail.catalog_zh_name;
                break;
        }
        return subtitle;
    }

    /**
     * These match online_type values 1 and 2, which getItemType returns as the adapter view type.
     */
    public static final int TYPE_ONLINE = 1;
    public static final int TYPE_OFFLINE = 2;

    /**
     * Returns onlineType unchanged. A value other than 1 or 2, such as 0 when the field was never
     * set, is passed through as the view type.
     */
    @Override
    public int getItemType() {
        return onlineType;
    }
}

/*
 * Holds one book's catalogue details, reading progress, best scores and homework context. It is
 * stored in the xUtils database and passed between components through Java serialization. Each
 * list marked @Transient is left out of the table, so only the plain string field beside it is
 * kept in the database.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;
import java.util.List;

public class ABCTimeBookEntity implements Serializable
{
    /**
     * Primary key taken as given rather than generated by the database, so every saved book must
     * arrive with its own id.
     */
    @Id
    @NoAutoIncrement
    public int id;
    public int cid;
    public int sid;
    public String cat_name;
    public String book_name;
    public String author;
    public String illustrator;
    public String grade;
    public int words_num;
    public String read_age;
    public String visual_style;
    public String scene;
    public int page_num;
    public int orientation;
    public String zip_file;
    public String pic;
    /**
     * Not a column, so after a book is loaded from the database this list keeps its default of
     * null until something fills it.
     */
    @Transient
    public List<ABCTimeBookPageEntity> book_pages;
    public String book_pages_json;
    @Transient
    public List<ABCTimeQuizEntity> quiz;
    public String quiz_json;
    @Transient
    public List<ABCTimeQuizEntity> topic_quiz;
    public String topic_quiz_json;
    public int record_id_word;  //点读
    public int record_id_sentence;
    public int expire_time;
    public int lock;
    public int is_read;
    public int is_new;
    public String photo_credit;

    public int practice_score_max;//这本书点读的最高分
    public int quiz_score_max;//','闯关最高星数，1，2或者3',
    public int read_score_max;//','读书最高得分',
    public int sentence_pk_score_max;//','句子pk最高得分',
    public int word_pk_score_max;//','单词pk最高得分',

    public int homework_id;//':',//作业发布的id。当homework_id=0时，表示自主阅读。',
    public int homework_item_type;//','作业的次id，自主阅读时为0',
    public int oral_ratio;//','口语作业的占比',
    public int oral_status;//','0:表示不是口语，1:表示自动口语，2:表示看口型口语',
    public int has_arranged;//','是否分班,1:分班,0:不分班',

    public int read_num;
    public int read_time;
    public int spend_time;
}

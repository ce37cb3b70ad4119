/*
 * Pairs integer request ids with request classes: each constant is a public static final int, and
 * its @ApiClass annotation names the class that belongs to that id, inside a subclass of
 * ApiConfig. Ids are grouped by feature under range comments, but declaration order is not numeric
 * order (the 400 block comes before 300 to 310), and several classes are registered under two ids.
 * Because these are compile-time constants, Java copies their values into the code that uses them,
 * so changing a value means recompiling every caller. Classes named without a package resolve to
 * com.pelbelor.fep.aphone.api, since only ApiClass and ApiConfig are imported.
 */
package com.pelbelor.fep.aphone.api;

import zhl.common.request.ApiClass;
import zhl.common.request.ApiConfig;

/**
 * 文件描述：数据请求配置类
 */
public class ApiRegistry extends ApiConfig {

    /**
     * The lowest id in this class is 2; nothing here uses 0 or 1. Values are scattered and out of
     * order, so a new id has to be checked against every constant in the class, not just its
     * neighbours.
     */
    @ApiClass(ApiClassName = StudentInfoRequest.class)
    public static final int STUDENT_INFO_REQUEST = 2;

    @ApiClass(ApiClassName = ApplyRegisterRequest.class)
    public static final int APPLY_REGISTER_REQUEST = 3;

    /**
     * The classes from 2 to 6 are written unqualified, so they must live in this same package;
     * moving one elsewhere needs an import or a fully qualified name in its annotation, or this
     * file stops compiling.
     */
    @ApiClass(ApiClassName = CheckMsgCodeRequest.class)
    public static final int CHECK_MSG_CODE_REQUEST = 4;

    @ApiClass(ApiClassName = ResetPasswordRequest.class)
    public static final int RESET_PASSWORD_REQUEST = 5;

    @ApiClass(ApiClassName = SubmitStudentInfoRequest.class)
    public static final int SUBMIT_STUDENT_INFO_REQUEST = 6;

    /**
     * MessageListRequest is registered here under 10 and again under 11 just below. The _11 suffix
     * only keeps the two constant names apart; both ids name the same class.
     */
    @ApiClass(ApiClassName = MessageListRequest.class)
    public static final int MESSAGE_LIST_REQUEST = 10;

    @ApiClass(ApiClassName = MessageListRequest.class)
    public static final int MESSAGE_LIST_REQUEST_11 = 11;

    /**
     * Ids 7 to 9 are not used in this class, so the sequence jumps from 6 to 10 and then from 11
     * to 12.
     */
    @ApiClass(ApiClassName = ReadMessagesRequest.class)
    public static final int READ_MESSAGES_REQUEST = 12;

    @ApiClass(ApiClassName = ClassListRequest.class)
    public static final int CLASS_LIST_REQUEST = 13;

    @ApiClass(ApiClassName = ApplyJoinClassRequest.class)
    public static final int APPLY_JOIN_CLASS_REQUEST = 14;

    @ApiClass(ApiClassName = UpdateStudentFieldRequest.class)
    public static final int UPDATE_STUDENT_FIELD_REQUEST = 15;

    @ApiClass(ApiClassName = DoWithMessageRequest.class)
    public static final int DO_WITH_MESSAGE_REQUEST = 16;

    /**
     * NewHomeworkListRequest is paired with 17 here and 18 below, the same pattern as the message
     * list at 10 and 11.
     */
    @ApiClass(ApiClassName = NewHomeworkListRequest.class)
    public static final int NEW_HOMEWORK_LIST_REQUEST = 17;

    @ApiClass(ApiClassName = NewHomeworkListRequest.class)
    public static final int NEW_HOMEWORK_LIST_REQUEST_18 = 18;

    /**
     * FinishedHomeworkListRequest follows the same two-id pattern: 19 here, 20 below.
     */
    @ApiClass(ApiClassName = FinishedHomeworkListRequest.class)
    public static final int FINISHED_HOMEWORK_LIST_REQUEST = 19;

    @ApiClass(ApiClassName = FinishedHomeworkListRequest.class)
    public static final int FINISHED_HOMEWORK_LIST_REQUEST_20 = 20;

    @ApiClass(ApiClassName = UpdatePhoneRequest.class)
    public static final int UPDATE_PHONE_REQUEST = 21;

    @ApiClass(ApiClassName = UpdatePasswordRequest.class)
    public static final int UPDATE_PASSWORD_REQUEST = 22;

    @ApiClass(ApiClassName = UploadAvatarRequest.class)
    public static final int UPLOAD_AVATAR_REQUEST = 23;

    @ApiClass(ApiClassName = GetApkVersionInfoRequest.class)
    public static final int GET_APK_VERSION_INFO_REQUEST = 24;

    /**
     * Id 25 is not used in this class, so the numbering goes from 24 straight to 26.
     */
    @ApiClass(ApiClassName = SchoolInfoRequest.class)
    public static final int SCHOOL_INFO_REQUEST = 26;

    @ApiClass(ApiClassName = ShareConfigRequest.class)
    public static final int SHARE_CONFIG_REQUEST = 27;

    @ApiClass(ApiClassName = LoginVerifyRequest.class)
    public static final int LOGIN_VERIFY_REQUEST = 28;

    @ApiClass(ApiClassName = GetAppConfigInfoRequest.class)
    public static final int GET_APP_CONFIG_INFO_REQUEST = 29;

    /**
     * This class comes from the request.extend package and has no Request suffix, like the extend
     * block at 160 to 164. Ids 31 to 59 are unused here, so the next value is 60.
     */
    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.extend.LessonData.class)
    public static final int LESSON_DATA = 30;

    //memeber 60-70
    @ApiClass(ApiClassName = UserMemberInfoRequest.class)
    public static final int USER_MEMBER_INFO_REQUEST = 60;

    /**
     * (1 << 6) is 64, so this value is 61. The run continues with 62, 63, 64 and (1 << 6) + 1 to +
     * 5, which is 65 to 69, filling the ids after the literal 60. A shift is still a constant
     * expression, so these fields are compile-time constants just like the literal ones.
     */
    @ApiClass(ApiClassName = NewPurviewInfoRequest.class)
    public static final int NEW_PURVIEW_INFO_REQUEST = (1 << 6) - 3;

    /**
     * 64 - 2 = 62.
     */
    @ApiClass(ApiClassName = MemberProductRequest.class)
    public static final int MEMBER_PRODUCT_REQUEST = (1 << 6) - 2;

    /**
     * 64 - 1 = 63.
     */
    @ApiClass(ApiClassName = ProductListRequest.class)
    public static final int PRODUCT_LIST_REQUEST = (1 << 6) - 1;

    /**
     * (1 << 6) with no offset is exactly 64.
     */
    @ApiClass(ApiClassName = ChannelListRequest.class)
    public static final int CHANNEL_LIST_REQUEST = (1 << 6);

    /**
     * 64 + 1 = 65. This sign request class is a different class from the unprefixed sign request
     * registered at 225.
     */
    @ApiClass(ApiClassName = GetAlipaySignRequest.class)
    public static final int GET_ALIPAY_SIGN_REQUEST = (1 << 6) + 1;

    /**
     * 64 + 2 = 66. This class has the suffix 2; the unsuffixed order class with the same stem is
     * registered separately at 227.
     */
    @ApiClass(ApiClassName = WxPayOrderRequest2.class)
    public static final int WX_PAY_ORDER_REQUEST2 = (1 << 6) + 2;

    /**
     * 64 + 3 = 67. Its unsuffixed counterpart is registered separately at 226.
     */
    @ApiClass(ApiClassName = UnionPayOrderRequest2.class)
    public static final int UNION_PAY_ORDER_REQUEST2 = (1 << 6) + 3;

    @ApiClass(ApiClassName = OrderStatusRequest.class)
    public static final int ORDER_STATUS_REQUEST = (1 << 6) + 4;

    /**
     * 64 + 5 = 69 is the last shifted value. Nothing uses 70 in this block, even though the range
     * comment says 60 to 70; 70 is the first exercise id.
     */
    @ApiClass(ApiClassName = PurchaseMemberRequest.class)
    public static final int PURCHASE_MEMBER_REQUEST = (1 << 6) + 5;
    //end memeber 60-70

    //exercise 70-90
    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.exercise.request.QuestionListByGuidsRequest.class)
    public static final int QUESTION_LIST_BY_GUIDS_REQUEST = 70;

    /**
     * Every exercise class from 70 to 89 is written fully qualified from the exercise.request
     * package. If those classes are moved to another package, these annotations have to be edited
     * by hand.
     */
    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.exercise.request.QuestionListByWordIdsRequest.class)
    public static final int QUESTION_LIST_BY_WORD_IDS_REQUEST = 71;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.exercise.request.WordQuestionListByUnitRequest.class)
    public static final int WORD_QUESTION_LIST_BY_UNIT_REQUEST = 72;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.exercise.request.CatalogQuestionListRequest.class)
    public static final int CATALOG_QUESTION_LIST_REQUEST = 73;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.exercise.request.UnitWordHistoryRequest.class)
    public static final int UNIT_WORD_HISTORY_REQUEST = 74;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.exercise.request.PaperScoreHistoryRequest.class)
    public static final int PAPER_SCORE_HISTORY_REQUEST = 75;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.exercise.request.HomeworkAnswerRequest.class)
    public static final int HOMEWORK_ANSWER_REQUEST = 76;

    /**
     * HomeworkAnswerRequest is registered under both 76 and 77.
     */
    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.exercise.request.HomeworkAnswerRequest.class)
    public static final int HOMEWORK_ANSWER_REQUEST_77 = 77;

    /**
     * This 78 entry names the exercise.request class. UNIT_WORD_RESULT_REQUEST_121 names an
     * unqualified UnitWordResultRequest from this package instead, so the same simple name points
     * to two different classes.
     */
    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.exercise.request.UnitWordResultRequest.class)
    public static final int UNIT_WORD_RESULT_REQUEST = 78;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.exercise.request.PaperResultRequest.class)
    public static final int PAPER_RESULT_REQUEST = 79;

    /**
     * QuestionListByGuidsRequest appears a second time here at 80. Its first id is 70, so the two
     * ids that share it are not next to each other.
     */
    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.exercise.request.QuestionListByGuidsRequest.class)
    public static final int QUESTION_LIST_BY_GUIDS_REQUEST_80 = 80;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.exercise.request.SubmitPaperResultRequest.class)
    public static final int SUBMIT_PAPER_RESULT_REQUEST = 81;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.exercise.request.SubmitUnitWordResultRequest.class)
    public static final int SUBMIT_UNIT_WORD_RESULT_REQUEST = 82;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.exercise.request.SubmitHomeworkResultRequest.class)
    public static final int SUBMIT_HOMEWORK_RESULT_REQUEST = 83;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.exercise.request.SubmitWordResultRequest.class)
    public static final int SUBMIT_WORD_RESULT_REQUEST = 84;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.exercise.request.FeedbackQuestionListRequest.class)
    public static final int FEEDBACK_QUESTION_LIST_REQUEST = 85;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.exercise.request.FeedbackQuestionListBySourceRequest.class)
    public static final int FEEDBACK_QUESTION_LIST_BY_SOURCE_REQUEST = 86;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.exercise.request.SubmitCollectionQuestionRequest.class)
    public static final int SUBMIT_COLLECTION_QUESTION_REQUEST = 87;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.exercise.request.DeleteFeedbackQuestionRequest.class)
    public static final int DELETE_FEEDBACK_QUESTION_REQUEST = 88;

    /**
     * 89 is the last exercise id. Ids 90 to 100 are unused here, even though the next range
     * comment starts at 100.
     */
    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.exercise.request.FeedbackQuestionCountRequest.class)
    public static final int FEEDBACK_QUESTION_COUNT_REQUEST = 89;
    //end exercise 70-90

    //book 100-140
    @ApiClass(ApiClassName = BookPageInfoRequest.class)
    public static final int BOOK_PAGE_INFO_REQUEST = 101;

    /**
     * The book range starts at 101. The book classes from 101 to 104 resolve to this package.
     */
    @ApiClass(ApiClassName = BookDownloadInfoRequest.class)
    public static final int BOOK_DOWNLOAD_INFO_REQUEST = 102;

    @ApiClass(ApiClassName = BookCatalogRequest.class)
    public static final int BOOK_CATALOG_REQUEST = 103;

    @ApiClass(ApiClassName = BookVersionRequest.class)
    public static final int BOOK_VERSION_REQUEST = 104;

    /**
     * Ids 105 to 109 name classes from the spoken.request package, although they sit in the book
     * range.
     */
    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.spoken.request.LessonListRequest.class)
    public static final int LESSON_LIST_REQUEST = 105;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.spoken.request.LessonSentenceRequest.class)
    public static final int LESSON_SENTENCE_REQUEST = 106;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.spoken.request.SubmitSentenceResultRequest.class)
    public static final int SUBMIT_SENTENCE_RESULT_REQUEST = 107;

    /**
     * This 108 entry names the spoken.request SubmitLessonResultRequest.
     * SUBMIT_LESSON_RESULT_REQUEST_111 names the unqualified class from this package instead, and
     * SubmitLessonResultRequest2 at 235 is a third, separate class.
     */
    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.spoken.request.SubmitLessonResultRequest.class)
    public static final int SUBMIT_LESSON_RESULT_REQUEST = 108;

    /**
     * The spoken LessonRankingRequest is also registered at 143, in the pk block.
     */
    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.spoken.request.LessonRankingRequest.class)
    public static final int LESSON_RANKING_REQUEST = 109;

    @ApiClass(ApiClassName = WordListRequest.class)
    public static final int WORD_LIST_REQUEST = 110;

    @ApiClass(ApiClassName = SubmitLessonResultRequest.class)
    public static final int SUBMIT_LESSON_RESULT_REQUEST_111 = 111;
    //end book 100-140

    @ApiClass(ApiClassName = GetBookUnitsRequest.class)
    public static final int GET_BOOK_UNITS_REQUEST = 117;

    /**
     * 117 and 119 fall outside every range comment. Ids 112 to 116 and 118 are unused here.
     */
    @ApiClass(ApiClassName = SignInInfoRequest.class)
    public static final int SIGN_IN_INFO_REQUEST = 119;

    @ApiClass(ApiClassName = RewardResultRequest.class)
    public static final int REWARD_RESULT_REQUEST = 120;

    /**
     * The _121 suffix only separates this constant's name from the 78 entry. The unqualified class
     * here is this package's UnitWordResultRequest, not the exercise one.
     */
    @ApiClass(ApiClassName = UnitWordResultRequest.class)
    public static final int UNIT_WORD_RESULT_REQUEST_121 = 121;

    @ApiClass(ApiClassName = RewardNoticeListRequest.class)
    public static final int REWARD_NOTICE_LIST_REQUEST = 122;

    /**
     * Id 123 is skipped, so 122 is followed by 124.
     */
    @ApiClass(ApiClassName = PaperListRequest.class)
    public static final int PAPER_LIST_REQUEST = 124;

    //config
    @ApiClass(ApiClassName = GetGradeVolumeConfigRequest.class)
    public static final int GET_GRADE_VOLUME_CONFIG_REQUEST = 125;

    @ApiClass(ApiClassName = SubmitReadTextRequest.class)
    public static final int SUBMIT_READ_TEXT_REQUEST = 126;

    /**
     * 127 closes this run. Ids 128 to 135 are unused here, and the next value is 136.
     */
    @ApiClass(ApiClassName = SubmitFeedbackRequest.class)
    public static final int SUBMIT_FEEDBACK_REQUEST = 127;

    //pk 136-150
    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.spoken.request.LessonPkRequest.class)
    public static final int LESSON_PK_REQUEST = 136;

    /**
     * The pk block only reaches 144, and every class in it is from spoken.request. Ids 145 to 150,
     * which the range comment also counts as pk, belong to the discuss block below.
     */
    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.spoken.request.SubmitPkResultRequest.class)
    public static final int SUBMIT_PK_RESULT_REQUEST = 137;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.spoken.request.PkResultRequest.class)
    public static final int PK_RESULT_REQUEST = 138;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.spoken.request.OralTestResultRequest.class)
    public static final int ORAL_TEST_RESULT_REQUEST = 139;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.spoken.request.LessonPkRankRequest.class)
    public static final int LESSON_PK_RANK_REQUEST = 140;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.spoken.request.PkHistoryRequest.class)
    public static final int PK_HISTORY_REQUEST = 141;

    /**
     * PkHistoryRequest is registered under both 141 and 142.
     */
    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.spoken.request.PkHistoryRequest.class)
    public static final int PK_HISTORY_REQUEST_142 = 142;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.spoken.request.LessonRankingRequest.class)
    public static final int LESSON_RANKING_REQUEST_143 = 143;

    /**
     * This 144 entry is spoken.request.ConfigRequest. CONFIG_REQUEST_256 names the unqualified
     * ConfigRequest from this package, which is a different class.
     */
    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.spoken.request.ConfigRequest.class)
    public static final int CONFIG_REQUEST = 144;
    //end pk 136-150

    //discuss
    @ApiClass(ApiClassName = StudentListRequest.class)
    public static final int STUDENT_LIST_REQUEST = 145;

    /**
     * The discuss block runs from 145 to 159 without gaps, and all of its classes resolve to this
     * package.
     */
    @ApiClass(ApiClassName = RemoveStudentRequest.class)
    public static final int REMOVE_STUDENT_REQUEST = 146;

    @ApiClass(ApiClassName = ClassGoldRankingRequest.class)
    public static final int CLASS_GOLD_RANKING_REQUEST = 147;

    /**
     * ClassGoldRankingRequest is registered under both 147 and 148.
     */
    @ApiClass(ApiClassName = ClassGoldRankingRequest.class)
    public static final int CLASS_GOLD_RANKING_REQUEST_148 = 148;

    @ApiClass(ApiClassName = UserLearnInfoRequest.class)
    public static final int USER_LEARN_INFO_REQUEST = 149;

    @ApiClass(ApiClassName = SpokenRecordListRequest.class)
    public static final int SPOKEN_RECORD_LIST_REQUEST = 150;

    @ApiClass(ApiClassName = GiftMessageListRequest.class)
    public static final int GIFT_MESSAGE_LIST_REQUEST = 151;

    /**
     * GiftMessageListRequest is registered under both 151 and 152.
     */
    @ApiClass(ApiClassName = GiftMessageListRequest.class)
    public static final int GIFT_MESSAGE_LIST_REQUEST_152 = 152;

    @ApiClass(ApiClassName = ClassMessageListRequest.class)
    public static final int CLASS_MESSAGE_LIST_REQUEST = 153;

    /**
     * ClassMessageListRequest is registered under both 153 and 154.
     */
    @ApiClass(ApiClassName = ClassMessageListRequest.class)
    public static final int CLASS_MESSAGE_LIST_REQUEST_154 = 154;

    @ApiClass(ApiClassName = GroupMessageHandleRequest.class)
    public static final int GROUP_MESSAGE_HANDLE_REQUEST = 155;

    @ApiClass(ApiClassName = UserPraiseRequest.class)
    public static final int USER_PRAISE_REQUEST = 156;

    @ApiClass(ApiClassName = ClassPkRankingRequest.class)
    public static final int CLASS_PK_RANKING_REQUEST = 157;

    @ApiClass(ApiClassName = MessageCountRequest.class)
    public static final int MESSAGE_COUNT_REQUEST = 158;

    @ApiClass(ApiClassName = PkCourseIdRequest.class)
    public static final int PK_COURSE_ID_REQUEST = 159;
    //end discuss

    //extend
    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.extend.PeriodData.class)
    public static final int PERIOD_DATA = 160;

    /**
     * The extend block runs from 160 to 164. Like LESSON_DATA at 30, it uses request.extend
     * classes whose names carry no Request suffix.
     */
    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.extend.GroupData.class)
    public static final int GROUP_DATA = 161;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.extend.WordList.class)
    public static final int WORD_LIST = 162;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.extend.QuestionList.class)
    public static final int QUESTION_LIST = 163;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.extend.SubmitPeriodResult.class)
    public static final int SUBMIT_PERIOD_RESULT = 164;
    //end extend

    //task about

    @ApiClass(ApiClassName = GiftListRequest.class)
    public static final int GIFT_LIST_REQUEST = 165;

    /**
     * This unlabelled block runs from 165 to 187 and mixes packages: 184 and 185 use
     * spoken.request, and the rest resolve to this package.
     */
    @ApiClass(ApiClassName = MyGiftRequest.class)
    public static final int MY_GIFT_REQUEST = 166;

    @ApiClass(ApiClassName = GiveGiftRequest.class)
    public static final int GIVE_GIFT_REQUEST = 167;

    @ApiClass(ApiClassName = PraiseListRequest.class)
    public static final int PRAISE_LIST_REQUEST = 168;

    @ApiClass(ApiClassName = AskGiftRequest.class)
    public static final int ASK_GIFT_REQUEST = 169;

    @ApiClass(ApiClassName = GiftMessageHandleRequest.class)
    public static final int GIFT_MESSAGE_HANDLE_REQUEST = 170;

    @ApiClass(ApiClassName = UnreadMessageCountRequest.class)
    public static final int UNREAD_MESSAGE_COUNT_REQUEST = 171;

    @ApiClass(ApiClassName = ReadAllMessagesRequest.class)
    public static final int READ_ALL_MESSAGES_REQUEST = 172;

    @ApiClass(ApiClassName = DiscountVoucherCountRequest.class)
    public static final int DISCOUNT_VOUCHER_COUNT_REQUEST = 173;

    @ApiClass(ApiClassName = StarCountRequest.class)
    public static final int STAR_COUNT_REQUEST = 174;

    @ApiClass(ApiClassName = StarRankRequest.class)
    public static final int STAR_RANK_REQUEST = 175;

    @ApiClass(ApiClassName = SubmitHandwrittenWorkRequest.class)
    public static final int SUBMIT_HANDWRITTEN_WORK_REQUEST = 176;

    @ApiClass(ApiClassName = ProvinceInfoRequest.class)
    public static final int PROVINCE_INFO_REQUEST = 177;

    @ApiClass(ApiClassName = CityInfoRequest.class)
    public static final int CITY_INFO_REQUEST = 178;

    @ApiClass(ApiClassName = GetAreaInfoRequest.class)
    public static final int GET_AREA_INFO_REQUEST = 179;

    @ApiClass(ApiClassName = AppRestoreInfoRequest.class)
    public static final int APP_RESTORE_INFO_REQUEST = 180;

    @ApiClass(ApiClassName = ClaimStateRequest.class)
    public static final int CLAIM_STATE_REQUEST = 181;

    @ApiClass(ApiClassName = ClassRosterRequest.class)
    public static final int CLASS_ROSTER_REQUEST = 182;

    @ApiClass(ApiClassName = ClaimRosterRequest.class)
    public static final int CLAIM_ROSTER_REQUEST = 183;

    /**
     * 184 and 185 go back to the spoken.request package, in the middle of this package's own
     * classes.
     */
    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.spoken.request.RobotPkUserRequest.class)
    public static final int ROBOT_PK_USER_REQUEST = 184;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.spoken.request.LessonTopResultRequest.class)
    public static final int LESSON_TOP_RESULT_REQUEST = 185;

    @ApiClass(ApiClassName = JoinClassRequest.class)
    public static final int JOIN_CLASS_REQUEST = 186;

    @ApiClass(ApiClassName = ClaimNameRequest.class)
    public static final int CLAIM_NAME_REQUEST = 187;

    // config

    @ApiClass(ApiClassName = PublishListRequest.class)
    public static final int PUBLISH_LIST_REQUEST = 188;

    /**
     * The block under the config comment runs from 188 to 203, with no gaps in the numbering.
     */
    @ApiClass(ApiClassName = PublishListByGradeRequest.class)
    public static final int PUBLISH_LIST_BY_GRADE_REQUEST = 189;

    @ApiClass(ApiClassName = SetUseBookRequest.class)
    public static final int SET_USE_BOOK_REQUEST = 190;

    /**
     * Ids 191 to 194 and 196 to 201 name request.course classes. 195, 202 and 203 name classes
     * from this package.
     */
    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.MottoRequest.class)
    public static final int MOTTO_REQUEST = 191;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.CatalogResourcesRequest.class)
    public static final int CATALOG_RESOURCES_REQUEST = 192;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.CoursesByTypeRequest.class)
    public static final int COURSES_BY_TYPE_REQUEST = 193;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.LessonBookRequest.class)
    public static final int LESSON_BOOK_REQUEST = 194;

    /**
     * BookWordListRequest2 at 195 and BookWordListRequest at 244 are separate classes with
     * separate ids.
     */
    @ApiClass(ApiClassName = BookWordListRequest2.class)
    public static final int BOOK_WORD_LIST_REQUEST2 = 195;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.SubmitQuestionResult.class)
    public static final int SUBMIT_QUESTION_RESULT = 196;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.SubmitOralTestRequest.class)
    public static final int SUBMIT_ORAL_TEST_REQUEST = 197;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.SubmitResourcesRecord.class)
    public static final int SUBMIT_RESOURCES_RECORD = 198;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.SubmitSimpleOralResult.class)
    public static final int SUBMIT_SIMPLE_ORAL_RESULT = 199;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.CourseAdRequest.class)
    public static final int COURSE_AD_REQUEST = 200;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.CourseSeriesRequest.class)
    public static final int COURSE_SERIES_REQUEST = 201;

    @ApiClass(ApiClassName = QuestionListRequest.class)
    public static final int QUESTION_LIST_REQUEST = 202;

    @ApiClass(ApiClassName = SubmitDeviceStartRequest.class)
    public static final int SUBMIT_DEVICE_START_REQUEST = 203;

    //=================== dub ============================================================

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.AddDubCommentRequest.class)
    public static final int ADD_DUB_COMMENT_REQUEST = 204;

    /**
     * The dub block runs from 204 to 215. 212, 214 and 215 are unqualified classes from this
     * package; the rest are from request.course.
     */
    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.AddDubPraiseRequest.class)
    public static final int ADD_DUB_PRAISE_REQUEST = 205;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.DeleteDubCommentRequest.class)
    public static final int DELETE_DUB_COMMENT_REQUEST = 206;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.DubCommentsRequest.class)
    public static final int DUB_COMMENTS_REQUEST = 207;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.DubRankRequest.class)
    public static final int DUB_RANK_REQUEST = 208;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.SubmitDubResult.class)
    public static final int SUBMIT_DUB_RESULT = 209;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.SubmitPlayRecord.class)
    public static final int SUBMIT_PLAY_RECORD = 210;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.DubRecordRequest.class)
    public static final int DUB_RECORD_REQUEST = 211;

    @ApiClass(ApiClassName = DubRecordListRequest.class)
    public static final int DUB_RECORD_LIST_REQUEST = 212;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.ShareDubRecordRequest.class)
    public static final int SHARE_DUB_RECORD_REQUEST = 213;

    /**
     * UploadFileRequest sits inside the dub numbering but is an unqualified class from this
     * package.
     */
    @ApiClass(ApiClassName = UploadFileRequest.class)
    public static final int UPLOAD_FILE_REQUEST = 214;

    @ApiClass(ApiClassName = DubRecordCountRequest.class)
    public static final int DUB_RECORD_COUNT_REQUEST = 215;

    //=================== dub end ============================================================

    @ApiClass(ApiClassName = OralTestResultRequest.class)
    public static final int ORAL_TEST_RESULT_REQUEST_216 = 216;

    /**
     * The _216 suffix separates this constant from ORAL_TEST_RESULT_REQUEST at 139. That one names
     * spoken.request.OralTestResultRequest, while this one names this package's class of the same
     * simple name.
     */
    @ApiClass(ApiClassName = CatalogWordListRequest.class)
    public static final int CATALOG_WORD_LIST_REQUEST = 217;

    @ApiClass(ApiClassName = WeixinBindCheckRequest.class)
    public static final int WEIXIN_BIND_CHECK_REQUEST = 218;

    @ApiClass(ApiClassName = BindThirdPartyRequest.class)
    public static final int BIND_THIRD_PARTY_REQUEST = 219;

    @ApiClass(ApiClassName = RegisterInfoRequest.class)
    public static final int REGISTER_INFO_REQUEST = 220;

    @ApiClass(ApiClassName = CourseCatalogRequest.class)
    public static final int COURSE_CATALOG_REQUEST = 221;

    @ApiClass(ApiClassName = GetBookGradeVolumeConfigRequest.class)
    public static final int GET_BOOK_GRADE_VOLUME_CONFIG_REQUEST = 222;

    @ApiClass(ApiClassName = StudyToolMaterialRequest.class)
    public static final int STUDY_TOOL_MATERIAL_REQUEST = 223;

    @ApiClass(ApiClassName = RjBookPermissionRequest.class)
    public static final int RJ_BOOK_PERMISSION_REQUEST = 224;

    /**
     * Ids 225 to 227 name the unsuffixed sign and order classes. They are separate registrations
     * from the classes at 65 to 67.
     */
    @ApiClass(ApiClassName = AlipaySignRequest.class)
    public static final int ALIPAY_SIGN_REQUEST = 225;

    @ApiClass(ApiClassName = UnionPayOrderRequest.class)
    public static final int UNION_PAY_ORDER_REQUEST = 226;

    @ApiClass(ApiClassName = WxPayOrderRequest.class)
    public static final int WX_PAY_ORDER_REQUEST = 227;

    @ApiClass(ApiClassName = GetClassExactRequest.class)
    public static final int GET_CLASS_EXACT_REQUEST = 228;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.ActivityQuestionListRequest.class)
    public static final int ACTIVITY_QUESTION_LIST_REQUEST = 229;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.SubmitActivityQuestionRequest.class)
    public static final int SUBMIT_ACTIVITY_QUESTION_REQUEST = 230;

    /**
     * 231 and 232 are further request.course classes, here outside the course run at 191 to 201.
     */
    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.CatalogResourcesBoxRequest.class)
    public static final int CATALOG_RESOURCES_BOX_REQUEST = 231;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.course.SubmitOpenBox.class)
    public static final int SUBMIT_OPEN_BOX = 232;

    @ApiClass(ApiClassName = SubmitHandwritingWordResultRequest.class)
    public static final int SUBMIT_HANDWRITING_WORD_RESULT_REQUEST = 233;

    @ApiClass(ApiClassName = DubResultRequest.class)
    public static final int DUB_RESULT_REQUEST = 234;

    /**
     * This is a third lesson-result class, separate from the ones at 108 and 111.
     */
    @ApiClass(ApiClassName = SubmitLessonResultRequest2.class)
    public static final int SUBMIT_LESSON_RESULT_REQUEST2 = 235;

    @ApiClass(ApiClassName = HandwrittenResultRequest.class)
    public static final int HANDWRITTEN_RESULT_REQUEST = 236;

    @ApiClass(ApiClassName = LessonHomeworkRequest.class)
    public static final int LESSON_HOMEWORK_REQUEST = 237;

    @ApiClass(ApiClassName = SubmitHomeworkQuestionRequest.class)
    public static final int SUBMIT_HOMEWORK_QUESTION_REQUEST = 238;

    @ApiClass(ApiClassName = SubmitCourseResultRequest.class)
    public static final int SUBMIT_COURSE_RESULT_REQUEST = 239;

    @ApiClass(ApiClassName = HomeworkLessonReportRequest.class)
    public static final int HOMEWORK_LESSON_REPORT_REQUEST = 240;

    @ApiClass(ApiClassName = HomeworkQuestionReportRequest.class)
    public static final int HOMEWORK_QUESTION_REPORT_REQUEST = 241;

    @ApiClass(ApiClassName = HomeworkWordReportRequest.class)
    public static final int HOMEWORK_WORD_REPORT_REQUEST = 242;

    @ApiClass(ApiClassName = HomeworkCatalogReportRequest.class)
    public static final int HOMEWORK_CATALOG_REPORT_REQUEST = 243;

    @ApiClass(ApiClassName = BookWordListRequest.class)
    public static final int BOOK_WORD_LIST_REQUEST = 244;

    /**
     * Ids 245 to 248 name request.userinfo classes; 255 below is the only other request.userinfo
     * entry.
     */
    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.userinfo.StudentInfoProcess.class)
    public static final int STUDENT_INFO_PROCESS = 245;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.userinfo.AddInterestTag.class)
    public static final int ADD_INTEREST_TAG = 246;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.userinfo.InterestTagList.class)
    public static final int INTEREST_TAG_LIST = 247;

    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.userinfo.UpdateInterestTag.class)
    public static final int UPDATE_INTEREST_TAG = 248;

    //=============read text==============//

    @ApiClass(ApiClassName = ReadTextRequest.class)
    public static final int READ_TEXT_REQUEST = 249;

    @ApiClass(ApiClassName = LessonScoreReportRequest.class)
    public static final int LESSON_SCORE_REPORT_REQUEST = 250;

    @ApiClass(ApiClassName = EnglishNameRequest.class)
    public static final int ENGLISH_NAME_REQUEST = 251;

    @ApiClass(ApiClassName = SubmitRecitedLessonResultRequest.class)
    public static final int SUBMIT_RECITED_LESSON_RESULT_REQUEST = 252;

    @ApiClass(ApiClassName = CourseDubHomeworkRequest.class)
    public static final int COURSE_DUB_HOMEWORK_REQUEST = 253;

    @ApiClass(ApiClassName = DubCommentModulesRequest.class)
    public static final int DUB_COMMENT_MODULES_REQUEST = 254;

    /**
     * This id uses the request.userinfo package, in the middle of classes that resolve to this
     * package.
     */
    @ApiClass(ApiClassName = com.pelbelor.fep.aphone.request.userinfo.MiguMemberInfo.class)
    public static final int MIGU_MEMBER_INFO = 255;

    /**
     * 256 is the highest id before the jump to 400. Ids 257 to 299 are unused here, and 300 to 310
     * are declared at the end of the class.
     */
    @ApiClass(ApiClassName = ConfigRequest.class)
    public static final int CONFIG_REQUEST_256 = 256;


    //===============interaction=================//
    @ApiClass(ApiClassName = TutoringClassRequest.class)
    public static final int TUTORING_CLASS_REQUEST = 400;

    /**
     * The interaction ids are 400 and 401, with nothing between 311 and 399.
     */
    @ApiClass(ApiClassName = HomePageButtonConfigRequest.class)
    public static final int HOME_PAGE_BUTTON_CONFIG_REQUEST = 401;

    //===============abc==========================//
    @ApiClass(ApiClassName = SentencePkUserRequest.class)
    public static final int SENTENCE_PK_USER_REQUEST = 402;

    /**
     * The block under the abc comment runs from 402 to 421 without gaps, and all of its classes
     * resolve to this package.
     */
    @ApiClass(ApiClassName = WordPkUserRequest.class)
    public static final int WORD_PK_USER_REQUEST = 403;

    @ApiClass(ApiClassName = SubmitBookReadResultRequest.class)
    public static final int SUBMIT_BOOK_READ_RESULT_REQUEST = 404;

    @ApiClass(ApiClassName = SubmitSentencePkResultRequest.class)
    public static final int SUBMIT_SENTENCE_PK_RESULT_REQUEST = 405;

    @ApiClass(ApiClassName = SubmitWordPkResultRequest.class)
    public static final int SUBMIT_WORD_PK_RESULT_REQUEST = 406;

    @ApiClass(ApiClassName = PkRewardRequest.class)
    public static final int PK_REWARD_REQUEST = 407;

    @ApiClass(ApiClassName = GetAbcCatsRequest.class)
    public static final int GET_ABC_CATS_REQUEST = 408;

    @ApiClass(ApiClassName = GetAbcSceneRequest.class)
    public static final int GET_ABC_SCENE_REQUEST = 409;

    @ApiClass(ApiClassName = GetBookInfoRequest.class)
    public static final int GET_BOOK_INFO_REQUEST = 410;

    @ApiClass(ApiClassName = WordPkResultRequest.class)
    public static final int WORD_PK_RESULT_REQUEST = 411;

    @ApiClass(ApiClassName = SentencePkResultRequest.class)
    public static final int SENTENCE_PK_RESULT_REQUEST = 412;

    @ApiClass(ApiClassName = AbcPkHomeworkRequest.class)
    public static final int ABC_PK_HOMEWORK_REQUEST = 413;

    @ApiClass(ApiClassName = AbcSentenceHomeworkRequest.class)
    public static final int ABC_SENTENCE_HOMEWORK_REQUEST = 414;

    @ApiClass(ApiClassName = AbcSentenceReportRequest.class)
    public static final int ABC_SENTENCE_REPORT_REQUEST = 415;

    @ApiClass(ApiClassName = GetAbcMemberProductRequest.class)
    public static final int GET_ABC_MEMBER_PRODUCT_REQUEST = 416;

    /**
     * GetUserMemberInfoRequest at 417 is a different class from UserMemberInfoRequest at 60.
     */
    @ApiClass(ApiClassName = GetUserMemberInfoRequest.class)
    public static final int GET_USER_MEMBER_INFO_REQUEST = 417;

    @ApiClass(ApiClassName = GetAbcOrderParamsRequest.class)
    public static final int GET_ABC_ORDER_PARAMS_REQUEST = 418;

    @ApiClass(ApiClassName = GetAbcOrderStatusRequest.class)
    public static final int GET_ABC_ORDER_STATUS_REQUEST = 419;

    @ApiClass(ApiClassName = SubmitAbcOrderResponseRequest.class)
    public static final int SUBMIT_ABC_ORDER_RESPONSE_REQUEST = 420;

    @ApiClass(ApiClassName = AbcOrderRequest.class)
    public static final int ABC_ORDER_REQUEST = 421;

    /**
     * Ids 300 to 310 are declared after 421, so reading the file top to bottom does not give
     * ascending ids.
     */
    @ApiClass(ApiClassName = SimpleHomeworkListRequest.class)
    public static final int SIMPLE_HOMEWORK_LIST_REQUEST = 300;

    @ApiClass(ApiClassName = StudentHomeworkInfoRequest.class)
    public static final int STUDENT_HOMEWORK_INFO_REQUEST = 301;

    @ApiClass(ApiClassName = SubmitReadResultRequest.class)
    public static final int SUBMIT_READ_RESULT_REQUEST = 302;

    @ApiClass(ApiClassName = AbcTimeQuizResultRequest.class)
    public static final int ABC_TIME_QUIZ_RESULT_REQUEST = 303;

    @ApiClass(ApiClassName = RecommendBooksRequest.class)
    public static final int RECOMMEND_BOOKS_REQUEST = 304;

    @ApiClass(ApiClassName = AbcQuizHomeworkRequest.class)
    public static final int ABC_QUIZ_HOMEWORK_REQUEST = 305;

    @ApiClass(ApiClassName = AbcQuizReportRequest.class)
    public static final int ABC_QUIZ_REPORT_REQUEST = 306;

    @ApiClass(ApiClassName = AbcReadHomeworkRequest.class)
    public static final int ABC_READ_HOMEWORK_REQUEST = 307;

    /**
     * AbcSentenceReportRequest2 at 308 and AbcSentenceReportRequest at 415 are separate classes.
     */
    @ApiClass(ApiClassName = AbcSentenceReportRequest2.class)
    public static final int ABC_SENTENCE_REPORT_REQUEST2 = 308;

    @ApiClass(ApiClassName = GetHomeworkAbcBookReportRequest.class)
    public static final int GET_HOMEWORK_ABC_BOOK_REPORT_REQUEST = 309;

    /**
     * 310 is the last constant declared, but 421 is the highest id.
     */
    @ApiClass(ApiClassName = OssConfigRequest.class)
    public static final int OSS_CONFIG_REQUEST = 310;

}

/*
 * Exercise source types, each with an integer code; fromCode maps a code back to its constant, and
 * fromIndex maps a course type to an exercise type.
 */
package com.pelbelor.fep.aphone.config;

/**
 * 试卷/习题来源类型；code 即服务端的 source_type（名称见 QInfoEntity.getQuesTypeName），也是本地 PaperEntity.paper_type 的存库值
 */
public enum ExerciseType {
    /**
     * Codes are not continuous: no constant uses 13.
     */
    Unit_Words(1),          // 单词-考一考
    Homework_Exercise(2),   // 做作业-做练习
    Homework_Words(3),      // 做作业-背单词
    Unit_Paper(4),          // 试卷
    Outward_practice(5),    // 课外提升
    Outward_junior(6),      // 小升初
    Early_reading(7),       // 早读
    Before_class(8),        // 课前预习
    After_class(9),         // 课后巩固
    Reading_training(10),   // 阅读提升
    Grammar_training(11),   // 语法提升
    Listening_training(12), // 听力提升
    Expand_course(14),      // 欧美拓展
    Homework_Exam(15),      // 作业里的试卷（本地编号）
    Activity_orchard(16);   // 活动答题（本地编号）

    private final int code;

    ExerciseType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Linear search over the constants; an unknown code returns null.
     */
    public static ExerciseType fromCode(int code) {
        for (ExerciseType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }

    /**
     * 课程类型（course_type）对应的习题类型
     */
    public static ExerciseType fromIndex(int courseType) {
        // Course types use a different numbering from code; for example, course type 1 gives
        // Early_reading, whose code is 7. Types 7, 9 and any unknown type fall to Expand_course,
        // and type 10 gives Unit_Words.
        switch (courseType) {
            case 1:
                return Early_reading;
            case 2:
                return Before_class;
            case 3:
                return After_class;
            case 4:
                return Reading_training;
            case 5:
                return Grammar_training;
            case 6:
                return Listening_training;
            case 8:
                return Outward_junior;
            case 10:
                return Unit_Words;
            default:
                return Expand_course;
        }
    }
}

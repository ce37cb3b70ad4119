package com.pelbelor.fep.aphone.entity.question;

/**
 * 问答模式
 */
public enum QSchema
{
    Schema_Practise,  // 做练习模式
    Schema_Show_Result, // 看结果
    Schema_Exam     // 考试模式
}

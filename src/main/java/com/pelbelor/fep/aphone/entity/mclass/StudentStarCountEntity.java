/*
 * Carries a student's total and term star counts, each before and after exchange, plus an avatar
 * URL and rank.
 */
package com.pelbelor.fep.aphone.entity.mclass;

import java.io.Serializable;

public class StudentStarCountEntity implements Serializable {
    public int total_star_count;//	学生累计获得的所有星星数量
    public int total_exchange_star_count;//	学生累计兑换后的剩余星星数量
    public int term_star_count;//	学生本学期所获得的星星数量
    public int term_exchange_star_count;//	学生本学期兑换后所剩余的星星数量
    public String avatar_url;
    public int rank;//	学生排名
}

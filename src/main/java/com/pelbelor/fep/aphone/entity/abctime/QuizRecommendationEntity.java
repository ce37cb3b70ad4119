/*
 * A short book summary used for a recommendation: ids, category, name, scene, picture, and read
 * and lock flags.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;

public class QuizRecommendationEntity implements Serializable
{
    public int id;
    public int sid;
    public int cid;
    public String cat_name;
    public String book_name;
    public String scene;
    public String pic;
    public int is_read;
    public int lock;
}

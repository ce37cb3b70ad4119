/*
 * Book a user has chosen: grade, volume, business and exercise ids and names, and book type.
 */
package com.pelbelor.fep.aphone.entity;

public class UserBookInfoEntity {
    public int grade;
    public int volume;
    public int businessId;
    public int exerciseType;
    public String businessName;
    public String exerciseName;
    public int bookType;

    /**
     * Argument order runs grade, volume, businessId, exerciseType, then the two names and
     * bookType; swapping two int arguments still compiles, so callers must keep this order.
     */
    public UserBookInfoEntity(int grade, int volume, int businessId, int exerciseType, String businessName, String exerciseName, int bookType) {
        this.grade = grade;
        this.volume = volume;
        this.businessId = businessId;
        this.exerciseType = exerciseType;
        this.businessName = businessName;
        this.exerciseName = exerciseName;
        this.bookType = bookType;
    }

    /**
     * Leaves every int at 0 and both strings null.
     */
    public UserBookInfoEntity() {}
}

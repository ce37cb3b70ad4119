/*
 * Callback pair: one method receives a StudentInfoProcessEntity, the other signals completion.
 */
package com.pelbelor.fep.aphone.studentinfo.callback;

import com.pelbelor.fep.aphone.entity.me.StudentInfoProcessEntity;

public interface StudentInfoCallback {
    void onStudentInfo(StudentInfoProcessEntity entity);

    void onInfoCompleted();
}

/*
 * Fetches a homework's lesson (reading text) report for the logged-in student. The report is
 * selected by homework, lesson, module and item type. The reply is parsed as a list of
 * ReadTextEntity. create unpacks four positional Integer arguments in a fixed order and delegates.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.ReadTextEntity;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description：作业报告-获取课文报告
 */
public class HomeworkLessonReportRequest extends RequestFactory{



    public Request fetchHomeworkLessonReport(int homework_id,int lesson_id,int module_id,int homework_item_type) {

        Map<String, Object> params = new HashMap<>();
        params.put("homework_id", homework_id);
        params.put("lesson_id", lesson_id);
        params.put("homework_item_type", homework_item_type);
        params.put("module_id", module_id);
        // The student id is always the current user, read when the map is filled.
        params.put("student_id", OwnApplicationLike.getUserId());
        params.put("op_path", "exercise.homeworkreport.gethomeworklessonreport");
        TypeToken<List<ReadTextEntity>> typeToken = new TypeToken<List<ReadTextEntity>>(){};
        GenericRequest<List<ReadTextEntity>> request = new GenericRequest<>(typeToken);
        return request.requestWithHostF(params);
    }


    @Override
    public Request create(Object... params) {

        // The positional order is homework, lesson, module, item type, which differs from the
        // order the keys are put into the map. A caller who passes module before lesson sends the
        // two ids under swapped keys without any error.
        int homework_id = (int) params[0];
        int lesson_id = (int) params[1];
        int module_id = (int) params[2];
        int homework_item_type = (int) params[3];

        return fetchHomeworkLessonReport(homework_id,lesson_id,module_id,homework_item_type);
    }

}

/*
 * Builds the request that submits a whole oral-test result for a course module and lesson. Unlike
 * the homework submitters here it sends no homework_id, and it targets
 * "/course/inner/submitmodulewholeoraltestresult".
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import zhl.common.request.Request;

public class OralTestResultRequest extends zhl.common.request.RequestFactory {

    public static Request submitOralTestResult(int module_id, int lesson_id, String audio_urls,
            String audio_span_times, int difficulty_degree, String result_jsons, int score,
            int star) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("audio_span_times", audio_span_times);
        params.put("audio_urls", audio_urls);
        params.put("difficulty_degree", difficulty_degree);
        params.put("lesson_id", lesson_id);
        params.put("module_id", module_id);
        params.put("result_jsons", result_jsons);
        params.put("score", score);
        params.put("star", star);
        params.put("op_path", "course.inner.submitmodulewholeoraltestresult");
        TypeToken<Object> typeToken = new TypeToken<Object>() {
        };
        return new GenericRequest<>(typeToken).requestWithHostF(params);
    }

    @Override
    public Request create(Object... params) {
        // Arguments are read by position: 0 module_id, 1 lesson_id, 2 audio_urls, 3
        // audio_span_times, 4 difficulty_degree, 5 result_jsons, 6 score, 7 star. Swapping two of
        // the same type compiles and runs but sends the wrong fields.
        return submitOralTestResult((int) params[0], (int) params[1], (String) params[2], (String) params[3],
                (int) params[4], (String) params[5], (int) params[6], (int) params[7]);
    }
}

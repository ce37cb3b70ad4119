/*
 * Submits a read-aloud lesson result. It splits the per-sentence data into four index-aligned
 * arrays (audio length, audio URL, scoring JSON, score) and adds the lesson-level totals. The
 * reply is untyped.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.ReadTextEntity;

import java.util.HashMap;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class SubmitLessonResultRequest2 extends RequestFactory {

    public Request createRequest(ReadTextEntity result) {
        HashMap<String,Object> params = new HashMap<>();
        
        // All four arrays are sized from user_sentence_data, so an empty list sends four
        // zero-length arrays.
        int[] audio_span_times=new int[result.user_sentence_data.size()];
        String[] audio_url=new String[result.user_sentence_data.size()];
        String[] result_json=new String[result.user_sentence_data.size()];
        int[] last_score=new int[result.user_sentence_data.size()];
        // Each pass copies the last attempt of sentence i into slot i of every array, so sentence
        // scores stay lined up with their audio and JSON.
        for (int i = 0; i < result.user_sentence_data.size(); i++) {
        	audio_span_times[i]=result.user_sentence_data.get(i).last_audio_span_time;
        	audio_url[i]=result.user_sentence_data.get(i).last_audio_url;
        	result_json[i]=result.user_sentence_data.get(i).last_yun_json;
        	last_score[i]=result.user_sentence_data.get(i).last_score;
		}
        params.put("op_path","exercise.shomework.submitnewhomeworklessonresult");
        params.put("audio_span_times",audio_span_times);
        params.put("audio_urls",audio_url);
        params.put("sentence_scores",last_score);
        params.put("homework_id", result.homework_id);
        params.put("lesson_id",result.lesson_id);
        params.put("result_jsons",result_json);
        params.put("total_score",result.score);
        params.put("spend_time", result.spend_time);
        params.put("star",result.star);
        // read_type is sent under the key type.
        params.put("type",result.read_type);
        

        TypeToken type = new TypeToken<Object>(){};
        return new GenericRequest(type).requestWithHostF(params);
    }

    @Override
    public Request create(Object... args) {
        return createRequest((ReadTextEntity)args[0]);
    }
}

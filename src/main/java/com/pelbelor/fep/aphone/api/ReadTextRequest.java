/*
 * Builds the request that submits a read-aloud lesson result. submitReadTextResult turns each
 * sentence's last recording into three parallel arrays (span time, audio url, result json), then
 * adds the homework and lesson ids, a read count, time, stars and score, and sends the map through
 * requestWithHostF.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.ReadTextEntity;

import java.util.HashMap;

import zhl.common.request.Request;

public class ReadTextRequest extends zhl.common.request.RequestFactory {

    @Override
    public Request create(Object... params) {
        return submitReadTextResult((ReadTextEntity) params[0]);
    }

    public Request submitReadTextResult(ReadTextEntity text) {
        // All three arrays take the list's size, so index i in each describes the same sentence;
        // an empty list sends three empty arrays, and a null list throws NullPointerException.
        int[] audio_span_times = new int[text.user_sentence_data.size()];
        String[] audio_urls = new String[text.user_sentence_data.size()];
        String[] result_jsons = new String[text.user_sentence_data.size()];
        for (int i = 0; i < text.user_sentence_data.size(); i++) {
            audio_span_times[i] = text.user_sentence_data.get(i).last_audio_span_time;
            audio_urls[i] = text.user_sentence_data.get(i).last_audio_url;
            result_jsons[i] = text.user_sentence_data.get(i).last_yun_json;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("audio_span_times", audio_span_times);
        params.put("audio_urls", audio_urls);
        params.put("result_jsons", result_jsons);
        params.put("homework_id", text.homework_id);
        params.put("lesson_id", text.lesson_id);
        // With read type 1 the stored count is raised by one, so current_read_count 2 sends 3; any
        // other read type sends 1.
        params.put("read_count", text.read_type == 1 ? text.current_read_count + 1 : 1);
        params.put("spend_time", text.spend_time);
        params.put("star", text.star);
        // The entity's score is sent under the key total_score, not score.
        params.put("total_score", text.score);
        params.put("homework_item_type", text.homework_item_type);
        params.put("op_path", "exercise.shomework.submithomeworklessonresult");
        TypeToken<Object> typeToken = new TypeToken<Object>() {
        };
        return new GenericRequest<>(typeToken).requestWithHostF(params);
    }
}

/*
 * Fetches words by id and starts downloading their recitation audio when the reply arrives. The
 * reply is parsed as a list of ReciteWordEntity. A response listener hands that list to
 * WordAudioDownloader.downloadReciteAudio. create turns arbitrary id objects into the String array
 * that fetchWordList expects.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.ReciteWordEntity;
import com.pelbelor.fep.aphone.util.paper.WordAudioDownloader;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description：获取单词列表
 */
public class WordListRequest extends RequestFactory {

    public static Request fetchWordList(String[] wordIdArr) {

        Map<String, Object> params = new HashMap<>();
        // The array itself is put into the map, not a joined string.
        params.put("word_ids", wordIdArr);
        params.put("op_path","exercise.shomework.getwordlist");
        TypeToken<List<ReciteWordEntity>> typeToken = new TypeToken<List<ReciteWordEntity>>(){};
        GenericRequest<List<ReciteWordEntity>> request = new GenericRequest<>(typeToken);
        Request request1 = request.requestWithHostH(params);
        request1.setOnResponseListener(new Request.OnResponseListener() {
            @Override
            public void onResponse(Response response) {
                // Only the presence of data is checked, not isSuccess; the second argument to the
                // downloader is always true here.
                if (response.getData()!=null) {
                    WordAudioDownloader.downloadReciteAudio((List<ReciteWordEntity>) response.getData(),true);
                }
            }
        });
        return request1;
    }

    @Override
    public Request create(Object... params) {

        // a words homework hands on its word_ids as numbers
        Object[] ids = (Object[]) params[0];
        // Each element goes through String.valueOf: {12, 305} becomes {"12", "305"}, and a null
        // element becomes the text "null". Any reference array passes the Object[] cast, but an
        // int[] throws ClassCastException.
        String[] word_ids = new String[ids.length];
        for (int i = 0; i < ids.length; i++) word_ids[i] = String.valueOf(ids[i]);

        return fetchWordList(word_ids);
    }

}

/*
 * Requests the word list for a set of material ids and, once words come back, passes them to
 * WordAudioDownloader.downloadReciteAudio. Ids may arrive as a String[] or an Integer[]; in both
 * cases an Integer[] is sent under material_ids.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.ReciteWordEntity;
import com.pelbelor.fep.aphone.util.paper.WordAudioDownloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;

/**
 * 描述：获取教材单词
 */
public class BookWordListRequest extends RequestFactory {
    public Request getBookWordList(Object[] contentIds) {
        HashMap<String, Object> params = new HashMap<>();
        // Allocated for the String case; the other branch replaces it with the input array itself.
        Integer[] idInt = new Integer[contentIds.length];
        if (contentIds instanceof String[]) {
            for (int i = 0; i < contentIds.length; i++) {
                // Example: {"12", "7"} becomes {12, 7}. A non-numeric string throws
                // NumberFormatException before any request is built.
                idInt[i] = Integer.parseInt((String) contentIds[i]);
            }
        } else {
            // The cast only succeeds when the runtime array type is Integer[]; any other Object[]
            // throws ClassCastException.
            idInt = (Integer[]) contentIds;
        }

        params.put("material_ids", idInt);
        params.put("op_path", "course.inner.getbookwordlist");  // 获取教材单词

        TypeToken<ArrayList<ReciteWordEntity>> type = new TypeToken<ArrayList<ReciteWordEntity>>(){};
        GenericRequest<ArrayList<ReciteWordEntity>> genericRequest = new GenericRequest<>(type);
        Request request = genericRequest.requestWithHostF(params);

        request.setOnResponseListener(new Request.OnResponseListener() {
            @Override
            public void onResponse(Response response) {
                if (response.getData() != null) {
                    List<ReciteWordEntity> wordEntityList = (List<ReciteWordEntity>) response.getData();
                    // Only non-null data is checked, so an empty list is still handed over.
                    WordAudioDownloader.downloadReciteAudio(wordEntityList, true);
                }
            }
        });

        return request;
    }

    @Override
    public Request create(Object... args) {
        return getBookWordList((Object[]) args[0]);
    }
}

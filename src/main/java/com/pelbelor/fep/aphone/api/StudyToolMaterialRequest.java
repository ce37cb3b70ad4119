/*
 * Looks up study tool material for a condition string and returns SearchWordEntity items. A
 * response listener hands any non-null result to WordAudioDownloader.downloadSearchAudio. The
 * builder is a private instance method, so create is the only entry point, and every reply whose
 * data is non-null starts that download step.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.SearchWordEntity;
import com.pelbelor.fep.aphone.util.paper.WordAudioDownloader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;


public class StudyToolMaterialRequest extends RequestFactory {
    private Request getStudyToolMaterial(String cond) {
        Map<String, Object> queries = new HashMap<String, Object>();
        queries.put("cond", cond);
        queries.put("op_path", "course.inner.getstudytoolmaterial");
        TypeToken<List<SearchWordEntity>> type2 = new TypeToken<List<SearchWordEntity>>() {
        };
        Request request = new GenericRequest<List<SearchWordEntity>>(type2).requestWithHostF(queries);
        request.setOnResponseListener(new Request.OnResponseListener() {
            @Override
            public void onResponse(Response response) {
                // Checks only for data rather than isSuccess, so any response carrying data
                // reaches the downloader; null data skips it.
                if (response.getData() != null) {
                    List<SearchWordEntity> data = (List<SearchWordEntity>) response.getData();
                    WordAudioDownloader.downloadSearchAudio(data);
                }
            }
        });
        return request;
    }

    @Override
    public Request create(Object... params) {
        // One String parameter, passed unchanged as cond.
        return getStudyToolMaterial((String) params[0]);
    }
}

/*
 * Fetches recite words by id. A response listener hands any returned list to
 * WordAudioDownloader.downloadReciteAudio.
 */
package com.pelbelor.fep.aphone.request.extend;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.ReciteWordEntity;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.util.paper.WordAudioDownloader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * 批量获取单词列表
 * 
 */
public class WordList extends RequestFactory {

	@Override
	public Request create(Object... objs) {
		// The argument must be a primitive int array; an Integer[] fails the cast with
		// ClassCastException.
		return getWordList((int[]) objs[0]);
	}

	public static Request getWordList(int word_ids[]) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The array itself is placed in the map; no copy is made here.
		params.put("word_ids", word_ids);
		params.put("op_path", "course.extend.getwordlist");
		Request request = new GenericRequest<List<ReciteWordEntity>>(
				new TypeToken<List<ReciteWordEntity>>() {
				}).requestWithHostH(params);
		request.setOnResponseListener(new Request.OnResponseListener() {
			@Override
			public void onResponse(Response response) {
				// The download runs whenever data is non-null, without checking success.
				if (response.getData() != null) {
					WordAudioDownloader.downloadReciteAudio((List) response.getData());
				}
			}
		});
		return request;
	}
}

/*
 * Fetches the recite words for a set of textbooks and word catalogs, read as a list of
 * ReciteWordEntity. When the reply arrives, a response listener hands the list to
 * WordAudioDownloader, and a flag decides whether audio is downloaded.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.ReciteWordEntity;
import com.pelbelor.fep.aphone.util.paper.WordAudioDownloader;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

import java.util.HashMap;
import java.util.List;

/**
 * 获得教材对应的单词列表
 * 
 */
public class BookWordListRequest2 extends RequestFactory {

	/**
	 * Both id lists go to the server as given; downloadAudio is final so that the listener below
	 * can read it.
	 */
	public static Request getBookWordList(List<Integer> bookIds, List<Integer> catalogIds, final boolean downloadAudio) {
		HashMap<String, Object> args = new HashMap<>();
		args.put("material_ids", bookIds);
		args.put("words_catalog_ids", catalogIds);
		args.put("op_path", "course.inner.getbookwordlist");
		TypeToken<List<ReciteWordEntity>> typeToken = new TypeToken<List<ReciteWordEntity>>() {
		};

		Request req = new GenericRequest<>(typeToken).requestWithHostF(args);
		req.setOnResponseListener(new Request.OnResponseListener() {

			@Override
			public void onResponse(Response response) {
				List<ReciteWordEntity> list = (List<ReciteWordEntity>) response.getData();
				// Nothing is handed on when the reply carries no data.
				if (response.getData() != null) {
					WordAudioDownloader.downloadReciteAudio(list, downloadAudio);
				}

			}
		});
		return req;
	}

	@Override
	public Request create(Object... params) {
		// params[2] must be a Boolean; unboxing a null there throws.
		return getBookWordList((List<Integer>) params[0], (List<Integer>) params[1], (boolean) params[2]);
	}
}

/*
 * Fetches the recite words of one catalog unit as a list of ReciteWordEntity. After a reply with
 * data, a response listener passes the list to WordAudioDownloader.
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
 * 获得单元对应的单词列表
 * 
 */
public class CatalogWordListRequest extends RequestFactory {

	/**
	 * This method is private and not static, so callers reach it only through create on a factory
	 * instance.
	 */
	private Request getWordListByCatalog(int catalogId) {
		HashMap<String, Object> args = new HashMap<>();
		args.put("catalog_id", catalogId);
		args.put("op_path", "course.inner.getwordlistbycatalogid");
		TypeToken<List<ReciteWordEntity>> typeToken = new TypeToken<List<ReciteWordEntity>>() {
		};
		Request req = new GenericRequest<>(typeToken).requestWithHostF(args);
		req.setOnResponseListener(new Request.OnResponseListener() {

			@Override
			public void onResponse(Response response) {
				List<ReciteWordEntity> list = (List<ReciteWordEntity>) response.getData();
				if (response.getData() != null) {
					// Uses the downloader overload with no download flag, unlike the textbook word
					// list request.
					WordAudioDownloader.downloadReciteAudio(list);
				}

			}
		});
		return req;
	}

	@Override
	public Request create(Object... params) {
		// params[0] must be an Integer holding the catalog id.
		return getWordListByCatalog((int) params[0]);
	}

}

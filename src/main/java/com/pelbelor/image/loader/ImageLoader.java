/*
 * Thin helpers over Fresco. init must run before any display call. The Uri helpers turn strings
 * and resource ids into Uris that Fresco understands, and display and loadImage attach a new
 * controller to a SimpleDraweeView while passing in its old one.
 */
package com.pelbelor.image.loader;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;

/**
 * Fresco 图片加载：地址转 Uri，显示到 SimpleDraweeView
 */
public class ImageLoader {

	public static void init(Context context) {
		Fresco.initialize(context);
	}

	/** 网址转 Uri；空为 Uri.EMPTY，没有协议的按本地文件 */
	public static Uri toUri(String url) {
		if (TextUtils.isEmpty(url)) {
			return Uri.EMPTY;
		}
		Uri uri = Uri.parse(url);
		return uri.getScheme() == null ? getFileUri(url) : uri;
	}

	/** 本地资源图片 */
	public static Uri getResourceUri(int resId) {
		// Fresco's res scheme with the resource id as the path.
		return Uri.parse("res:///" + resId);
	}

	public static Uri getFileUri(String path) {
		return Uri.fromFile(new File(path));
	}

	/** 显示图片（动图自动播放） */
	public static void display(SimpleDraweeView view, Uri uri) {
		DraweeController controller = Fresco.newDraweeControllerBuilder()
				.setUri(uri)
				.setAutoPlayAnimations(true)
				.setOldController(view.getController())
				.build();
		view.setController(controller);
	}

	/** 按显示尺寸缩小解码后显示 */
	public static void loadImage(SimpleDraweeView view, String url, int width, int height, boolean progressive) {
		// ResizeOptions decode the image at about width × height instead of full size. Progressive
		// rendering shows partial scans of progressive JPEGs as they arrive.
		ImageRequest request = ImageRequestBuilder.newBuilderWithSource(toUri(url))
				.setResizeOptions(new ResizeOptions(width, height))
				.setProgressiveRenderingEnabled(progressive)
				.build();
		DraweeController controller = Fresco.newDraweeControllerBuilder()
				.setImageRequest(request)
				.setAutoPlayAnimations(true)
				.setOldController(view.getController())
				.build();
		view.setController(controller);
	}
}

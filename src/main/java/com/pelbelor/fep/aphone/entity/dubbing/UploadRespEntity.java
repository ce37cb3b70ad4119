/*
 * Holds one uploaded file's id, type, URL, size, compressed file URL and a string-to-string map.
 */
package com.pelbelor.fep.aphone.entity.dubbing;

import java.io.Serializable;
import java.util.Map;

/**
 * @描述：文件上传功能封装类
 */
public class UploadRespEntity implements Serializable {
	public int id;// 上传文件ID
	public String type;
	public String url;// 缩略图地址
	public int size;
	public String compress_file;//音频文件经过编码后的压缩文件url
	public Map<String ,String> mate_data_map;
}

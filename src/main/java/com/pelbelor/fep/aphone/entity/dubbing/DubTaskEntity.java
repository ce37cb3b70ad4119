/*
 * Describes an upload task for one recording: resource and result file names, a time, a total time
 * and an audio URL, all set by the constructor. Equality checks only time and resource file name,
 * so tasks differing in other fields still compare equal.
 */
package com.pelbelor.fep.aphone.entity.dubbing;

import java.io.Serializable;

/**
 * 描述: 上传任务entity
 */
public class DubTaskEntity implements Serializable {

	/** 资源文件名称 ，音频文件名称*/
	private String resourceFileName = null;
	/** 结果文件名称 */
	private String resultDecodeFileName = null;

	/**
	 * Defaults to -1, though the only constructor always overwrites it.
	 */
	private int time = -1;

	private int totalTime =-1;
	public String last_audio_url;//用来拼接播放本地的音频，或者录音是录入空文件


	/**
	 * Stores mp3FileName as the resource name and wavFileName as the result name.
	 */
	public DubTaskEntity(String mp3FileName, String wavFileName, int time, int totalTime, String last_audio_url) {
		super();
		this.resourceFileName = mp3FileName;
		this.resultDecodeFileName = wavFileName;
		this.time = time;
		this.last_audio_url=last_audio_url;
		this.totalTime = totalTime;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public String getResourceFileName() {
		return resourceFileName;
	}

	public void setResourceFileName(String resourceFileName) {
		this.resourceFileName = resourceFileName;
	}

	public String getResultDecodeFileName() {
		return resultDecodeFileName;
	}

	public void setResultDecodeFileName(String resultDecodeFileName) {
		this.resultDecodeFileName = resultDecodeFileName;
	}

	public int getTotalTime() {
		return this.totalTime;
	}

	public void setTotalTime(int totalTime) {
		this.totalTime = totalTime;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DubTaskEntity that = (DubTaskEntity) o;

		if (time != that.time) return false;
		// Null-aware: two null names match, while one null and one non-null name do not.
		if (resourceFileName != null ? !resourceFileName.equals(that.resourceFileName) : that.resourceFileName != null)
			return false;

		return true;
	}
}

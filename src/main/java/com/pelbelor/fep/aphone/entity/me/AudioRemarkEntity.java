/*
 * Holds a voice clip's playback duration and address as plain public fields.
 */
package com.pelbelor.fep.aphone.entity.me;

/**
 * 语音播放信息
 */
public class AudioRemarkEntity {
    public int audio_duration;
    public String audio_url;
}

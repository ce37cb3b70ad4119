/*
 * Repackages encoded audio and video without re-encoding. openTrack selects the first track whose
 * MIME type starts with a prefix, and copySamples copies that track's compressed samples into a
 * MediaMuxer track; convert and merge set up the muxer around them. Every track must be added
 * before start, and samples are written between start and stop; both public methods follow this
 * order, and their finally blocks release the extractors and the muxer.
 */
package com.pelbelor.fep.aphone.util.c;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 配音成品的封装：AAC 装进 m4a（用于上传），再把 m4a 的声音和原视频的画面合成新视频
 */
public class Mp3Encoder {
    private static final int BUFFER_SIZE = 1024 * 1024;

    /**
     * aac（ADTS）→ m4a
     */
    public static void convert(String aacPath, String m4aPath) throws IOException {
        MediaMuxer muxer = new MediaMuxer(m4aPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaExtractor audio = openTrack(aacPath, "audio/");
        try {
            // The sample track index is the one selected in openTrack, so its format defines the
            // muxer track.
            int track = muxer.addTrack(audio.getTrackFormat(audio.getSampleTrackIndex()));
            muxer.start();
            copySamples(audio, muxer, track);
            muxer.stop();
        } finally {
            audio.release();
            muxer.release();
        }
    }

    /**
     * 用 audioPath 的声音替换 videoPath 的声音，写到 targetPath
     */
    public static boolean merge(String audioPath, String videoPath, String targetPath) throws IOException {
        MediaMuxer muxer = new MediaMuxer(targetPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaExtractor video = openTrack(videoPath, "video/");
        MediaExtractor audio = openTrack(audioPath, "audio/");
        try {
            int videoTrack = muxer.addTrack(video.getTrackFormat(video.getSampleTrackIndex()));
            int audioTrack = muxer.addTrack(audio.getTrackFormat(audio.getSampleTrackIndex()));
            muxer.start();
            // All video samples are written first, then all audio samples.
            copySamples(video, muxer, videoTrack);
            copySamples(audio, muxer, audioTrack);
            muxer.stop();
            // Returns true only when nothing threw; failures arrive as exceptions, never as false.
            return true;
        } finally {
            video.release();
            audio.release();
            muxer.release();
        }
    }

    private static MediaExtractor openTrack(String path, String mimePrefix) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                return extractor;
            }
        }
        // Released here because the caller never receives this extractor.
        extractor.release();
        throw new IOException("no " + mimePrefix + " track in " + path);
    }

    private static void copySamples(MediaExtractor extractor, MediaMuxer muxer, int track) {
        // One 1 MiB buffer is reused for every sample, so each compressed sample must fit in it.
        ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            info.offset = 0;
            info.size = extractor.readSampleData(buffer, 0);
            // A negative size marks the end of the selected track.
            if (info.size < 0) {
                break;
            }
            info.presentationTimeUs = extractor.getSampleTime();
            // Sync samples are passed on as key frames; all others get no flags.
            info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            muxer.writeSampleData(track, buffer, info);
            extractor.advance();
        }
    }
}

package com.e.oraleval.core.util;

/**
 * The voice format of an HTTP request. There is one here, the frames {@link AudioPipeline} makes (16 kHz mono
 * 16-bit PCM), so it carries nothing.
 */
public class AudioParams {
}

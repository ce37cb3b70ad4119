package com.e.oraleval.core.offline;

import com.e.oraleval.core.SpeechEvaluator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The offline engine's native scorer, which is not here: the offline engine stays disabled, and if it is started
 * it reports WRONG_MODEL.
 */
public class OpusSource {
    private final Map<String, Object> result = new HashMap<>();

    public void init(String dns, int port) {
        // The host and port are ignored. Before init the result map is empty.
        result.put("error", SpeechEvaluator.EvalMode.WRONG_MODEL);
    }

    public void setOpusData(List<byte[]> frames) {
    }

    public void start() {
    }

    public void release() {
    }

    public Map<String, Object> getResultMap() {
        // The same map on every call, holding whatever init put in it.
        return result;
    }
}

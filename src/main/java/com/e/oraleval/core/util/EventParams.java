package com.e.oraleval.core.util;

import java.util.HashMap;

/**
 * The parameters of an event passed between the SDK's parts.
 */
public class EventParams {

    public static HashMap<String, Object> of(Object value, String key) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(key, value);
        return params;
    }
}

package com.e.oraleval.core.util;

/**
 * The scoring service: English (US) or Chinese (CH).
 */
public enum ChannelType {
    OnlineUS, OnlineCH;

    public String getChannelName() {
        return name();
    }
}

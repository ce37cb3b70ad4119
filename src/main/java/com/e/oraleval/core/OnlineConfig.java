package com.e.oraleval.core;

/**
 * The config value of a non-US channel, as JSON: the access domain and the channel's name.
 */
public class OnlineConfig {
    private String domain;
    private String channel;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }
}

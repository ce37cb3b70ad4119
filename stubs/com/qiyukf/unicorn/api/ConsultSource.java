// Stand-in for Qiyu's ConsultSource: where a consultation comes from and which staff group takes it.
package com.qiyukf.unicorn.api;

public class ConsultSource {
    public long groupId;
    public int vipLevel;
    public boolean robotFirst;

    public ConsultSource(String uri, String title, String custom) {
    }
}

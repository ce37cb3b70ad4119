// Stand-in for Qiyu's ConsultSource: where a consultation comes from (the page, its title, custom information) and
// which staff group takes it; kept as given so a run can see it.
package com.qiyukf.unicorn.api;

public class ConsultSource {
    public final String uri;
    public final String title;
    public final String custom;
    public long groupId;
    public int vipLevel;
    public boolean robotFirst;

    public ConsultSource(String uri, String title, String custom) {
        this.uri = uri;
        this.title = title;
        this.custom = custom;
    }
}

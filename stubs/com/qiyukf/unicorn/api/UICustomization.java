// Stand-in for Qiyu's UICustomization: the service window's look.
package com.qiyukf.unicorn.api;

public class UICustomization {
    public String rightAvatar;
    public boolean titleCenter;
}

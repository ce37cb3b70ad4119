// Stand-in for Umeng share's UMShareConfig: takes the share options; they change nothing here.
package com.umeng.socialize;

public class UMShareConfig {
    public void setSinaAuthType(int type) {
    }

    public void isNeedAuthOnGetUserInfo(boolean need) {
    }

    public void isOpenShareEditActivity(boolean open) {
    }
}

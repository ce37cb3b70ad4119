// Stand-in for Alibaba OSS's OSSFederationToken: a temporary (STS) access key, secret and token.
package com.alibaba.sdk.android.oss.common.auth;

public class OSSFederationToken {
    private final String tempAK;
    private final String tempSK;
    private final String securityToken;

    public OSSFederationToken(String tempAK, String tempSK, String securityToken, String expiration) {
        this.tempAK = tempAK;
        this.tempSK = tempSK;
        this.securityToken = securityToken;
    }

    public String getTempAK() {
        return tempAK;
    }

    public String getTempSK() {
        return tempSK;
    }

    public String getSecurityToken() {
        return securityToken;
    }
}

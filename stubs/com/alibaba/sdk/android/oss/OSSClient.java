// Stand-in for Alibaba OSS's OSSClient: puts an object's file with HTTP PUT to <endpoint>/<bucket>/<key> (the
// endpoint it is configured with, path style, the STS token in headers, no request signing) on a background
// thread, and reports a 2xx answer as success, another status as ServiceException, an I/O error as ClientException.
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

public class OSSClient implements OSS {
    private final String endpoint;
    private final OSSStsTokenCredentialProvider credentialProvider;
    private final ClientConfiguration conf;

    /**
     * The context is ignored here.
     */
    public OSSClient(Context context, String endpoint, OSSStsTokenCredentialProvider credentialProvider, ClientConfiguration conf) {
        this.endpoint = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        this.credentialProvider = credentialProvider;
        this.conf = conf;
    }

    @Override
    public void asyncPutObject(final PutObjectRequest request, final OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Path-style URL endpoint/bucket/key, whereas the real client normally puts
                    // the bucket in the host name.
                    HttpURLConnection conn = (HttpURLConnection) new URL(endpoint + "/" + request.getBucketName() + "/"
                            + request.getObjectKey()).openConnection();
                    conn.setConnectTimeout(conf.connectionTimeout);
                    conn.setReadTimeout(conf.socketTimeout);
                    conn.setRequestMethod("PUT");
                    conn.setDoOutput(true);
                    // Sends only the access key id with no signature, unlike the real client,
                    // which signs every request with the secret key.
                    conn.setRequestProperty("Authorization", "OSS " + credentialProvider.getAccessKeyId());
                    conn.setRequestProperty("x-oss-security-token", credentialProvider.getSecurityToken());
                    try (OutputStream out = conn.getOutputStream()) {
                        Files.copy(Paths.get(request.getUploadFilePath()), out);
                    }
                    int status = conn.getResponseCode();
                    if (status / 100 == 2) {
                        callback.onSuccess(request, new PutObjectResult());
                    } else {
                        InputStream error = conn.getErrorStream();
                        String body = error == null ? "" : IOUtils.readStreamAsString(error, "utf-8");
                        callback.onFailure(request, null, new ServiceException(status, String.valueOf(status),
                                conn.getHeaderField("x-oss-request-id"), conn.getURL().getHost(), body));
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    callback.onFailure(request, new ClientException(e), null);
                }
            }
        }).start();
    }
}

/*
 * Records usage data in two local files under external storage and uploads them to an Alibaba
 * Cloud OSS bucket. The user file is rewritten on each save, and the event file gets one encoded
 * line appended per event. requestOssConfig must run first: it fetches the bucket settings from
 * the API, then on a background thread obtains temporary STS credentials, builds the OSS client
 * and submits any files already on disk. startSession stamps a session time, clears both files and
 * writes a fresh user record; saveUser and saveEvent do nothing until that time is set.
 * finishSession rewrites the user record and uploads both files, and each file is deleted only
 * after its own upload succeeds.
 */
package com.pelbelor.fep.aphone.util;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.oss.OssConfigEntity;
import com.pelbelor.fep.aphone.entity.oss.OssEventEntity;
import com.pelbelor.fep.aphone.entity.oss.OssUserEntity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;

/**
 *配置好OSS
 */
public class OssUploadHelper {
    /**
     * Path segment placed between the API host and the bucket name when requesting STS
     * credentials.
     */
    private static final String stsKeyPath = "/aliyun/aliosskey/";

    /**
     * Also used as the suffix of the uploaded event object key.
     */
    private static final String eventFileName = "abc_event_file_cltxt.txt";

    /**
     * Set only by a successful requestOssConfig; while null, submitPending skips uploading and the
     * STS request cannot be built.
     */
    private static OssConfigEntity ossConfig;

    /**
     * Assigned on the background thread started by startOssClient, so it stays null until that
     * thread has finished fetching credentials.
     */
    private static OSS ossClient;

    // 存储根目录和 OSS 地址在用到时读取（OSS 地址来自后台的同一个设置）
    private static String userFilePath() { return CommonUtils.getExternalStoragePath() + "/abc_user_file_cltxt.txt"; }
    /**
     * Both paths are recomputed on every call from the current external storage root.
     */
    private static String eventFilePath() { return CommonUtils.getExternalStoragePath() + "/" + eventFileName; }
    private static final String blankText  = "";
    private static final String emptyText  = "";



    /**
     * Session id in epoch milliseconds, set by startSession; 0 means no session has started, which
     * turns saveUser and saveEvent into no-ops returning false.
     */
    private static long startTime = 0;
    /**
     * Latest event saved in this process; saveUser copies its arg6, arg7 and arg8 into the user
     * record.
     */
    private static OssEventEntity lastEvent;

    private static OSSStsTokenCredentialProvider createCredentialProvider() {
        OSSStsTokenCredentialProvider credentialProvider;
        // Any exception from the token fetch, including network, JSON or missing config errors, is
        // caught here instead of propagating, so startOssClient still gets a provider and builds
        // the client.
        try {
            OSSFederationToken federationToken = fetchFederationToken();
            credentialProvider = new OSSStsTokenCredentialProvider(federationToken.getTempAK(),
                    federationToken.getTempSK(), federationToken.getSecurityToken());
            OSSLog.logD("" + credentialProvider.getAccessKeyId());
            Log.i("", "" + credentialProvider.getAccessKeyId());
        } catch (Exception e) {
            OSSLog.logE(e.toString());
            e.printStackTrace();
            // 出现异常时返回空凭证
            credentialProvider =new OSSStsTokenCredentialProvider("","","");
        }
        return credentialProvider;
    }

    private static OSSFederationToken fetchFederationToken() throws IOException, JSONException {
        // Needs ossConfig and a logged-in user token; the request goes to API host, then key path,
        // then bucket name, with the access token as a query parameter.
        URL stsUrl = new URL(zhl.common.utils.ServerConfig.getApiHost()+stsKeyPath+ossConfig.bucket_name+"?token="+ OwnApplicationLike.getToken().access_token);
        HttpURLConnection conn = (HttpURLConnection) stsUrl.openConnection();
        // Blocking network read, which is why this is only reached from the thread in
        // startOssClient.
        InputStream input = conn.getInputStream();
        String jsonText = IOUtils.readStreamAsString(input, "utf-8");
        JSONObject jsonObjs = new JSONObject(jsonText);
        // optString returns an empty string for a missing key, so an incomplete reply still yields
        // a token object instead of throwing.
        String ak = jsonObjs.optString("AccessKeyId");
        String sk = jsonObjs.optString("AccessKeySecret");
        String token = jsonObjs.optString("SecurityToken");
        String expiration = jsonObjs.optString("Expiration");
        return new OSSFederationToken(ak, sk, token, expiration);
    }

    public static void requestOssConfig(){
        Log.i("", "init");
        // Asynchronous; on any failure the config stays unchanged and the client is never built,
        // so cached files simply wait on disk.
        RequestSender.send(RequestFactory.create(ApiRegistry.OSS_CONFIG_REQUEST), new RequestCallback() {
            @Override
            public void onSuccess(Request request, Response response) {
                Log.i("", "get oss config success");
                if(response.isSuccess()){
                    OssConfigEntity configEntity = (OssConfigEntity)response.getData();
                    if(configEntity!=null){
                        ossConfig = configEntity;
                        startOssClient();
                    }else{
                        Log.e("", "OssConfig is null: " + response.getMessage());
                    }
                }else{
                    Log.e("", "Result data error: " + response.getMessage());
                }
            }

            @Override
            public void onFailure(Request request, String errorMessage) {
                Log.e("", "Get OssConfig failed: " + errorMessage);
            }
        });
    }

    private static void startOssClient(){
        Log.i("", "");
        // Runs on a new thread because creating the credential provider performs a blocking HTTP
        // request.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OSSStsTokenCredentialProvider credentialProvider = createCredentialProvider();
                ClientConfiguration conf = new ClientConfiguration();
                conf.setConnectionTimeout(30 * 1000);
                conf.setSocketTimeout(30 * 1000);
                OSSLog.enableLog();
                // Uses ServerConfig's base URL as the OSS endpoint, with the 30-second connect and
                // socket timeouts set above.
                ossClient = new OSSClient(OwnApplicationLike.getOauthApplicationContext(), zhl.common.utils.ServerConfig.getBaseUrl(), credentialProvider,conf);
                Log.i("", "init oss success");

                // Flushes files left from sessions that ended before the client existed.
                submitPending();
            }
        }).start();
    }

    /**
     * Instance method even though it only returns the shared static config.
     */
    public OssConfigEntity getOssConfig(){
        return ossConfig;
    }

    public static OSS getOssClient(){
        return ossClient;
    }

    /*
    创建文件*/
    private static File ensureFile(String path){
        File file = new File(path);
        if (!file.exists()) {
            try {
                // Creates missing parent directories first; an IOException is only printed, so the
                // returned File may still not exist.
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /*
    保存用户信息*/
    public static boolean saveUser(){
        boolean result = false;
        // Returns true only when a session has started and the write completes.
        if(startTime!=0) {
            Log.i("", "put user");
            File file = ensureFile(userFilePath());
            // Without a saved event the three extra user fields are null.
            String text = lastEvent==null? new OssUserEntity(startTime,null,null,null).enCode()
                    : new OssUserEntity(startTime,lastEvent.arg6, lastEvent.arg7,lastEvent.arg8).enCode();
            try {
                // Append is false, so the file always holds exactly one user record.
                FileWriter fileWriter = new FileWriter(file, false);
                fileWriter.write(text);
                fileWriter.close();
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /*
    保存事件*/
    public static boolean saveEvent(OssEventEntity eventEntity){
        boolean result = false;
        if(startTime!=0) {
            Log.i("", "put event: " + eventEntity.event_name);
            // Mutates the caller's entity, stamping it with the current session time so uploaded
            // events can be grouped by session.
            eventEntity.session_id = String.valueOf(startTime);
            lastEvent = eventEntity;
            // The newline keeps the event file one encoded record per line.
            String text = eventEntity.enCode()+"\n";
            File file = ensureFile(eventFilePath());
            try {
                FileWriter fileWriter = new FileWriter(file, true);
                fileWriter.write(text);
                fileWriter.close();
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /*
    开始新会话，清空缓存的事件数据*/
    public static void startSession(){
        Log.i("", "oss start");
        // The new time becomes the session id for every later user record and event.
        startTime = System.currentTimeMillis();
        File file = new File(userFilePath());
        // Deletes files from the previous session even if they were never uploaded.
        if(file.exists()) file.delete();
        file = new File(eventFilePath());
        if(file.exists()) file.delete();

        // lastEvent is not reset here, so the fresh user record takes arg6 to arg8 from the last
        // event saved earlier in this process, if any.
        saveUser();
    }

    /*
    缓存用户信息，并上传*/
    public static void finishSession(){
        Log.i("", "");
        // Rewrites the user record first so the upload carries fields from the latest event.
        saveUser();
        submitPending();
    }

    /*
    提交缓存数据*/
    private static void submitPending(){
        // Until both the config and the client exist this does nothing; the files stay on disk and
        // startOssClient calls this again once the client is ready.
        if(ossConfig!=null && ossClient!=null){
            Log.i("", "oss submit");
            File file = new File(userFilePath());
            if(file.exists()) submitUser();
            file = new File(eventFilePath());
            if(file.exists()) submitEvent();
        }
    }

    /*
    提交事件文件*/
    private static void submitEvent(){
        // Object key is the configured event prefix, then current milliseconds, then device id,
        // then the local file name, so uploads from different devices and times get distinct keys.
        String fileName = ossConfig.event_info_url + String.valueOf(System.currentTimeMillis())
                + zhl.common.utils.DeviceUtils.getDeviceId(OwnApplicationLike.getOauthApplicationContext()) + eventFileName;
        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(ossConfig.bucket_name, fileName, eventFilePath());
        // The upload is asynchronous; the local file is removed only in onSuccess, so after a
        // failure it is sent again on the next submitPending unless startSession deletes it first.
        ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                File file = new File(eventFilePath());
                Log.e("","submit event success");
                if(file.exists()) file.delete();
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                }
                // Server-side errors are only logged, and the file is kept.
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });
    }

    /*
    提交用户信息*/
    private static void submitUser(){
        // Same key scheme as events, but with the user prefix and blankText as the final part.
        String fileName = ossConfig.user_info_url + String.valueOf(System.currentTimeMillis())
                + zhl.common.utils.DeviceUtils.getDeviceId(OwnApplicationLike.getOauthApplicationContext()) + blankText;
        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(ossConfig.bucket_name, fileName, userFilePath());
        // As with events, the user file is deleted only after a successful upload.
        ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                File file = new File(userFilePath());
                Log.e("", "submit user success");
                if(file.exists()) file.delete();
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });
    }
}

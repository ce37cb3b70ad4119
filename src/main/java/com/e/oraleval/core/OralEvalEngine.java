/*
 * Sets up one evaluation session and serves its context to the rest of the SDK. The constructor
 * checks the config and rewrites non-OnlineUS configs as JSON that carries the channel name. It
 * then starts the worker thread and posts EngineStarter to it. A failed check reports through a
 * notifier on a fresh thread and creates no worker. stop() and cancel() post tasks to that thread,
 * release() quits it, and waitForExit() joins it.
 */
package com.e.oraleval.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.e.a.a.a.a.arbitrator.Arbitrator;
import com.e.a.a.a.a.arbitrator.VoiceSource;
import com.e.oraleval.core.engine.MessageCallback;
import com.e.oraleval.core.engine.RecognitionContext;
import com.e.oraleval.core.util.ChannelType;
import com.e.oraleval.core.util.JsonUtils;
import com.e.oraleval.core.util.Logger;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.regex.Pattern;

class OralEvalEngine implements SpeechEvaluator, RecognitionContext {

    /**
     * sessionId and retryCount are static, so every engine in the process shares them; the getters
     * only return them.
     */
    public static String sessionId = null;
    public static int retryCount = 0;

    /**
     * Device id built from the Wi-Fi MAC address.
     */
    static String deviceId;
    /**
     * User agent: SDK version, device brand, model, API level, package name and version name.
     */
    static String userAgent;
    /**
     * Whether the engine is enabled.
     */
    private boolean enabled = true;
    /**
     * Android上下文.
     */
    private Context context;
    /**
     * 评测需要的配置信息.
     */
    private SpeechEvalEngine.Config evalConfig;
    /**
     * 用户回调.
     */
    private EvalListener listener;
    /**
     * 评测引擎工作线程.
     */
    HandlerThread workerThread;
    /**
     * 评测引擎工作线程准备好后用来给工作线程抛出任务的Handler.
     */
    Handler workerHandler;

    /**
     * 初始化评测引擎.
     */
    OralEvalEngine(Context context, SpeechEvalEngine.Config cfg, final EvalListener listener) {
        // If a VoiceSource exists, the listener gets WRONG_STATE and the constructor returns
        // before any field is set, so getHandler() returns null and stop() and cancel() do
        // nothing.
        if(VoiceSource.instance!=null) {
                new Thread(new WrongStateNotifier(this, listener)).start(); //已存在实例
                 return;
        }
        // TextUtils.isEmpty covers both null and "", and either is reported as error 65527.
        if (TextUtils.isEmpty(cfg.getConfigValue())) { //未检测到初始化的配置
                new Thread(new EmptyParamNotifier(this, listener)).start();
                 return;
        } else {
                    //非OnlineUS通道：把渠道名写入配置
            if (cfg.getChannelType() != ChannelType.OnlineUS) {
                // A JSON value keeps its fields and gains the channel name. A plain value, such as
                // a bare domain string, becomes the domain of a new OnlineConfig.
                if (isJsonConfig(cfg.getConfigValue())) {
                    OnlineConfig baseConfig = JsonUtils.fromJson(cfg.getConfigValue(), OnlineConfig.class);
                    // A null parse result becomes an empty OnlineConfig, which then fails the
                    // domain check below.
                    if (baseConfig == null) {
                        baseConfig = new OnlineConfig();
                    }
                    if (TextUtils.isEmpty(baseConfig.getDomain())) { //domain不能为空
                        new Thread(new EmptyCredentialNotifier(this, listener)).start();
                         return;
                    }
                    baseConfig.setChannel(cfg.getChannelType().getChannelName());
                    // Writes back into the caller's Config object, so the caller sees the
                    // rewritten value.
                    cfg.setConfigValue(JsonUtils.toJson(baseConfig));
                } else {
                    OnlineConfig baseConfig = new OnlineConfig();
                    baseConfig.setDomain(cfg.getConfigValue());
                    baseConfig.setChannel(cfg.getChannelType().getChannelName());
                    cfg.setConfigValue(JsonUtils.toJson(baseConfig));
                }
            }
        }

        Runtime.getRuntime().gc();//清理内存
        // The pattern needs a leading { and a trailing }, as in {"domain":"x"}. Without DOTALL,
        // "." does not match line breaks, so a multi-line value does not match and keeps its
        // encoded flag.
        Pattern pattern = Pattern.compile("^\\{.*\\}$");
        // JSON对象形式的配置不需要解码configValue：
        if (pattern.matcher(cfg.getConfigValue()).matches()) {
            cfg.setEncoded(false);
        }
        this.context = context;
        this.evalConfig = cfg;
        this.listener = listener;
        // The thread and its Handler are created only after every check passes. Later tasks and
        // createHandler() handlers all run on this one thread, in posting order.
        workerThread = new HandlerThread("OralEvalSDK-BGT");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        Logger.setDebug(cfg.isDebug());
        workerHandler.post(new EngineStarter(this));
    }

    /**
     * 根据设备MAC地址、SDK版本号、设备型号和应用包信息生成设备ID和UA.
     */
    private static void initDeviceInfo(Context context) {
        //生成识别设备ID
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // These values are static, so the first context that asks sets them for the whole process.
        deviceId = "MAC-" + wifiInfo.getMacAddress();

        // Traced result: "Android 3.6.31 BRAND MODEL" with the API level appended without a space,
        // then " package ", then " versionName", which leaves two spaces before the version.
        userAgent = "Android 3.6.31 " + Build.BRAND + " " + Build.MODEL;
        userAgent += Build.VERSION.SDK;
        userAgent += " " + context.getPackageName()+" ";
        PackageInfo pinfo;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            userAgent += " " + pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.AppLog.error("SDK", "SHOULD NOT SHOWN because we are looking for current package information", e);
        }
    }

    /**
     * 校验字符串是否是JSON格式.
     */
    private static boolean isJsonConfig(String str) {
        boolean isJson = false;
        if (!TextUtils.isEmpty(str)) {
            try {
                JsonParser parser = new JsonParser();
                parser.parse(str);
                // The parse alone is not enough, because a value such as a lone word can parse.
                // Only a value that parses and starts with { or [ counts as JSON.
                if (str.startsWith("{") || str.startsWith("[")) {
                    isJson = true;
                }
            } catch (JsonParseException e) {
                isJson = false;
            }
        }
        return isJson;
    }

    /**
     * 设置是否启用.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 在工作线程上创建把消息转给回调的Handler.
     */
    @Override
    public Handler createHandler(String type, MessageCallback listener) {
        // Each call makes a new ForwardingHandler on the shared worker Looper. This needs a
        // constructed worker: if the constructor returned early, t is null and t.getId() throws.
        HandlerThread t = workerThread;
        Log.i("SDK", "new  " + type + "handler @ t" + t.getId());
        return new ForwardingHandler(this, t.getLooper(), listener);
    }

    @Override
    public void stop() {
        try{
            // Skipped when no worker was created or it has already ended; otherwise StopTask runs
            // after the tasks posted before it.
            if (workerThread != null && workerThread.isAlive()) {
                workerHandler.post(new StopTask(this));
            }
        }
        catch (Exception e){
            Logger.AppLog.error("OralEvalSDK", "ERROR-----ERROR---------------", e);
        }
    }

    @Override
    public void cancel() {
        try{
            if (workerThread != null && workerThread.isAlive()) {
                workerHandler.post(new CancelTask(this));
            }
        }
        catch (Exception e){
            Logger.AppLog.error("OralEvalSDK", "ERROR-----ERROR---------------", e);
        }
    }

    @Override
    public void release() {
        // Once this is cleared, a later StopTask or CancelTask sends nothing. quit() then drops
        // queued tasks and ends the thread's loop.
        Arbitrator.instance =null;
       if (workerThread != null) workerThread.quit();
    }
    /**
     * wait until the release taken effected.
     * NOTE: don't call this method in the engine task, ie create your new thread.
     */
    @Override
    public void waitForExit() {
        try {
            // Returns only when the worker thread has ended, which needs release(); it returns at
            // once if no worker exists. An interrupt ends the wait.
            if (workerThread != null) workerThread.join();
        } catch (InterruptedException e) {
            //ignore
        }
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public Handler getHandler() {
        return workerHandler;
    }

    @Override
    public SpeechEvalEngine.Config getConfig() {
        return evalConfig;
    }

    @Override
    public String getAppKey() {
        return "YOUR_APP_KEY";
    }

    @Override
    public EvalListener getAudioSink() {
        // The constructor's listener serves as the audio sink; it stays null if construction
        // returned early.
        return listener;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public String getDeviceId() {
        // Built lazily from this engine's context; if the constructor returned early, that context
        // is null.
        if (deviceId == null) {
            initDeviceInfo(context);
        }
        return deviceId;
    }

    @Override
    public String getUserAgent() {
        if (userAgent == null) {
            initDeviceInfo(context);
        }
        return userAgent;
    }

    @Override
    public String getVersion() {
        return Logger.AppLog.getVersion();
    }
}

/*
 * Arbitrates one speech evaluation session across the priv channel, its backup port, an HTTP
 * channel and an optional offline engine. The constructor picks a state-machine layout from the
 * configuration and from static fallback fields that outlive each instance. It then binds one
 * entry action per EngineState and starts the machine with an ArbitrationState. The voice source,
 * the channels and the offline engine report back through handleExternalEvent, which stores their
 * data in ArbitrationState and posts EngineEvents that move the machine on. Audio chunks are
 * mixed, optionally MP3-encoded and handed to the context's audio sink as they arrive, and
 * exCancel tears everything down and drops any later event.
 */
package com.e.a.a.a.a.arbitrator;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.SpeechEvaluator;
import com.e.oraleval.core.engine.EventListener;
import com.e.oraleval.core.engine.RecognitionContext;
import com.e.oraleval.core.util.AudioPipeline;
import com.e.oraleval.core.util.ChannelType;
import com.e.oraleval.core.util.ChannelUtils;
import com.e.oraleval.core.util.Logger;
import fsm.engine.core.api.Transitions;
import fsm.engine.core.api.Event;
import fsm.engine.core.api.State;
import fsm.engine.core.api.StateContext;
import fsm.engine.core.api.StateMachine;
import fsm.engine.core.api.Transition;
import net.sourceforge.lame.Lame;

/**
 * The static instance field points at the most recently constructed Arbitrator, and other classes,
 * such as OfflineCompletionListener, report to the session through that field.
 */
public class Arbitrator implements EventListener {
    public static final String ERROR_KEY = "error";
    public static final String REASON_KEY = "reason";
    public static final String RESULT_KEY = "result";
    public static final String URL_KEY = "url";
    public static final String DNS_KEY = "dns";
    public static final String PORT_KEY = "port";
    public static final String AUDIO_SESSION_ID_KEY = "audioSessionId";
    public static final String VOICE_DATA_KEY = "voiceData";
    public static final String ONLINE_RESULT_URL_KEY = "online_result_url";
    public static final String TAG = "Arbitrator";
    public static Arbitrator instance;
    static final int PRIMARY_FLAG = 1;
    static final int SECONDARY_FLAG = 2;
    // how long a backup channel stays preferred after switching to it (15 minutes)
    static final long BACKUP_WINDOW_NANOS = 900000000000L;
    /**
     * Shared by all instances, so a channel that worked as a fallback is tried first by the next
     * session. It is set by result and error events and reset by the static initializer and by the
     * constructor's last branch.
     */
    static Arbitrator.FallbackMode fallbackMode;
    /**
     * nanoTime of the first switch to a backup channel. It is not overwritten while non-zero, so
     * the window runs from that first switch and not from the latest backup success.
     */
    static long backupSwitchTime;
    /**
     * Host taken from the dns param of a successful backup-port result; cleared whenever the mode
     * moves away from fsPriv2.
     */
    static String backupDns;
    static int sessionCount;
    RecognitionContext context;
    StateMachine stateMachine;
    Arbitrator.ArbitrationState arbitrationState;
    Handler handler;
    /**
     * Set by exCancel; from then on every event is only logged.
     */
    boolean ignoreEvents;
    /**
     * Ensures the audio session id reaches the sink once, on the first voice chunk.
     */
    boolean audioSessionStarted;

    public Arbitrator(RecognitionContext context) {
        this.ignoreEvents = false;
        this.audioSessionStarted = false;
        Log.i("Arbitrator", "new " + this.getClass().getSimpleName() + "@ t" + Thread.currentThread().getId());
        // Assigned before the pipeline, voice source and handler are built, so anything that
        // reaches Arbitrator.instance during the rest of construction finds this object.
        instance = this;
        this.context = context;
        // No reference is kept here; later steps use AudioPipeline.pipeline and
        // VoiceSource.instance instead.
        new AudioPipeline();
        new VoiceSource(context, context.getConfig().getAudioSource(), context.getConfig().isHttpOnly());
        this.handler = context.createHandler(this.getClass().getSimpleName(), new ArbitratorHandler(this));
        // MP3 is attempted only when configured, and ArbitrationState drops back to PCM if the
        // encoder does not start.
        this.arbitrationState = new Arbitrator.ArbitrationState(context.getConfig().isMp3Enabled());
        Logger.AppLog.info("Arbitrator", "current nanoTime:" + System.nanoTime());
        // Layouts are checked in order and the first match wins: httpOnly, a user-given host and
        // port, privOnly, offline enabled, the two sticky backup modes, then the full cascade. In
        // the HTTP-only layout an HTTP or voice error ends the session at once; after stop it
        // waits for a result or an error.
        if(context.getConfig().isHttpOnly()) {
            this.stateMachine = Transitions.initial(Arbitrator.EngineState.httpRunning).transitions(new Transition[]{Transitions.on(Arbitrator.EngineEvent.stop).goTo(Arbitrator.EngineState.waittingResult).then(new Transition[]{Transitions.on(Arbitrator.EngineEvent.httpErr).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.gotOnlineResult).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.voiceError).end(Arbitrator.EngineState.stopped)}), Transitions.on(Arbitrator.EngineEvent.httpErr).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.voiceError).end(Arbitrator.EngineState.stopped)});
        } else if(!TextUtils.isEmpty(context.getServerHost()) && context.getServerPort() > 0) {
            // A non-empty host with a port above zero bypasses every fallback, so a priv error
            // stops the session instead of trying another channel.
            Logger.AppLog.info("Arbitrator", "using user specified addr " + context.getServerHost() + ":" + context.getServerPort());
            this.stateMachine = Transitions.initial(Arbitrator.EngineState.privRunning).transitions(new Transition[]{Transitions.on(Arbitrator.EngineEvent.privDNSErr).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.privConnErr).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.stop).goTo(Arbitrator.EngineState.waittingResult).then(new Transition[]{Transitions.on(Arbitrator.EngineEvent.privDNSErr).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.privConnErr).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.privErr).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.gotOnlineResult).end(Arbitrator.EngineState.stopped)}), Transitions.on(Arbitrator.EngineEvent.voiceError).end(Arbitrator.EngineState.stopped)});
        } else if(context.getConfig().isPrivOnly()) {
            // privOnly turns offline evaluation off in the config, so the offline checks in
            // handleExternalEvent are false for this session.
            if(context.getConfig().isOfflineEnabled()) {
                context.getConfig().setOfflineEnabled(false);
            }

            // Same table as the user-address branch.
            this.stateMachine = Transitions.initial(Arbitrator.EngineState.privRunning).transitions(new Transition[]{Transitions.on(Arbitrator.EngineEvent.privDNSErr).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.privConnErr).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.stop).goTo(Arbitrator.EngineState.waittingResult).then(new Transition[]{Transitions.on(Arbitrator.EngineEvent.privDNSErr).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.privConnErr).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.privErr).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.gotOnlineResult).end(Arbitrator.EngineState.stopped)}), Transitions.on(Arbitrator.EngineEvent.voiceError).end(Arbitrator.EngineState.stopped)});
        } else if(context.getConfig().isOfflineEnabled()) {
            // Priv and offline run side by side, and gotResult or offlineAndOnlineAllError ends
            // the session whether it arrives before or after stop.
            this.stateMachine = Transitions.initial(Arbitrator.EngineState.privAndOfflineRunning).transitions(new Transition[]{Transitions.on(Arbitrator.EngineEvent.stop).goTo(Arbitrator.EngineState.waittingResult).then(new Transition[]{Transitions.on(Arbitrator.EngineEvent.gotResult).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.offlineAndOnlineAllError).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.voiceError).end(Arbitrator.EngineState.stopped)}), Transitions.on(Arbitrator.EngineEvent.gotResult).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.offlineAndOnlineAllError).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.voiceError).end(Arbitrator.EngineState.stopped)});
        } else if(fallbackMode.equals(Arbitrator.FallbackMode.fsHttp) && System.nanoTime() - backupSwitchTime < 900000000000L) {
            Logger.AppLog.info("Arbitrator", "using http backup");
            this.stateMachine = Transitions.initial(Arbitrator.EngineState.httpRunning).transitions(new Transition[]{Transitions.on(Arbitrator.EngineEvent.stop).goTo(Arbitrator.EngineState.waittingResult).then(new Transition[]{Transitions.on(Arbitrator.EngineEvent.httpErr).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.gotOnlineResult).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.voiceError).end(Arbitrator.EngineState.stopped)}), Transitions.on(Arbitrator.EngineEvent.httpErr).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.voiceError).end(Arbitrator.EngineState.stopped)});
        } else if(fallbackMode.equals(Arbitrator.FallbackMode.fsPriv2) && System.nanoTime() - backupSwitchTime < 900000000000L) {
            Logger.AppLog.info("Arbitrator", "using ip and backup port " + backupDns + ":" + ChannelUtils.describe(context.getConfig().getChannelType() == ChannelType.OnlineCH));
            this.stateMachine = Transitions.initial(Arbitrator.EngineState.privRunning_ip_port2).transitions(new Transition[]{Transitions.on(Arbitrator.EngineEvent.contentError).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.privErr2).goTo(Arbitrator.EngineState.httpRunning).then(new Transition[]{Transitions.on(Arbitrator.EngineEvent.stop).goTo(Arbitrator.EngineState.waittingResult).then(new Transition[]{Transitions.on(Arbitrator.EngineEvent.contentError).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.privErr2).goTo(Arbitrator.EngineState.httpRunning), Transitions.on(Arbitrator.EngineEvent.httpErr).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.gotOnlineResult).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.voiceError).end(Arbitrator.EngineState.stopped)}), Transitions.on(Arbitrator.EngineEvent.httpErr).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.voiceError).end(Arbitrator.EngineState.stopped)}), Transitions.on(Arbitrator.EngineEvent.stop).goTo(Arbitrator.EngineState.waittingResult), Transitions.on(Arbitrator.EngineEvent.voiceError).end(Arbitrator.EngineState.stopped)});
        } else {
            // No sticky backup applies, either because none was set or because the window has
            // expired. The shared fields are reset so that a new window can start at the next
            // switch.
            Arbitrator.fallbackMode = Arbitrator.FallbackMode.fsPriv;
            backupSwitchTime = 0L;
            backupDns = null;
            Logger.AppLog.info("Arbitrator", "using full backup");
            // Full cascade. On the primary port a DNS or connection error moves to the backup
            // port, any other priv error goes straight to HTTP, and a content error stops. From
            // the backup port, privErr2 or a further DNS or connection error moves to HTTP. After
            // stop, priv errors still lead to the backup port and privErr2 to HTTP, so a failure
            // while waiting for the result still tries the next channel.
            this.stateMachine = Transitions.initial(Arbitrator.EngineState.privRunning).transitions(new Transition[]{Transitions.on(Arbitrator.EngineEvent.contentError).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.privDNSErr).goTo(Arbitrator.EngineState.privRunning_ip_port2).then(new Transition[]{Transitions.on(Arbitrator.EngineEvent.contentError).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.privErr2).goTo(Arbitrator.EngineState.httpRunning).then(new Transition[]{Transitions.on(Arbitrator.EngineEvent.stop).goTo(Arbitrator.EngineState.waittingResult), Transitions.on(Arbitrator.EngineEvent.httpErr).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.voiceError).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.gotOnlineResult).end(Arbitrator.EngineState.stopped)}), Transitions.on(Arbitrator.EngineEvent.stop).goTo(Arbitrator.EngineState.waittingResult), Transitions.on(Arbitrator.EngineEvent.privDNSErr).goTo(Arbitrator.EngineState.httpRunning), Transitions.on(Arbitrator.EngineEvent.privConnErr).goTo(Arbitrator.EngineState.httpRunning), Transitions.on(Arbitrator.EngineEvent.voiceError).end(Arbitrator.EngineState.stopped)}), Transitions.on(Arbitrator.EngineEvent.privConnErr).goTo(Arbitrator.EngineState.privRunning_ip_port2), Transitions.on(Arbitrator.EngineEvent.privErr).goTo(Arbitrator.EngineState.httpRunning), Transitions.on(Arbitrator.EngineEvent.stop).goTo(Arbitrator.EngineState.waittingResult).then(new Transition[]{Transitions.on(Arbitrator.EngineEvent.contentError).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.privConnErr).goTo(Arbitrator.EngineState.privRunning_ip_port2), Transitions.on(Arbitrator.EngineEvent.privDNSErr).goTo(Arbitrator.EngineState.privRunning_ip_port2), Transitions.on(Arbitrator.EngineEvent.privErr).goTo(Arbitrator.EngineState.privRunning_ip_port2), Transitions.on(Arbitrator.EngineEvent.privErr2).goTo(Arbitrator.EngineState.httpRunning), Transitions.on(Arbitrator.EngineEvent.httpErr).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.gotOnlineResult).end(Arbitrator.EngineState.stopped), Transitions.on(Arbitrator.EngineEvent.voiceError).end(Arbitrator.EngineState.stopped)}), Transitions.on(Arbitrator.EngineEvent.voiceError).end(Arbitrator.EngineState.stopped)});
        }

        // Entry actions are bound for all six states whatever layout was chosen; a state missing
        // from the layout simply never runs its action.
        this.stateMachine.onEnter(Arbitrator.EngineState.privRunning, new PrivRunningAction(this, context));
        this.stateMachine.onEnter(Arbitrator.EngineState.privRunning_ip_port2, new Ip2Action(this, context));
        this.stateMachine.onEnter(Arbitrator.EngineState.httpRunning, new SwitchToHttpAction(this, context));
        this.stateMachine.onEnter(Arbitrator.EngineState.waittingResult, new WaitResultAction(this));
        this.stateMachine.onEnter(Arbitrator.EngineState.privAndOfflineRunning, new PrivStartAction(this, context));
        this.stateMachine.onEnter(Arbitrator.EngineState.stopped, new ArbitratorStopAction(this, context));
        // Started only after every onEnter binding, so the initial state's action is already
        // registered.
        this.stateMachine.start(this.arbitrationState);
    }

    // rough loudness level in 0..100 from 16-bit little-endian PCM samples
    private static int computeLevel(byte[] data, int size) {
        // Accumulates the sum and the sum of squares of the samples, forms the variance (mean
        // square minus squared mean, both divided by the byte count size), raises it to the power
        // 0.2, doubles it and clamps the result to 0..100. Example: bytes for the samples 1000 and
        // -1000 with size 4 give sum 0, squares 2,000,000, variance 500,000; 500,000^0.2 ≈ 13.8,
        // so the level is 27.
        float volume = 0.0F;
        float sum = 0.0F;

        int result;
        // Reads two bytes per step; a trailing odd byte is left out.
        for(result = 0; result < size && result + 1 < size; result += 2) {
            // Low byte first, and the short cast makes the 16-bit value signed.
            short max = (short)((data[result] & 255) + ((data[result + 1] & 255) << 8));
            sum += (float)max;
            volume += (float)max * (float)max;
        }

        // With size 0 the division is 0/0, which is NaN; pow of a negative base is also NaN, and
        // the int cast turns NaN into 0.
        result = (int)(Math.pow((double)(volume / (float)size - (sum / (float)size) * (sum / (float)size)), 0.20000000298023224D) * 2.0D);
        byte bound = 0;
        int level;
        if(result >= 0) {
            level = result;
        } else {
            level = bound;
        }

        bound = 100;
        // The top clamp applies once the variance exceeds 50^5 = 312,500,000, because 2 × 50 =
        // 100.
        if(level > 100) {
            level = bound;
        }

        return level;
    }

    /**
     * Does nothing; the session ends through the exStop, exVoiceSourceEnd and exCancel events
     * handled below.
     */
    @Override
    public void stop() {
    }

    /**
     * Single entry point for events. With offline enabled, the online and offline outcomes are
     * combined first. Priv errors without the port flag are mapped next, and everything still
     * unprocessed goes through the switch. Only exVoiceSourceEnd and exStop leave the switch by
     * break, which marks hasResult and posts stop; every other case returns.
     */
    public void handleExternalEvent(ExternalEvent e, HashMap params) {
        if(this.ignoreEvents) {
            Logger.AppLog.debug("Arbitrator", "ignore external event:" + e);
        } else {
            Logger.AppLog.debug("Arbitrator", "to handle external event:" + e + "@" + this.arbitrationState.getCurrentState());
            boolean isProcessed = false;
            // Combining rule: a non-null errorType marks the online side as failed, a non-null
            // callback marks the offline side as failed, and result holds the offline result.
            // Example: an online error followed by an offline result posts gotResult on the second
            // event, while an online error followed by an offline error posts
            // offlineAndOnlineAllError.
            if(this.context.getConfig().isOfflineEnabled()) {
                if(e.equals(Arbitrator.ExternalEvent.exOnlinePrivError_other) || e.equals(Arbitrator.ExternalEvent.exOnlinePrivError_dns) || e.equals(Arbitrator.ExternalEvent.exOnlinePrivError_conn)) {
                    this.arbitrationState.setErrorType((EvalException)params.get("error"));
                    isProcessed = true;
                    // Offline already has a result, so that result stands in for the failed online
                    // one.
                    if(this.arbitrationState.getResult() != null) {
                        this.arbitrationState.postEvent(Arbitrator.EngineEvent.gotResult);
                    }
                }

                if(e.equals(Arbitrator.ExternalEvent.exOfflineError)) {
                    // The offline failure is kept in callback; the code below tests only whether
                    // it is non-null.
                    this.arbitrationState.setCallback((SpeechEvaluator.EvalMode)params.get("error"));
                    isProcessed = true;
                }

                // Both sides have failed.
                if(this.arbitrationState.getErrorType() != null && this.arbitrationState.getCallback() != null) {
                    this.arbitrationState.postEvent(Arbitrator.EngineEvent.offlineAndOnlineAllError);
                    return;
                }

                // An online result ends the session at once, even while offline is still running.
                if(e.equals(Arbitrator.ExternalEvent.exOnlinePrivResult)) {
                    this.arbitrationState.setSessionId((String)params.get("result"));
                    this.arbitrationState.setUrl((String)params.get("url"));
                    this.arbitrationState.postEvent(Arbitrator.EngineEvent.gotResult);
                    return;
                }

                if(e.equals(Arbitrator.ExternalEvent.exOfflineResult)) {
                    isProcessed = true;
                    this.arbitrationState.setResult((String)params.get("result"));
                    // Online has already failed, so the offline result is final; otherwise the
                    // code waits for the online side.
                    if(this.arbitrationState.getErrorType() != null) {
                        this.arbitrationState.postEvent(Arbitrator.EngineEvent.gotResult);
                    }
                }
            }

            // exOnlinePrivResult records port TRUE as fsPriv and anything else as fsPriv2, so an
            // error without port TRUE comes from the backup port. Such an error posts privErr2 and
            // moves on to HTTP, unless it is a content error. With offline enabled this also runs
            // after the block above, for the same event.
            if((e.equals(Arbitrator.ExternalEvent.exOnlinePrivError_dns) || e.equals(Arbitrator.ExternalEvent.exOnlinePrivError_conn) || e.equals(Arbitrator.ExternalEvent.exOnlinePrivError_other)) && !Boolean.TRUE.equals(params.get("port"))) {
                this.arbitrationState.setErrorType((EvalException)params.get("error"));
                isProcessed = true;
                if(isContentError(this.arbitrationState.getErrorType())) {
                    this.arbitrationState.postEvent(Arbitrator.EngineEvent.contentError);
                } else {
                    this.arbitrationState.postEvent(Arbitrator.EngineEvent.privErr2);
                }
            }

            // Primary-port priv errors and every other event arrive here, unless an earlier block
            // has already handled them.
            if(!isProcessed) {
                switch(e) {
                    case exOnlinePrivError_dns:
                        // A DNS failure has no host to keep, so dns is left unset.
                        this.arbitrationState.setErrorType((EvalException)params.get("error"));
                        this.arbitrationState.postEvent(Arbitrator.EngineEvent.privDNSErr);
                        return;
                    case exOnlinePrivError_conn:
                        // A connection failure keeps the resolved host from params in dns.
                        this.arbitrationState.setDns((String)params.get("dns"));
                        this.arbitrationState.setErrorType((EvalException)params.get("error"));
                        this.arbitrationState.postEvent(Arbitrator.EngineEvent.privConnErr);
                        return;
                    case exOnlinePrivError_other:
                        this.arbitrationState.setErrorType((EvalException)params.get("error"));
                        // A content error ends the session; any other error moves on to HTTP in
                        // the full cascade, or stops in the priv-only layouts.
                        if(isContentError(this.arbitrationState.getErrorType())) {
                            this.arbitrationState.postEvent(Arbitrator.EngineEvent.contentError);
                        } else {
                            this.arbitrationState.postEvent(Arbitrator.EngineEvent.privErr);
                        }

                        return;
                    case exOnlineHttpError:
                        this.arbitrationState.setErrorType((EvalException)params.get("error"));
                        this.arbitrationState.postEvent(Arbitrator.EngineEvent.httpErr);
                        // HTTP failed, so the next session starts on the primary port again;
                        // backupSwitchTime is left unchanged.
                        Arbitrator.fallbackMode = Arbitrator.FallbackMode.fsPriv;
                        backupDns = null;
                        return;
                    // The two offline cases are reached only with offline disabled, because the
                    // offline block marks these events as processed otherwise.
                    case exOfflineResult:
                        this.arbitrationState.postEvent(Arbitrator.EngineEvent.gotOfflineResult);
                        return;
                    case exOfflineError:
                        this.arbitrationState.postEvent(Arbitrator.EngineEvent.offlineErr);
                        return;
                    case exOnlinePrivResult:
                        // A result on the primary port clears the backup preference. A result on
                        // the backup port remembers the host and starts the window if none is
                        // running.
                        Arbitrator.fallbackMode = Boolean.TRUE.equals(params.get("port"))?Arbitrator.FallbackMode.fsPriv:Arbitrator.FallbackMode.fsPriv2;
                        if(Arbitrator.fallbackMode.equals(Arbitrator.FallbackMode.fsPriv2)) {
                            backupDns = (String)params.get("dns");
                            // Only the first switch sets the time, so repeated backup successes do
                            // not extend the window.
                            if(backupSwitchTime == 0L) {
                                backupSwitchTime = System.nanoTime();
                                Logger.AppLog.info("Arbitrator", "switch 2 backup at " + backupSwitchTime);
                            }
                        }

                        this.arbitrationState.setSessionId((String)params.get("result"));
                        this.arbitrationState.setUrl((String)params.get("url"));
                        this.arbitrationState.setOnlineUrl((String)params.get("online_result_url"));
                        this.arbitrationState.postEvent(Arbitrator.EngineEvent.gotOnlineResult);
                        return;
                    case exOnlineHttpResult:
                        // Under httpOnly, HTTP is the only channel rather than a fallback, so the
                        // shared mode is left alone.
                        if(!this.context.getConfig().isHttpOnly()) {
                            Arbitrator.fallbackMode = Arbitrator.FallbackMode.fsHttp;
                            backupDns = null;
                            if(backupSwitchTime == 0L) {
                                backupSwitchTime = System.nanoTime();
                                Logger.AppLog.info("Arbitrator", "switch 2 backup at " + backupSwitchTime);
                            }
                        }

                        this.arbitrationState.setSessionId((String)params.get("result"));
                        this.arbitrationState.setUrl((String)params.get("url"));
                        this.arbitrationState.postEvent(Arbitrator.EngineEvent.gotOnlineResult);
                        return;
                    case exVoiceSourceEnd:
                        // onRecordStart is called before the MP3 tail is passed on, so it comes
                        // before the last bytes the sink receives through onRecordData.
                        this.context.getAudioSink().onRecordStart();
                        if(this.arbitrationState.mp3Enabled) {
                            // flushMp3 also closes the encoder, so no encodeMp3 call may follow in
                            // this session.
                            byte[] tail = this.arbitrationState.flushMp3();
                            if(tail != null && tail.length > 0) {
                                this.context.getAudioSink().onRecordData(this.context, tail, 0, tail.length);
                            }
                        }

                        // Without a reason, stopReason keeps its UserAction default.
                        if(params != null && params.get("reason") != null) {
                            this.arbitrationState.setStopReason((SpeechEvaluator.ErrorType)params.get("reason"));
                        }

                        // break, not return: this case and exStop both go on to set hasResult and
                        // post stop.
                        break;
                    case exStop:
                        break;
                    case exVoiceData:
                        byte[] data = (byte[])params.get("voiceData");
                        // Only the first chunk reports the audio session id.
                        if(!this.audioSessionStarted) {
                            this.context.getAudioSink().onRecordProgress(this.context, ((Integer)params.get("audioSessionId")).intValue());
                            this.audioSessionStarted = true;
                        }

                        if(this.context.getConfig().isOfflineEnabled()) {
                            // Raw PCM goes to the dump only when offline is enabled.
                            AudioPipeline.pipeline.dump.write(data);
                        }

                        AudioPipeline.pipeline.mixer.process(data, this.context);
                        byte[] mp3;
                        // The sink gets either MP3 bytes or the raw chunk. An encoder error yields
                        // null, and that chunk then never reaches the sink.
                        if(this.arbitrationState.mp3Enabled) {
                            mp3 = this.arbitrationState.encodeMp3(data);
                            if(mp3 != null && mp3.length > 0) {
                                this.context.getAudioSink().onRecordData(this.context, mp3, 0, mp3.length);
                            }
                        } else {
                            this.context.getAudioSink().onRecordData(this.context, data, 0, data.length);
                        }

                        if(this.context.getConfig().isVolumeEnabled()) {
                            // The level covers this chunk alone, in the 0..100 range from
                            // computeLevel.
                            this.context.getAudioSink().onRecordStop(this.context, computeLevel(data, data.length));
                        }

                        return;
                    case exOpusData:
                        data = (byte[])params.get("voiceData");
                        // Opus chunks go only into the mixer's buffer, never to the sink.
                        AudioPipeline.pipeline.mixer.buffer.add(data);
                        return;
                    case exVoiceSourceError:
                        // voiceError appears at the top level of every layout, so this stops the
                        // session wherever it is.
                        this.context.getAudioSink().onRecordStart();
                        this.arbitrationState.setErrorType((EvalException)params.get("error"));
                        this.arbitrationState.postEvent(Arbitrator.EngineEvent.voiceError);
                        return;
                    case exCancel:
                        // Set first, so events raised while the channels shut down are ignored.
                        this.ignoreEvents = true;
                        VoiceSource.instance.stop();
                        VoiceSource.instance = null;
                        this.arbitrationState.getErrorType();
                        this.arbitrationState.getCallback();
                        this.arbitrationState.getSessionId();
                        this.arbitrationState.getResult();
                        this.arbitrationState.getStopReason();
                        this.arbitrationState.getUrl();
                        // Each channel is stopped and its static reference cleared, so the next
                        // session starts without it.
                        if(OnlineHttpMachine.instance != null) {
                            OnlineHttpMachine.instance.stop();
                            OnlineHttpMachine.instance = null;
                        }

                        if(OnlinePrivTask.instance != null) {
                            OnlinePrivTask.instance.stop();
                            OnlinePrivTask.instance = null;
                        }

                        if(OfflineEngine.instance != null) {
                            OfflineEngine.instance.stop();
                            OfflineEngine.instance = null;
                        }

                        AudioPipeline.pipeline.release();
                        AudioPipeline.pipeline = null;
                        // The sink is captured now and CancelTask runs on its own thread, so this
                        // call returns without waiting for it.
                        SpeechEvaluator.EvalListener sink = this.context.getAudioSink();
                        (new Thread(new CancelTask(this, sink))).start();
                        return;
                    default:
                        Logger.AppLog.error("Arbitrator", "unhandled event:" + e);
                        return;
                }

                // Reached only from exVoiceSourceEnd and exStop.
                this.arbitrationState.setHasResult(true);
                this.arbitrationState.postEvent(Arbitrator.EngineEvent.stop);
            }

        }
    }

    // server errors caused by the spoken content rather than by the channel
    private static boolean isContentError(EvalException exception) {
        // True for an Unknown_word exception, or for a Server exception with one of four listed
        // error codes. The exception must not be null.
        return exception.kind.equals(EvalException.ErrorSource.Unknown_word) || exception.kind.equals(EvalException.ErrorSource.Server) && exception.errorCode == 57351 || exception.kind.equals(EvalException.ErrorSource.Server) && exception.errorCode == 65527 || exception.kind.equals(EvalException.ErrorSource.Server) && exception.errorCode == 8195 || exception.kind.equals(EvalException.ErrorSource.Server) && exception.errorCode == 57352;
    }

    @Override
    public void handleEvent(Enum event, HashMap params) {
        // Any event that is not an ExternalEvent throws ClassCastException here.
        this.handleExternalEvent((ExternalEvent)event, params);
    }

    static {
        // Defaults at class load: primary port, no backup window, no backup host.
        fallbackMode = Arbitrator.FallbackMode.fsPriv;
        backupSwitchTime = 0L;
        backupDns = null;
        sessionCount = 0;
    }

    /**
     * Per-session state handed to the state machine. It holds the results and errors written by
     * handleExternalEvent, the stop reason, and the MP3 encoder's output buffer and switch.
     */
    static class ArbitrationState extends StateContext {
        String sessionId;
        EvalException errorType;
        String url;
        String onlineUrl;
        String dns;
        private boolean hasResult;
        private SpeechEvaluator.EvalMode callback;
        private String result;
        /**
         * Stays UserAction unless exVoiceSourceEnd supplies a reason.
         */
        private SpeechEvaluator.ErrorType stopReason = SpeechEvaluator.ErrorType.UserAction;
        /**
         * Reused by every encode and flush; each call copies out only the bytes it produced.
         */
        private final byte[] mp3Buffer = new byte[10240];
        boolean mp3Enabled;

        public ArbitrationState(boolean mp3Enabled) {
            super("cArbitrator");
            // mp3Enabled stays false unless it was requested and the encoder start returns 0.
            if(mp3Enabled) {
                this.mp3Enabled = mp3Enabled;
                if(Lame.initializeEncoder(16000, 1) != 0) {
                    Logger.AppLog.error("Arbitrator", "can not initialize mp3 encoder. give up, use pcm instead");
                    this.mp3Enabled = false;
                }
            }
        }

        public void setStopReason(SpeechEvaluator.ErrorType stopReason) {
            this.stopReason = stopReason;
        }

        public void setCallback(SpeechEvaluator.EvalMode callback) {
            this.callback = callback;
        }

        public void setErrorType(EvalException errorType) {
            this.errorType = errorType;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public void setHasResult(boolean hasResult) {
            this.hasResult = hasResult;
        }

        public byte[] encodeMp3(byte[] pcm) {
            // pcm.length / 2 is the count of 16-bit samples, so 3200 bytes give 1600; the same
            // array is passed in both PCM positions.
            int encoded = Lame.encode(pcm, pcm, pcm.length / 2, this.mp3Buffer, this.mp3Buffer.length);
            byte[] mp3;
            // A negative count is an encoder error; null tells the caller to skip this chunk.
            if(encoded < 0) {
                Logger.AppLog.error("Arbitrator", "mp3 encoder error:" + encoded);
                mp3 = null;
            } else {
                mp3 = new byte[encoded];
                System.arraycopy(this.mp3Buffer, 0, mp3, 0, encoded);
            }

            return mp3;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setOnlineUrl(String onlineUrl) {
            this.onlineUrl = onlineUrl;
        }

        public void setDns(String dns) {
            this.dns = dns;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public byte[] flushMp3() {
            // Drains what the encoder still holds and then closes it. A negative count becomes an
            // empty array, which the caller skips.
            int flushed = Lame.flushEncoder(this.mp3Buffer, this.mp3Buffer.length);
            Lame.closeEncoder();
            byte[] mp3;
            if(flushed < 0) {
                Logger.AppLog.error("Arbitrator", "flush mp3 encoder error:" + flushed);
                mp3 = new byte[0];
            } else {
                mp3 = new byte[flushed];
                System.arraycopy(this.mp3Buffer, 0, mp3, 0, flushed);
            }

            return mp3;
        }

        public String getSessionId() {
            return this.sessionId;
        }

        public EvalException getErrorType() {
            return this.errorType;
        }

        public String getUrl() {
            return this.url;
        }

        public String getOnlineUrl() {
            return this.onlineUrl;
        }

        public String getDns() {
            return this.dns;
        }

        public boolean hasResultFlag() {
            return this.hasResult;
        }

        public SpeechEvaluator.EvalMode getCallback() {
            return this.callback;
        }

        public String getResult() {
            return this.result;
        }

        public SpeechEvaluator.ErrorType getStopReason() {
            return this.stopReason;
        }

        // asks the voice source to stop and every running channel to deliver its result
        public void requestResults() {
            // Expects VoiceSource.instance to be set; each channel is asked for its result only if
            // its static instance is still present.
            VoiceSource.instance.handleEvent(VoiceSource.VoiceSourceEvent.stop, null);
            if(OnlineHttpMachine.instance != null) {
                OnlineHttpMachine.instance.handleEvent(OnlineHttpMachine.ExternalEvent.eGetResult, null);
            }

            if(OnlinePrivTask.instance != null) {
                OnlinePrivTask.instance.handleEvent(OnlinePrivTask.ExternalEvent.eGetResult, null);
            }

            if(OfflineEngine.instance != null) {
                OfflineEngine.instance.handleEvent(OfflineEngine.EngineEvent.eGetResult, null);
            }
        }
    }

    /**
     * Events sent in by the voice source, the channels, the offline engine and the caller.
     */
    public static enum ExternalEvent {
        exOnlinePrivError_dns,
        exOnlinePrivError_conn,
        exOnlinePrivError_other,
        exVoiceSourceError,
        exVoiceSourceEnd,
        exOnlineHttpError,
        exOnlineHttpResult,
        exStop,
        exOnlinePrivResult,
        exVoiceData,
        exOfflineResult,
        exOfflineError,
        exCancel,
        exOpusData;
    }

    /**
     * The constructor binds the entry action for each of these states.
     */
    public static enum EngineState implements State {
        privRunning,
        privRunning_ip_port2,
        httpRunning,
        waittingResult,
        privAndOfflineRunning,
        stopped;
    }

    /**
     * Posted to the state machine by handleExternalEvent.
     */
    static enum EngineEvent implements Event {
        stop,
        privDNSErr,
        privConnErr,
        privErr,
        contentError,
        privErr2,
        httpErr,
        gotOnlineResult,
        gotOfflineResult,
        gotResult,
        offlineErr,
        offlineAndOnlineAllError,
        voiceError;
    }

    /**
     * fsPriv starts on the primary priv port, fsPriv2 on the backup port with the recorded host,
     * and fsHttp on HTTP. The last two apply only inside the backup window.
     */
    static enum FallbackMode {
        fsPriv,
        fsPriv2,
        fsHttp;
    }
}

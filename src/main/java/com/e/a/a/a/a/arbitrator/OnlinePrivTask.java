/*
 * Drives one online evaluation connection as a state machine: resolve the host, open a
 * non-blocking socket, send a start request, stream voice packets, then fetch the result, with any
 * failure event ending in the stopped state. Each state's entry action starts its step and
 * schedules a handler message, and PrivMessageCallback polls the session on those messages,
 * posting the next event when the step completes or its poll limit runs out. OnlinePrivSession
 * holds the channel, buffers, timeouts and last error, and every action and message reads it.
 * Callers feed eGetResult in through handleExternalEvent, and stop() makes later handler messages
 * be dropped.
 */
package com.e.a.a.a.a.arbitrator;

import android.os.Handler;
import android.util.Log;

import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.protocol.Attribute;
import com.e.oraleval.core.protocol.Request;
import com.e.oraleval.core.protocol.Response;
import com.e.oraleval.core.engine.EventListener;
import com.e.oraleval.core.engine.RecognitionContext;
import com.e.oraleval.core.util.AudioPipeline;
import com.e.oraleval.core.util.EvalFailure;
import com.e.oraleval.core.util.EventParams;
import com.e.oraleval.core.util.Logger;

import fsm.engine.core.api.Event;
import fsm.engine.core.api.State;
import fsm.engine.core.api.StateContext;
import fsm.engine.core.api.StateMachine;
import fsm.engine.core.api.Transition;
import fsm.engine.core.api.Transitions;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class OnlinePrivTask implements EventListener {

    /**
     * Negative error codes carried in EvalException: GENERIC for DNS and connect failures,
     * START_WRITE for the start request, LOOP_IO for voice sending, STOP_WRITE for the stop
     * command, READ for result-data reads and start timeouts, RESPONSE_READ for start-response
     * reads and result timeouts.
     */
    public static final int ERROR_GENERIC = -1;
    public static final int ERROR_START_WRITE = -2;
    public static final int ERROR_LOOP_IO = -3;
    public static final int ERROR_STOP_WRITE = -4;
    public static final int ERROR_READ = -5;
    public static final int ERROR_RESPONSE_READ = -6;
    //events
    static final int MSG_GET_RESULT = 1;
    /**
     * Handler message codes handled in PrivMessageCallback; all of them except MSG_GET_RESULT
     * reschedule themselves until the step they poll finishes.
     */
    static final int MSG_CHECK_DNS = 2;
    final static int MSG_CHECK_CONNECT = 3;
    final static int MSG_START = 4;
    final static int MSG_CHECK_RESULT = 5;
    final static int MSG_SEND_VOICE = 6;
    final static int MSG_STOP_WAIT = 7;
    /**
     * Poll intervals in milliseconds; DNS is checked every 50 ms for at most 20 retries.
     */
    final static int DNS_POLL_MS = 50;
    final static int CONNECT_POLL_MS = 100;
    final static int START_POLL_MS = 200;
    final static int SEND_VOICE_DELAY_MS = 350;
    final static int DEFAULT_TIMEOUT_MS = 1000;
    final static int LONG_TIMEOUT_MS = 1000;
    /**
     * 500 ms per step of the start-response limit computed in sendStartRequest.
     */
    final static int SLOW_POLL_MS = 5 * CONNECT_POLL_MS;
    final static String TAG = "OnlinePriv";
    /**
     * Points at the most recently constructed task; each constructor overwrites it.
     */
    public static OnlinePrivTask instance = null;
    /**
     * Built around PrivMessageCallback; the entry actions post their first poll messages here, so
     * it must exist before the machine starts.
     */
    Handler handler;
    String host;
    int port;
    StateMachine stateMachine;
    OnlinePrivSession connection;
    /**
     * Poll counters, each incremented by PrivMessageCallback and multiplied by a poll interval to
     * compare against a limit.
     */
    int dnsRetries = 0;
    int connectRetries = 0;
    int startRetries = 0;
    int stopRetries = 0;
    /**
     * Set by stop(); once true, handler messages and external events are ignored.
     */
    boolean stopped = false;
    /**
     * Copied from the high-quality config flag; it selects the stop command byte, whether the app
     * key and the fixed result key are taken, and whether a late external event triggers a cancel.
     */
    boolean needResult = false;
    boolean primary = false;

    public OnlinePrivTask(RecognitionContext recognitionContext, String host, int port, boolean primary) {
        Log.i(TAG, "new " + this.getClass().getSimpleName() + "@ t" + Thread.currentThread().getId());
        this.host = host;
        this.port = port;
        this.primary = primary;
        needResult = recognitionContext.getConfig().isHighQuality();
        instance = this;
        handler = recognitionContext.createHandler(this.getClass().getSimpleName(), new PrivMessageCallback(this, recognitionContext));
        try {
            connection = new OnlinePrivSession(host, port);
            connection.setHighQuality(needResult);
            connection.setTimeout(recognitionContext.getConfig().getTimeout());
        } catch (Exception e) {
            EvalException ee = new EvalException(EvalException.ErrorSource.Device, -1003, e);
            Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exOnlinePrivError_other, EventParams.of(ee, "error"));
            return;
        }
        // Success path is dnsing, connecting, starting, sendingVoice, gettingResult, stopped;
        // every failure event ends directly in stopped, so the stopped entry action runs on
        // success and on failure.
        stateMachine =
                //connect to site
                Transitions.initial(OnlinePrivState.dnsing).//query DNS first
                        transitions(new Transition[]{
                                //handle dns result
                                Transitions.on(OnlinePrivEvent.dnsOK).goTo(OnlinePrivState.connecting).then(
                                        //handle conn result
                                        Transitions.on(OnlinePrivEvent.connectOK).goTo(OnlinePrivState.starting).then(
                                                Transitions.on(OnlinePrivEvent.startOK).goTo(OnlinePrivState.sendingVoice).then(
                                                        Transitions.on(OnlinePrivEvent.getResult).goTo(OnlinePrivState.gettingResult).then(
                                                                Transitions.on(OnlinePrivEvent.gotResult).end(OnlinePrivState.stopped),
                                                                Transitions.on(OnlinePrivEvent.getResultFailed).end(OnlinePrivState.stopped)
                                                        ),
                                                        Transitions.on(OnlinePrivEvent.sendVoiceFailed).end(OnlinePrivState.stopped)
                                                ),
                                                Transitions.on(OnlinePrivEvent.startFailed).end(OnlinePrivState.stopped)
                                        ),
                                        // conn failed, end machine
                                        Transitions.on(OnlinePrivEvent.connectFailed).end(OnlinePrivState.stopped)
                                ),
                                // dns failed, end machine
                                Transitions.on(OnlinePrivEvent.dnsFailed).end(OnlinePrivState.stopped)
                        });
        // Entry actions are registered before start, so entering the initial dnsing state already
        // runs DnsAction.
        stateMachine.onEnter(OnlinePrivState.dnsing, new DnsAction(this));
        stateMachine.onEnter(OnlinePrivState.connecting, new PrivConnectAction(this));
        stateMachine.onEnter(OnlinePrivState.starting, new StartAction(this, recognitionContext));
        stateMachine.onEnter(OnlinePrivState.sendingVoice, new PrivSendVoiceAction(this));
        stateMachine.onEnter(OnlinePrivState.gettingResult, new ResultPollAction(this));
        stateMachine.onEnter(OnlinePrivState.stopped, new StoppedReportAction(this, recognitionContext, port));
        stateMachine.start(this.connection);
    }

    /**
     * Marks the task stopped before closing the channel, so a handler message still queued is
     * dropped instead of touching a closed session.
     */
    @Override
    public void stop() {
        stopped = true;
        this.connection.close();
    }

    /**
     * Only eGetResult is acted on. After stop() every event is ignored, and when needResult is set
     * the Arbitrator is sent exCancel with a generic network error instead.
     */
    public void handleExternalEvent(ExternalEvent e, HashMap params) {
        if (stopped) {
            Logger.AppLog.debug(TAG, "ignore evternal event:" + e);
            if (needResult) {
                EvalException ee = new EvalException(EvalException.ErrorSource.Network, OnlinePrivTask.ERROR_GENERIC, new RuntimeException("connect timeout " + connectRetries * 100));
                Arbitrator.instance.handleExternalEvent(Arbitrator.ExternalEvent.exCancel, EventParams.of(ee, "error"));
            }
            return;
        }
        Logger.AppLog.debug(TAG, "to handle evternal event:" + e);
        if (ExternalEvent.eGetResult.equals(e)) {
            //send get back to server
            connection.setResultReady(true);
            // resultReady is also checked by the MSG_SEND_VOICE handler, which posts getResult on
            // its next run.
            connection.postEvent(OnlinePrivEvent.getResult);
        } else {
            Logger.AppLog.error(TAG, "unhandled event:" + e);
        }
    }

    public enum ExternalEvent {
        eGetResult
    }

    public static enum OnlinePrivEvent implements Event {
        dnsFailed,
        dnsOK,
        connectFailed,
        connectOK,
        startOK,
        startFailed,
        sendVoiceFailed,
        getResult,
        gotResult,
        getResultFailed
    }

    public static enum OnlinePrivState implements State {
        dnsing,
        connecting,
        starting,
        sendingVoice,
        gettingResult, stopped
    }

    /**
     * Any event that is not an ExternalEvent fails the cast with a ClassCastException.
     */
    @Override
    public void handleEvent(Enum event, HashMap params) {
        this.handleExternalEvent((ExternalEvent) event, params);
    }

    /**
     * Per-connection context holding the resolved address, the non-blocking channel, send and
     * receive buffers, ids and keys from the server, the timeouts and the last error. Reads and
     * writes are incremental and keep their buffer positions across handler messages.
     */
    static class OnlinePrivSession extends StateContext {
        //hosts given as domain names are resolved in the background
        static Pattern IP_PATTERN = Pattern.compile("([0-9.]+){4}");
        static final String RESULT_CODE_KEY = "AsyncResult_Code";
        /**
         * Empty until an address is put; getHostAddress2 and connect read only its first value.
         */
        final ConcurrentHashMap addresses = new ConcurrentHashMap(1);
        /**
         * 1200-byte frame buffer for voice; reset() nulls it so sendStop builds the stop request
         * in its place.
         */
        ByteBuffer sendBuffer = ByteBuffer.allocate(1200);
        /**
         * Body of the response being read, sized from the header and kept between calls so a
         * partial body read resumes; null means no body read is in progress.
         */
        ByteBuffer bodyBuffer = null;
        ByteBuffer headerBuffer = ByteBuffer.wrap(new byte[8]);
        SocketChannel channel;
        EvalException error;
        /**
         * Configured overall timeout; zero means stopTimeoutMs is derived from the language string
         * instead.
         */
        private int timeoutMs = 0;
        private String deviceId;
        private String appKey;
        private boolean resultReady;
        /**
         * Index of the next AudioPipeline packet to send; it advances only once a packet is copied
         * into a frame.
         */
        int packetIndex;
        /**
         * True when no frame is half-written, so sendVoiceData builds a new frame and sendStop
         * returns without writing; false means sendBuffer still has bytes to go.
         */
        boolean writePending = true;
        /**
         * Limit for start-response polling, 1000 ms unless sendStartRequest raises it.
         */
        int connectTimeoutMs = 1000;
        int stopTimeoutMs;
        private String resultKey;
        private boolean highQuality = false;

        OnlinePrivSession(String host, int port) {
            super("cOnlinePriv");
            if (IP_PATTERN.matcher(host).matches()) {
                this.addresses.put(host, new InetSocketAddress(host, port));
            } else {
                //do not put address(from host)
                //resolve the domain name on a separate thread
                Thread threadA = new Thread(new DnsResolveTask(this, host, port));
                threadA.start();
            }
        }

        /**
         * data to be written to the channel is prepared in packets.
         * this task write as much data as channel can accept, packet may span separated calls
         *
         * @param channel
         * @param buffer
         * @return false if packet not over, true if bytes sent as requested
         * @throws IOException
         */
        public static boolean writeBuffer(ByteChannel channel, ByteBuffer buffer) throws IOException {
            // A non-blocking write may take fewer bytes than remain; the buffer position records
            // the progress for the next call.
            int n = channel.write(buffer);
            if (n > 0) {
                Logger.AppLog.debug(TAG, "wrote " + n + " bytes to network as required " + buffer.limit());
            }
            return buffer.limit() == buffer.position();
        }

        /**
         * to read a response into the given response object. after called and returns,
         * try to access the response to see if it is complete or not.
         * first 8 bytes are header, the body follows.
         *
         * @return null if OK, otherwise the read error
         */
        EvalException readResponse(Response response) {
            // Returns null both when the response is complete and when bytes are still missing;
            // the caller tells the two apart by the response's valid flag.
            EvalException result = null;
            try {
                boolean readOK = readBuffer(channel, headerBuffer);//read all requested bytes, buffer limit is enough to header
                if (readOK) {
                    response.setHeader(headerBuffer.array());
                    // The body buffer is sized once per response from the header's bodyLength, so
                    // a body arriving over several calls keeps filling the same array.
                    if (bodyBuffer == null) {
                        bodyBuffer = ByteBuffer.wrap(new byte[response.bodyLength]);
                    }
                    boolean writeOK = readBuffer(channel, bodyBuffer);
                    if (writeOK) {
                        response.setBody(bodyBuffer.array());
                        // Clearing the header and dropping the body buffer only after a full body
                        // readies both for the next response; a partial body leaves them as they
                        // are, and the full header is parsed again on the next call.
                        headerBuffer.clear();
                        bodyBuffer = null;
                    }
                }

            } catch (Exception e) {
                result = new EvalException(EvalException.ErrorSource.Network, OnlinePrivTask.ERROR_RESPONSE_READ, e);
            }
            return result;
        }

        /**
         * Builds the start request from attribute codes and values, writes it in one call, and on
         * success derives the start and result timeouts.
         */
        EvalException sendStartRequest(String sessionId, String deviceId, String product, String userId, String appKey, String language, String type, String websiteHost, int websitePort) {
            Attribute version, terminal, audioType;
            Set<Attribute> attrs = new HashSet(10);
            Attribute audioFormat = new Attribute(2, "opus");
            attrs.add(audioFormat);
            audioType = new Attribute(19, sessionId);
            attrs.add(audioType);
            version = new Attribute(18, deviceId);
            attrs.add(version);
            if (product != null) {
                terminal = new Attribute(12, product);
            } else {
                terminal = new Attribute(12, deviceId);
            }
            attrs.add(terminal);
            attrs.add(new Attribute(29, "1"));
            attrs.add(new Attribute(24, language));
            attrs.add(new Attribute(25, type));
            attrs.add(new Attribute(28, userId));
            attrs.add(new Attribute(-38, websiteHost + ":" + String.valueOf(websitePort)));
            // Logged before the app key is added, so the key is not written to the log.
            for (Attribute attr : attrs) {
                Logger.AppLog.debug(TAG, String.format("%x:%s", attr.code, attr.value));
            }
            attrs.add(new Attribute(13, appKey));

            try {
                Request start = new Request(1, attrs);
                byte[] buffer = start.toBytes();
                // The whole request must go out in this one write on the non-blocking channel; a
                // short write is returned as a failure, not retried.
                int n = channel.write(ByteBuffer.wrap(buffer));
                if (n != buffer.length) {
                    String message = "short write for start:" + n;
                    return new EvalException(EvalException.ErrorSource.Network, OnlinePrivTask.ERROR_START_WRITE, new RuntimeException(message));
                }
            } catch (Exception e) {
                return new EvalException(EvalException.ErrorSource.Network, OnlinePrivTask.ERROR_START_WRITE, e);
            }
            //timeouts grow with the length of the text
            int startTimeoutMs = OnlinePrivTask.SLOW_POLL_MS * ((language.length() + 9) / 10);
            // Example: a 25-character language gives (25 + 9) / 10 = 3 steps, 3 × 500 = 1500 ms,
            // which raises connectTimeoutMs from 1000; a smaller value leaves it unchanged.
            if (startTimeoutMs > connectTimeoutMs) {
                connectTimeoutMs = startTimeoutMs;
            }
            // A configured timeout wins; otherwise the same 25-character example gives 3 × 1000 =
            // 3000 ms.
            if (timeoutMs != 0) {
                stopTimeoutMs = timeoutMs;
            } else {
                stopTimeoutMs = (OnlinePrivTask.LONG_TIMEOUT_MS * ((language.length() + 9) / 10));
            }
            return null;
        }

        public void setTimeout(int timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        public void setError(EvalException error) {
            this.error = error;
        }

        void setResultKey(String resultKey) {
            this.resultKey = resultKey;
        }

        public void setHighQuality(boolean highQuality) {
            this.highQuality = highQuality;
        }

        /**
         * Same incremental header-then-body read as readResponse, on the same shared buffers, but
         * failures carry ERROR_READ.
         */
        EvalException readResultData(Response response) {
            EvalException result = null;
            try {
                boolean readOK = readBuffer(channel, headerBuffer);//read all requested bytes, buffer limit is enough to header
                if (readOK) {
                    response.setHeader(headerBuffer.array());
                    if (bodyBuffer == null) {
                        bodyBuffer = ByteBuffer.wrap(new byte[response.bodyLength]);
                    }
                    boolean writeOK = readBuffer(channel, bodyBuffer);
                    if (writeOK) {
                        response.setBody(bodyBuffer.array());
                        headerBuffer.clear();
                        bodyBuffer = null;
                    }
                }
            } catch (Exception e) {
                result = new EvalException(EvalException.ErrorSource.Network, OnlinePrivTask.ERROR_READ, e);
            }

            return result;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public void setResultReady(boolean resultReady) {
            this.resultReady = resultReady;
        }

        boolean isConnectTimeout(int waitTime) {
            return waitTime > connectTimeoutMs;
        }

        /**
         * try to fill bytes to buffer.
         * return true if all requested bytes are read, false if some bytes not available at the time.
         * this method may read a partial buffer, must decide on return value
         *
         * @param channel to read bytes from
         * @param buffer  to fill bytes
         * @return as said above
         * @throws IOException when read error to network occurs
         */
        public boolean readBuffer(ByteChannel channel, ByteBuffer buffer) throws IOException {
            // At end of stream read returns -1 and adds nothing, so the caller keeps polling until
            // its timeout.
            int n = channel.read(buffer);
            if (n > 0) {
                Logger.AppLog.debug(TAG, "read " + n + " bytes from network");
            }
            return buffer.limit() == buffer.position();
        }

        public void setAppKey(String nop) {
            this.appKey = nop;
        }

        boolean isStopTimeout(int waitTime) {
            return waitTime > stopTimeoutMs;
        }

        public boolean isHighQuality() {
            return highQuality;
        }

        public int getTimeout() {
            return timeoutMs;
        }

        public EvalException getError() {
            return error;
        }

        /**
         * Returns the first stored address as an IP string, or null while addresses is empty; an
         * unresolved entry, whose getAddress is null, also ends as null through the ignored
         * exception.
         */
        String getHostAddress2() {
            String netIp = null;
            try {
                if (addresses.size() > 0) {
                    Iterator iterator = addresses.values().iterator();
                    if (iterator.hasNext()) {
                        netIp = ((InetSocketAddress) iterator.next()).getAddress().getHostAddress();
                    }
                }
            } catch (Exception e) {

            }
            return netIp;
        }

        /**
         * packs the pending voice packets into frames and writes them as far as the channel accepts them
         *
         * @return null if OK, otherwise the error
         */
        EvalException sendVoiceData() {
            EvalException result;
            try {
                // Finish a frame left half-written by an earlier call before building a new one.
                if (!writePending) {
                    writePending = writeBuffer(channel, sendBuffer);
                }
                // Each pass fills one frame with whole packets and writes it; the loop stops when
                // packets run out or a write is partial, leaving the rest for the next
                // MSG_SEND_VOICE.
                while (writePending && (packetIndex < AudioPipeline.pipeline.packets.size())) {
                    sendBuffer.clear();
                    Request.beginPacket(sendBuffer);
                    // Payload budget per frame, kept below the 1200-byte buffer. A packet is added
                    // only while the budget is strictly greater than its length: with 300-byte
                    // packets 1182 goes to 882, 582, 282, so three packets go in and the fourth
                    // waits for the next frame.
                    int left = 1182;
                    while (packetIndex < AudioPipeline.pipeline.packets.size()) {
                        byte[] voice = AudioPipeline.pipeline.packets.get(packetIndex, AudioPipeline.Consumer.onlinePriv);
                        if (left > voice.length) {
                            left -= voice.length;
                            sendBuffer.put(voice);
                            packetIndex++;
                        } else {
                            break;
                        }
                    }
                    Request.endPacket(sendBuffer);
                    Request.finishPacket(sendBuffer);
                    // flip sets the limit to the frame length and rewinds to zero so writeBuffer
                    // sends exactly this frame.
                    sendBuffer.flip();
                    writePending = writeBuffer(channel, sendBuffer);
                }
                result = null;
            } catch (Exception e) {
                result = new EvalException(EvalException.ErrorSource.Network, ERROR_LOOP_IO, e);
            }
            return result;
        }

        /**
         * Prepares for the stop command: with writePending false and no buffer, the next sendStop
         * builds and writes the stop request.
         */
        void reset() {
            writePending = false;
            sendBuffer = null;
        }

        /**
         * same as send voice data, this task only send stop command to socket as much as it can
         *
         * @return true if no more data need to send, false to be called again
         * @throws EvalFailure if failed
         */
        boolean sendStop() throws EvalFailure {
            // True here means the stop request was already fully written, or reset() has not run
            // since the last complete voice frame, so nothing is sent.
            if (writePending) {
                return true;
            }
            try {
                if (sendBuffer == null) {
                    //force 0xe0=11100000 for high quality
                    //0x10 for normal quality
                    int cmd = highQuality ? 0xe0 : 0x10;
                    Request stopRequest = new Request(cmd, new HashSet());
                    sendBuffer = ByteBuffer.wrap(stopRequest.toBytes());
                }
                int n = channel.write(sendBuffer);
                // A short write leaves writePending false, so this returns false and MSG_STOP_WAIT
                // calls again with the same buffer.
                if (n != sendBuffer.limit()) {
                    Logger.AppLog.error(TAG, "short wrote for stop:" + n);
                    writePending = false;
                } else {
                    writePending = true;
                }
            } catch (Exception e) {
                throw new EvalFailure(new EvalException(EvalException.ErrorSource.Network, ERROR_STOP_WRITE, e));
            }
            return writePending;
        }

        /**
         * try connect to site
         *
         * @return null if OK, otherwise failed caused error
         */
        EvalException connect() {
            EvalException result;
            //connect
            try {
                // Non-blocking, so connect only begins the handshake; isConnected completes it
                // later through finishConnect.
                channel = SocketChannel.open();
                channel.configureBlocking(false);
                Iterator iterator = addresses.values().iterator();
                if (iterator.hasNext()) {
                    SocketAddress address = (SocketAddress) iterator.next();
                    channel.connect(address);
                }
                result = null;
            } catch (Exception e) {
                result = new EvalException(EvalException.ErrorSource.Network, OnlinePrivTask.ERROR_GENERIC, e);
            }
            return result;
        }

        /**
         * finishConnect returns false while the handshake is still in progress and throws if it
         * failed.
         */
        boolean isConnected() throws IOException {
            return channel.finishConnect();
        }

        public boolean isResultReady() {
            return resultReady;
        }

        /**
         * Exceptions on close are ignored and the field is nulled, so a second close does nothing.
         */
        public void close() {
            if (channel != null) {
                try {
                    channel.close();
                } catch (Exception ex) {

                }
                channel = null;
            }
        }

        String getResultKey() {
            return resultKey;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getAppKey() {
            return appKey;
        }
    }
}

// Stand-in for the speech-scoring server (plain, on loopback): speaks the speech SDK's private protocol
// (com.e.oraleval.core.protocol) and builds its result from the reference text it was sent and the audio it
// received; serves that audio back as WAV at the audio URL it gives.
package standin.oraleval;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TCP server on a free 127.0.0.1 port; point the SDK at it with the setting
 * {@code System.setProperty("oraleval.server", server.address())}. Per connection: START (text attribute 0x18) is
 * answered with the audio URL (attribute 0x15); voice requests carry 20 ms PCM frames (16 kHz mono 16-bit, each
 * after its u16 LE length); STOP is answered with the result JSON
 * {version, lines[{sample, usertext, begin, end, score, fluency, integrity, pronunciation,
 * words[{text, type, begin, end, score}]}]}.
 * Scores are 0-100: the span from the first to the last voiced frame (RMS at least 300) is split evenly among the
 * words of the text, and each word scores the share of voiced frames in its piece; pronunciation is the words'
 * mean, fluency the share of voiced frames in the span, integrity the share of words heard, score the mean of
 * those three. Times are in seconds from the start of the audio: a line's begin and end are where that span
 * starts and stops, a word's those of its piece (all 0 when no frame is voiced).
 * "GET /audio/&lt;session&gt;.wav" answers the session's audio.
 */
public class ScoringServer implements Closeable {
    private static final int START = 0x01, VOICE = 0x11, STOP = 0x10, STOP_ASYNC = 0xE0;
    private static final int TEXT = 0x18, AUDIO_URL = 0x15;
    private static final int FRAME_BYTES = 640;
    private static final double VOICED_RMS = 300;
    /** The length of one frame, in seconds */
    private static final double FRAME_SECONDS = 0.02;

    private final ServerSocket socket;
    private final Map<String, byte[]> audio = new ConcurrentHashMap<>();

    private ScoringServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    public static ScoringServer start() throws IOException {
        final ScoringServer server = new ScoringServer();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                server.accept();
            }
        }, "scoring-standin");
        t.setDaemon(true);
        t.start();
        return server;
    }

    /** The value for the "oraleval.server" setting. */
    public String address() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                final Socket s = socket.accept();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(s);
                    }
                }, "scoring-standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket closing = s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String session = UUID.randomUUID().toString();
            String text = null;
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            while (true) {
                byte[] head = new byte[12];
                in.readFully(head);
                if (head[0] == 'G' && head[1] == 'E' && head[2] == 'T') {
                    serveAudio(new String(head, StandardCharsets.US_ASCII) + readLine(in), out);
                    return;
                }
                byte[] rest = new byte[ByteBuffer.wrap(head, 8, 4).getInt()];
                in.readFully(rest);
                ByteBuffer b = ByteBuffer.wrap(rest);
                int count = b.getInt();
                int[] codes = new int[count], lengths = new int[count];
                for (int i = 0; i < count; i++) {
                    codes[i] = b.order(ByteOrder.LITTLE_ENDIAN).getInt();
                    lengths[i] = b.order(ByteOrder.BIG_ENDIAN).getInt();
                }
                Map<Integer, String> attrs = new LinkedHashMap<>();
                for (int i = 0; i < count; i++) {
                    byte[] v = new byte[lengths[i]];
                    b.get(v);
                    attrs.put(codes[i], new String(v, StandardCharsets.UTF_8));
                }
                int cmd = head[4] & 0xff;
                if (cmd == START) {
                    text = attrs.get(TEXT);
                    String url = "http://" + address() + "/audio/" + session + ".wav";
                    reply(out, 0, attribute(AUDIO_URL, url));
                } else if (cmd == VOICE) {
                    while (b.remaining() > 2 + 2) {
                        int n = (b.get() & 0xff) | (b.get() & 0xff) << 8;
                        byte[] frame = new byte[Math.min(n, b.remaining() - 2)];
                        b.get(frame);
                        pcm.write(frame, 0, frame.length);
                    }
                } else if (cmd == STOP || cmd == STOP_ASYNC) {
                    audio.put(session, pcm.toByteArray());
                    reply(out, 0, result(text, pcm.toByteArray()));
                } else {
                    return;
                }
            }
        } catch (EOFException e) {
            // the SDK closed the connection
        } catch (IOException e) {
            // the connection broke
        }
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        if (text != null) {
            for (String w : text.split("[^A-Za-z0-9']+")) {
                if (w.length() > 0) words.add(w);
            }
        }
        return words;
    }

    /** The body of the STOP reply: no attribute, then the result JSON with the protocol's byte mapping. */
    private static byte[] result(String text, byte[] pcm) {
        int frames = pcm.length / FRAME_BYTES;
        boolean[] voiced = new boolean[frames];
        int first = -1, last = -1;
        for (int f = 0; f < frames; f++) {
            long sum = 0;
            for (int i = f * FRAME_BYTES; i < (f + 1) * FRAME_BYTES; i += 2) {
                int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
                sum += (long) sample * sample;
            }
            voiced[f] = Math.sqrt(sum / (FRAME_BYTES / 2.0)) >= VOICED_RMS;
            if (voiced[f]) {
                if (first < 0) first = f;
                last = f;
            }
        }
        List<String> words = words(text);
        int n = Math.max(1, words.size());
        int span = first < 0 ? 0 : last - first + 1, voicedInSpan = 0, heard = 0, sum = 0;
        List<Map<String, Object>> wordList = new ArrayList<>();
        for (int w = 0; w < words.size(); w++) {
            int score = 0, from = 0, to = 0;
            if (span > 0) {
                from = first + span * w / n;
                to = Math.max(from + 1, first + span * (w + 1) / n);
                int v = 0;
                for (int f = from; f < to; f++) if (voiced[f]) v++;
                score = Math.round(100f * v / (to - from));
            }
            if (score > 0) heard++;
            sum += score;
            Map<String, Object> word = new LinkedHashMap<>();
            word.put("text", words.get(w));
            word.put("type", 2);
            word.put("begin", from * FRAME_SECONDS);
            word.put("end", to * FRAME_SECONDS);
            word.put("score", score);
            wordList.add(word);
        }
        for (int f = Math.max(first, 0); f <= last; f++) if (voiced[f]) voicedInSpan++;
        int pronunciation = Math.round((float) sum / n);
        int fluency = span == 0 ? 0 : Math.round(100f * voicedInSpan / span);
        int integrity = Math.round(100f * heard / n);
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("sample", text);
        line.put("usertext", text);
        line.put("begin", span == 0 ? 0 : first * FRAME_SECONDS);
        line.put("end", span == 0 ? 0 : (last + 1) * FRAME_SECONDS);
        line.put("score", Math.round((pronunciation + fluency + integrity) / 3f));
        line.put("fluency", fluency);
        line.put("integrity", integrity);
        line.put("pronunciation", pronunciation);
        line.put("words", wordList);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("version", "standin-1");
        json.put("lines", java.util.Collections.singletonList(line));
        byte[] t = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < t.length; i++) {
            if (t[i] != 0 && t[i] != 1) t[i] ^= 0x01;
        }
        return ByteBuffer.allocate(4 + t.length).putInt(0).put(t).array();
    }

    /** A body with one attribute, its value XOR 0x40. */
    private static byte[] attribute(int code, String value) {
        byte[] v = value.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(12 + v.length).putInt(1);
        b.order(ByteOrder.LITTLE_ENDIAN).putInt(code);
        b.order(ByteOrder.BIG_ENDIAN).putInt(v.length);
        for (byte x : v) b.put((byte) (x ^ 0x40));
        return b.array();
    }

    private static void reply(OutputStream out, int code, byte[] body) throws IOException {
        out.write(ByteBuffer.allocate(8 + body.length).putInt(code).putInt(body.length).put(body).array());
        out.flush();
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) line.append((char) c);
        return line.toString();
    }

    private void serveAudio(String requestLine, OutputStream out) throws IOException {
        String path = requestLine.split(" ")[1];
        byte[] pcm = audio.get(path.replaceAll("^/audio/|\\.wav$", ""));
        if (pcm == null) {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: " + wav.capacity() + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(wav.array());
        out.flush();
    }
}

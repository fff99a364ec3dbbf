package com.solrovia.playfi.sdk.player;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stand-in for MediaRecorderGst, the JNI front of the native gstreamer audio engine that the
 * player libraries (MediaLibraries) load. It plays nothing aloud. It opens the track's URL (http,
 * https, file or a plain path), works out format, rate, channels, depth and length from the
 * stream (a WAV header, an MP3 frame header after any ID3 tag, with the length from the content
 * length), and hands the audio on in the
 * chunks the player asks for: each chunk is read from the stream, written to the output host when
 * one accepts a connection, and reported through the stream-success listener; the end of the data
 * is reported through the completion listener. A stream that cannot be opened is reported through
 * the error listener. An MP3's ID3 title and artist go to the tags listener; a radio stream's
 * Icecast titles (StreamTitle, asked for with Icy-MetaData) go to the Icecast tags listener.
 */
public class MediaRecorderGst {

    public interface OnErrorListener {
        boolean onError(int speakerId, MediaRecorderGst recorder, int what, int extra, String error);
    }

    public interface OnStreamSuccessListener {
        void onStreamSuccess(int speakerId, MediaRecorderGst recorder, int bytesSent);
    }

    public interface OnCompletionListener {
        void onCompletion(int speakerId, MediaRecorderGst recorder);
    }

    public interface OnGotTagsListener {
        void onGotTags(int speakerId, String tagString, String tagInt);
    }

    public interface OnGotIcecastTagsListener {
        void onGotIcecastTags(int speakerId, String text, String songspot, String taid, String tpid, String cartCutId);
    }

    public interface OnPreparedListener {
        void onPrepared(int speakerId, MediaRecorderGst recorder);
    }

    // Codes of the engine's check and error results (PlaybackConstants.InputFormat / MediaError)
    private static final int FORMAT_UNKNOWN = 0;
    private static final int FORMAT_MP3 = 10001;
    private static final int FORMAT_FLAC = 10002;
    private static final int FORMAT_WAV = 10004;
    private static final int FORMAT_CHECKTYPE_TIMEOUT = 10098;
    private static final int ERROR_OUTPUT_FILE_OR_HOST = 6;

    private final int speakerId;
    private OnErrorListener errorListener;
    private OnStreamSuccessListener streamSuccessListener;
    private OnCompletionListener completionListener;
    private OnPreparedListener preparedListener;
    private OnGotTagsListener tagsListener;
    private OnGotIcecastTagsListener icecastTagsListener;
    private long contentLength = -1;

    private String url;
    private String outputHost;
    private int format = FORMAT_UNKNOWN;
    private int sampleRate;
    private int channels;
    private int depth;
    private int byteRate;
    private long headerLength;
    private long dataLength = -1;
    private long streamedBytes;
    private boolean muted;
    private InputStream input;
    private Socket output;

    public MediaRecorderGst(int speakerId, String nativeLibDir) {
        this.speakerId = speakerId;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnStreamSuccessListener(OnStreamSuccessListener listener) {
        streamSuccessListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnGotTagsListener(OnGotTagsListener listener) {
        tagsListener = listener;
    }

    public void setOnGotIcecastTagsListener(OnGotIcecastTagsListener listener) {
        icecastTagsListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    /** Opens the url and returns its format code; an unreachable url gives the check-type timeout. */
    public synchronized int checkType(int id, String url) {
        this.url = url;
        try {
            probe();
        } catch (IOException e) {
            format = FORMAT_CHECKTYPE_TIMEOUT;
        }
        return format;
    }

    public synchronized int getSampleRate(int id) {
        return sampleRate;
    }

    public synchronized int getChannels(int id) {
        return channels;
    }

    public synchronized int getDepth(int id) {
        return depth;
    }

    public synchronized int getBitrate(int id) {
        return byteRate * 8;
    }

    /** Length of the track in milliseconds, 0 when unknown. */
    public synchronized int getDuration(int id) {
        if (byteRate <= 0 || dataLength < 0) {
            return 0;
        }
        return (int) (dataLength * 1000L / byteRate);
    }

    public synchronized void setPCMInfo(int id, int rate, int bitDepth, int channelCount, int bufferFrames,
                                        boolean signed, boolean bigEndian) {
        sampleRate = rate;
        depth = bitDepth;
        channels = channelCount;
        byteRate = rate * bitDepth / 8 * Math.max(1, channelCount);
    }

    public synchronized void setOutputHost(int id, String url, String host, int inputFormat, int fileEncodingParam,
                                           int outputRate, int encoder, int frameSize, int jitterMs, int bufferSize,
                                           int gain, int delay, boolean icecast, int rate) {
        this.url = url;
        this.outputHost = host;
    }

    public synchronized void setRepeat(boolean mute) {
        muted = mute;
    }

    /** Stops the current stream; the position goes back to the start. */
    public synchronized void reset(int id) {
        closeStreams();
        streamedBytes = 0;
    }

    /** Opens the stream on a worker thread and reports prepared, or the error. */
    public void prepare(final int id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (MediaRecorderGst.this) {
                        if (format == FORMAT_UNKNOWN || byteRate <= 0) {
                            probe();
                        }
                        openAt(0);
                    }
                } catch (IOException e) {
                    if (errorListener != null) {
                        errorListener.onError(speakerId, MediaRecorderGst.this, ERROR_OUTPUT_FILE_OR_HOST, 0, String.valueOf(e));
                    }
                    return;
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared(speakerId, MediaRecorderGst.this);
                }
            }
        }).start();
    }

    /**
     * Sends the next chunk: chunkSize bytes, or one second of audio when no size is given. The end
     * of the data is reported through the completion listener.
     */
    public void streamData(int id, int chunkSize) {
        int sent;
        boolean finished;
        synchronized (this) {
            if (input == null) {
                return;
            }
            int size = chunkSize > 0 ? chunkSize : Math.max(byteRate, 1);
            if (dataLength >= 0) {
                size = (int) Math.min(size, dataLength - streamedBytes);
            }
            byte[] chunk = new byte[Math.max(size, 0)];
            sent = 0;
            try {
                while (sent < chunk.length) {
                    int n = input.read(chunk, sent, chunk.length - sent);
                    if (n < 0) {
                        break;
                    }
                    sent += n;
                }
            } catch (IOException e) {
                sent = 0;
            }
            if (sent > 0) {
                if (muted) {
                    java.util.Arrays.fill(chunk, 0, sent, (byte) 0);
                }
                writeOut(chunk, sent);
            }
            streamedBytes += sent;
            finished = sent < chunk.length || (dataLength >= 0 && streamedBytes >= dataLength);
        }
        if (sent > 0 && streamSuccessListener != null) {
            streamSuccessListener.onStreamSuccess(speakerId, this, sent);
        }
        if (finished && completionListener != null) {
            completionListener.onCompletion(speakerId, this);
        }
    }

    /** Moves the stream to the given time in milliseconds. */
    public synchronized void seekTo(int id, int milliseconds) {
        try {
            openAt((long) milliseconds * byteRate / 1000L);
        } catch (IOException e) {
            closeStreams();
        }
    }

    public synchronized void setOffset(long milliseconds, int id) {
        seekTo(id, (int) milliseconds);
    }

    /** Time of the data sent so far, in milliseconds. */
    public synchronized long getCurrentChunkTimeGst(int id) {
        return byteRate > 0 ? streamedBytes * 1000L / byteRate : 0L;
    }

    public synchronized boolean switchToNewTrack(String newUrl, int id) {
        closeStreams();
        streamedBytes = 0;
        url = newUrl;
        try {
            probe();
            openAt(0);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private InputStream open() throws IOException {
        if (url == null) {
            throw new IOException("no url");
        }
        if (url.startsWith("/")) {
            contentLength = new File(url).length();
            return new FileInputStream(new File(url));
        }
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("Icy-MetaData", "1");
        if (connection instanceof HttpURLConnection) {
            int code = ((HttpURLConnection) connection).getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
        }
        contentLength = connection.getContentLengthLong();
        int metaInterval = connection.getHeaderFieldInt("icy-metaint", 0);
        InputStream in = connection.getInputStream();
        return metaInterval > 0 ? new IcyStream(in, metaInterval) : in;
    }

    /** The audio of an Icecast stream without its metadata blocks, whose StreamTitle it hands on. */
    private final class IcyStream extends java.io.FilterInputStream {
        private final int interval;
        private int untilMeta;
        private String lastTitle;

        IcyStream(InputStream in, int interval) {
            super(in);
            this.interval = interval;
            untilMeta = interval;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (untilMeta == 0) {
                readMeta();
            }
            int n = in.read(b, off, Math.min(len, untilMeta));
            if (n > 0) {
                untilMeta -= n;
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = 0;
            byte[] buffer = new byte[4096];
            while (skipped < n) {
                int r = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
                if (r < 0) {
                    break;
                }
                skipped += r;
            }
            return skipped;
        }

        private void readMeta() throws IOException {
            int length = in.read() * 16;
            byte[] meta = new byte[Math.max(length, 0)];
            int got = 0;
            while (got < meta.length) {
                int r = in.read(meta, got, meta.length - got);
                if (r < 0) {
                    break;
                }
                got += r;
            }
            untilMeta = interval;
            String text = new String(meta, 0, got, java.nio.charset.StandardCharsets.UTF_8);
            String title = field(text, "StreamTitle='", "';");
            if (title != null && !title.equals(lastTitle) && icecastTagsListener != null) {
                lastTitle = title;
                // a title of key="value" pairs names the song and its ids; a plain one is the text
                String song = field(title, "text=\"", "\"");
                icecastTagsListener.onGotIcecastTags(speakerId, song != null ? song : title, field(title, "song_spot=\"", "\""),
                        field(title, "TAID=\"", "\""), field(title, "TPID=\"", "\""), field(title, "cartcutId=\"", "\""));
            }
        }
    }

    private static String field(String text, String start, String end) {
        int from = text.indexOf(start);
        if (from < 0) {
            return null;
        }
        from += start.length();
        int to = text.indexOf(end, from);
        return to < 0 ? text.substring(from) : text.substring(from, to);
    }

    /** Reads the stream's head and works out format, rate, channels, depth and data length. */
    private void probe() throws IOException {
        InputStream in = open();
        try {
            byte[] head = new byte[4096];
            int n = 0;
            while (n < head.length) {
                int r = in.read(head, n, head.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            if (n >= 12 && tag(head, 0, "RIFF") && tag(head, 8, "WAVE")) {
                parseWav(head, n);
            } else if (n >= 4 && tag(head, 0, "fLaC")) {
                format = FORMAT_FLAC;
                sampleRate = 44100;
                channels = 2;
                depth = 16;
                byteRate = 44100 * 4;
                headerLength = 0;
                dataLength = -1;
            } else if (n >= 3 && (tag(head, 0, "ID3") || ((head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0))) {
                parseMp3(head, n);
            } else {
                format = FORMAT_UNKNOWN;
            }
        } finally {
            in.close();
        }
    }

    private static final int[] MP3_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] MP3_BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
    private static final int[] MP3_RATES = {44100, 48000, 32000, 0};

    /**
     * An MP3 (layer III): the ID3v2 tag's size, title and artist, then the first frame header's
     * bitrate, sample rate and channels; the length follows from the content length and bitrate.
     */
    private void parseMp3(byte[] head, int n) {
        int pos = 0;
        String title = null;
        String artist = null;
        if (n >= 10 && tag(head, 0, "ID3")) {
            int size = (head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f);
            int frame = 10;
            while (frame + 10 <= Math.min(n, 10 + size) && head[frame] != 0) {
                int frameSize = head[3] >= 4
                        ? (head[frame + 4] & 0x7f) << 21 | (head[frame + 5] & 0x7f) << 14 | (head[frame + 6] & 0x7f) << 7 | (head[frame + 7] & 0x7f)
                        : (head[frame + 4] & 0xff) << 24 | (head[frame + 5] & 0xff) << 16 | (head[frame + 6] & 0xff) << 8 | (head[frame + 7] & 0xff);
                if (frameSize <= 0 || frame + 10 + frameSize > n) {
                    break;
                }
                if (tag(head, frame, "TIT2")) {
                    title = id3Text(head, frame + 10, frameSize);
                } else if (tag(head, frame, "TPE1")) {
                    artist = id3Text(head, frame + 10, frameSize);
                }
                frame += 10 + frameSize;
            }
            pos = 10 + size;
        }
        while (pos + 4 <= n && !((head[pos] & 0xff) == 0xff && (head[pos + 1] & 0xe0) == 0xe0)) {
            pos++;
        }
        format = FORMAT_MP3;
        depth = 16;
        headerLength = 0;
        if (pos + 4 <= n) {
            boolean mpeg1 = (head[pos + 1] & 0x08) != 0;
            int bitrate = (mpeg1 ? MP3_BITRATES : MP3_BITRATES_V2)[(head[pos + 2] & 0xf0) >> 4];
            sampleRate = MP3_RATES[(head[pos + 2] & 0x0c) >> 2] / (mpeg1 ? 1 : 2);
            channels = (head[pos + 3] & 0xc0) == 0xc0 ? 1 : 2;
            byteRate = bitrate * 1000 / 8;
        }
        dataLength = contentLength >= 0 ? contentLength : -1;
        if (byteRate <= 0) {
            byteRate = 128000 / 8;
        }
        if ((title != null || artist != null) && tagsListener != null) {
            tagsListener.onGotTags(speakerId, "title", title);
            tagsListener.onGotTags(speakerId, "artist", artist);
        }
    }

    /** An ID3v2 text frame's text: encoding byte 0 (ISO-8859-1), 3 (UTF-8) or 1/2 (UTF-16). */
    private static String id3Text(byte[] b, int off, int size) {
        java.nio.charset.Charset charset;
        switch (b[off]) {
            case 1: charset = java.nio.charset.StandardCharsets.UTF_16; break;
            case 2: charset = java.nio.charset.StandardCharsets.UTF_16BE; break;
            case 3: charset = java.nio.charset.StandardCharsets.UTF_8; break;
            default: charset = java.nio.charset.StandardCharsets.ISO_8859_1; break;
        }
        return new String(b, off + 1, size - 1, charset).replace("\u0000", "").trim();
    }

    private void parseWav(byte[] head, int n) {
        int pos = 12;
        while (pos + 8 <= n) {
            int size = le32(head, pos + 4);
            if (tag(head, pos, "fmt ") && pos + 24 <= n) {
                channels = le16(head, pos + 10);
                sampleRate = le32(head, pos + 12);
                byteRate = le32(head, pos + 16);
                depth = le16(head, pos + 22);
            } else if (tag(head, pos, "data")) {
                headerLength = pos + 8;
                dataLength = size & 0xffffffffL;
                format = FORMAT_WAV;
                return;
            }
            pos += 8 + size + (size & 1);
        }
        format = FORMAT_UNKNOWN;
    }

    private void openAt(long dataOffset) throws IOException {
        closeStreams();
        input = open();
        long skip = headerLength + dataOffset;
        while (skip > 0) {
            long s = input.skip(skip);
            if (s <= 0) {
                break;
            }
            skip -= s;
        }
        streamedBytes = dataOffset;
    }

    private void writeOut(byte[] chunk, int length) {
        if (outputHost == null) {
            return;
        }
        try {
            if (output == null) {
                int colon = outputHost.lastIndexOf(':');
                output = new Socket();
                output.connect(new InetSocketAddress(outputHost.substring(0, colon),
                        Integer.parseInt(outputHost.substring(colon + 1))), 1000);
            }
            OutputStream out = output.getOutputStream();
            out.write(chunk, 0, length);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // No receiver on the output host: the chunk is counted as sent all the same
            outputHost = null;
            output = null;
        }
    }

    private void closeStreams() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException ignored) {
        }
        input = null;
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException ignored) {
        }
        output = null;
    }

    private static boolean tag(byte[] b, int off, String tag) {
        for (int i = 0; i < tag.length(); i++) {
            if (b[off + i] != (byte) tag.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
    }

    private static int le32(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }
}

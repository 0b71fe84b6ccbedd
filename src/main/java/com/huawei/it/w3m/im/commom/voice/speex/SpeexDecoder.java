/*
 * Plays and measures Ogg Speex voice clips. decode opens the file and parses the Speex header from
 * the first Ogg packet. It skips the comment packet, then passes each later packet through the
 * jspeex decoder and writes the 16-bit PCM to a streaming AudioTrack set up from the header's rate
 * and channel count. stop, called from another thread while decode blocks, sets a flag that the
 * loop checks before each packet, and it empties the track. getSeconds reads the same stream only
 * to find the granule position of its last page.
 */
package com.huawei.it.w3m.im.commom.voice.speex;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.huawei.w3.mobile.core.utility.LogTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;

/**
 * Plays an Ogg Speex file (as SpeexEncoder writes it) with the jspeex codec through an AudioTrack.
 * decode blocks until the clip has played or stop is called; the completion listener is told only
 * when the clip played to its end.
 */
public class SpeexDecoder {
    private static final String TAG = "SpeexDecoder";

    public interface OnCompletionListener {
        void onCompletion();
    }

    private final File file;

    private OnCompletionListener onCompletionListener;

    /**
     * True from the start of decode until its finally block, so it is already false when the
     * completion listener runs.
     */
    private volatile boolean playing = false;

    /**
     * Reset at the start of each decode. Once it is set, the loop ends before its next packet and
     * the clip does not count as completed.
     */
    private volatile boolean stopped = false;

    /**
     * Set only while decode runs. stop reads it to cut playback short, and decode's finally clears
     * it.
     */
    private AudioTrack track;

    /**
     * A decoder for getSeconds only.
     */
    public SpeexDecoder() {
        file = null;
    }

    public SpeexDecoder(String fileName) throws FileNotFoundException {
        file = new File(fileName);
        if (!file.isFile()) {
            throw new FileNotFoundException(fileName);
        }
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        stopped = true;
        // A local copy, because decode's finally may set the field to null between the check and
        // the calls.
        AudioTrack t = track;
        if (t != null) {
            try {
                // Pausing and flushing discard the audio queued in the track, so the sound ends at
                // once instead of after the buffered part.
                t.pause();
                t.flush();
            } catch (IllegalStateException e) {
                LogTools.e(TAG, e);
            }
        }
    }

    /**
     * Decodes and plays the whole file on the calling thread.
     */
    public void decode() throws IOException {
        // The no-argument constructor leaves file null; such a decoder plays nothing and never
        // calls the listener.
        if (file == null) {
            return;
        }
        stopped = false;
        playing = true;
        boolean completed = false;
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            OggPacketReader reader = new OggPacketReader(in);
            SpeexHeader header = SpeexHeader.parse(reader.nextPacket());
            reader.nextPacket(); // comment packet
            org.xiph.speex.SpeexDecoder decoder = new org.xiph.speex.SpeexDecoder();
            decoder.init(header.mode, header.sampleRate, header.channels, true);
            int channelConfig = header.channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            int minBuffer = AudioTrack.getMinBufferSize(header.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is at least 4096 bytes even where the platform minimum is smaller.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, header.sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 4096), AudioTrack.MODE_STREAM);
            track.play();
            // Sized as channels × 2 bytes × 640 samples × framesPerPacket; for mono with one frame
            // per packet that is 1280 bytes.
            byte[] pcm = new byte[header.channels * 2 * 640 * Math.max(1, header.framesPerPacket)];
            byte[] packet;
            while (!stopped && (packet = reader.nextPacket()) != null) {
                // This call loads the packet and decodes its first frame; each processData(false)
                // call decodes one more frame from the same packet.
                decoder.processData(packet, 0, packet.length);
                for (int i = 1; i < header.framesPerPacket; i++) {
                    decoder.processData(false);
                }
                int size = decoder.getProcessedData(pcm, 0);
                if (size > 0) {
                    track.write(pcm, 0, size);
                }
            }
            // A stop that arrives while the last packet is decoding still counts, so completion
            // means the packets ran out without a stop.
            completed = !stopped;
        } finally {
            in.close();
            AudioTrack t = track;
            track = null;
            if (t != null) {
                try {
                    if (completed) {
                        t.stop(); // plays out what is buffered
                    }
                    t.release();
                } catch (IllegalStateException e) {
                    LogTools.e(TAG, e);
                }
            }
            playing = false;
        }
        // Runs after the finally block, so onCompletion sees the stream closed, the track released
        // and isPlaying false; an exception in the loop skips it.
        if (completed && onCompletionListener != null) {
            onCompletionListener.onCompletion();
        }
    }

    /**
     * The length of the clip in whole seconds (rounded, at least 1 for a clip with sound); 0 when
     * the file is missing or not Ogg Speex.
     */
    public int getSeconds(String fileName) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(fileName));
            OggPacketReader reader = new OggPacketReader(in);
            // An empty file gives a null first packet, which parse rejects with
            // StreamCorruptedException; the IOException catch turns that, like any non-Speex file,
            // into 0.
            SpeexHeader header = SpeexHeader.parse(reader.nextPacket());
            while (reader.nextPacket() != null) {
                // read to the last page for its granule position
            }
            long samples = reader.lastGranule;
            if (samples <= 0 || header.sampleRate <= 0) {
                return 0;
            }
            // At 8000 Hz, 80000 samples give 10; 12000 gives 1.5, which rounds to 2; 3000 gives
            // 0.375, which rounds to 0 and is lifted to 1.
            return (int) Math.max(1, Math.round(samples / (double) header.sampleRate));
        } catch (IOException e) {
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogTools.e(TAG, e);
                }
            }
        }
    }

    /**
     * The fields of the Speex header packet that decoding needs.
     */
    private static class SpeexHeader {
        int sampleRate;
        int mode;
        int channels;
        int framesPerPacket;

        static SpeexHeader parse(byte[] p) throws StreamCorruptedException {
            // 68 bytes cover the last field read, the four bytes at offset 64.
            if (p == null || p.length < 68 || !new String(p, 0, 8).equals("Speex   ")) {
                throw new StreamCorruptedException("not an Ogg Speex stream");
            }
            SpeexHeader h = new SpeexHeader();
            h.sampleRate = readInt(p, 36);
            h.mode = readInt(p, 40);
            h.channels = readInt(p, 48);
            // A count of 0 or less is taken as 1, so decode's PCM buffer always has room for at
            // least one frame.
            h.framesPerPacket = Math.max(1, readInt(p, 64));
            return h;
        }

        /**
         * Little-endian 32-bit: the bytes 40 1F 00 00 give 8000.
         */
        private static int readInt(byte[] b, int off) {
            return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
        }
    }

    /**
     * Reads the packets of a single logical Ogg stream, page by page.
     */
    private static class OggPacketReader {
        private final DataInputStream in;

        /**
         * Reset only when a packet starts, so a packet whose segments run across a page boundary
         * is joined whole.
         */
        private final ByteArrayOutputStream current = new ByteArrayOutputStream();

        /**
         * Together with segment: the current page's segment sizes and the next one to read. Both
         * start empty, so the first nextPacket reads a page.
         */
        private int[] lacing = new int[0];

        private int segment = 0;

        private byte[] pageData;

        private int pageOffset;

        /**
         * The granule position of the latest page that had a positive one; getSeconds reads it
         * after the last packet.
         */
        long lastGranule;

        OggPacketReader(InputStream in) {
            this.in = new DataInputStream(in);
        }

        /**
         * The next whole packet, or null at the end of the stream.
         */
        byte[] nextPacket() throws IOException {
            current.reset();
            while (true) {
                if (segment >= lacing.length) {
                    if (!readPage()) {
                        return null;
                    }
                    continue;
                }
                int len = lacing[segment++];
                current.write(pageData, pageOffset, len);
                pageOffset += len;
                // A 255-byte segment means the packet goes on, and any shorter one, even 0, ends
                // it: a 300-byte packet is laced 255, 45.
                if (len < 255) {
                    return current.toByteArray();
                }
            }
        }

        private boolean readPage() throws IOException {
            byte[] head = new byte[27];
            try {
                in.readFully(head);
            } catch (EOFException e) {
                return false;
            }
            if (head[0] != 'O' || head[1] != 'g' || head[2] != 'g' || head[3] != 'S') {
                throw new StreamCorruptedException("bad Ogg page");
            }
            // Bytes 6 to 13 hold the granule little-endian; the loop starts at byte 13 and shifts
            // each earlier byte in beneath it.
            long granule = 0;
            for (int i = 7; i >= 0; i--) {
                granule = (granule << 8) | (head[6 + i] & 0xff);
            }
            // A page that ends no packet carries -1, which is negative as a long and leaves
            // lastGranule unchanged.
            if (granule > 0) {
                lastGranule = granule;
            }
            // Byte 26 is the number of lacing values (0 to 255), and the page body is as long as
            // their sum.
            int segments = head[26] & 0xff;
            byte[] table = new byte[segments];
            in.readFully(table);
            lacing = new int[segments];
            int total = 0;
            for (int i = 0; i < segments; i++) {
                lacing[i] = table[i] & 0xff;
                total += lacing[i];
            }
            pageData = new byte[total];
            in.readFully(pageData);
            pageOffset = 0;
            segment = 0;
            return true;
        }
    }
}

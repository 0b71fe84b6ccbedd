package com.huawei.it.w3m.im.commom.voice.speex;

import com.huawei.w3.mobile.core.utility.LogTools;

import org.xiph.speex.OggSpeexWriter;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Encodes 8 kHz mono 16-bit PCM frames to an Ogg Speex file (narrowband, one 160-sample frame per
 * packet) with the jspeex codec, on its own thread. Frames come in through putData; after
 * setRecording(false) the frames still queued are written and the file is closed. A new encoder
 * counts as recording until then, and setRecording(false) waits (at most 10 s) until the file is
 * complete.
 */
public class SpeexEncoder implements Runnable {
    private static final String TAG = "SpeexEncoder";

    /**
     * Narrowband mode (8 kHz).
     */
    private static final int MODE = 0;

    private static final int SAMPLE_RATE = 8000;

    private static final int CHANNELS = 1;

    private static final int QUALITY = 8;

    private static final long FINISH_TIMEOUT_MS = 10000;

    private final String fileName;

    private final LinkedBlockingQueue<short[]> frames = new LinkedBlockingQueue<short[]>();

    private final Object finishLock = new Object();

    private volatile boolean recording = true;

    private boolean finished = false;

    public SpeexEncoder(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Queues the first len samples of one frame (a copy is kept).
     */
    public void putData(short[] data, int len) {
        short[] frame = new short[len];
        System.arraycopy(data, 0, frame, 0, len);
        frames.offer(frame);
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
        if (!recording) {
            synchronized (finishLock) {
                long end = System.currentTimeMillis() + FINISH_TIMEOUT_MS;
                while (!finished) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    try {
                        finishLock.wait(left);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        org.xiph.speex.SpeexEncoder encoder = new org.xiph.speex.SpeexEncoder();
        encoder.init(MODE, QUALITY, SAMPLE_RATE, CHANNELS);
        int frameSize = encoder.getFrameSize();
        OggSpeexWriter writer = new OggSpeexWriter(MODE, SAMPLE_RATE, CHANNELS, 1, false);
        byte[] packet = new byte[2048];
        short[] pending = new short[frameSize];
        int pendingLen = 0;
        try {
            writer.open(fileName);
            writer.writeHeader("Encoded with: jspeex " + org.xiph.speex.SpeexEncoder.VERSION);
            while (recording || !frames.isEmpty()) {
                short[] frame = frames.poll(100, TimeUnit.MILLISECONDS);
                if (frame == null) {
                    continue;
                }
                // Frames are regrouped into the codec's frame size (160 samples).
                int offset = 0;
                while (offset < frame.length) {
                    int n = Math.min(frameSize - pendingLen, frame.length - offset);
                    System.arraycopy(frame, offset, pending, pendingLen, n);
                    pendingLen += n;
                    offset += n;
                    if (pendingLen == frameSize) {
                        encoder.processData(pending, 0, frameSize);
                        int size = encoder.getProcessedData(packet, 0);
                        writer.writePacket(packet, 0, size);
                        pendingLen = 0;
                    }
                }
            }
        } catch (IOException e) {
            LogTools.e(TAG, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            try {
                writer.close();
            } catch (Exception e) {
                LogTools.e(TAG, e);
            }
            synchronized (finishLock) {
                finished = true;
                finishLock.notifyAll();
            }
        }
    }
}

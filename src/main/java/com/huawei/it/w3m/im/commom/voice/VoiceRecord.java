package com.huawei.it.w3m.im.commom.voice;

import com.huawei.w3.mobile.core.utility.LogTools;

import java.io.File;

/**
 * One take of the hold-to-talk button, run on its own thread: it drives the recorder of the voice
 * type (Common.getVoiceType: SpeexRecorder, or AmrRecorder) into a new file in the voice directory
 * while isRecording holds, reports the volume and, in the last 10 seconds of the 60 allowed, the
 * seconds left. A take shorter than one second is dropped (showTooShort); a recorder that delivers
 * no sound means no permission (showNoPermission). Otherwise finishRecording gets the file. A take
 * whose thread is interrupted (a newer take started) is dropped silently. All callbacks come from the
 * recording thread.
 */
public class VoiceRecord implements Runnable {
    private static final String TAG = "VoiceRecord";

    private static final long MAX_LENGTH_MS = 60 * 1000L;

    private static final int COUNTDOWN_SECONDS = 10;

    private static final long MIN_LENGTH_MS = 1000L;

    private static final long VOLUME_INTERVAL_MS = 100L;

    /**
     * How long a hint (too short, no permission) stays before the popup closes.
     */
    private static final long HINT_MS = 1000L;

    /**
     * The recording thread may start before the flag is raised; it waits this long for it.
     */
    private static final long START_WAIT_MS = 300L;

    public interface RecordListener {
        void startRecording();

        void changeVolume(int level);

        void changeCountDown(int num);

        void showTooShort();

        void finishRecording(String path);

        void showNoPermission();

        void closePopWindow();
    }

    private volatile boolean recording = false;

    private RecordListener recordListener;

    public void setRecordListener(RecordListener listener) {
        recordListener = listener;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isRecording() {
        return recording;
    }

    @Override
    public void run() {
        RecordListener listener = recordListener;
        String dir = Common.getVoiceDir();
        if (listener == null || dir == null) {
            return;
        }
        try {
            long waitEnd = System.currentTimeMillis() + START_WAIT_MS;
            while (!recording && System.currentTimeMillis() < waitEnd) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            return;
        }
        String path = dir + System.currentTimeMillis() + "." + Common.getFileExt();
        IRecorder recorder = Common.getVoiceType() == Common.VoiceType.AMR ? new AmrRecorder() : new SpeexRecorder();

        long start = System.currentTimeMillis();
        long end = start;
        boolean noPermission = false;
        try {
            recorder.prepare(path);
            recorder.start();
            listener.startRecording();
            long lastVolume = 0;
            int lastCountDown = -1;
            boolean heard = false;
            while (recording && !Thread.currentThread().isInterrupted()) {
                int read = recorder.encode();
                if (read < 0) {
                    // the microphone gives nothing: recording is not allowed or not possible
                    noPermission = !heard;
                    break;
                }
                if (read == 0) {
                    Thread.sleep(20);
                } else {
                    heard = true;
                }
                long now = System.currentTimeMillis();
                long elapsed = now - start;
                if (now - lastVolume >= VOLUME_INTERVAL_MS) {
                    lastVolume = now;
                    listener.changeVolume(Math.max(0, Math.min(11, recorder.getVolume())));
                }
                long left = MAX_LENGTH_MS - elapsed;
                if (left <= 0) {
                    recording = false;
                    break;
                }
                int secondsLeft = (int) ((left + 999) / 1000);
                if (secondsLeft <= COUNTDOWN_SECONDS && secondsLeft != lastCountDown) {
                    lastCountDown = secondsLeft;
                    listener.changeCountDown(secondsLeft);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            LogTools.e(TAG, e);
            noPermission = true;
        } finally {
            end = System.currentTimeMillis();
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                LogTools.e(TAG, e);
            }
        }
        long length = end - start;

        if (Thread.currentThread().isInterrupted()) {
            // a newer take replaced this one: its file is dropped without a word
            new File(path).delete();
        } else if (noPermission) {
            new File(path).delete();
            listener.showNoPermission();
            pause(HINT_MS);
            listener.closePopWindow();
        } else if (length < MIN_LENGTH_MS) {
            new File(path).delete();
            listener.showTooShort();
            pause(HINT_MS);
            listener.closePopWindow();
        } else {
            listener.finishRecording(new File(path).exists() ? path : null);
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

package com.huawei.it.w3m.im;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The device's microphone under Robolectric: it hears a steady tone and gives its samples at the pace of real
 * time (8 kHz), as a microphone does; or, taken away, it gives nothing but an error (no permission to record).
 */
public final class Microphone {

    private Microphone() {
    }

    public static void hearTone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / 8000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 8000.0));
                }
                return size;
            }
        });
    }

    public static void deny() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return android.media.AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
    }
}

/*
 * Records 8 kHz mono 16-bit PCM with AudioRecord and hands it to a SpeexEncoder running on its own
 * thread. prepare starts that thread, start opens the microphone, each encode call reads one frame
 * and passes it on, and stop ends both. The caller must keep calling encode to pull audio.
 */
package com.huawei.it.w3m.im.commom.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.huawei.it.w3m.im.commom.voice.speex.SpeexEncoder;

public class SpeexRecorder implements IRecorder
{
    private static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;

    private static final int FREQUENCY = 8000;

    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;

    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * 160 samples at 8000 Hz make a 20 ms frame.
     */
    private static final int PACKAGE_SIZE = 160;

    private AudioRecord audioRecord;

    private SpeexEncoder encoder;

    private short[] tempBuffer;

    private int bufferRead;

    @Override
    public void prepare(String fileName)
    {
        encoder = new SpeexEncoder(fileName);
        Thread encodeThread = new Thread(encoder);
        encoder.setRecording(true);
        encodeThread.start();
    }

    @Override
    public void start()
    {
        bufferRead = 0;
        int bufferSize = AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL, AUDIO_ENCODING);

        tempBuffer = new short[PACKAGE_SIZE];

        audioRecord = new AudioRecord(AUDIO_SOURCE, FREQUENCY, CHANNEL, AUDIO_ENCODING, bufferSize);

        // If initialisation failed, recording is not started, and later reads return a negative
        // error code instead of samples.
        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
        {
            audioRecord.startRecording();
        }
    }

    @Override
    public int encode()
    {
        // A blocking read of up to one frame; only positive counts are forwarded, and the count
        // also drives getVolume.
        bufferRead = audioRecord.read(tempBuffer, 0, PACKAGE_SIZE);
        if (bufferRead > 0)
        {
            encoder.putData(tempBuffer, bufferRead);
        }
        return bufferRead;


    }

    @Override
    public void stop()
    {
        // The encoder is told to finish before the microphone stops; release runs whatever the
        // recorder's state.
        encoder.setRecording(false);
        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
        {
            audioRecord.stop();
        }
        audioRecord.release();
    }

    @Override
    public int getVolume()
    {
        if (bufferRead <= 0)
        {
            return 0;
        }
        double v = 0;
        // value * value is computed as an int and is at most 32768², so it cannot overflow.
        short[] temp = tempBuffer.clone();
        for(short value : temp){
            if (value != 0)
            {
                v += Math.log10(value * value);
            }
        }
        // Mean of log10(sample²) over the samples read, zero samples counting as 0. For example,
        // samples all at ±1000 give 6.
        return (int)(v / bufferRead);
    }


}

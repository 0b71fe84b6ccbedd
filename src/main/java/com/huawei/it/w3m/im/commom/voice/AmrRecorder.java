/*
 * Records microphone audio to an AMR narrowband file through MediaRecorder, which encodes
 * internally, so encode has no work to do. getVolume turns peak amplitude into a coarse level.
 */
package com.huawei.it.w3m.im.commom.voice;

import android.media.MediaRecorder;

import com.huawei.w3.mobile.core.utility.LogTools;

import java.io.IOException;

public class AmrRecorder implements IRecorder
{
    private MediaRecorder mediaRecorder;
    private int volumeLevel = 0;
    @Override
    public void prepare(String fileName)
    {
        // Configuration happens only when no recorder exists; stop releases the recorder and sets
        // it to null, so each recording after a stop is set up again with the new file name.
        if (mediaRecorder == null)
        {
            mediaRecorder = new MediaRecorder();
            // 这里选择默认透，一般为内置MIC
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // 设置输出格式
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            // 设置编码格式
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // 4750 bit/s, the lowest AMR-NB mode.
            mediaRecorder.setAudioEncodingBitRate(4750);
            // 设置录音文件
            mediaRecorder.setOutputFile(fileName);
        }
        // Failures here are only logged; a recorder that failed to prepare then throws in start,
        // where the exception is caught.
        try {
            // 准备开始录音
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            LogTools.e(e);
        } catch (IOException e) {
            LogTools.e(e);
        }

    }

    @Override
    public void start()
    {
        try {
            // 开始录音
            mediaRecorder.start();
            volumeLevel = 0 ;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int encode()
    {
        return 0;
    }

    @Override
    public void stop()
    {
        if (mediaRecorder != null)
        {
            try {
                // 结束录音
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                LogTools.e(e);
            } finally {
                // Release runs even when stop throws a RuntimeException, which MediaRecorder does
                // when no valid audio was received.
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
    }

    @Override
    public int getVolume()
    {
        int amp = 0;
        if (mediaRecorder != null)
        {
            amp = mediaRecorder.getMaxAmplitude();
        }
        LogTools.i("amp="+amp);
        // getMaxAmplitude gives the peak since the previous call, from 0 to 32767; dividing by
        // 1500 yields 0 to 21, so 4500 gives 3.
        volumeLevel = amp / 1500;

        return volumeLevel;
    }

}

/*
 * Recording contract implemented by AmrRecorder and SpeexRecorder.
 */
package com.huawei.it.w3m.im.commom.voice;

public interface IRecorder
{
    void prepare(String fileName);

    void start();

    int encode();

    void stop();

    int getVolume();

}

/*
 * Plays recorded voice messages and animates the chat bubble that shows them. getInstance builds a
 * Speex or AMR player once, by type. play stops any current playback, remembers the view, list
 * position and message, starts the bubble animation and then the format-specific playback; stop
 * resets the bubble and clears what was remembered. Completion or failure of playback calls stop,
 * so lastPosition returns to -1 when nothing plays.
 */
package com.huawei.it.w3m.im.commom.voice;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.entity.MsgEntity;
import com.huawei.it.w3m.im.commom.voice.speex.SpeexDecoder;

import java.io.File;

public abstract class VoicePlay {
    private static volatile VoicePlay instance;

    protected TextView lastView;
    private MsgEntity lastMsg;
    protected int lastPosition = -1;

    /**
     * The type matters only on the first call; later calls return the existing player whatever
     * type they pass, and a first call with RAW leaves the instance null.
     */
    public static VoicePlay getInstance(Common.VoiceType type) {
        if (instance == null) {
            synchronized (VoicePlay.class) {
                if (instance == null) {
                    if (type == Common.VoiceType.AMR) {
                        instance = new AmrPlay();
                    } else if (type == Common.VoiceType.SPEEX) {
                        instance = new SpeexPlay();
                    }
                }
            }
        }
        return instance;
    }

    public static boolean isVoiceFile(String fileName) {
        // True only when the name contains the current extension, such as "ogg", and the file
        // exists.
        if (fileName.contains(Common.getFileExt())) {
            File voiceFile = new File(fileName);
            if (voiceFile.exists()) {
                return true;
            }
        }

        return false;
    }

    public void play(String fileName, TextView view, int position, MsgEntity msg) {
        lastMsg = msg;
        lastView = view;
        lastPosition = position;
        playAnim(view);
    }

    public void playAnim(TextView view) {
        if (view != null) {
            Drawable[] drawable = view.getCompoundDrawables();
            // Starts only the first AnimationDrawable found, checking left, top, right and bottom
            // in that order.
            for (int i = 0; i < drawable.length; i++) {
                if (drawable[i] != null && drawable[i] instanceof AnimationDrawable) {
                    AnimationDrawable animationFromDrawable = (AnimationDrawable) drawable[i];
                    animationFromDrawable.start();
                    break;
                }
            }
        }

    }

    public abstract int getSeconds(String fileName);

    public abstract boolean isPlaying();

    public void stop() {
        if (lastView != null) {
            Drawable[] drawable = lastView.getCompoundDrawables();
            for (int i = 0; i < drawable.length; i++) {
                if (drawable[i] != null && drawable[i] instanceof AnimationDrawable) {
                    AnimationDrawable animationFromDrawable = (AnimationDrawable) drawable[i];
                    animationFromDrawable.stop();
                    break;
                }
            }
            // Requires a non-null tag; views tagged "from" get the still icon on the left, and all
            // others get it on the right.
            if (lastView.getTag().equals("from")) {
                lastView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatfrom_voice_playing_f3, 0, 0, 0);
            } else {
                lastView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chatto_voice_playing_f3, 0);
            }
        }
        // Cleared even when no view was set, so a stop with nothing playing still resets
        // lastPosition to -1.
        lastView = null;
        lastMsg = null;
        lastPosition = -1;
    }

    /**
     * 返回当前播放语音，相对语音信息的list位置
     */
    public int getLastPosition() {
        return lastPosition;
    }

    public MsgEntity getLastMsg() {
        return lastMsg;
    }

    /**
     * 设置当前播放语音，相对语音信息的list位置
     */
    public void setLastPosition(int lastPosition) {
        this.lastPosition = lastPosition;
    }

    private static class SpeexPlay extends VoicePlay {
        private SpeexDecoder speexdec;

        /**
         * Created on the thread that builds the singleton, so completion and error stops are
         * posted to that thread's looper.
         */
        private Handler handler = new Handler();

        public SpeexPlay() {
            speexdec = new SpeexDecoder();
        }

        @Override
        public void play(final String fileName, TextView view, int position, MsgEntity msg) {
            try {
                // Stopping first ends the previous message and resets its bubble before this one
                // is recorded.
                stop();
                super.play(fileName, view, position, msg);
                // A new decoder is made for each file; a failure here stops and returns before any
                // decoding thread starts.
                speexdec = new SpeexDecoder(fileName);
                speexdec.setOnCompletionListener(new SpeexDecoder.OnCompletionListener() {
                    public void onCompletion() {
                        handler.post(new Runnable() {
                            public void run() {
                                stop();
                            }
                        });
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                stop();
                return;
            }

            // Decoding runs off the calling thread; an exception in it posts stop back through
            // handler.
            Thread th = new Thread(new Runnable() {
                public void run() {
                    try {
                        if (speexdec != null) {
                            speexdec.decode();
                        }
                    } catch (Exception t) {
                        t.printStackTrace();
                        handler.post(new Runnable() {
                            public void run() {
                                stop();
                            }
                        });
                    }
                }
            });
            th.start();
        }

        @Override
        public void stop() {
            if (speexdec != null && speexdec.isPlaying()) {
                speexdec.stop();
            }
            super.stop();
        }

        @Override
        public int getSeconds(String fileName) {
            // Uses the current decoder, either the one from the last play or the empty one from
            // the constructor.
            return speexdec.getSeconds(fileName);
        }

        @Override
        public boolean isPlaying() {
            return speexdec != null && speexdec.isPlaying();
        }
    }

    private static class AmrPlay extends VoicePlay {
        /**
         * One MediaPlayer is reused for every file and for duration lookups.
         */
        private MediaPlayer mediaPlayer;

        public AmrPlay() {
            mediaPlayer = new MediaPlayer();
        }

        @Override
        public void play(final String fileName, TextView view, int position, final MsgEntity msg) {
            try {
                stop();
                super.play(fileName, view, position, msg);
                // reset returns the player to idle so a new source can be set; prepare is
                // synchronous, so the file is loaded before start.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(fileName);
                mediaPlayer.prepare();
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stop();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                stop();
            }
        }

        @Override
        public void stop() {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            super.stop();
        }

        @Override
        public int getSeconds(String fileName) {
            int seconds = 0;
            if (mediaPlayer != null) {
                // Uses the shared player, which reset returns to idle before the file is loaded.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(fileName);
                    mediaPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The duration in milliseconds is truncated to whole seconds and capped at 15:
                // 9400 ms gives 9, and 22000 ms gives 15.
                seconds = mediaPlayer.getDuration() / 1000;
            }
            if (seconds > 15) {
                seconds = 15;
            }
            return seconds;
        }

        @Override
        public boolean isPlaying() {
            return mediaPlayer != null && mediaPlayer.isPlaying();
        }
    }
}

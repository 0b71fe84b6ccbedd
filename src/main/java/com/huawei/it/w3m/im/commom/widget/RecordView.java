/*
 * A push-to-talk button that records a voice clip while it is held down. On an accepted
 * ACTION_DOWN it shows a full-screen hint popup and runs a VoiceRecord on a new thread. The
 * recorder's listener callbacks are posted through mHandler, so view changes run on the thread
 * that built the view. Those callbacks switch the popup among its panels, update the volume image
 * and countdown text, and either delete the finished file or pass its path to the
 * SubmitVoiceListener. The isCancel and isStop flags decide between deleting and submitting.
 * canStartRecord, together with an 800 ms timer, decides whether a new press may start a take.
 */
package com.huawei.it.w3m.im.commom.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.voice.Common;
import com.huawei.it.w3m.im.commom.voice.VoicePlay;
import com.huawei.it.w3m.im.commom.voice.VoiceRecord;

import java.io.File;

public class RecordView extends Button
{
    /**
     * Receives the file path of a finished take that was neither cancelled nor stopped; the call
     * is posted through mHandler.
     */
    public interface SubmitVoiceListener
    {
        void onSubmitVoice(String path);
    }
    
    private LinearLayout llLoading;
    
    private LinearLayout llRecording; // 正常录音
    
    private LinearLayout llCancel; // 取消
    
    private LinearLayout llTooShort;
    
    private TextView tvTooShort;
    
    private ImageView imgVol;
    
    private TextView tvWording;
    
    private Context context;
    
    /**
     * Set by cancleRecord and cleared on each accepted press; while true, finishRecording deletes
     * the file instead of submitting it.
     */
    private boolean isStop = false;
    
    /**
     * True while the finger is dragged far enough above the button, after a too-short report, or
     * after cancleRecord. It suppresses volume and countdown updates and makes finishRecording
     * delete the file.
     */
    private boolean isCancel;
    
    /**
     * Time of the last accepted start; startRecord ignores another start within 500 ms of it. It
     * starts at 0, so the first start always passes.
     */
    private long startTime;
    
    private SubmitVoiceListener submitVoiceListener;
    
    private VoiceRecord voiceRecord;
    
    private Thread recordThread;
    
    /**
     * Created lazily by initPWRecordHint and set back to null by closePopupWin, so the press after
     * a dismissal inflates a fresh popup.
     */
    private PopupWindow pwRecordHint;
    
    private Handler mHandler = new Handler();
    
    /**
     * Cleared by an accepted ACTION_DOWN. Set back by MOVE, UP, CANCEL, or the timer's onFinish. A
     * DOWN that arrives while it is false is ignored.
     */
    private boolean canStartRecord = true;
    
    /**
     * Runs 800 ms with 400 ms ticks, and onTick does nothing. If no MOVE, UP or CANCEL has
     * re-enabled starting by then, onFinish closes the popup on the handler thread and re-enables
     * starting.
     */
    CountDownTimer timer = new CountDownTimer(800, 400)
    {
        @Override
        public void onTick(long millisUntilFinished)
        {
            
        }
        
        @Override
        public void onFinish()
        {
            if (!canStartRecord)
            {
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        closePopupWin();
                    }
                });
                canStartRecord = true;
            }
        }
    };
    
    /**
     * Whatever dialog this listener is given to, dismissing that dialog clears the recorder's
     * recording flag through stopRecord.
     */
    private DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener()
    {
        
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            stopRecord();
        }
    };
    
    /**
     * Builds the recorder at once, so isRecording and stopRecord have a recorder even before a
     * listener is set.
     */
    public RecordView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        initRecord();
    }
    
    /**
     * Also calls initRecord, which replaces voiceRecord with a new recorder wired to the current
     * callbacks.
     */
    public void setSubmitVoiceListener(SubmitVoiceListener listener)
    {
        submitVoiceListener = listener;
        initRecord();
    }
    
    /**
     * Creates the recorder and wires its callbacks. Every callback that touches views posts a
     * Runnable to mHandler instead of changing views directly.
     */
    private void initRecord()
    {
        voiceRecord = new VoiceRecord();
        
        voiceRecord.setRecordListener(new VoiceRecord.RecordListener()
        {
            @Override
            public void startRecording()
            {
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        pwRecording();
                    }
                });
            }
            
            @Override
            public void changeVolume(final int level)
            {
                // Volume and countdown updates are dropped while the take is cancelled. The check
                // reads isCancel when the callback fires, not when the Runnable runs.
                if (!isCancel)
                {
                    mHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            updateVolume(level);
                        }
                    });
                }
            }
            
            @Override
            public void changeCountDown(final int num)
            {
                if (!isCancel)
                {
                    mHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            updateCountDown(num);
                        }
                    });
                }
            }
            
            @Override
            public void showTooShort()
            {
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        // The first too-short report marks the take cancelled, which makes
                        // finishRecording delete the file, and then shows the too-short panel. A
                        // report on a take that is already cancelled only hides the cancel panel.
                        if (!isCancel)
                        {
                            isCancel = true;
                            tvTooShort.setText(R.string.record_hint_too_short);
                            pwTooShort();
                        }
                        else
                        {
                            llCancel.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
            
            @Override
            public void finishRecording(final String path)
            {
                // The popup is closed whether or not a path came back.
                mHandler.post(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        closePopupWin();
                        
                    }
                });
                
                // A null path means there is nothing to delete or submit.
                if (path != null)
                {
                    // Deletion happens straight away on the callback's thread, while submission is
                    // posted to mHandler.
                    if (isCancel || isStop)
                    {
                        File file = new File(path);
                        file.delete();
                    }
                    else
                    {
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                submitVoiceListener.onSubmitVoice(path);
                            }
                        });
                    }
                }
            }
            
            @Override
            public void showNoPermission()
            {
                mHandler.post(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        // A missing permission reuses the too-short panel with different text, but
                        // it does not set isCancel.
                        tvTooShort.setText(R.string.no_recorde_permission);
                        pwTooShort();
                    }
                });
            }
            
            @Override
            public void closePopWindow()
            {
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        closePopupWin();
                    }
                });
            }
        });
        
    }
    
    /**
     * pressed and normal swap the button's background and label between its held and idle looks.
     */
    private void pressed()
    {
        setBackgroundResource(R.drawable.rounded_buttonview_focuse);
        setText(R.string.chat_bottom_bar_pressed_record);
    }
    
    private void normal()
    {
        setBackgroundResource(R.drawable.rounded_buttonview);
        setText(R.string.chat_bottom_bar_record);
    }
    
    /**
     * Without a voice directory it shows a toast and returns false, so the rest of that gesture is
     * not delivered to this view. Otherwise every event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = false;
        
        if (Common.getVoiceDir() == null)
        {
            Toast.makeText(getContext(), "No SDCard and Voice Dir", Toast.LENGTH_SHORT).show();
        }
        else
        {
            handled = true;
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    if (canStartRecord)
                    {
                        // isCancel and isStop are reset for the new take. Any finishRecording for
                        // an earlier take that arrives after this point will therefore submit
                        // rather than delete.
                        isCancel = false;
                        pressed();
                        initPWRecordHint();
                        startRecord();
                        canStartRecord = false;
                        timer.start();
                        isStop = false;
                    }
                    break;
                
                case MotionEvent.ACTION_CANCEL:
                    canStartRecord = true;
                    normal();
                    stopRecord();
                    break;
                
                // A MOVE re-enables starting. event.getY() is relative to the button's top, so a
                // value below -100 means the finger is more than 100 px above the button. For
                // example, y = -150 sets isCancel and shows the cancel panel. Back at y = -40 it
                // clears isCancel and shows the recording panel. The popup is only redrawn when
                // the state actually changes.
                case MotionEvent.ACTION_MOVE:
                    canStartRecord = true;
                    boolean diff = isCancel;
                    if (event.getY() < -100)
                    {
                        isCancel = true;
                    }
                    else
                    {
                        isCancel = false;
                    }
                    
                    if (diff != isCancel)
                    {
                        if (isCancel)
                        {
                            pwCancel();
                        }
                        else
                        {
                            pwRecording();
                        }
                    }
                    break;
                
                // Releasing only clears the recording flag. Whether the file is kept is decided
                // later in finishRecording from isCancel and isStop.
                case MotionEvent.ACTION_UP:
                    canStartRecord = true;
                    normal();
                    stopRecord();
                    break;
                
                default:
                    break;
            }
        }
        return handled;
    }
    
    /**
     * Finds the popup's panels once for each popup instance, then shows it centred over the root
     * view. It starts in pwLoading's state, with every panel hidden.
     */
    private void initPWRecordHint()
    {
        if (pwRecordHint == null)
        {
            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.record_hint_window, null, false);
            pwRecordHint = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            llLoading = (LinearLayout)contentView.findViewById(R.id.rcd_hint_loading);
            llRecording = (LinearLayout)contentView.findViewById(R.id.rcd_hint_rcding);
            tvWording = (TextView)contentView.findViewById(R.id.rcd_normal_wording);
            llCancel = (LinearLayout)contentView.findViewById(R.id.rcd_hint_cancel_area);
            llTooShort = (LinearLayout)contentView.findViewById(R.id.rcd_hint_tooshort);
            imgVol = (ImageView)contentView.findViewById(R.id.rcd_hint_anim);
            tvTooShort = (TextView)contentView.findViewById(R.id.rcd_hint_tooshort_tv);
        }
        pwRecordHint.showAtLocation(getRootView(), Gravity.CENTER, 0, 0);
        pwLoading();
        
    }
    
    private void closePopupWin()
    {
        // The context is cast to Activity, so this view must be built with an Activity context. If
        // the activity is finishing, the popup is neither dismissed nor cleared.
        if (pwRecordHint != null && pwRecordHint.isShowing() && !((Activity)context).isFinishing())
        {
            pwRecordHint.dismiss();
            pwRecordHint = null;
        }
    }
    
    private void pwLoading()
    {
        // All four panels are hidden, including llLoading. The wording text is reset to the cancel
        // hint for the next take.
        llLoading.setVisibility(View.GONE);
        llRecording.setVisibility(View.GONE);
        llCancel.setVisibility(View.GONE);
        llTooShort.setVisibility(View.GONE);
        tvWording.setText(R.string.record_hint_cancel_record);
        
    }
    
    private void pwRecording()
    {
        llLoading.setVisibility(View.GONE);
        llRecording.setVisibility(View.VISIBLE);
        llCancel.setVisibility(View.GONE);
        llTooShort.setVisibility(View.GONE);
    }
    
    private void pwCancel()
    {
        llLoading.setVisibility(View.GONE);
        llRecording.setVisibility(View.GONE);
        llCancel.setVisibility(View.VISIBLE);
        llTooShort.setVisibility(View.GONE);
    }
    
    private void pwTooShort()
    {
        llLoading.setVisibility(View.GONE);
        llRecording.setVisibility(View.GONE);
        llCancel.setVisibility(View.GONE);
        llTooShort.setVisibility(View.VISIBLE);
    }
    
    /**
     * Maps level 0–11 onto eight images: 0–3 get one image each, and later levels map in pairs.
     * For example, level 7 shows mic5, and 10 or 11 shows mic7. Any other value shows mic0.
     */
    private void updateVolume(int level)
    {
        switch (level)
        {
            case 0:
            {
                imgVol.setImageResource(R.drawable.chat_record_mic0);
                break;
            }
            case 1:
            {
                imgVol.setImageResource(R.drawable.chat_record_mic1);
                break;
            }
            case 2:
            {
                imgVol.setImageResource(R.drawable.chat_record_mic2);
                break;
            }
            case 3:
            {
                imgVol.setImageResource(R.drawable.chat_record_mic3);
                break;
            }
            case 4:
            case 5:
            {
                imgVol.setImageResource(R.drawable.chat_record_mic4);
                break;
            }
            case 6:
            case 7:
            {
                imgVol.setImageResource(R.drawable.chat_record_mic5);
                break;
            }
            case 8:
            case 9:
            {
                imgVol.setImageResource(R.drawable.chat_record_mic6);
                break;
            }
            case 10:
            case 11:
            {
                imgVol.setImageResource(R.drawable.chat_record_mic7);
                break;
            }
            default:
            {
                imgVol.setImageResource(R.drawable.chat_record_mic0);
                break;
            }
        }
    }
    
    private void updateCountDown(int num)
    {
        // The countdown string resource is used as a format pattern, with num filled in.
        tvWording.setText(String.format(getContext().getString(R.string.record_hint_countdown), (num)));
    }
    
    private void startRecord()
    {
        // Presses within 500 ms of the last accepted start are ignored. Otherwise any voice
        // playback is stopped first, and the previous thread is interrupted and dropped. A new
        // thread then runs the recorder, and the recording flag is set only after that thread has
        // started.
        if (System.currentTimeMillis() - startTime > 500)
        {
            startTime = System.currentTimeMillis();
            VoicePlay.getInstance(com.huawei.it.w3m.im.commom.voice.Common.getVoiceType()).stop();
            if (recordThread != null)
            {
                recordThread.interrupt();
                recordThread = null;
            }
            
            recordThread = new Thread(voiceRecord);
            recordThread.start();
            voiceRecord.setRecording(true);
        }
    }
    
    public boolean isRecording()
    {
        return voiceRecord != null && voiceRecord.isRecording();
    }
    
    /**
     * 停止录制
     */
    private void stopRecord()
    {
        // Stopping is signalled only through the recorder's recording flag. The thread reference
        // is dropped, but the thread is neither interrupted nor joined.
        voiceRecord.setRecording(false);
        if (recordThread != null)
        {
            recordThread = null;
        }
    }
    
    /**
     * 停止录制
     */
    public void cancleRecord()
    {
        // Both flags are set before stopping, so whatever path finishRecording later receives is
        // deleted rather than submitted.
        isStop = true;
        isCancel = true;
        stopRecord();
    }
}

/*
 * Runs the chat input bar: a text field with a send button, a voice recording panel, an emoji
 * panel and an attachment grid, switched by a four-value state machine held in mState. onTouch
 * dispatches ACTION_DOWN events on the child controls to the handle and switchTo methods. Each of
 * these hides what the previous state showed, shows or hides the soft keyboard, and then stores
 * the new state. The emoji and attachment panels are inflated from ViewStubs on first use and are
 * only shown or hidden after that. Typed text, recorded voice files, animated faces and attachment
 * codes all leave through the ChatBottomBarListener that the host sets.
 */
package com.huawei.it.w3m.im.commom.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.subscription.connector.ChatBottomBarListener;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.MessageType;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The bar is the single OnTouchListener for all six interactive child views, so every touch on
 * them passes through onTouch.
 */
public class ChatBottomBar extends LinearLayout implements View.OnTouchListener {

  /**
   * Attachment codes are stored under KEY_CODE in each grid item's Intent and handed to
   * ChatBottomBarListener.onAttachment when that item is tapped.
   */
  public static final int CODE_PHOTO = 0x0111;
  
  public static final int CODE_CAMERA = 0x0222;
  
  public static final int CODE_VCARD = 0x0333;
  
  public static final int CODE_CLOUD = 0x0666;
  
  public static final int CODE_FAVORITE = 0x0444;
  
  public static final int CODE_FILE = 0x0555;
  
  /** 延时显示软键盘的时间 */
  private static final long DELAYMILLIS = 320;
  
  /**
   * KEY_ICON and KEY_LABEL are both the map keys read by the SimpleAdapter of the attachment grid
   * and the keys written by getMoreData, so the two must stay identical.
   */
  private static final String KEY_ICON = "icon";
  
  private static final String KEY_LABEL = "label";
  
  /**
   * This is the extra name inside each item Intent, not a map key; KEY_INTENT is the map key that
   * holds the Intent itself.
   */
  private static final String KEY_CODE = "code";
  
  private static final String KEY_INTENT = "intent";

  private Context context;

  private ImageButton ibFace;

  private Button btnSend;

  private ImageButton ibSwitch2Text;

  private ImageButton ibSwitch2Record;

  private ImageButton ibMore;

  private RecordView rvRecord;

  private W3sEmojiEditText etContent;

  private FaceContainer layoutFace;

  private FrameLayout layoutMore;

  /** 聊天状态 */
  private enum State {
    /* 正常状态（未进行任何操作） */
    STATE_TEXT,
    /* 录音状态 */
    STATE_VOICE,
    /* 表情容器 */
    STATE_FACE,
    /* 更多容器 */
    STATE_MORE
  }

  /* 当前聊天状态 */
  private State mState = State.STATE_TEXT;

  private InputMethodManager imm;

  /**
   * This handler is used only for the keyboard delay; the 200 ms panel delays use getHandler(),
   * which is non-null only while the view is attached to a window.
   */
  private Handler mHandler = new Handler();

  /* 防抖动 */
  private boolean needToResponse = true;

  /**
   * This works like needToResponse, but for the attachment panel: it is cleared when a delayed
   * show is posted and set again when that show runs, so further taps in the 200 ms window are
   * ignored.
   */
  private boolean needToResponsemore = true;

  private ChatBottomBarListener chatBottomBarListener;
  
  /**
   * When set, the public-account resource arrays are used and no third intent is built. It must be
   * set through setPubProerty before the attachment panel is first opened, because the grid is
   * built only once.
   */
  private boolean isNonePub;

  public ChatBottomBar(Context context) {
    super(context);
    this.context = context;
    initview();
  }

  public ChatBottomBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    initview();
  }

  public ChatBottomBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
    initview();
  }

  /**
   * Inflation must come first, because setupViews looks up the inflated children by id and
   * setListeners uses the fields that setupViews fills.
   */
  private void initview() {
    inflate(context, R.layout.chat_bottom_bar, this);
    imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    setupViews();
    setListeners();
  }
  
  /**
   * Posting to the parent defers the work until after layout, so getHitRect returns real bounds.
   * Margins of 15, 15, 10, 10 on a view at (100,50)-(200,90) give a touch area of
   * (90,35)-(210,105). A parent holds only one TouchDelegate, so a second call for another child
   * of the same parent replaces this one.
   */
  public void expandViewTouchDelegate(final View view, final int top, final int bottom, final int left, final int right) {
    ((View) view.getParent()).post(new Runnable() {  
        @Override  
        public void run() {  
            Rect bounds = new Rect();  
            view.setEnabled(true);  
            view.getHitRect(bounds);  
              
            bounds.top -= top;  
            bounds.bottom += bottom;  
            bounds.left -= left;  
            bounds.right += right;  
              
            TouchDelegate touchDelegate = new TouchDelegate(bounds, view);  
  
            if (View.class.isInstance(view.getParent())) {  
                ((View) view.getParent()).setTouchDelegate(touchDelegate);  
            }  
        }  
    });
}

  /**
   * In voice state this returns at once, keeping the record layout and leaving the keyboard
   * untouched. Any other state closes its panel, hides the keyboard and falls back to STATE_TEXT.
   */
  public void resetState() {
    LogTools.d("resetState ->" + mState);
    switch (mState) {
      case STATE_TEXT:
        break;
      case STATE_VOICE:
        return;
      case STATE_FACE:
        hideFaceContainer();
        break;
      case STATE_MORE:
        hideMoreContainer();
        break;
    }
    hideSoftKeyBoard();
    mState = State.STATE_TEXT;
    LogTools.d("CurrentState ->" + mState);
  }

  private void setupViews() {
    rvRecord = (RecordView) findViewById(R.id.rv_record);
    expandViewTouchDelegate(rvRecord, 15, 15, 10, 10);
    
    rvRecord.setSubmitVoiceListener(new RecordView.SubmitVoiceListener() {

      // A finished recording is sent as an AUDIO_OGG message whose body is the file path that
      // RecordView reports.
      @Override
      public void onSubmitVoice(String file) {
        chatBottomBarListener.sendMessage(MessageType.AUDIO_OGG.getValue(), file);
      }

    });
    
    etContent = (W3sEmojiEditText) findViewById(R.id.et_content);
    ibFace = (ImageButton) findViewById(R.id.ib_face);
    ibSwitch2Text = (ImageButton) findViewById(R.id.ib_switch2text);
    ibSwitch2Record = (ImageButton) findViewById(R.id.ib_switch2record);
    ibMore = (ImageButton) findViewById(R.id.ib_more);
    btnSend = (Button) findViewById(R.id.btn_send);
  }

  private void setListeners() {
    btnSend.setOnTouchListener(this);
    ibFace.setOnTouchListener(this);
    ibSwitch2Text.setOnTouchListener(this);
    ibMore.setOnTouchListener(this);
    ibSwitch2Record.setOnTouchListener(this);
    etContent.setOnTouchListener(this);
    // After every edit, the send and more buttons are swapped based on the trimmed text.
    etContent.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do Nothing
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do Nothing
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Whitespace-only text counts as empty: true here shows ibMore and hides btnSend.
        showMoreButton(TextUtils.isEmpty(s.toString().trim()));
      }

    });
  }

  /**
   * Only ACTION_DOWN switches state. The face and more cases return true to consume the event and
   * skip onViewTouched. The other cases, and every non-down event, return false so the views keep
   * their own handling, and they notify the listener.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // 按下时切换状态
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      switch (v.getId()) {
        case R.id.ib_face:
          handleFaceEvent();
          return true;
        case R.id.btn_send:
          handleSendEvent();
          break;
        case R.id.ib_more:
          handleMoreEvent();
          return true;
        case R.id.ib_switch2record:
          switchToRecordLayout();
          break;
        case R.id.ib_switch2text:
          switchToTextLayout();
          break;
        case R.id.et_content:
          switchToTextLayout();
          break;
      }
    }
    if (chatBottomBarListener != null) {
      chatBottomBarListener.onViewTouched();
    }
    return false;
  }

  /**
   * A second tap while the emoji panel is visible closes it and brings the keyboard back.
   * Otherwise the attachment panel is closed first, so that both panels are never open together.
   */
  private void handleFaceEvent() {
    if ((layoutFace != null) && layoutFace.isShown()) {
      hideFaceContainer();
      showSoftKeyBoard();
    } else {
      hideMoreContainer();
      switchToFaceLayout();
    }
  }

  private void handleMoreEvent() {
    // Focus moves from the text field to the more button before the toggle.
    etContent.clearFocus();
    ibMore.requestFocus();
    if ((layoutMore != null) && layoutMore.isShown()) {
      hideMoreContainer();
      showSoftKeyBoard();
    } else {
      hideFaceContainer();
      switchToMoreLayout();
    }
  }

  /**
   * Empty or whitespace-only input sends nothing and leaves the field as it is. A non-empty field
   * is cleared even when no listener is set.
   */
  private void handleSendEvent() {
    String content = etContent.getText().toString().trim();
    if (!TextUtils.isEmpty(content)) {
      if (chatBottomBarListener != null) {
        chatBottomBarListener.sendMessage(MessageType.TEXT_PLAIN.getValue(), content);
      }
      etContent.setText(null);
    }
  }

  /**
   * The first call inflates the ViewStub, which leaves the panel visible, and wires the listener.
   * Later calls only make it visible again. Normal faces are inserted into the text field, and
   * animated faces are sent at once as TEXT_PLAIN codes.
   */
  private void showFaceContainer() {
    if (layoutFace == null) {
      layoutFace = (FaceContainer) ((ViewStub) findViewById(R.id.vs_face_container)).inflate();
      layoutFace.setSubmitFaceListener(new FaceContainer.SubmitFaceListener() {

        @Override
        public void onSubmitAnimatedFace(String code) {
          if (chatBottomBarListener != null) {
            chatBottomBarListener.sendMessage(MessageType.TEXT_PLAIN.getValue(), code);
          }
        }

        @Override
        public void onSubmitNormalFace(SpannableString emoj) {
          Utils.inputEmoj(etContent, emoj);
        }

        @Override
        public void onSubmitDelete() {
          Utils.mockDeleteEvent(etContent);
        }
      });
    } else if (!layoutFace.isShown()) {
      layoutFace.setVisibility(View.VISIBLE);
    }
  }

  private void hideFaceContainer() {
    if ((layoutFace != null) && layoutFace.isShown()) {
      layoutFace.setVisibility(View.GONE);
    }
  }

  /**
   * Like the emoji panel, the grid is built only on first inflation, so later changes to isNonePub
   * do not affect it.
   */
  private void showMoreContainer() {
    if (layoutMore == null) {
      layoutMore = (FrameLayout) ((ViewStub) findViewById(R.id.vs_more_container)).inflate();
      setupMoreContainer();
    } else if (!layoutMore.isShown()) {
      layoutMore.setVisibility(View.VISIBLE);
    }
  }

  private void hideMoreContainer() {
    if ((layoutMore != null) && layoutMore.isShown()) {
      layoutMore.setVisibility(View.GONE);
    }
  }

  private void setupMoreContainer() {
    GridView gvMore = (GridView) layoutMore.findViewById(R.id.gv_more);
    gvMore.setAdapter(new SimpleAdapter(getContext(), getMoreData(),
        R.layout.chat_bottom_bar_more_griditem, new String[] { KEY_ICON, KEY_LABEL }, new int[] {
            R.id.iv_icon, R.id.tv_label }));
    gvMore.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      // Reads the item's Intent, takes its code (0X100 when the extra is missing), forwards the
      // code, and then resets the bar so the panel and keyboard close.
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> data = (HashMap<String, Object>) parent.getAdapter().getItem(
            position);
        Intent intent = (Intent) data.get(KEY_INTENT);
        int code = intent.getIntExtra(KEY_CODE, 0X100);
        chatBottomBarListener.onAttachment(code);
        resetState();
      }
    });
  }

  /**
   * Labels and icons are read in parallel by index, and the label count sets the item count.
   * intents has three slots, so the label array must hold no more than three entries. The
   * TypedArray is recycled once all of its ids are read.
   */
  private List<HashMap<String, Object>> getMoreData() {
    String[] labels;
    TypedArray icons;
    if (!isNonePub) {
      labels = getResources().getStringArray(R.array.chat_bottom_bar_moreitme_labels);
      icons = getResources().obtainTypedArray(R.array.chat_bottom_bar_moreitme_icons);
    } else {
      labels = getResources().getStringArray(R.array.pub_bottom_bar_moreitme_labels);
      icons = getResources().obtainTypedArray(R.array.pub_bottom_bar_moreitme_icons);
    }
    List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>(labels.length);
    Intent[] intents = buildIntnets();
    for (int i = 0; i < labels.length; i++) {
      HashMap<String, Object> map = new HashMap<String, Object>(3);
      map.put(KEY_ICON, icons.getResourceId(i, 0));
      map.put(KEY_LABEL, labels[i]);
      map.put(KEY_INTENT, intents[i]);
      data.add(map);
    }
    icons.recycle();
    return data;
  }

  /**
   * Slot 0 is photo and slot 1 is camera; slot 2 holds the vcard code only when isNonePub is
   * false.
   */
  private Intent[] buildIntnets() {
    Intent[] intents = new Intent[3];
    intents[0] = new Intent();
    intents[0].putExtra(KEY_CODE, CODE_PHOTO);
    intents[1] = new Intent();
    intents[1].putExtra(KEY_CODE, CODE_CAMERA);
    if (!isNonePub) {
      intents[2] = new Intent();
      intents[2].putExtra(KEY_CODE, CODE_VCARD);
    }
    return intents;
  }

  public void setPubProerty(boolean pubIsNone) {
    this.isNonePub = pubIsNone;
  }
  
  /**
   * Exactly one of the more and send buttons is visible at any time.
   */
  private void showMoreButton(boolean hasText) {
    ibMore.setVisibility(hasText ? View.VISIBLE : View.GONE);
    btnSend.setVisibility(hasText ? View.GONE : View.VISIBLE);
  }

  /**
   * true shows the recorder and the switch-to-text button and hides the text field and the
   * switch-to-record button; false reverses all four.
   */
  private void showRecordLayout(boolean isShow) {
    etContent.setVisibility(isShow ? View.GONE : View.VISIBLE);
    rvRecord.setVisibility(!isShow ? View.GONE : View.VISIBLE);
    ibSwitch2Record.setVisibility(isShow ? View.GONE : View.VISIBLE);
    ibSwitch2Text.setVisibility(!isShow ? View.GONE : View.VISIBLE);
  }

  /**
   * The text field is hidden in voice state, so the more button is forced on instead of send.
   */
  private void switchToRecordLayout() {
    LogTools.d("LastState ->" + mState);
    switch (mState) {
      case STATE_TEXT:
        showRecordLayout(true);
        break;
      case STATE_VOICE:
        return;
      case STATE_FACE:
        hideFaceContainer();
        showRecordLayout(true);
        break;
      case STATE_MORE:
        hideMoreContainer();
        showRecordLayout(true);
        break;
    }

    hideSoftKeyBoard();
    showMoreButton(true);

    mState = State.STATE_VOICE;
    LogTools.d("CurrentState ->" + mState);
  }

  /**
   * Coming from a panel, the keyboard appears after DELAYMILLIS (320 ms); from text or voice it
   * appears at once. The send or more button is then recomputed from the current text.
   */
  private void switchToTextLayout() {
    LogTools.d("LastState ->" + mState);
    switch (mState) {
      case STATE_TEXT:
        showSoftKeyBoard();
        break;
      case STATE_VOICE:
        // 恢复原来布局
        showRecordLayout(false);
        showSoftKeyBoard();
        break;
      case STATE_FACE:
        hideFaceContainer();
        delayShowSoftKeyBoard();
        break;
      case STATE_MORE:
        hideMoreContainer();
        delayShowSoftKeyBoard();
        break;
    }

    String content = etContent.getText().toString().trim();
    showMoreButton(TextUtils.isEmpty(content));

    mState = State.STATE_TEXT;
    LogTools.d("CurrentState ->" + mState);
  }

  /**
   * From text, the keyboard is hidden first and the panel appears 200 ms later, while mState
   * becomes STATE_MORE at once. Calls made while that show is pending return with no change. In
   * STATE_MORE the panel is re-shown and the method returns early, leaving mState as it was.
   */
  private void switchToMoreLayout() {
    LogTools.d("LastState ->" + mState);
    etContent.clearFocus();
    switch (mState) {
      case STATE_TEXT:
        if (needToResponsemore) {
          needToResponsemore = false;
          hideSoftKeyBoard();
          getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
              showMoreContainer();
              needToResponsemore = true;
            }
          }, 200);
        } else {
          return;
        }
        break;
      case STATE_VOICE:
        showRecordLayout(false);
        showMoreButton(true);
        showMoreContainer();
        break;
      case STATE_FACE:
        hideFaceContainer();
        hideSoftKeyBoard();
        showMoreContainer();
        break;
      case STATE_MORE:
        hideSoftKeyBoard();
        showMoreContainer();
        return;
    }

    mState = State.STATE_MORE;
    LogTools.d("CurrentState ->" + mState);
  }

  /**
   * Text and face states take the debounced 200 ms path. Voice and more states show the panel at
   * once.
   */
  private void switchToFaceLayout() {
    LogTools.d("LastState ->" + mState);
    etContent.requestFocus();
    switch (mState) {
      case STATE_TEXT:
        if (needToResponse) {
          needToResponse = false;
          hideSoftKeyBoard();
          getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
              showFaceContainer();
              needToResponse = true;
            }
          }, 200);
        } else {
          return;
        }
        break;
      case STATE_VOICE:
        // This restores the text layout and sets mState to STATE_TEXT before the keyboard is
        // hidden again and the panel opens.
        switchToTextLayout();
        hideSoftKeyBoard();
        showFaceContainer();
        break;
      case STATE_FACE:
        if (needToResponse) {
          needToResponse = false;
          hideSoftKeyBoard();
          getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
              showFaceContainer();
              needToResponse = true;
            }
          }, 200);
        } else {
          return;
        }
        break;
      case STATE_MORE:
        hideMoreContainer();
        hideSoftKeyBoard();
        showFaceContainer();
        break;
    }

    mState = State.STATE_FACE;
    LogTools.d("CurrentState ->" + mState);
  }

  /**
   * Both panels are closed first, so the keyboard never appears over an open panel. The result is
   * whether the input method accepted the request.
   */
  private boolean showSoftKeyBoard() {
    hideFaceContainer();
    hideMoreContainer();
    etContent.requestFocus();
    return imm.showSoftInput(etContent, 0);
  }

  /**
   * The bar's window token is used, so the keyboard closes whichever view on this window holds
   * focus.
   */
  private boolean hideSoftKeyBoard() {
    return imm.hideSoftInputFromWindow(getWindowToken(), 2);
  }

  private void delayShowSoftKeyBoard() {
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        showSoftKeyBoard();
      }
    }, DELAYMILLIS);
  }

  public void setChatBottomBarListener(ChatBottomBarListener chatBottomBarListener) {
    this.chatBottomBarListener = chatBottomBarListener;
  }
  
  /**
   * A recording in progress is cancelled; the null check covers a call made before setupViews has
   * run.
   */
  public void stopRecord() {
    if (rvRecord != null) {
      rvRecord.cancleRecord();
    }
  }

}

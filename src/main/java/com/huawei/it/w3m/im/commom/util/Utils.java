package com.huawei.it.w3m.im.commom.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.handler.RoomOfflineMsgManager;
import com.huawei.it.w3m.im.commom.widget.ShareToDialog;
import com.huawei.it.w3m.im.contact.adapter.ContactAdapter;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.w3.mobile.core.system.HostSettings;
import com.huawei.w3.mobile.core.utility.FileUtils;
import com.huawei.w3.mobile.core.utility.LogTools;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the module. Where a helper already exists under another name (toasts,
 * network check, own-message check, circular head image), the method here points at it.
 */
public class Utils {
    private static final String TAG = "Utils";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final long ONE_DAY = 24L * 60 * 60 * 1000;

    /**
     * The confirmation of SendToActivity and TransmitActivity. doshare gets the typed extra words
     * ("" when the box is hidden or empty).
     */
    public interface ShareInterface {
        void doshare(String additionWord);

        void cancel();
    }

    /**
     * Keeps the elements that are of the class (nulls stay in place); other elements are dropped.
     * A null list gives null.
     */
    public static <T> List<T> convertObjectListByClass(List<?> list, Class<T> clazz) {
        if (list == null) {
            return null;
        }
        List<T> result = new ArrayList<T>(list.size());
        for (Object o : list) {
            if (o == null || clazz.isInstance(o)) {
                result.add(clazz.cast(o));
            }
        }
        return result;
    }

    /**
     * Keeps the entries whose key and value are of the given classes (null values stay). A null map
     * gives null.
     */
    public static <K, V> Map<K, V> convertObjectMapByClass(Map<?, ?> map, Class<K> keyClass, Class<V> valueClass) {
        if (map == null) {
            return null;
        }
        Map<K, V> result = new HashMap<K, V>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            if (keyClass.isInstance(key) && (value == null || valueClass.isInstance(value))) {
                result.put(keyClass.cast(key), valueClass.cast(value));
            }
        }
        return result;
    }

    /**
     * A short toast from any thread, with the application context.
     */
    public static void toast(int resId) {
        toast(W3mApp.getInstance().getString(resId));
    }

    public static void toast(final String text) {
        final W3mApp app = W3mApp.getInstance();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ToastFactory.makeText(app, text).show();
        } else {
            app.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    ToastFactory.makeText(app, text).show();
                }
            });
        }
    }

    /**
     * ToastFactory.showToast for an Activity (nothing while it finishes); a plain toast otherwise.
     */
    public static void showToast(Context context, String text) {
        if (context instanceof Activity) {
            ToastFactory.showToast(context, text, Toast.LENGTH_SHORT);
        } else if (context != null) {
            ToastFactory.makeText(context, text).show();
        }
    }

    public static int dip2px(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }

    /**
     * True when the sender (a JID or an account) is the logged-in user.
     */
    public static boolean isMeSend(String sender) {
        return RoomOfflineMsgManager.isMeSend(sender);
    }

    /**
     * The head image cut round, with the drawable shown while loading and on failure.
     */
    public static void setImageViewUrlFromBitmap(String url, ImageView imageView, Drawable defaultDrawable) {
        ContactAdapter.setImageViewUrlFromBitmap(url, imageView, defaultDrawable);
    }

    /**
     * The image as it is, with the drawable shown while loading and on failure.
     */
    public static void setImageViewUrl(String url, ImageView imageView, Drawable defaultDrawable) {
        Glide.with(W3mApp.getInstance()).load(url).placeholder(defaultDrawable).error(defaultDrawable)
                .into(imageView);
    }

    /**
     * The value as a string; null when the key is missing or JSON null.
     */
    public static String getValueByKey(JSONObject jsonObject, String key) {
        if (jsonObject == null || key == null || jsonObject.isNull(key)) {
            return null;
        }
        return jsonObject.optString(key);
    }

    public static String getFormatTime(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * The same patterns the message lists use: Chinese month and day markers for zh, else
     * "MM-dd HH:mm".
     */
    public static DateFormat getDateFormatByLanguage() {
        if (LanguageUtil.isChinese()) {
            return new SimpleDateFormat("MM月dd日  HH:mm", Locale.getDefault());
        }
        return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
    }

    /**
     * Whole days elapsed from the date until now (negative for a future date).
     */
    public static int intervalDayWithNow(Date date) {
        return (int) ((System.currentTimeMillis() - date.getTime()) / ONE_DAY);
    }

    /**
     * Undoes the encryption of the mcontactaes results: Base64 text of AES/ECB/PKCS5Padding
     * ciphertext, key = UTF-8 bytes of setting aes.key; the plain text is UTF-8. Returns null when the
     * text cannot be decrypted.
     */
    public static String decrypt(String encrypted) {
        if (TextUtils.isEmpty(encrypted)) {
            return null;
        }
        try {
            byte[] key = HostSettings.get("aes.key").getBytes(UTF_8);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] plain = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
            return new String(plain, UTF_8);
        } catch (Exception e) {
            LogTools.e(TAG, e);
            return null;
        }
    }

    /**
     * True when the text starts with a Latin letter.
     */
    public static boolean isStartWithChar(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        char c = text.charAt(0);
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * Removes all whitespace; null gives "".
     */
    public static String replaceBlank(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("\\s", "");
    }

    /**
     * "name employeeId"; the account stands in for an empty name (as ColleagueEntity does).
     */
    public static String getFullName(ContactEntity contact) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(contact.name)) {
            sb.append(contact.name);
        } else if (contact.contactsId != null) {
            sb.append(contact.contactsId);
        }
        if (!TextUtils.isEmpty(contact.employeeId)) {
            sb.append(" ").append(contact.employeeId);
        }
        return sb.toString().trim();
    }

    /**
     * The primary department name followed by the own (last) department name, "/"-separated; one of
     * them alone when the other is empty or the same.
     */
    public static String getPrimaryAndLastDeptName(ContactEntity contact) {
        String primary = RLUtility.checkStr(contact.primaryDepartment);
        String last = RLUtility.checkStr(contact.department);
        if (TextUtils.isEmpty(primary)) {
            return last == null ? "" : last;
        }
        if (TextUtils.isEmpty(last) || primary.equals(last)) {
            return primary;
        }
        return primary + "/" + last;
    }

    /**
     * Frees the in-memory image cache (before the camera or gallery takes the memory). Main thread.
     */
    public static void clearCache() {
        Glide.get(W3mApp.getInstance()).clearMemory();
    }

    /**
     * Directory of taken and received pictures, ending with "/": on external storage when there is
     * one, else in the app's own storage.
     */
    public static String getImageDir() {
        String filePath;
        if (FileUtils.isSDCardAvailable()) {
            filePath = FileUtils.getSDCardPath() + "w3_mobile/w3m_images/";
            File dir = new File(filePath);
            if (!dir.exists() && dir.mkdirs()) {
                FileUtils.chmodFile(filePath, "070");
            }
        } else {
            filePath = FileUtils.getMobileFilePath(W3mApp.getInstance().getBaseContext(), "070") + "/w3_mobile/w3m_images/";
            File dir = new File(filePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        return filePath;
    }

    public static String getImagePath(String fileName) {
        return getImageDir() + fileName;
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isMobileNetworkAvailable(Context context) {
        return RLUtility.isConnectivityAvailable(context);
    }

    /**
     * True when the context's application process is in the foreground.
     */
    public static boolean isTopActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (packageName.equals(info.processName)) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Puts the face in place of the selection (at the cursor when nothing is selected).
     */
    public static void inputEmoj(EditText editText, SpannableString emoj) {
        if (editText == null || emoj == null) {
            return;
        }
        Editable editable = editText.getText();
        int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
        int end = Math.max(0, Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
        editable.replace(start, end, emoj);
    }

    /**
     * Acts as a press of the delete key, so a face span is removed as a whole.
     */
    public static void mockDeleteEvent(EditText editText) {
        if (editText == null) {
            return;
        }
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    }

    /**
     * Shows the guide picture over the container once per key; a tap removes it for good.
     */
    public static void addGuideImage(Activity activity, int containerId, final String key, int drawableRes) {
        final SharedPreferencesUtils spu = SharedPreferencesUtils.getInstance();
        if (spu.getBoolean(key)) {
            return;
        }
        View container = activity.findViewById(containerId);
        final ViewGroup parent;
        if (container instanceof FrameLayout || container instanceof RelativeLayout) {
            parent = (ViewGroup) container;
        } else {
            parent = (ViewGroup) activity.findViewById(android.R.id.content);
        }
        if (parent == null) {
            return;
        }
        final ImageView guide = new ImageView(activity);
        guide.setImageResource(drawableRes);
        guide.setScaleType(ImageView.ScaleType.FIT_XY);
        guide.setClickable(true);
        guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.removeView(guide);
                spu.putBoolean(key, true);
            }
        });
        parent.addView(guide, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Copies every instance field the base's class declares (and inherits) from the child.
     */
    public static void childToBase(PubsubEntity base, PubsubEntity child) {
        if (base == null || child == null) {
            return;
        }
        for (Class<?> c = base.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (!c.isInstance(child)) {
                continue;
            }
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(base, field.get(child));
                } catch (IllegalAccessException e) {
                    LogTools.e(TAG, e);
                }
            }
        }
    }

    /**
     * The share confirmation (ShareToDialog): the target's name, the extra-words box when asked, and
     * cancel / send. Both buttons close the dialog.
     */
    public static void showSentToDialog(Activity activity, String name, boolean showAddition,
                                        final ShareInterface shareInterface) {
        final ShareToDialog dialog = new ShareToDialog(activity);
        dialog.setBodyText(name);
        dialog.setAddtionVisibility(showAddition ? View.VISIBLE : View.GONE);
        dialog.setLeftButton(activity.getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                dialog.dismiss();
                shareInterface.cancel();
            }
        });
        dialog.setRightButton(activity.getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                String addition = "";
                if (dialog.getAddtion().getVisibility() == View.VISIBLE) {
                    addition = dialog.getAddtion().getText().toString().trim();
                }
                dialog.dismiss();
                shareInterface.doshare(addition);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                shareInterface.cancel();
            }
        });
        dialog.show();
    }

    /**
     * The "send the card of X?" prompt (share_fragment_dialog) of a DialogFragment whose arguments
     * hold "nickName": yes runs the listener, no closes the dialog.
     */
    public static View getViewForSendDialog(final DialogFragment fragment, Activity activity,
                                            View.OnClickListener yesListener) {
        View v = LayoutInflater.from(activity).inflate(R.layout.share_fragment_dialog, null);
        TextView title = (TextView) v.findViewById(R.id.prompt_title);
        String nickName = fragment.getArguments() == null ? null : fragment.getArguments().getString("nickName");
        title.setText(String.format(activity.getString(R.string.share_card_dialog_title),
                nickName == null ? "" : nickName));
        v.findViewById(R.id.yes).setOnClickListener(yesListener);
        v.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.dismiss();
            }
        });
        return v;
    }

    public static Dialog getAlertDialogForSendDialog(DialogFragment fragment, Activity activity, View view) {
        Dialog dialog = new Dialog(activity, R.style.w3_widget_dialog_baseDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}

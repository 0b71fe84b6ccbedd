package com.huawei.it.w3m.im.commom.util;

import android.icu.text.Transliterator;
import android.os.Build;
import android.text.TextUtils;

import com.huawei.it.w3m.im.commom.widget.W3SLetterBar;
import com.huawei.it.w3m.im.xmpp.util.XmppUtil;

import java.util.Locale;

/**
 * Index letters and spellings of names. Chinese characters are spelled in pinyin with the
 * platform's ICU transliterator ("Han-Latin", Android 10 and later; before that only Latin letters
 * are indexed), so a name is sorted under the first letter of its spelling.
 */
public class Sort {
    private static Sort instance;

    private Transliterator toLatin;

    private Sort() {
    }

    public static synchronized Sort getInstance() {
        if (instance == null) {
            instance = new Sort();
        }
        return instance;
    }

    /**
     * The letters of the index bar, "#" first and "*" last; the same array as W3SLetterBar.letters.
     */
    public String[] getLetters() {
        return W3SLetterBar.letters;
    }

    /**
     * The index letter of a name: "A" to "Z" from the first character (a Chinese one by its
     * pinyin), "#" for anything else or an empty name.
     */
    public String getSortLetter(String name) {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.length() == 0) {
            return "#";
        }
        String spelling = spell(trimmed.substring(0, 1));
        if (spelling.length() > 0) {
            char c = Character.toUpperCase(spelling.charAt(0));
            if (c >= 'A' && c <= 'Z') {
                return String.valueOf(c);
            }
        }
        return "#";
    }

    /**
     * The whole name spelled in lower-case Latin letters without spaces, e.g. "张三" gives "zhangsan"
     * and "Team A" gives "teama"; null gives "".
     */
    public String getAllSpelling(String name) {
        if (name == null) {
            return "";
        }
        return spell(name).replaceAll("\\s", "").toLowerCase(Locale.ENGLISH);
    }

    /**
     * The name a room is stored under: the server's natural name, or "" (the unnamed default) when
     * the server has none or only repeats the room's own account.
     */
    public String getRoomName(String roomId, String naturalName) {
        if (naturalName == null) {
            return "";
        }
        String name = naturalName.trim();
        if (!TextUtils.isEmpty(roomId) && (name.equalsIgnoreCase(roomId)
                || name.equalsIgnoreCase(XmppUtil.format2Account(roomId)))) {
            return "";
        }
        return name;
    }

    private synchronized String spell(String text) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return text;
        }
        if (toLatin == null) {
            toLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        return toLatin.transliterate(text);
    }
}

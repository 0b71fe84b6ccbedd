package com.huawei.it.w3m.im.commom.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.commom.entity.Face;
import com.huawei.it.w3m.im.commom.entity.FaceGroup;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <w3m Module> Make simple expression main class
 */
@SuppressLint("UseSparseArrays")
public class FaceConversionUtil {
    /**
     * Maps expression characters to drawable names
     */
    private HashMap<String, String> emojiMap = new HashMap<>();
    /**
     * Cache the emotional picture Bitmap objects by resource id
     */
    private HashMap<Integer, SoftReference<Bitmap>> emojiCache = new HashMap<>();
    /**
     * Save the face list for the list view to load the expressions
     */
    private List<Face> emojis = new ArrayList<>();
    /**
     * Save groups of emoticon data
     */
    private List<FaceGroup> emojiGroups = new ArrayList<>();
    /**
     * A tray loading the total number of pages in the display
     */
    private int totalPages = 0;

    /**
     * Gets the batch tray expressions displayed on a tray
     *
     * @param position
     *            page
     * @return
     */
    public List<List<Face>> getFaceList(int position) {
        // position indexes groups, not pages. The result is every page of that group.
        return emojiGroups.get(position).getFaceList();
    }

    /**
     * Gets a set of expression header display bar
     *
     * @return
     */
    public List<FaceGroup> getFaceGroup() {
        return emojiGroups;
    }

    /**
     * A tray loading the total number of pages in the display
     *
     * @return
     */
    public int getTotalPages() {
        return totalPages;
    }

    /**
     * Define an instance of
     */
    private static FaceConversionUtil mFaceConversionUtil = null;
    /**
     * Simple expression for the file name save the file name can be converted prefix
     */
    private static final String EMOJI_FILE = "emoji";
    /**
     * Dynamical expression group file
     */
    private static final String ALATOY_FILE = "alatoy";
    /**
     * Prefix of the animated expressions
     */
    private static final String ALATOY_PREFIX = "[阿拉兔]";

    private FaceConversionUtil() {
    }

    /**
     * Single case
     *
     * @return
     */
    public static FaceConversionUtil getInstace() {
        if (mFaceConversionUtil == null) {
            mFaceConversionUtil = new FaceConversionUtil();
        }
        return mFaceConversionUtil;
    }

    /**
     * Is to access the expression project expression group
     *
     * @param expression
     * @return
     */
    public String isAnimatedFace(String expression) {
        // Returns the text after the prefix of the first animated group whose prefix starts the
        // expression. For example, "[阿拉兔]abc" gives "abc". Empty or unmatched input gives "".
        // Every occurrence of the prefix is removed, then the result is trimmed.
        if (!TextUtils.isEmpty(expression) && emojiGroups != null) {
            for (FaceGroup g : emojiGroups) {
                if (g.getType() == FaceGroup.Type.ANIMATED) {
                    if (expression.startsWith(g.getPrefix())) {
                        return expression.replace(g.getPrefix(), "").trim();
                    }
                }
            }
        }
        return "";
    }

    /**
     * According to the expression of string access to the corresponding ID of
     *
     * @param context
     * @param str
     * @return
     */
    public int getExpressionResId(Context context, String str) {
        // Returns 0 for an unregistered key, the same value getIdentifier uses for a miss.
        String imageName = emojiMap.get(str);
        if (TextUtils.isEmpty(imageName)) {
            return 0;
        }
        return context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
    }

    /**
     * Solving the emotional character
     *
     * @param context
     * @param str
     * @return
     */
    public SpannableString getExpressionString(Context context, String str) {
        SpannableString spannableString = new SpannableString(str);
        // Matches bracketed tokens such as "[abc]". A token cannot contain ']'.
        Pattern patten = Pattern.compile("\\[[^\\]]+\\]", Pattern.CASE_INSENSITIVE);
        try {
            // Failures are only logged. The string is returned with whatever spans were set before
            // the error.
            parseExpression(context, spannableString, patten, 0);
        } catch (Exception e) {
            LogTools.e("parseExpression", e.getMessage());
        }
        return spannableString;
    }

    /**
     * Solving the emotional character
     *
     * @param context
     * @param spannableString
     * @param patten
     * @param start
     */
    private void parseExpression(Context context, SpannableString spannableString, Pattern patten, int start)
            throws Exception {
        Matcher matcher = patten.matcher(spannableString);
        int end = start;
        // Unknown keys are skipped. The loop also stops once a span has reached the end of the
        // text.
        while (matcher.find() && end < spannableString.length()) {
            // The matched keyword, including the brackets
            String key = matcher.group();
            // Drawable name registered for the keyword
            String imageName = emojiMap.get(key);
            if (TextUtils.isEmpty(imageName)) {
                continue;
            }
            int resId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
            if (resId != 0) {
                // Consistent with the expression of the prefix icon
                ImageSpan imageSpan = new ImageSpan(context, getBitmap(context, resId));
                // Replace the expression keyword in SpannableString
                // figure of length (that is, the length specified) to the.
                end = matcher.start() + key.length();
                // Exclusive bounds keep text inserted at either edge out of the image span.
                spannableString.setSpan(imageSpan, matcher.start(), end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Get the corresponding Bitmap objects among
     *
     * @param context
     * @param resId
     * @return
     */
    private Bitmap getBitmap(Context context, int resId) {
        // Soft references let the GC reclaim bitmaps under memory pressure. A cleared entry is
        // simply decoded again.
        SoftReference<Bitmap> reference = emojiCache.get(resId);
        if (reference != null) {
            Bitmap bitmap = reference.get();
            if (bitmap != null) {
                return bitmap;
            }
        }

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);

        // Every face is scaled to a 22dp square, whatever its source size.
        int height = Utils.dip2px(context, 11 * 2);
        int width = Utils.dip2px(context, 11 * 2);

        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

        if (bitmap != null) {
            reference = new SoftReference<Bitmap>(bitmap);
            emojiCache.put(resId, reference);
        } else {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Covers the whole of str with one image span. Returns null for an empty str.
     */
    public SpannableString addFace(Context context, int resId, String str) {
        SpannableString spannableString = null;
        if (!TextUtils.isEmpty(str)) {
            ImageSpan imageSpan = new ImageSpan(context, getBitmap(context, resId));
            spannableString = new SpannableString(str);
            spannableString.setSpan(imageSpan, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * According to the page get the expression of the current display Data
     *
     * @param page
     * @return
     */
    private List<Face> getData(int page, FaceGroup f) {
        // Page p of a group starts at the group's offset plus p * pageSize. For example, with
        // getNum() 21, a small page holds 20 faces, so page 1 of a group at offset 0 covers
        // emojis[20, 40).
        int pageSize = f.getSize().getNum();
        // Small pages keep the last slot for the delete button
        if (f.getSize() == FaceGroup.Size.SMALL) {
            pageSize--;
        }
        int startIndex = f.getPosition() + page * pageSize;
        int endIndex = startIndex + pageSize;
        // Groups are parsed in order, so at this point emojis.size() is the end of the current
        // group. The last page may therefore be shorter.
        if (endIndex > emojis.size()) {
            endIndex = emojis.size();
        }
        List<Face> list = new ArrayList<Face>();
        list.addAll(emojis.subList(startIndex, endIndex));
        // Only small pages get the delete face, always in the last slot.
        if (f.getSize() == FaceGroup.Size.SMALL) {
            Face df = new Face();
            df.setId(R.drawable.face_delete_selector);
            list.add(df);
        }

        return list;
    }

    /**
     * To encapsulate the expression of the list in data analysis to GirdView
     * understandable data
     *
     * @param emojiList
     * @param f
     */
    private void parseData(List<String> emojiList, FaceGroup f, Context context) {
        if (emojiList == null) {
            return;
        }
        try {
            for (String text : emojiList) {
                // Each line reads "file.ext,key", for example "a.png,[a]" maps "[a]" to "a". A
                // line without a comma or dot throws, and the catch below then drops the rest of
                // this group.
                String[] fileText = text.split(",");
                String fileName = fileText[0].substring(0, fileText[0].lastIndexOf("."));
                // Expressions into the Map
                emojiMap.put(fileText[1], fileName);

                int resID = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
                // The map entry is kept even when no drawable resolves, but a Face is created only
                // for drawables that exist.
                if (resID != 0) {
                    Face f1 = new Face();
                    f1.setId(resID);
                    f1.setCharacter(fileText[1]);
                    f1.setName(fileName);
                    emojis.add(f1);
                }
            }

            // The count is the resolved faces of this group divided by the page size, rounded up.
            // Small pages hold one face fewer because of the delete slot.
            int pageSize = f.getSize() == FaceGroup.Size.SMALL ? f.getSize().getNum() - 1 : f.getSize().getNum();
            int pageCount = (emojis.size() - f.getPosition() + pageSize - 1) / pageSize;

            f.setPage(pageCount);
            totalPages += pageCount;

            // Expression page conversion
            for (int i = 0; i < pageCount; i++) {
                List<Face> list = getData(i, f);
                f.addFaceList(list);
            }
        } catch (Exception e) {
            LogTools.e("parseData", e.getMessage());
        }
    }

    /**
     * To read from the assets of expression the list
     *
     * @param context
     * @return
     */
    private List<String> getEmojiFile(Context context, String fileName) {
        // Returns null when the asset cannot be read, which parseData treats as a group with no
        // faces.
        BufferedReader br = null;
        try {
            List<String> list = new ArrayList<>();
            InputStream inputStream = context.getResources().getAssets().open(fileName);
            br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String str;
            while ((str = br.readLine()) != null) {
                list.add(str);
            }
            return list;
        } catch (IOException e) {
            LogTools.e("getEmojiFile", e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    LogTools.e("getEmojiFile", e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * To load the expression of the prefix
     *
     * @param context
     * @param fg
     */
    private void addFaceGroup(Context context, final FaceGroup fg) {
        List<String> emojiFilter = getEmojiFile(context, fg.getName());
        // Records the group's first index in emojis before parsing. getData offsets every page
        // from it.
        fg.setPosition(emojis.size());
        parseData(emojiFilter, fg, context);
        // The group is added even when its file was missing or parsing failed.
        emojiGroups.add(fg);
    }

    /**
     * To load the default expression for local
     *
     * @param context
     */
    public void initDefault(Context context) {
        // Loading simple default expression data, data is limited to local storage
        FaceGroup fg = FaceGroup.createNormal(EMOJI_FILE, R.drawable.emoji_cover);
        // The order matters because each group's offset depends on the faces loaded before it. A
        // second call appends duplicates, since nothing is cleared.
        addFaceGroup(context, fg);

        // Loading dynamic expression data, data stored in local
        fg = FaceGroup.createMediumAnimated(ALATOY_FILE, ALATOY_PREFIX, R.drawable.yangcongtou);
        addFaceGroup(context, fg);
    }
}

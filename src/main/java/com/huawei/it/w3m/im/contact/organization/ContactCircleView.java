/*
 * Draws a round badge of equal width and height for an organization chart. It is a filled circle
 * whose upper half shows either a circular-cropped picture or a name, and whose lower half shows
 * either a department name on up to three lines or two counts with icons. The fade methods
 * cross-fade between these alternatives: a ValueAnimator drives paint alpha and requests a redraw
 * on each frame, while flags tell onDraw to paint both alternatives during a fade. centerToTop and
 * topToCenter fade into and out of a top mode that shows only the department name in small text on
 * the circle's right half. Only setAboveBitmap and setShowAboveImage request a redraw themselves;
 * the other setters take effect at the next draw.
 */
package com.huawei.it.w3m.im.contact.organization;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.W3mApp;

public class ContactCircleView extends View {
    /**
     * Half the measured width. It stays 0 until onMeasure gets exact, equal sizes, and onDraw
     * draws nothing while it is 0.
     */
    private int radius;

    /**
     * White 1dp stroke for the ring around the picture. The picture itself is also drawn with this
     * paint, so changing its alpha fades both.
     */
    private Paint imagePaint;

    private Paint backgroundPaint;

    private int backgroundColor = 0xFF5D93FF;

    private Paint deptPaint;

    private Paint struPaint;

    /**
     * Small text for the department name in top mode. It starts fully opaque, and the top-mode
     * animations then set its alpha.
     */
    private Paint asParentPaint;

    /**
     * Shared scratch rectangle. getTextByLine leaves its measured bounds here and the draw methods
     * read them right after to center text, so measuring and drawing of different strings must not
     * be interleaved.
     */
    private Rect textRect;

    private Bitmap aboveBitmap;

    private Bitmap behindEmployeesBitmap;

    private Bitmap behindSubDeptBitmap;

    private Point headerImagePoint;

    private String behindDepartment;

    private String behindEmployees;

    private String behindSubDept;

    private String aboveName;

    private Paint aboveNamePaint;

    /**
     * Circular crop of aboveBitmap, built on first draw and cleared by setAboveBitmap.
     */
    private Bitmap processedBitmap;

    /**
     * Fractions of the diameter that bound the first and second department lines.
     */
    public static final float FIRST_LINE_PERSENT = 0.9f;

    public static final float SECOND_LINE_PERSENT = 0.7f;

    /**
     * True while fadeAbove runs. onDraw then paints both the picture and the name, so one can fade
     * out as the other fades in.
     */
    private boolean fadeAboveImage;

    private boolean fadeBehindDepartment;

    /**
     * fadeTop is true while a top-mode transition runs, and topView is true once centerToTop has
     * finished; together they choose onDraw's branch.
     */
    private boolean fadeTop = false;

    private boolean topView = false;

    private boolean showAboveImage = true;

    private boolean showBehindDepartment = true;

    public ContactCircleView(Context context) {
        this(context, null);
    }

    public ContactCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContactCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        headerImagePoint = new Point();
        init();
    }

    private void init() {
        imagePaint = new Paint();
        imagePaint.setAntiAlias(true);

        imagePaint.setStyle(Paint.Style.STROKE);
        imagePaint.setColor(Color.WHITE);
        imagePaint.setStrokeWidth(dp2px(1));

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);

        deptPaint = new Paint();
        deptPaint.setAntiAlias(true);
        deptPaint.setColor(Color.WHITE);
        deptPaint.setTextSize(dp2px(13));

        struPaint = new Paint();
        struPaint.setAntiAlias(true);
        struPaint.setColor(Color.WHITE);
        struPaint.setTextSize(dp2px(13));

        asParentPaint = new Paint();
        asParentPaint.setAntiAlias(true);
        asParentPaint.setColor(Color.WHITE);
        asParentPaint.setTextSize(dp2px(7));

        textRect = new Rect();

        aboveNamePaint = new Paint();
        aboveNamePaint.setAntiAlias(true);
        aboveNamePaint.setTextSize(dp2px(18));
        aboveNamePaint.setColor(Color.WHITE);

        setBehindStructure(0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // The radius is taken only when both dimensions are exact; otherwise it keeps its previous
        // value.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            // Unequal exact sizes are rejected, since all drawing assumes a circle centered at
            // (radius, radius).
            if (widthSize != heightSize) {
                throw new IllegalArgumentException("circle's width must equal height");
            }
            radius = widthSize / 2;
        }
        super.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radius > 0) {
            canvas.drawCircle(radius, radius, radius, backgroundPaint);

            // Settled top mode draws only the department name. During a top-mode transition, that
            // name is drawn along with the normal content so the animated alphas cross-fade them.
            if (topView && !fadeTop) {
                drawTopView(canvas);
            } else {
                if (fadeTop) {
                    drawTopView(canvas);
                }

                if (fadeAboveImage) {
                    drawAboveBitmap(canvas);
                    drawAboveName(canvas);
                } else {
                    if (showAboveImage) {
                        drawAboveBitmap(canvas);
                    } else {
                        drawAboveName(canvas);
                    }
                }

                if (fadeBehindDepartment) {
                    drawBehindDepartment(canvas);
                    drawBehindStructure(canvas);
                } else {
                    if (showBehindDepartment) {
                        drawBehindDepartment(canvas);
                    } else {
                        drawBehindStructure(canvas);
                    }
                }
            }
        }
    }

    private void drawAboveBitmap(Canvas canvas) {
        if (aboveBitmap != null) {
            // The picture sits centered in the upper half. With radius 100 px and density 2, the
            // center y is 50 + 2 = 52 and sr is 50 - 12 = 38, so a 76 px crop is built.
            headerImagePoint.x = radius;
            headerImagePoint.y = radius / 2 + dp2px(1);
            int sr = radius / 2 - dp2px(6);

            // Built once and reused until setAboveBitmap clears it.
            if (processedBitmap == null) {
                processedBitmap = scaleCircleBitmap(sr * 2);
            }
            canvas.drawBitmap(processedBitmap, headerImagePoint.x - sr, headerImagePoint.y - sr,
                    imagePaint);
            // Draws the white ring over the crop's edge.
            canvas.drawCircle(headerImagePoint.x, headerImagePoint.y, sr, imagePaint);
        }
    }

    private void drawAboveName(Canvas canvas) {
        if (TextUtils.isEmpty(aboveName)) {
            return;
        }
        // The width limit is 0.75 of the diameter, e.g. 150 px for radius 100.
        String text = getTextByLine(aboveName, (int) (radius * 2 * 0.75f), aboveNamePaint,
                textRect);
        if (!TextUtils.isEmpty(text)) {
            // A shorter result means the name was cut. The dots are added after the cut, and
            // textRect is remeasured so centering covers them.
            if (text.length() != aboveName.length()) {
                text = text + "...";
                aboveNamePaint.getTextBounds(text, 0, text.length(), textRect);
            }
            int x = radius - textRect.width() / 2;
            // The baseline sits one text height below the quarter-diameter line.
            int y = radius / 2 + textRect.height();
            canvas.drawText(text, x, y, aboveNamePaint);
        }
    }

    private void drawBehindDepartment(Canvas canvas) {
        if (TextUtils.isEmpty(behindDepartment)) {
            return;
        }
        int dh = dp2px(3);
        // The lower half is split into three rows. With radius 100 px and density 2, textHeight is
        // (100 - 12) / 3 = 29 and dh is 6, so the baselines fall at 123, 152 and 181.
        int textHeight = (radius - dp2px(6)) / 3;
        String text = getTextByLine(behindDepartment, (int) (radius * 2 * FIRST_LINE_PERSENT),
                deptPaint, textRect);
        if (!TextUtils.isEmpty(text)) {
            int x = radius - textRect.width() / 2;
            int y = radius + textHeight - dh;
            canvas.drawText(text, x, y, deptPaint);

            // remain is what did not fit. An empty remain makes getTextByLine return null, which
            // ends the drawing.
            String remain = behindDepartment.substring(text.length());
            String text2 = getTextByLine(remain, (int) (radius * 2 * SECOND_LINE_PERSENT), deptPaint,
                    textRect);
            if (!TextUtils.isEmpty(text2)) {
                x = radius - textRect.width() / 2;
                y = radius + textHeight * 2 - dh;
                canvas.drawText(text2, x, y, deptPaint);
                // The third row only ever shows an ellipsis, and only when text is left over after
                // the second line.
                if (!TextUtils.isEmpty(remain.substring(text2.length()))) {
                    text2 = "…";
                    // measures the ellipsis into textRect for centering
                    getTextByLine(text2, 500, deptPaint, textRect);
                    x = radius - textRect.width() / 2;
                    y = radius + textHeight * 3 - dh;
                    canvas.drawText(text2, x, y, deptPaint);
                }
            }
        }
    }

    private void drawBehindStructure(Canvas canvas) {
        // Icons are decoded from app resources when absent or recycled. A bitmap a caller sets
        // through the setters is used until it is recycled.
        if (behindEmployeesBitmap == null || behindEmployeesBitmap.isRecycled()) {
            behindEmployeesBitmap = BitmapFactory.decodeResource(W3mApp.getInstance()
                    .getResources(), R.drawable.contact_organization_circleview_childcount);
        }

        if (behindSubDeptBitmap == null || behindSubDeptBitmap.isRecycled()) {
            behindSubDeptBitmap = BitmapFactory.decodeResource(W3mApp.getInstance().getResources(),
                    R.drawable.contact_organization_circleview_subdepts);
        }

        // Null counts are drawn as empty strings, which leaves only the icon.
        if (behindEmployees == null) {
            behindEmployees = "";
        }
        if (behindSubDept == null) {
            behindSubDept = "";
        }

        struPaint.getTextBounds(behindEmployees, 0, behindEmployees.length(), textRect);
        int dh = dp2px(3);
        int textHeight = (radius - dp2px(6)) / 3;
        // Icon and count are centered as a pair. The icon is drawn 3dp left of x with its top 2dp
        // below the text's top, and the count starts one icon width after x.
        float x = radius - textRect.width() / 2 - behindEmployeesBitmap.getWidth() / 2;
        float y = radius + textHeight - dh;
        canvas.drawBitmap(behindEmployeesBitmap, x - dp2px(3), y - textRect.height() + dp2px(2),
                struPaint);
        canvas.drawText(behindEmployees, behindEmployeesBitmap.getWidth() + x, y, struPaint);

        struPaint.getTextBounds(behindSubDept, 0, behindSubDept.length(), textRect);
        x = radius - textRect.width() / 2 - behindSubDeptBitmap.getWidth() / 2;
        // This baseline matches the department's second line, so the two alternatives line up
        // while cross-fading.
        y = radius + textHeight * 2 - dh;
        canvas.drawBitmap(behindSubDeptBitmap, x - dp2px(3), y - textRect.height() + dp2px(2),
                struPaint);
        canvas.drawText(behindSubDept, behindSubDeptBitmap.getWidth() + x, y, struPaint);
    }

    private void drawTopView(Canvas canvas) {
        if (TextUtils.isEmpty(behindDepartment)) {
            return;
        }
        // Lines start 2dp right of center, and their widths narrow to 0.85, 0.72 and 0.60 of the
        // radius, so each later line is shorter.
        String text = getTextByLine(behindDepartment, (int) (radius * 0.85f), asParentPaint,
                textRect);
        if (!TextUtils.isEmpty(text)) {
            // Row spacing: with radius 100 px and density 2, dh is (100 - 46) / 3 = 18, giving
            // baselines at 118, 136 and 154.
            int dh = (radius - dp2px(23)) / 3;
            float x = dp2px(2);
            canvas.drawText(text, radius + x, radius + dh, asParentPaint);
            String text2 = behindDepartment.substring(text.length());
            text2 = getTextByLine(text2, (int) (radius * 0.72f), asParentPaint, textRect);
            if (!TextUtils.isEmpty(text2)) {
                canvas.drawText(text2, radius + x, radius + dh * 2, asParentPaint);
                String text3 = behindDepartment.substring(text.length() + text2.length());
                text3 = getTextByLine(text3, (int) (radius * 0.60f), asParentPaint, textRect);
                if (!TextUtils.isEmpty(text3)) {
                    // If text still remains after three lines, the last character of the third
                    // line is replaced by an ellipsis.
                    if (!TextUtils.isEmpty(behindDepartment.substring(text.length() + text2.length()
                            + text3.length()))) {
                        text3 = text3.substring(0, text3.length() - 1) + "…";
                    }
                    canvas.drawText(text3, radius + x, radius + dh * 3, asParentPaint);
                }
            }
        }
    }

    /**
     * Returns the longest prefix whose measured width does not exceed width, growing it one char
     * at a time, and leaves textRect holding that prefix's bounds. Null or empty text gives null;
     * if even the first char is too wide, the result is an empty string.
     */
    private String getTextByLine(String text, int width, Paint paint, Rect textRect) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        char[] charArray = text.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < charArray.length; i++) {
            sb.append(charArray[i]);
            paint.getTextBounds(sb.toString(), 0, i + 1, textRect);
            if (textRect.width() > width) {
                // Remeasures without the char that overflowed, so textRect matches the returned
                // prefix.
                paint.getTextBounds(sb.toString(), 0, i, textRect);
                return sb.substring(0, i);
            }
        }
        return sb.toString();
    }

    @Override
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
        backgroundPaint.setColor(backgroundColor);
    }

    public void setAboveBitmap(Bitmap bitmap) {
        this.aboveBitmap = bitmap;
        // Clearing the cached crop makes the next draw rebuild it from the new bitmap.
        this.processedBitmap = null;
        postInvalidate();
    }

    public void setBehindEmployeesBitmap(Bitmap behindEmployeesBitmap) {
        this.behindEmployeesBitmap = behindEmployeesBitmap;
    }

    public void setBehindSubDeptBitmap(Bitmap behindSubDeptBitmap) {
        this.behindSubDeptBitmap = behindSubDeptBitmap;
    }

    public void setAboveName(String name) {
        this.aboveName = name;
    }

    public void setShowAboveImage(boolean showAboveImage) {
        if (this.showAboveImage != showAboveImage) {
            this.showAboveImage = showAboveImage;
            postInvalidate();
        }
    }

    public void setBehindDepartment(String behindDepartment) {
        this.behindDepartment = behindDepartment;
    }

    /**
     * Formats each count with a unit suffix. init calls this with zeros, so both strings start
     * non-null.
     */
    public void setBehindStructure(int employees, int subDepts) {
        this.behindEmployees = employees + "人";
        this.behindSubDept = subDepts + "个";
    }

    public void fadeAbove(int duration) {
        // While a fade is already running this is a no-op, so showAboveImage is flipped only once
        // per fade.
        if (fadeAboveImage) {
            return;
        }
        // The flag is flipped first, so the animation fades in the newly chosen content. If the
        // picture is now shown, its alpha goes from 0 to 255 while the name's goes from 255 to 0;
        // at value 0.5 both get (int)(127.5 + 0.5) = 128.
        showAboveImage = !showAboveImage;
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(duration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                if (showAboveImage) {
                    imagePaint.setAlpha((int) (value * 255 + 0.5f));
                    aboveNamePaint.setAlpha((int) ((1 - value) * 255 + 0.5f));
                } else {
                    imagePaint.setAlpha((int) ((1 - value) * 255 + 0.5f));
                    aboveNamePaint.setAlpha((int) (value * 255 + 0.5f));
                }
                postInvalidate();
            }
        });
        anim.addListener(new OrganizationAnimationUtil.SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Restores full alpha so the single-content branch of onDraw draws at normal
                // opacity.
                fadeAboveImage = false;
                imagePaint.setAlpha(255);
                aboveNamePaint.setAlpha(255);
            }
        });
        fadeAboveImage = true;
        anim.start();
    }

    public void fadeBehind(int duration) {
        if (fadeBehindDepartment) {
            return;
        }
        // Uses the same flip-then-fade scheme as fadeAbove, for the department text and the count
        // rows.
        showBehindDepartment = !showBehindDepartment;
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(duration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                if (showBehindDepartment) {
                    deptPaint.setAlpha((int) (value * 255 + 0.5f));
                    struPaint.setAlpha((int) ((1 - value) * 255 + 0.5f));
                } else {
                    deptPaint.setAlpha((int) ((1 - value) * 255 + 0.5f));
                    struPaint.setAlpha((int) (value * 255 + 0.5f));
                }
                postInvalidate();
            }
        });
        anim.addListener(new OrganizationAnimationUtil.SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fadeBehindDepartment = false;
                deptPaint.setAlpha(255);
                struPaint.setAlpha(255);
            }
        });
        fadeBehindDepartment = true;
        anim.start();
    }

    public void centerToTop(int duration) {
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(duration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Fades the top-mode text in and every other paint out. At value 1 the other
                // alphas become (int)(0 + 0.5) = 0, and they stay there after the end until
                // topToCenter raises them again.
                asParentPaint.setAlpha((int) (value * 255 + 0.5f));
                imagePaint.setAlpha((int) ((1 - value) * 255 + 0.5f));
                aboveNamePaint.setAlpha((int) ((1 - value) * 255 + 0.5f));
                deptPaint.setAlpha((int) ((1 - value) * 255 + 0.5f));
                struPaint.setAlpha((int) ((1 - value) * 255 + 0.5f));
                postInvalidate();
            }
        });
        anim.addListener(new OrganizationAnimationUtil.SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fadeTop = false;
                // Once settled, onDraw draws only the top-mode text.
                topView = true;
            }
        });
        fadeTop = true;
        anim.start();
    }

    public void topToCenter(int duration) {
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(duration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // The reverse of centerToTop: the top-mode text ends at alpha 0 and the other
                // paints end at 255.
                asParentPaint.setAlpha((int) ((1 - value) * 255 + 0.5f));
                imagePaint.setAlpha((int) (value * 255 + 0.5f));
                aboveNamePaint.setAlpha((int) (value * 255 + 0.5f));
                deptPaint.setAlpha((int) (value * 255 + 0.5f));
                struPaint.setAlpha((int) (value * 255 + 0.5f));
                postInvalidate();
            }
        });
        anim.addListener(new OrganizationAnimationUtil.SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fadeTop = false;
                topView = false;
            }
        });
        fadeTop = true;
        anim.start();
    }

    private Bitmap scaleCircleBitmap(int diameter) {
        // The scale is taken from the source width alone. A 200 px wide source with diameter 76
        // gives scale 0.38 on both axes, so a non-square source keeps its aspect, and CLAMP
        // repeats edge pixels where the scaled image ends short of the circle.
        int mRadius = aboveBitmap.getWidth();
        float scale = diameter * 1.0f / mRadius;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        BitmapShader bitmapShader = new BitmapShader(aboveBitmap, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
        bitmapShader.setLocalMatrix(matrix);
        paint.setShader(bitmapShader);
        int barRadius = diameter / 2;
        // Filling a circle with the shader crops the scaled picture to a disc and leaves the
        // corners transparent.
        canvas.drawCircle(barRadius, barRadius, barRadius, paint);
        return bitmap;
    }

    public void topView() {
        // Switches to top mode without animation or a redraw request, and leaves paint alphas as
        // they are.
        topView = true;
    }

    public boolean isShowBehindDepartment() {
        return showBehindDepartment;
    }

    private int dp2px(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. 13dp at density 2.75 gives (int)(35.75 + 0.5) = 36.
        return (int) (dp * density + 0.5f);
    }
}

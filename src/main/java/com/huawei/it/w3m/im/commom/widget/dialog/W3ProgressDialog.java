/*
 * Builds a progress dialog whose body is rebuilt each time setProgressStyle runs; the constructor
 * calls it once, so a body exists before any other setter is used. The horizontal style inflates a
 * layout with a bar and a text. The other styles build a padded row with an optional indeterminate
 * spinner and a loading text, and hide the dialog's title and bottom areas. progressStyle,
 * progressBar and progressText are shared state read by every later setter. The progress and max
 * calls reach the bar only in the horizontal style; in the other styles the value is just kept in
 * a field.
 */
package com.huawei.it.w3m.im.commom.widget.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.it.w3m.im.R;

/**
 * Progress dialog of a chosen style: PROGRESS_STYLE_SPINNER (a turning wheel and a "loading" text,
 * without title and buttons), PROGRESS_STYLE_HORIZONTAL (the bar and percent text of
 * W3HorizontalProgressDialog) or PROGRESS_STYLE_NONE (the text alone).
 */
public class W3ProgressDialog extends W3Dialog implements IW3ProgressDialog {

    private ProgressBar progressBar;

    private TextView progressText;

    /**
     * Holds the last value passed to setProgress. getProgress returns it in every style except
     * horizontal, where the bar's own value is read instead.
     */
    private int progress;

    private int progressStyle;

    public W3ProgressDialog(Context context, int progressStyle) {
        super(context);
        setProgressStyle(progressStyle);
    }

    /**
     * Rebuilds the body for the style; an unknown style shows the spinner.
     */
    @Override
    public void setProgressStyle(int style) {
        LinearLayout.LayoutParams fillWrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // This branch does not change the title or bottom visibility, so areas hidden by an
        // earlier spinner or text style stay hidden.
        if (style == PROGRESS_STYLE_HORIZONTAL) {
            View contentView = LayoutInflater.from(getContext())
                    .inflate(R.layout.w3_widget_dialog_horizontal_progress_layout, null);
            setBodyContentView(contentView, fillWrap);
            progressBar = (ProgressBar) contentView.findViewById(R.id.dialog_progress_bar);
            progressText = (TextView) contentView.findViewById(R.id.dialog_progress_text);
        } else {
            float density = getContext().getResources().getDisplayMetrics().density;
            // Truncates rather than rounds: at density 2.75, 16 * 2.75 = 44 px.
            int padding = (int) (16 * density);
            LinearLayout body = new LinearLayout(getContext());
            body.setOrientation(LinearLayout.HORIZONTAL);
            body.setGravity(Gravity.CENTER_VERTICAL);
            body.setPadding(padding, padding, padding, padding);
            // The text-only style leaves progressBar null, which the progress setters check before
            // using it.
            if (style == PROGRESS_STYLE_NONE) {
                progressBar = null;
            } else {
                // Any value other than horizontal or none is stored as the spinner, so
                // progressStyle always names the body actually shown; a call with 7 stores
                // PROGRESS_STYLE_SPINNER.
                style = PROGRESS_STYLE_SPINNER;
                progressBar = new ProgressBar(getContext());
                progressBar.setIndeterminate(true);
                // The spinner is a 40dp square; at density 3 that is 120 x 120 px.
                body.addView(progressBar, new LinearLayout.LayoutParams((int) (40 * density), (int) (40 * density)));
            }
            progressText = new TextView(getContext());
            progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            progressText.setText(R.string.w3s_loading);
            progressText.setPadding(padding, 0, 0, 0);
            body.addView(progressText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            setBodyContentView(body, fillWrap);
            setTitleVisibility(View.GONE);
            setBottomVisibility(View.GONE);
        }
        progressStyle = style;
    }

    /**
     * The horizontal bar reads the value as a percent (shown as "45%", max 100), as
     * W3HorizontalProgressDialog does; the other styles only keep it.
     */
    @Override
    public void setProgress(int value) {
        progress = value;
        if (progressStyle == PROGRESS_STYLE_HORIZONTAL && progressBar != null) {
            progressBar.setProgress(value);
            // Example: setProgress(45) moves the bar to 45 and shows "45%".
            setProgressText(value + "%");
            setMax(100);
        }
    }

    @Override
    public int getProgress() {
        if (progressStyle == PROGRESS_STYLE_HORIZONTAL && progressBar != null) {
            // The bar keeps its value within 0..max, so this may differ from the last value passed
            // in.
            return progressBar.getProgress();
        }
        return progress;
    }

    @Override
    public void setProgressText(String text) {
        // Guarded so text calls do nothing rather than fail when no text view was found.
        if (progressText != null) {
            progressText.setText(text);
        }
    }

    @Override
    public String getProgressText() {
        // Returns an empty string when there is no text view.
        return progressText != null ? progressText.getText().toString() : "";
    }

    @Override
    public void setMax(int max) {
        // In the spinner and text-only styles the maximum is ignored.
        if (progressStyle == PROGRESS_STYLE_HORIZONTAL && progressBar != null) {
            progressBar.setMax(max);
        }
    }
}

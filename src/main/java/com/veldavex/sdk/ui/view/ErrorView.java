/*
 * Builds a vertical, centred panel in code with a message and a "Try again" button. It stays
 * hidden until show() sets the text and makes it visible. Pressing the button hides the panel
 * first, then calls the listener if one is set.
 */
package com.veldavex.sdk.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavex.sdk.utils.SizeUtility;

/**
 * Error screen built in code: a message and a "Try again" button. It starts hidden, covers the
 * views under it while shown, and hides itself before telling the listener to try again.
 */
public class ErrorView extends LinearLayout {

    private TextView messageView;
    private OnActionListener listener;

    public ErrorView(Context context) {
        super(context);
        init(context);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // The 16 dp padding is converted to pixels once and reused as the gap above the button.
        int padding = SizeUtility.dipToPixels(context, 16);
        setPadding(padding, padding, padding, padding);
        // A background from the layout is kept; otherwise the view is opaque so the loader and
        // list under it do not show through.
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        // Taps on the empty area stay here instead of reaching the views underneath.
        setClickable(true);

        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextColor(Color.DKGRAY);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(messageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        Button tryAgainButton = new Button(context);
        tryAgainButton.setText("Try again");
        tryAgainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden before the listener runs, so onTryAgain may call show() again with a new
                // message and leave the panel visible.
                setVisibility(GONE);
                if (listener != null) {
                    listener.onTryAgain();
                }
            }
        });
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = padding;
        addView(tryAgainButton, buttonParams);

        // Starts hidden, even when the view comes from a layout.
        setVisibility(GONE);
    }

    public void setListener(OnActionListener listener) {
        // With no listener set, the button only hides the panel.
        this.listener = listener;
    }

    /**
     * Makes the view visible with the given message.
     */
    public void show(String message) {
        messageView.setText(message);
        setVisibility(VISIBLE);
    }

    public interface OnActionListener {
        void onTryAgain();
    }
}

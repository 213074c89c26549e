// Stand-in for the swipe button library (com.ebanx:swipe-button), which no registry here serves.
// Written from the app's calls only: a track with a handle the user drags to the end.
package com.ebanx.swipebtn;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Dragging the handle past 90% of the width and letting go makes the button active (the handle
 * stays at the end) and calls the OnActiveListener; letting go earlier springs the handle back.
 * toggleState() puts it back at its start, inactive.
 */
public class SwipeButton extends RelativeLayout {

    private static final int TRACK = Color.rgb(224, 224, 224);
    private static final int HANDLE = Color.rgb(25, 118, 210);
    private static final int HANDLE_ACTIVE = Color.rgb(46, 125, 50);

    private final TextView handle;
    private OnActiveListener onActiveListener;
    private boolean active;
    private float grabOffset;

    public SwipeButton(Context context) {
        this(context, null);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float dp = context.getResources().getDisplayMetrics().density;
        setBackgroundColor(TRACK);
        setMinimumHeight((int) (48 * dp));

        TextView hint = new TextView(context);
        hint.setText("Swipe to confirm \u2192");
        hint.setTextColor(Color.DKGRAY);
        LayoutParams hintParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        hintParams.addRule(CENTER_IN_PARENT);
        addView(hint, hintParams);

        handle = new TextView(context);
        handle.setText("Swipe");
        handle.setTextColor(Color.WHITE);
        handle.setGravity(Gravity.CENTER);
        handle.setBackgroundColor(HANDLE);
        LayoutParams handleParams = new LayoutParams((int) (80 * dp), LayoutParams.MATCH_PARENT);
        handleParams.addRule(ALIGN_PARENT_START);
        addView(handle, handleParams);
    }

    public void setOnActiveListener(OnActiveListener onActiveListener) {
        this.onActiveListener = onActiveListener;
    }

    public boolean isActive() {
        return active;
    }

    /** Returns the button to its start: inactive, handle at the beginning. */
    public void toggleState() {
        active = false;
        handle.animate().cancel();
        handle.setTranslationX(0);
        handle.setBackgroundColor(HANDLE);
    }

    private float maxTravel() {
        return Math.max(0, getWidth() - handle.getWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (active || !isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handle.animate().cancel();
                grabOffset = event.getX() - handle.getTranslationX();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                handle.setTranslationX(Math.max(0, Math.min(maxTravel(), event.getX() - grabOffset)));
                return true;
            case MotionEvent.ACTION_UP:
                if (getWidth() > 0 && handle.getTranslationX() + handle.getWidth() >= 0.9f * getWidth()) {
                    active = true;
                    handle.setTranslationX(maxTravel());
                    handle.setBackgroundColor(HANDLE_ACTIVE);
                    performClick();
                    if (onActiveListener != null) onActiveListener.onActive();
                } else {
                    handle.animate().translationX(0).setDuration(200).start();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                handle.animate().translationX(0).setDuration(200).start();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}

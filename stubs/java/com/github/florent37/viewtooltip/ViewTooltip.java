// Stand-in for the ViewTooltip library (not served here): a plain popup with the text, shown at
// the view and, with autoHide, dismissed after the given time.
package com.github.florent37.viewtooltip;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ViewTooltip {
    public enum Position { LEFT, RIGHT, TOP, BOTTOM }

    private final View mView;
    private final TextView mText;
    private Position mPosition = Position.BOTTOM;
    private boolean mAutoHide = true;
    private long mDuration = 4000;

    private ViewTooltip(View view) {
        mView = view;
        mText = new TextView(view.getContext());
        int padding = (int) (8 * view.getResources().getDisplayMetrics().density);
        mText.setPadding(padding, padding, padding, padding);
    }

    public static ViewTooltip on(View view) {
        return new ViewTooltip(view);
    }

    public ViewTooltip autoHide(boolean autoHide, long duration) {
        mAutoHide = autoHide;
        mDuration = duration;
        return this;
    }

    public ViewTooltip position(Position position) {
        mPosition = position;
        return this;
    }

    public ViewTooltip text(String text) {
        mText.setText(text);
        return this;
    }

    public ViewTooltip color(int color) {
        // Flat background here; the library draws an arrowed bubble in this colour.
        mText.setBackgroundColor(color);
        return this;
    }

    public ViewTooltip textColor(int color) {
        mText.setTextColor(color);
        return this;
    }

    public void show() {
        final PopupWindow popup = new PopupWindow(mText,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (mPosition == Position.BOTTOM) {
            popup.showAsDropDown(mView);
        } else {
            // LEFT, RIGHT and TOP all show centred in the window here, not beside the view as in
            // the library.
            popup.showAtLocation(mView, Gravity.CENTER, 0, 0);
        }
        if (mAutoHide) {
            mView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    popup.dismiss();
                }
            }, mDuration);
        }
    }
}

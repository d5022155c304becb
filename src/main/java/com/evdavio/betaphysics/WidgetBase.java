/*
 * Common base for result widgets: each keeps the hosting activity and the current AlgoResult,
 * fades itself in when shown and collapses when hidden.
 */
package com.evdavio.betaphysics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

abstract class WidgetBase extends LinearLayout{

    protected final BetaphysicsActivity mActivity;

    @Nullable
    protected AlgoResult mResult = null;

    public WidgetBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The host activity is resolved from the view's context and cast, so the widget has to
        // live inside a BetaphysicsActivity.
        mActivity = (BetaphysicsActivity) BetaphysicsApplication.getActivity(getContext());
    }

    /** Не забывайте вызывать из наследников */
    void show(@NonNull AlgoResult result) {
        mResult = result;
        // Starting from alpha 0 lets the long animation fade the widget in.
        setAlpha(0);
        setVisibility(View.VISIBLE);
        animate().alpha(1).setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
    }

    void hide() {
        // After this, subclass click handlers see a null mResult until show runs again.
        mResult = null;
        setVisibility(GONE);
    }
}

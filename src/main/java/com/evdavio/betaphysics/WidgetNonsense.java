/*
 * Inflates a fixed layout with no result-specific content; when tapped it logs the tap and opens
 * HelpActivity.
 */
package com.evdavio.betaphysics;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

class WidgetNonsense extends WidgetBase implements View.OnClickListener {

    public WidgetNonsense(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.widget_nonsense, this);
        setOnClickListener(this);
    }

    private void goToHelp() {
        // Started from the host activity with no extras.
        Intent intent = new Intent(mActivity, HelpActivity.class);
        mActivity.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        BLog.event("mode", "action", "type", "tap_nonsense");
        goToHelp();
    }
}

/*
 * Previews a result's solution task text and, on tap, opens SolutionActivity with that solution.
 * Users without a pro build or an active subscription see a purchase dialog first.
 */
package com.evdavio.betaphysics;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;

class WidgetFastSolution extends WidgetBase implements View.OnClickListener {

    public WidgetFastSolution(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.widget_fast_solution,this);
        setOnClickListener(this);
    }

    @Override
    public void show(@NonNull AlgoResult result) {
        TextView tv = findViewById(R.id.widget_text);
        // Falls back to a centered placeholder string when there is no solution or it has no task
        // text; real task text is left-aligned.
        if (result.getSolution() == null || result.getSolution().getTaskText() == null) {
            tv.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);
            tv.setText(R.string.fast_solution_widget_text);
        } else {
            tv.setGravity(Gravity.LEFT);
            tv.setText(result.getSolution().getTaskText());
        }
        super.show(result);
    }

    @Override
    public void onClick(View view) {
        BLog.event("mode", "action", "type", "tap_fast_solution", "sid", mResult.getSid());
        // The result is stored in the application before any branching, so it is set whether the
        // user goes straight through or via purchase.
        BetaphysicsApplication.get().setCurrentAlgoResult(mResult);
        Purchase subscription = BetaphysicsApplication.get().getPurchaseManager().getActiveSubscription();
        if (BuildConfig.IS_PRO || subscription != null) {
            goToSolution();
        } else {
            // The completion passed here runs goToSolution.
            mActivity.showPurchaseDialog(new BetaphysicsActivity.Completion() {
                @Override
                public void run() {
                    goToSolution();
                }
            });
        }
    }

    private void goToSolution() {
        // The solution is handed over through the application object, not the intent; the intent
        // carries only the AutoSolution flag set to true.
        BetaphysicsApplication.get().setCurrentSolution(mResult.getSolution());
        Intent intent = new Intent(mActivity, SolutionActivity.class);
        intent.putExtra("AutoSolution", true);
        mActivity.startActivity(intent);
    }
}

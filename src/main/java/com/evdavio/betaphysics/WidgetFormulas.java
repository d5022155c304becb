/*
 * Shows up to three formulas from a result and, on tap, opens ResultsActivity for it, sometimes
 * showing an interstitial ad first. The outdated flag picks between the fresh and old background
 * colors and suppresses the server message dialog. The ad is requested in the constructor for
 * non-pro builds and requested again each time one closes. Closing the ad is what continues to the
 * results screen, so the ad listener and goToResults share the navigation step.
 */
package com.evdavio.betaphysics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class WidgetFormulas extends WidgetTex implements View.OnClickListener {

    /**
     * The swear text, when flagged, is added on top of these, so up to four entries can appear.
     */
    private static final int MAX_FORMULAS_IN_WIDGET = 3;

    private InterstitialAd mInterstitialAd;
    /**
     * Picks the background color and is logged with each tap.
     */
    boolean mOutdated;

    public WidgetFormulas(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.widget_formulas, BetaphysicsApplication.get().getResources().getColor(R.color.colorMathPhotoText));
        ImageView icon = findViewById(R.id.widget_icon);
        TextView title = findViewById(R.id.widget_title);
        icon.setImageResource(R.drawable.ic_widget_to_results);
        icon.setVisibility(View.VISIBLE);
        title.setText("");
        title.setVisibility(GONE);
        setOnClickListener(this);

        mInterstitialAd = new InterstitialAd(mActivity);
        // Pro builds never set a unit id or request an ad here; goToResults also skips the ad path
        // for them.
        if (!BuildConfig.IS_PRO) {
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest request = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(request);
        }
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                BLog.event("mode", "action", "type", "admob", "what", "interstitial", "where", "go_to_formulas", "status", "closed");
                AdRequest newRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(newRequest);
                toResults();
            }

            @Override
            public void onAdClicked() {
                BLog.event("mode", "action", "type", "admob", "what", "interstitial", "where", "go_to_formulas", "status", "clicked");
            }
        });

    }

    @Override
    public void show(@NonNull AlgoResult result) {
        show(result, false);
    }

    public void show(@NonNull AlgoResult result, boolean outdated) {
        clear();
        // A non-OK status shows no formulas and is always painted as outdated, whatever flag was
        // passed.
        if (result.getStatus() == AlgoResult.Status.STATUS_OK) {
            if ((result.hasServerMessage() && !outdated)) {
                showServerDialog(result.getServerMessage());
            }

            showFormulas(result);
            prepareFormulas();
            setOutdated(outdated);
        } else {
            setOutdated(true);
        }
        super.show(result);
    }

    private void showFormulas(AlgoResult result) {
        List<Formula> formulas = new ArrayList<>(result.getFormulas());
        if (result.isSwear()) {
            addFormula(mSwearText);
        }
        // Takes at most MAX_FORMULAS_IN_WIDGET formulas in the result's order; five formulas show
        // the first three.
        for (int i = 0; i < Math.min(formulas.size(), MAX_FORMULAS_IN_WIDGET); i++) {
            addFormula(formulas.get(i).tex);
        }
    }

    public void setOutdated(boolean outdated) {
        mOutdated = outdated;
        if (mOutdated) {
            setBackgroundColor(getResources().getColor(R.color.colorMathPhotoBackgroundOld));
        } else {
            setBackgroundColor(getResources().getColor(R.color.colorMathPhotoBackground));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // If the math view has no text when drawn, the formulas are prepared again before drawing.
        if (mMathView.getText().isEmpty()) {
            prepareFormulas();
        }
        super.onDraw(canvas);
    }

    @Deprecated
    public void setText(String text) {
        mMathView.setText(text);
    }

    @Override
    public void onClick(View view) {
        BLog.event("mode", "action", "type", "widget_tap", "outdated", Boolean.toString(mOutdated));
        goToResults();
    }

    private void goToResults() {
        Purchase subscription = BetaphysicsApplication.get().getPurchaseManager().getActiveSubscription();
        // An ad is considered only for non-pro builds without an active subscription, and then
        // only with probability ADMOB_GO_TO_FORMULAS_PROBABILITY; if no ad is loaded yet, the tap
        // goes straight to results.
        if (!BuildConfig.IS_PRO && subscription == null && Math.random() < BetaphysicsApplication.ADMOB_GO_TO_FORMULAS_PROBABILITY) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                BLog.event("mode", "action", "type", "admob", "what", "interstitial", "where", "go_to_formulas", "status", "showed");
            } else {
                toResults();
            }
        } else {
            toResults();
        }
    }

    private void toResults() {
        Intent intent = new Intent(mActivity, ResultsActivity.class);
        // The result reaches ResultsActivity through the application object rather than the
        // intent.
        BetaphysicsApplication.get().setCurrentAlgoResult(mResult);
        mActivity.startActivity(intent);
    }

    private void showServerDialog(String message) {
        AlertDialog dialog = BetaphysicsApplication.get().createInstantMessageDialog(mActivity, message);
        try {
            dialog.show();
            TextView messageTV = dialog.findViewById(android.R.id.message);
            messageTV.setMovementMethod(LinkMovementMethod.getInstance()); // чтобы ссылки в сообщении были кликабельными
        } catch (WindowManager.BadTokenException e) {
            // A BadTokenException from showing the dialog is logged instead of propagating.
            BLog.exception(e);
        }

    }
}

/*
 * Shows a short message that depends on whether the application has cached formulas, and on tap
 * opens a dialog listing the most recent ones with their comments and variables. show ignores the
 * result's content: it reloads the cache and then lets the base show store the result. onClick
 * reads the list saved by that reload.
 */
package com.evdavio.betaphysics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

class WidgetRecentFormulas extends WidgetTex implements View.OnClickListener {
    /**
     * Cap on how many cached formulas, counted back from the end of the list, are listed.
     */
    private static final int MAX_FORMULAS_IN_WIDGET = 7;
    private final String mEmptyText;
    private final String mNonEmptyText;
    /**
     * Filled by renderSavedFormulasWidget; onClick uses whatever it held after the last show.
     */
    ArrayList<Formula> mRecentFormulas = new ArrayList<>();
    private TextView mTitle;

    public WidgetRecentFormulas(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.widget_recent_formulas, BetaphysicsApplication.get().getResources().getColor(R.color.colorSavedFormulasText));
        mEmptyText = getContext().getString(R.string.empty_saved_text);
        mNonEmptyText = getContext().getString(R.string.non_empty_saved_text);
        mTitle = findViewById(R.id.widget_title);
        setOnClickListener(this);
    }

    @Override
    void show(AlgoResult result) {
        renderSavedFormulasWidget();
        super.show(result);
    }

    private void renderSavedFormulasWidget() {
        mRecentFormulas = BetaphysicsApplication.get().getCachedFormulas();
        ArrayList<Formula> displayedFormulas = new ArrayList<>();
        // Walks from the last cached formula back at most seven entries, newest first: with 10
        // cached it takes indices 9 down to 3, and with 3 cached it takes indices 2, 1, 0. Here
        // only whether the result is empty matters.
        for (int i = mRecentFormulas.size() - 1; i >= Math.max(0, mRecentFormulas.size() - MAX_FORMULAS_IN_WIDGET); --i) {
            displayedFormulas.add(mRecentFormulas.get(i));
        }

        if (displayedFormulas.isEmpty()) {
            showEmpty();
        } else {
            showFormulas();
        }
    }

    private void showFormulas() {
        mTitle.setVisibility(GONE);
        // The widget shows a centered bold HTML message, not the formulas themselves.
        mFormulaTex = "<div style='margin: 0; font-weight: bold; text-align: center; '>" + mNonEmptyText + "</div>";
        prepareFormulas();
    }

    private void showEmpty() {
        mTitle.setVisibility(GONE);
        mFormulaTex = "<div style='margin: 0; font-weight: bold; text-align: center; '>" + mEmptyText + "</div>";
        prepareFormulas();
    }

    @Override
    public void onClick(View view) {
        BLog.event("mode", "action", "type", "tap_saved_formulas");
        // With nothing cached, the tap is still logged but no dialog opens.
        if (mRecentFormulas.isEmpty()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        View dialogView = mActivity.getLayoutInflater().inflate(R.layout.formula_full_dialog, null);
        TextView title = dialogView.findViewById(R.id.dialog_title);
        title.setText(getResources().getString(R.string.cache_widget_title));
        title.setBackgroundColor(getResources().getColor(R.color.colorFormulaDialogTitleBackgroundSaved));
        FormulasView contentView = dialogView.findViewById(R.id.dialog_content);
        StringBuilder text = new StringBuilder();
        ArrayList<Formula> displayedFormulas = new ArrayList<>();
        for (int i = mRecentFormulas.size() - 1; i >= Math.max(0, mRecentFormulas.size() - MAX_FORMULAS_IN_WIDGET); --i) {
            displayedFormulas.add(mRecentFormulas.get(i));
        }
        for (int i = 0; i < displayedFormulas.size(); i++) {
            Formula currentFormula = displayedFormulas.get(i);
            if (!currentFormula.comment.isEmpty()) {
                // A non-empty comment is shown in italics above its formula; the first entry's
                // comment gets extra top padding.
                text.append(String.format(i == 0 ? " <div style='padding-top: 8px'><i>%1s</i></div>" : "<div><i>%1s</i></div>", currentFormula.comment));
            }
            text.append(String.format(" $$ \\mathbf{ %1$s } $$ ", currentFormula.tex));
            for (Variable variable : currentFormula.getVariables()) {
                text.append(String.format("\\( \\mathbf { %1$s } \\) — %2$s <br />", variable.tex, variable.definition));
            }
            // A rule separates entries but is not drawn after the last one.
            if (i != displayedFormulas.size() - 1) {
                text.append("<hr color='#555555' size='1' noshade width='100%' />");
            }
        }
        contentView.setText(text.toString());
        builder.setView(dialogView);
        Dialog dialog = builder.create();
        dialog.show();
    }
}

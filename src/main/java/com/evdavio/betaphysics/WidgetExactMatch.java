/*
 * Shows a result's definition formulas as TeX in a tappable widget and, on tap, opens a dialog
 * listing each formula with its variables. show rebuilds the content through the inherited
 * WidgetTex helpers and then calls the base show, which stores the result that onClick and
 * showDialog later read.
 */
package com.evdavio.betaphysics;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

class WidgetExactMatch extends WidgetTex implements View.OnClickListener{

    public WidgetExactMatch(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.widget_exact_match, BetaphysicsApplication.get().getResources().getColor(R.color.colorMathPhotoText));
        setOnClickListener(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mMathView.invalidate();
        }
    }
    /**
     * Builds HTML with TeX: each formula in its own $$ block, followed by one line per variable
     * giving its inline TeX and definition separated by a dash.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        View dialogView = mActivity.getLayoutInflater().inflate(R.layout.formula_full_dialog, this, false);
        ((TextView) dialogView.findViewById(R.id.dialog_title)).setText(mResult.getDefinitionTitle());
        FormulasView contentView = dialogView.findViewById(R.id.dialog_content);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < mResult.getDefinition().size(); i++) {
            Formula currentFormula = mResult.getDefinition().get(i);
            text.append(String.format(" $$ %1$s $$ ", currentFormula.tex));
            List<Variable> variables = currentFormula.getVariables();
            for (int j = 0; j < variables.size(); j++) {
                text.append(String.format("\\( %1$s \\) — %2$s <br />", variables.get(j).tex, variables.get(j).definition));
            }
        }
        contentView.setText(text.toString());
        builder.setView(dialogView);
        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        // Reads mResult, so a tap only has a result to use after show has stored one.
        BLog.event("sid", mResult.getSid(), "mode", "action", "type", "tap_definition");
        showDialog();
    }

    @Override
    public void show(@NonNull AlgoResult result) {
        // Clearing first keeps a repeated show from appending to the old content; the swear text,
        // when flagged, goes before the formulas.
        clear();
        List<Formula> formulas = new ArrayList<>(result.getDefinition());
        if (result.isSwear()) {
            addFormula(mSwearText);
        }
        for (int i = 0; i < formulas.size(); i++) {
            addFormula(formulas.get(i).tex);
        }

        TextView title = findViewById(R.id.widget_title);
        prepareFormulas();
        // The title is made visible only when there is at least one definition formula; otherwise
        // its visibility is left as it was.
        if (formulas.size() > 0) {
            title.setText(result.getDefinitionTitle());
            title.setVisibility(View.VISIBLE);
        }
        // Called last, as the base class asks, so the result is stored and the fade-in starts
        // after the content is rebuilt.
        super.show(result);
    }
}

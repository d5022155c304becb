/*
 * Binds solution steps to row views and toggles each step's variable list open or closed. init
 * writes a header with the 1-based step number, the step variable and its comment. It then fills
 * in the substep equations and the variable definitions as HTML math for FormulasView. expand
 * reads and flips the state stored on the step, so that state, not the view, decides which way the
 * toggle goes.
 */
package com.evdavio.betaphysics;

import android.animation.Animator;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

class SolutionList {
    private List<SolutionStep> mSolutions;

    int size() {
        return mSolutions.size();
    }

    void init(int position, final View row) {
        SolutionStep step = mSolutions.get(position);

        FormulasView title = row.findViewById(R.id.solution_header);

        // Step numbers are 1-based, so position 0 shows step 1.
        title.setText(
                String.format("<b> %s </b> %s : \\( %s \\) – %s",
                        BetaphysicsApplication.get().getString(R.string.solutions_step_title),
                        (position + 1), step.variable, step.comment));

        StringBuilder eq = new StringBuilder();
        for (int i = 0; i < step.substeps.size(); i++) {
            // Each substep becomes its own $$ display equation.
            eq.append(String.format("$$ %s $$", step.substeps.get(i).tex));
        }
        FormulasView substeps = row.findViewById(R.id.solution_equation);
        substeps.setText(eq.toString());

        StringBuilder vars = new StringBuilder();
        for (int i = 0; i < step.variables.size(); i++) {
            SolutionStepVariable var = step.variables.get(i);
            // Each variable becomes an inline-math term with its definition, one per line.
            vars.append(String.format("\\( %s \\) — %s <br />", var.tex, var.vardef));
        }
        FormulasView variables = row.findViewById(R.id.solution_variables);
        variables.setText(vars.toString());

    }

    /**
     * Expanding flips the arrow upside down, shows the variables and fades them in. Collapsing
     * fades them to near-transparent and hides them once the fade ends.
     */
    void expand(int position, final View row) {
        ImageView expandButton = row.findViewById(R.id.expand_button);
        SolutionStep step = mSolutions.get(position);

        if (step.getState() == SolutionStep.State.COLLAPSED) {
            expandButton.setScaleY(-1f);
            step.setState(SolutionStep.State.EXPANDED);
            final View variablesView = row.findViewById(R.id.solution_variables);
            variablesView.setVisibility(View.VISIBLE);
            variablesView.setAlpha(0.01f);
            variablesView.animate()
                    .alpha(1f)
                    .setDuration(BetaphysicsApplication.get().getResources().getInteger(android.R.integer.config_mediumAnimTime))
                    .setListener(null);
        } else {
            expandButton.setScaleY(1f);
            step.setState(SolutionStep.State.COLLAPSED);
            final View variablesView = row.findViewById(R.id.solution_variables);
            // Made visible first so the fade-out shows even if the view was hidden.
            variablesView.setVisibility(View.VISIBLE);
            variablesView.animate()
                    .alpha(0.01f)
                    .setDuration(BetaphysicsApplication.get().getResources().getInteger(android.R.integer.config_mediumAnimTime))
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Removed from layout only after the fade, so the row shrinks once the
                            // text has faded.
                            variablesView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }

                    });
        }
    }

    /**
     * The step list is kept as given, not copied.
     */
    SolutionList(ArrayList<SolutionStep> steps) {
        mSolutions = steps;
    }
}

/*
 * Exercises the solution screen in two ways: opened by the results screen's solve button for the
 * pinned F=ma, and by the text screen's fast-solution widget. Rows are read by adapter position.
 * Row 0 holds the input equations, the given values and the asked quantity; row 1 holds the first
 * step; row 2 holds the review prompt. The tests check the TeX each row carries, expanding a
 * step's variables, the like and dislike follow-ups, recalculation with edited values through the
 * server, and the tooltip for incomplete values.
 */
package com.evdavio.betaphysics;

import static com.evdavio.betaphysics.TestSupport.click;
import static com.evdavio.betaphysics.TestSupport.clickRow;
import static com.evdavio.betaphysics.TestSupport.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class SolutionTest extends StandInTest {
    /** The solution that the results screen's solve call opens for the pinned F=ma. */
    private static SolutionActivity openSolution() throws Exception {
        ResultsActivity results = TestSupport.openResults();
        results.findViewById(R.id.solve_button).performClick();
        TestSupport.ownFree();
        return TestSupport.next(results, SolutionActivity.class);
    }

    @Test
    public void stepsExpandAndLikeShowsTheReaction() throws Exception {
        SolutionActivity solution = openSolution();
        assertEquals(" $$ F=ma $$ ", rowText(solution, 0, R.id.input_eqs));
        // Given values keep their units in TeX, m=1200 kg and a=2 m/s^2, and the asked F appears
        // as F = ?.
        assertEquals("<center> \\( m=1200\\ \\mathrm{kg} \\) ,  \\( a=2\\ \\mathrm{m/s^2} \\) </center>", rowText(solution, 0, R.id.input_vars));
        assertEquals("<center> \\( F = ? \\) </center>", rowText(solution, 0, R.id.quest_vars));
        assertEquals("<b> Step </b> 1 : \\( F \\) – Newton's second law", rowText(solution, 1, R.id.solution_header));
        // A step chains the formula, the substituted numbers and the result: 1200 times 2 gives
        // 2400 N.
        assertEquals("$$ F=ma $$$$ F = 1200 \\cdot 2 $$$$ F = 2400\\ \\mathrm{N} $$", rowText(solution, 1, R.id.solution_equation));

        View variables = TestSupport.row(solution, 1, R.id.solution_variables);
        // A step's variable list starts hidden; expanding shows lines that pair a symbol with its
        // quantity name.
        assertEquals(View.GONE, variables.getVisibility());
        clickRow(solution, 1, R.id.expand_button);
        assertEquals(View.VISIBLE, variables.getVisibility());
        assertTrue(rowText(solution, 1, R.id.solution_variables).startsWith("\\( F \\) — force <br />"));

        // A like shows the reaction text in the review row itself and counts one like in the
        // application.
        clickRow(solution, 2, R.id.like_button);
        assertEquals(View.VISIBLE, TestSupport.row(solution, 2, R.id.solution_review_reaction).getVisibility());
        assertEquals(solution.getString(R.string.solution_like_reaction_text), rowText(solution, 2, R.id.solution_review_reaction));
        assertEquals(1, BetaphysicsApplication.get().getNumberOfLikes());
    }

    @Test
    public void dislikeFollowUpReopensVariables() throws Exception {
        SolutionActivity solution = openSolution();
        // A dislike does not end the review: it asks whether to edit the variables, and a yes
        // finishes this screen and opens the variables screen.
        clickRow(solution, 2, R.id.dislike_button);
        assertEquals(solution.getString(R.string.solution_review_edit_variables), rowText(solution, 2, R.id.solution_review_title));
        clickRow(solution, 2, R.id.like_button);
        assertTrue(solution.isFinishing());
        TestSupport.next(solution, VariablesActivity.class);
    }

    @Test
    public void newValuesRecalculateThroughTheServerAndIncompleteOnesShowTheTooltip() throws Exception {
        SolutionActivity solution = openSolution();
        // Tapping row 0's values opens the edit panel, whose formula views need the renderer
        // played before it is used.
        clickRow(solution, 0, R.id.input_vars_wrapper);
        TestSupport.render(solution.findViewById(R.id.module));
        assertEquals(View.VISIBLE, solution.findViewById(R.id.module).getVisibility());
        RecyclerView values = solution.findViewById(R.id.moduleListView);
        EditText mass = values.getChildAt(0).findViewById(R.id.value);
        assertEquals("1200.0", mass.getText().toString());
        mass.setText("1.5");
        ((android.widget.Spinner) values.getChildAt(0).findViewById(R.id.units)).setSelection(2);
        Solution before = BetaphysicsApplication.get().getCurrentSolution();
        solution.findViewById(R.id.moduleButton).performClick();
        // The recalculated reply replaces the application's current Solution object, so a change
        // of identity marks its arrival.
        TestSupport.waitFor(() -> BetaphysicsApplication.get().getCurrentSolution() != before);
        assertTrue(rowText(solution, 1, R.id.solution_equation).contains("F = 3000"));
        assertTrue(rowText(solution, 0, R.id.input_vars).contains("m=1.5\\ \\mathrm{t}"));

        clickRow(solution, 0, R.id.input_vars_wrapper);
        // An empty value makes the recalculate button show the enter-full-data tooltip.
        mass.setText("");
        click(solution.findViewById(R.id.moduleButton));
        PopupWindow tooltip = shadowOf(solution.getApplication()).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());
        assertEquals(solution.getString(R.string.solution_tooltip_enter_full_data), ((TextView) tooltip.getContentView()).getText().toString());
    }

    @Test
    public void fastSolutionWidgetOpensTheReplysOwnSolution() throws Exception {
        TextInputActivity text = TestSupport.typeProblem(TestSupport.FORCE_PROBLEM);
        text.findViewById(R.id.fast_solution_widget).performClick();
        TestSupport.ownFree();
        SolutionActivity solution = TestSupport.next(text, SolutionActivity.class);
        assertTrue(solution.getIntent().getBooleanExtra(SolutionActivity.SOLUTION_AUTO, false));
        assertTrue(rowText(solution, 1, R.id.solution_equation).contains("F = 2400"));

        // On this route the dislike asks whether to edit the problem instead, and a yes returns to
        // the results screen rather than the variables screen.
        clickRow(solution, 2, R.id.dislike_button);
        assertEquals(solution.getString(R.string.solution_review_edit), rowText(solution, 2, R.id.solution_review_title));
        clickRow(solution, 2, R.id.like_button);
        TestSupport.next(solution, ResultsActivity.class);
    }
}

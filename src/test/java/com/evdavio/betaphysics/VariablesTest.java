package com.evdavio.betaphysics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class VariablesTest extends StandInTest {
    private static String variable(VariablesActivity variables, int position) {
        return TestSupport.rowText(variables, position, R.id.variable_item);
    }

    /** Pins a second formula and solves, which the stand-in can't do with both: the variables open. */
    private static VariablesActivity openVariables() throws Exception {
        ResultsActivity results = TestSupport.openResults();
        TestSupport.row(results, 1, R.id.pin_button).performClick();
        results.findViewById(R.id.solve_button).performClick();
        TestSupport.ownFree();
        return TestSupport.next(results, VariablesActivity.class);
    }

    @Test
    public void buttonsMoveRowsBetweenGroupsAndSolveAsksTheServer() throws Exception {
        VariablesActivity variables = openVariables();
        // formulas, given: m a, find: F, others: M r (r below the screen)
        assertEquals("\\( a \\) (acceleration)", variable(variables, 3));
        assertEquals("\\( F \\) (force)", variable(variables, 5));
        TextView solve = variables.findViewById(R.id.solve_button);
        assertTrue(solve.isEnabled());

        TestSupport.clickRow(variables, 5, R.id.question_button);
        assertEquals("\\( F \\) (force)", variable(variables, 6));
        assertFalse(solve.isEnabled());
        TestSupport.clickRow(variables, 7, R.id.question_button);
        assertEquals("\\( M \\) (mass of the attracting body)", variable(variables, 5));
        assertTrue(solve.isEnabled());
        TestSupport.clickRow(variables, 7, R.id.input_button);
        assertEquals("\\( F \\) (force)", variable(variables, 4));

        // given: m a F, find: M, others: r; M needs more than m and a
        Dialog before = ShadowDialog.getLatestDialog();
        solve.performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(variables.getString(R.string.solve_error_need_more_input_message),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.clickRow(variables, 6, R.id.question_button);
        assertFalse(solve.isEnabled());

        TestSupport.click(((ViewGroup) solve.getParent()).getChildAt(0));
        assertEquals("\\( F \\) (force)", variable(variables, 5));
        assertTrue(solve.isEnabled());
        // given: a M m; M has no value, so m's value must still go with m
        TestSupport.clickRow(variables, 7, R.id.input_button);
        TestSupport.clickRow(variables, 2, R.id.input_button);
        TestSupport.clickRow(variables, 7, R.id.input_button);
        assertEquals("\\( m \\) (mass)", variable(variables, 4));
        solve.performClick();
        SolutionActivity solution = TestSupport.next(variables, SolutionActivity.class);
        assertTrue(TestSupport.rowText(solution, 1, R.id.solution_equation).contains("F = 2400"));
    }

    /** A phone whose screen holds the list down to the sought variable: the others lie below. */
    @Test
    @Config(qualifiers = "h360dp")
    public void tutorialSkipsTheOtherVariablesOffTheScreenAndStartsOverFromHelp() throws Exception {
        VariablesActivity variables = openVariables();
        RecyclerView list = variables.findViewById(R.id.listView);
        TestSupport.nextTutorialStep(variables);
        assertEquals(TestSupport.centreX(variables.findViewById(R.id.solve_button)),
                TestSupport.tutorial(variables).getShowcaseX());

        // Up skips the tutorial; help starts it over from its first step.
        variables.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        list.scrollToPosition(7);
        View input = TestSupport.row(variables, 7, R.id.input_button);
        variables.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
        TestSupport.nextTutorialStep(variables);
        assertEquals(TestSupport.centreX(input), TestSupport.tutorial(variables).getShowcaseX());
    }
}

package com.evdavio.betaphysics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class VariablesTest extends StandInTest {
    private static String variable(VariablesActivity variables, int position) {
        return TestSupport.rowText(variables, position, R.id.variable_item);
    }

    @Test
    public void buttonsMoveRowsBetweenGroupsAndSolveAsksTheServer() throws Exception {
        ResultsActivity results = TestSupport.openResults();
        TestSupport.row(results, 1, R.id.pin_button).performClick();
        results.findViewById(R.id.solve_button).performClick();
        TestSupport.ownFree();
        VariablesActivity variables = TestSupport.next(results, VariablesActivity.class);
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
        solve.performClick();
        SolutionActivity solution = TestSupport.next(variables, SolutionActivity.class);
        assertTrue(TestSupport.rowText(solution, 1, R.id.solution_equation).contains("F = 2400"));
    }
}

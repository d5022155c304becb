/*
 * Exercises the results screen that opens from the F=ma problem's formulas widget. It covers
 * pinning, deleting and reverting rows, where the solve button leads, the saved-formulas list that
 * pins fill, the review prompt after repeated results, and where the tutorial's spotlight lands.
 * Each test drives real activities under Robolectric through TestSupport. TestSupport types the
 * problem, waits for the server's reply and plays the formula renderer, so the row order asserted
 * here is the order of that reply. Pins and counters shared between screens are read back from
 * BetaphysicsApplication.
 */
package com.evdavio.betaphysics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class ResultsTest extends StandInTest {
    /**
     * Looks a row up by adapter position, so the positions in these tests follow the list order
     * after each reorder, not the visible child index.
     */
    private static String comment(ResultsActivity results, int position) {
        return TestSupport.rowText(results, position, R.id.comment_item);
    }

    /**
     * Joins the tex of each cached formula with a trailing ';'. One cached v=v_0+at reads
     * "v=v_0+at;" and an empty cache reads "".
     */
    private static String cachedTex() {
        StringBuilder tex = new StringBuilder();
        for (Formula formula : BetaphysicsApplication.get().getCachedFormulas()) {
            tex.append(formula.tex).append(';');
        }
        return tex.toString();
    }

    @Test
    public void pinDeleteAndResetReorderTheRows() throws Exception {
        ResultsActivity results = TestSupport.openResults();
        assertEquals(5, ((RecyclerView) results.findViewById(R.id.listView)).getAdapter().getItemCount());
        assertEquals("Newton's second law", comment(results, 0));
        assertEquals("Speed in uniformly accelerated motion", comment(results, 3));

        // Row 0 arrives already pinned, so pinning row 3 lifts it to position 1 just under it and
        // moves gravitation, formerly at 1, down to 2. The cache then holds only the newly pinned
        // formula.
        TestSupport.clickRow(results, 3, R.id.pin_button);
        assertEquals("Speed in uniformly accelerated motion", comment(results, 1));
        assertEquals("Law of universal gravitation", comment(results, 2));
        assertEquals("v=v_0+at;", cachedTex());

        // Deleting the top row keeps five rows by bringing another formula from the reply into
        // position 4. Solve stays enabled while one pin remains.
        TestSupport.clickRow(results, 0, R.id.delete_button);
        assertEquals("Speed in uniformly accelerated motion", comment(results, 0));
        assertEquals("Speed and distance in uniformly accelerated motion", comment(results, 4));
        assertTrue(results.findViewById(R.id.solve_button).isEnabled());

        // The pin button toggles: tapping it on the only pinned row unpins it, which leaves
        // nothing to solve.
        TestSupport.clickRow(results, 0, R.id.pin_button);
        assertFalse(results.findViewById(R.id.solve_button).isEnabled());
        assertTrue(results.findViewById(R.id.revert_button).isEnabled());

        // Revert restores the reply's original order, the deleted row included, and then has
        // nothing left to undo.
        TestSupport.click(results.findViewById(R.id.revert_button));
        assertEquals("Newton's second law", comment(results, 0));
        assertEquals("Speed in uniformly accelerated motion", comment(results, 3));
        assertFalse(results.findViewById(R.id.revert_button).isEnabled());
    }

    @Test
    public void solveWithOnePinnedFormulaOpensTheSolution() throws Exception {
        ResultsActivity results = TestSupport.openResults();
        results.findViewById(R.id.solve_button).performClick();
        // The purchase dialog comes before the solution; its count of three matches the trial
        // allowance the auth call stores in TextInputTest.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Free solutions left: 3."));
        TestSupport.ownFree();

        SolutionActivity solution = TestSupport.next(results, SolutionActivity.class);
        // This route sets VARIABLES_AUTO, while the fast-solution route in SolutionTest sets
        // SOLUTION_AUTO.
        assertTrue(solution.getIntent().getBooleanExtra(SolutionActivity.VARIABLES_AUTO, false));
        assertTrue(TestSupport.rowText(solution, 1, R.id.solution_equation).contains("F = 2400"));
    }

    @Test
    public void unsolvedOrTooManyPinnedOpenVariables() throws Exception {
        ResultsActivity results = TestSupport.openResults();
        // The formula row reacts to a raw ACTION_UP touch, which opens a dialog for that one
        // formula.
        TestSupport.row(results, 3, R.id.formula_item).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Dialog formula = ShadowDialog.getLatestDialog();
        // Solving from that dialog records the single formula as the last pinned set and leads to
        // the variables screen.
        formula.findViewById(R.id.solve_button).performClick();
        TestSupport.ownFree();
        TestSupport.next(results, VariablesActivity.class);
        assertEquals("v=v_0+at", BetaphysicsApplication.get().getLastPinnedFormulas().get(0).tex);

        // With row 0 still pinned, pinning row 1 makes two pinned formulas; solve then opens the
        // variables screen and records both.
        TestSupport.clickRow(results, 1, R.id.pin_button);
        TestSupport.click(results.findViewById(R.id.solve_button));
        assertEquals(VariablesActivity.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, BetaphysicsApplication.get().getLastPinnedFormulas().size());
    }

    @Test
    public void savedFormulasWidgetListsTheNewestSevenPinned() throws Exception {
        ResultsActivity results = TestSupport.openResults();
        // Each round pins row 1 and then deletes it, so the next formula moves up into row 1.
        // Eight rounds therefore pin eight different formulas, starting with gravitation.
        for (int i = 0; i < 8; i++) {
            TestSupport.clickRow(results, 1, R.id.pin_button);
            TestSupport.clickRow(results, 1, R.id.delete_button);
        }
        // A text screen with no typed text shows the saved-formulas widget.
        TextInputActivity text = Robolectric.buildActivity(TextInputActivity.class).setup().get();
        text.findViewById(R.id.saved_formula_widget).performClick();
        String listed = ((FormulasView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText();
        // Gravitation, the oldest of the eight pins, drops out of the seven kept, and the list
        // runs newest first.
        assertFalse(listed.contains("F=G\\frac{mM}{r^2}"));
        assertTrue(listed.indexOf("F_{fr}=\\mu mg") < listed.indexOf("\\rho=\\frac{m}{V}"));
        // Splitting on "<hr" must give seven pieces, one for each formula kept.
        assertEquals(7, listed.split("<hr").length);
    }

    private static int reviewDialogs() {
        int count = 0;
        // getShownDialogs accumulates every dialog shown during the test, so this count is
        // cumulative, not per screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && message.getText().toString().equals(dialog.getContext().getString(R.string.review_dialog_message))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void reviewDialogAppearsOnceAfterSevenResults() throws Exception {
        TextInputActivity text = TestSupport.typeProblem(TestSupport.FORCE_PROBLEM);
        // Each click opens the results screen again from the same reply; six openings are one
        // short of the prompt.
        for (int i = 0; i < 6; i++) {
            text.findViewById(R.id.formula_widget).performClick();
            TestSupport.next(text, ResultsActivity.class);
        }
        // The prompt is checked when a text screen starts, so a new screen is built before each
        // count.
        Robolectric.buildActivity(TextInputActivity.class).setup();
        assertEquals(0, reviewDialogs());
        text.findViewById(R.id.formula_widget).performClick();
        TestSupport.next(text, ResultsActivity.class);

        TextInputActivity later = Robolectric.buildActivity(TextInputActivity.class).setup().get();
        assertEquals(1, reviewDialogs());
        // Accepting starts a view intent for the app's store page from the screen that showed the
        // prompt.
        TestSupport.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent market = shadowOf(later).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.evdavio.betaphysics", market.getDataString());
        // A further text screen adds no second prompt, so the cumulative count stays at one.
        Robolectric.buildActivity(TextInputActivity.class).setup();
        assertEquals(1, reviewDialogs());
    }

    @Test
    public void tutorialShowsTheTopRowAndStartsOverFromHelp() throws Exception {
        ResultsActivity results = TestSupport.openResults();
        // The spotlight x of the top row's formula is taken up front so that later steps can be
        // compared with it.
        int formula = TestSupport.centreX(TestSupport.row(results, 0, R.id.formula_item));
        // The first tap leaves the opening step and spotlights row 0's formula; the second moves
        // the spotlight to its pin button.
        TestSupport.nextTutorialStep(results);
        assertEquals(formula, TestSupport.tutorial(results).getShowcaseX());
        TestSupport.nextTutorialStep(results);
        assertEquals(TestSupport.centreX(TestSupport.row(results, 0, R.id.pin_button)),
                TestSupport.tutorial(results).getShowcaseX());

        // Up skips the tutorial; help starts it over from its first step.
        results.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        results.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
        // After help, one tap again reaches the formula step, just as in the first run.
        TestSupport.nextTutorialStep(results);
        assertEquals(formula, TestSupport.tutorial(results).getShowcaseX());
    }
}

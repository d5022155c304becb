/*
 * Exercises the text screen against the local solver server. It covers the stored auth parameters,
 * the widgets a reply selects (formulas with a fast solution, nonsense with its one-time showcase,
 * exact match), the send timer, voice input, the language auto-switch tooltip, a failing server
 * and event logging. start() builds the screen and fills mActivity and mEditText, so the tests
 * that touch the screen call it first. typeAndWait then sets the text and advances the send timer
 * until the expected widget shows.
 */
package com.evdavio.betaphysics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class TextInputTest extends StandInTest {
    /**
     * Null until start() runs.
     */
    private TextInputActivity mActivity;
    private EditText mEditText;

    private void start() {
        mActivity = Robolectric.buildActivity(TextInputActivity.class).setup().get();
        mEditText = mActivity.findViewById(R.id.taskText);
    }

    private void typeAndWait(String text, int widgetId) throws Exception {
        TestSupport.typeAndWait(mActivity, text, widgetId);
    }

    private int visibility(int id) {
        return mActivity.findViewById(id).getVisibility();
    }

    @Test
    public void authCallStoresTheServerParams() throws Exception {
        // The auth reply arrives with no screen built; its trial allowance of 3 matches the three
        // free solutions the purchase dialog offers in ResultsTest.
        TestSupport.waitFor(BetaphysicsApplication::serverParamsLoaded);
        assertEquals(3, BetaphysicsApplication.mServerParams.getInt("max_own_trial_attemtps"));
    }

    @Test
    public void problemWithValuesShowsFormulasAndFastSolution() throws Exception {
        start();
        typeAndWait(TestSupport.FORCE_PROBLEM, R.id.formula_widget);
        WidgetFormulas formulas = mActivity.findViewById(R.id.formula_widget);
        assertEquals(View.VISIBLE, formulas.getVisibility());
        // The TeX is passed as the failure message so a mismatch shows what arrived.
        assertTrue(formulas.mMathView.getText(), formulas.mMathView.getText().contains("F=ma"));
        assertEquals(View.VISIBLE, visibility(R.id.fast_solution_widget));
        // While a reply shows, the saved-formulas widget stays hidden. Clearing reverses this: the
        // reply widgets hide, saved formulas show, and the clear button gives way to voice input.
        assertEquals(View.GONE, visibility(R.id.saved_formula_widget));

        mActivity.findViewById(R.id.textClearButton).performClick();
        TestSupport.render(mActivity.getWindow().getDecorView());
        assertEquals(View.GONE, visibility(R.id.formula_widget));
        assertEquals(View.GONE, visibility(R.id.fast_solution_widget));
        assertEquals(View.VISIBLE, visibility(R.id.saved_formula_widget));
        assertEquals(View.VISIBLE, visibility(R.id.voiceInputButton));
        assertEquals(View.GONE, visibility(R.id.textClearButton));
    }

    @Test
    public void textMatchingNothingShowsNonsenseAndItsShowcaseOnce() throws Exception {
        start();
        // Text that matches nothing gets the nonsense widget. Its showcase is recorded in the
        // application, so a second nonsense reply on this screen adds none.
        typeAndWait("qwerty zzz blah", R.id.nonsense_widget);
        assertEquals(View.VISIBLE, visibility(R.id.nonsense_widget));
        assertEquals(View.GONE, visibility(R.id.formula_widget));
        assertTrue(BetaphysicsApplication.get().isTextNonsenseShowcaseShown());
        assertEquals(1, showcases());

        mActivity.findViewById(R.id.textClearButton).performClick();
        assertEquals(View.GONE, visibility(R.id.nonsense_widget));
        typeAndWait("blah qwerty", R.id.nonsense_widget);
        assertEquals(1, showcases());
    }

    /**
     * Counts the showcase views shown directly under the content view.
     */
    private int showcases() {
        android.view.ViewGroup content = mActivity.findViewById(android.R.id.content);
        int count = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ShowcaseView && content.getChildAt(i).isShown()) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void quantityNameShowsTheExactMatch() throws Exception {
        start();
        typeAndWait("kinetic energy", R.id.exact_match_widget);
        WidgetExactMatch widget = mActivity.findViewById(R.id.exact_match_widget);
        TextView title = widget.findViewById(R.id.widget_title);
        assertEquals("Kinetic energy", title.getText().toString());

        mActivity.findViewById(R.id.textClearButton).performClick();
        // A leading article still gives the same match, and its TeX holds E_k exactly once, since
        // the first and last index agree.
        typeAndWait("the kinetic energy", R.id.exact_match_widget);
        String tex = widget.mMathView.getText();
        assertEquals(tex, tex.indexOf("E_k"), tex.lastIndexOf("E_k"));
    }

    @Test
    public void laterSpaceSendsAtOnce() throws Exception {
        start();
        mEditText.setText("kinetic ");
        // The second word ends in a space, which should send without waiting for idle time.
        mEditText.append("energy ");
        // One tick of the timer, well before the 2 s idle send.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // waitFor only idles and never advances the clock, so the widget must come from a send
        // during that single one-second tick.
        TestSupport.waitFor(() -> {
            TestSupport.render(mActivity.getWindow().getDecorView());
            return visibility(R.id.exact_match_widget) == View.VISIBLE;
        });
    }

    @Test
    public void voiceResultIsSentLikeTypedText() throws Exception {
        start();
        // The voice button asks for a speech recognizer result; the recognized string is put into
        // the text field and then sent like typed text.
        mActivity.findViewById(R.id.voiceInputButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());

        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("kinetic energy")));
        shadowOf(mActivity).receiveResult(request.intent, Activity.RESULT_OK, data);
        assertEquals("kinetic energy", mEditText.getText().toString());
        TestSupport.waitFor(() -> {
            TestSupport.render(mActivity.getWindow().getDecorView());
            return visibility(R.id.exact_match_widget) == View.VISIBLE;
        });
    }

    @Test
    public void noRecognizerGivesAToast() {
        start();
        // With activity checking on, starting an intent that nothing resolves throws, as on a
        // device with no recognizer, and the app answers with a toast.
        shadowOf(mActivity.getApplication()).checkActivities(true);
        mActivity.findViewById(R.id.voiceInputButton).performClick();
        assertEquals(mActivity.getString(R.string.voice_input_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyInAnotherLanguageShowsTheAutoSwitchTooltip() throws Exception {
        // With English and Russian both selected, a Russian reply switches language by itself and
        // shows the tooltip saying so.
        BetaphysicsApplication.mSelectedLangs = new TreeSet<>(Arrays.asList("eng", "rus"));
        start();
        typeAndWait("Тело массой m = 2 кг", R.id.formula_widget);
        PopupWindow tooltip = shadowOf(mActivity.getApplication()).getLatestPopupWindow();
        assertNotNull(tooltip);
        assertEquals(mActivity.getString(R.string.lang_switch_tooltip_by_auto_switch),
                ((TextView) tooltip.getContentView()).getText().toString());
    }

    @Test
    public void unreachableServerShowsTheErrorAndLeavesTheScreenUsable() throws Exception {
        start();
        String server = System.getProperty("betaphysics.server");
        System.setProperty("betaphysics.server", "http://127.0.0.1:9");
        try {
            mEditText.setText("kinetic energy");
            TestSupport.waitFor(() -> {
                // Each pass advances the send timer one second until some toast appears.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return ShadowToast.getTextOfLatestToast() != null;
            });
            assertEquals(mActivity.getString(R.string.server_error_message), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restoring in finally keeps later tests on the real server even if the assertion
            // fails.
            System.setProperty("betaphysics.server", server);
        }
        // Once restored, the same screen sends again and shows the exact match, so the failure
        // left it usable.
        typeAndWait("the kinetic energy", R.id.exact_match_widget);
    }

    @Test
    public void eventsReachTheLogServer() throws Exception {
        start();
        // The server appends events as JSON lines to LOG_FILE; a read error or a missing file
        // counts as not logged yet, so polling continues.
        TestSupport.waitFor(() -> {
            try {
                return TestSupport.LOG_FILE.exists() && new String(Files.readAllBytes(TestSupport.LOG_FILE.toPath()))
                        .contains("\"type\": \"activity_resume\", \"name\": \"TextInputActivity\"");
            } catch (Exception e) {
                return false;
            }
        });
    }
}

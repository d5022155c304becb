/*
 * Exercises the launch path. On first launch the splash starts the intro for a result, then the
 * text screen, which shows a language dialog and then the help dialog. On a later launch the
 * splash goes straight to the text screen with both dialog extras false. These tests run under
 * Robolectric without the server base class and reset the application's statics before each test.
 */
package com.evdavio.betaphysics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestSupport.resetStatics();
    }

    @Test
    public void firstLaunchShowsIntroThenTextInputWithLanguageAndHelpDialogs() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent intro = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        assertTrue(TestSupport.showsText(introActivity, introActivity.getString(R.string.intro_text)));
        introActivity.findViewById(R.id.intro_start).performClick();
        assertTrue(introActivity.isFinishing());
        // Robolectric does not deliver the intro's result by itself, so the splash is handed a
        // cancelled result, after which it moves on to the text screen.
        shadowOf(splash).receiveResult(intro, Activity.RESULT_CANCELED, null);

        Intent text = shadowOf(splash).getNextStartedActivity();
        assertEquals(TextInputActivity.class.getName(), text.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Robolectric.buildActivity(TextInputActivity.class, text).setup();
        // The language dialog appears only once the main looper idles.
        ShadowLooper.idleMainLooper();
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(languages.isShowing());
        assertEquals(languages.getContext().getString(R.string.language_dialog_title), TestSupport.title(languages));

        // Confirming the languages brings up help as a separate dialog, not as the language dialog
        // reused.
        languages.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(languages, help);
        assertTrue(help.isShowing());
        assertEquals(help.getContext().getString(R.string.help_dialog_message),
                ((TextView) help.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void laterLaunchGoesStraightToTextInput() {
        // The first splash uses up the first launch, so the second one built here follows the
        // later-launch path.
        Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent text = shadowOf(splash).getNextStartedActivity();
        assertEquals(TextInputActivity.class.getName(), text.getComponent().getClassName());
        // Both extras default to true here, so these asserts pass only if the splash puts false
        // explicitly.
        assertFalse(text.getBooleanExtra(MainActivity.SHOW_LANG_DIALOG, true));
        assertFalse(text.getBooleanExtra(MainActivity.SHOW_HELP_DIALOG, true));
        assertTrue(splash.isFinishing());
    }
}

package com.evdavio.betaphysics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchShowsIntroThenTextInputWithLanguageDialog() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent intro = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        assertTrue(TestSupport.showsText(introActivity, introActivity.getString(R.string.intro_text)));
        introActivity.findViewById(R.id.intro_start).performClick();
        assertTrue(introActivity.isFinishing());
        shadowOf(splash).receiveResult(intro, Activity.RESULT_CANCELED, null);

        Intent text = shadowOf(splash).getNextStartedActivity();
        assertEquals(TextInputActivity.class.getName(), text.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Robolectric.buildActivity(TextInputActivity.class, text).setup();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }
}

/*
 * Checks the navigation drawer of the text input screen. Each menu item opens its screen, the
 * share chooser or the language dialog, and the header shows the free label. The help and about
 * screens show their content and close on up.
 */
package com.evdavio.betaphysics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private TextInputActivity mActivity;

    @Before
    public void setUp() {
        // Clears app-wide state left by earlier tests before the activity reads it.
        TestSupport.resetStatics();
        mActivity = Robolectric.buildActivity(TextInputActivity.class).setup().get();
    }

    private Intent select(int id) {
        NavigationView nav = mActivity.findViewById(R.id.nav_view);
        // performIdentifierAction runs the item's handler as a tap would; idling the looper lets
        // any posted start go through.
        nav.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
        // Taking the intent off the queue means each call sees only what its own item started; an
        // item that starts nothing gives null.
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void eachItemOpensItsScreen() {
        assertEquals(InfoActivity.class.getName(), select(R.id.nav_about).getComponent().getClassName());
        assertEquals(IntroActivity.class.getName(), select(R.id.nav_intro).getComponent().getClassName());
        assertEquals(HelpActivity.class.getName(), select(R.id.nav_help).getComponent().getClassName());
        assertEquals(PurchaseActivity.class.getName(), select(R.id.nav_purchase).getComponent().getClassName());

        Intent chooser = select(R.id.nav_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is carried inside the chooser's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(mActivity.getString(R.string.share_message), share.getStringExtra(Intent.EXTRA_TEXT));

        // The language item starts no screen; it shows a dialog instead.
        select(R.id.nav_lang);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void headerLabelReadsFree() {
        NavigationView nav = mActivity.findViewById(R.id.nav_view);
        TextView label = nav.getHeaderView(0).findViewById(R.id.menu_subscription_title);
        assertEquals(mActivity.getString(R.string.menu_subscription_free), label.getText().toString());
    }

    @Test
    public void helpAndAboutShowTheirContentAndGoBack() {
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(TestSupport.showsText(help, help.getString(R.string.help_text)));
        // android.R.id.home is the id that the up arrow reports.
        help.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(help.isFinishing());

        Activity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals("Version 1.4.0 (85)", ((TextView) info.findViewById(R.id.info_version)).getText().toString());
        info.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(info.isFinishing());
    }
}

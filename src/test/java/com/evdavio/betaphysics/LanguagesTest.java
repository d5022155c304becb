/*
 * Tests for the language choice. Ticks in the drawer's dialog are saved as a string set in the
 * app's shared preferences. The toolbar button steps through the chosen languages and is dimmed
 * when only one is chosen. Some tests set BetaphysicsApplication.mSelectedLangs before building
 * the activity, so the screen starts with that choice; setUp resets the statics so no test sees
 * another test's choice.
 */
package com.evdavio.betaphysics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class LanguagesTest {

    @Before
    public void setUp() {
        TestSupport.resetStatics();
    }

    /**
     * Returns null when the set was never saved.
     */
    private static Set<String> savedLangs() {
        return BetaphysicsApplication.get().getSharedPreferences(BetaphysicsApplication.PREFS_NAME, Context.MODE_PRIVATE)
                .getStringSet(BetaphysicsApplication.PREF_SELECTED_LANGS, null);
    }

    private static AlertDialog openLanguageDialog(TextInputActivity activity) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_lang, 0);
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * performItemClick with a view from the adapter toggles the item as a tap would; the position
     * also serves as the row id.
     */
    private static void tick(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void dialogTicksChangeTheLanguagesAndShowTheTooltip() {
        TextInputActivity activity = Robolectric.buildActivity(TextInputActivity.class).setup().get();
        AlertDialog dialog = openLanguageDialog(activity);
        assertTrue(dialog.isShowing());
        tick(dialog, 2); // Русский
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The first language stays ticked, so the saved set holds it plus the new one; a TreeSet
        // equals any Set with the same elements.
        assertEquals(new TreeSet<>(Arrays.asList("eng", "rus")), savedLangs());
        // The tooltip is the latest popup window shown, and its content view is the text itself.
        PopupWindow tooltip = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());
        assertEquals(activity.getString(R.string.lang_switch_tooltip),
                ((TextView) tooltip.getContentView()).getText().toString());
    }

    @Test
    public void untickingEveryLanguageSavesTheLocaleLanguage() {
        BetaphysicsApplication.mSelectedLangs = new TreeSet<>(Arrays.asList("eng", "rus"));
        TextInputActivity activity = Robolectric.buildActivity(TextInputActivity.class).setup().get();
        AlertDialog dialog = openLanguageDialog(activity);
        // Unticking both chosen languages leaves nothing ticked.
        tick(dialog, 0);
        tick(dialog, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // An empty choice is not saved; the test locale's language, which reads as eng here, is
        // saved instead.
        assertEquals(new TreeSet<>(Arrays.asList("eng")), savedLangs());
    }

    @Test
    public void toolbarButtonCyclesTheSelectedLanguages() {
        BetaphysicsApplication.mSelectedLangs = new TreeSet<>(Arrays.asList("eng", "rus", "spa"));
        TextInputActivity activity = Robolectric.buildActivity(TextInputActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ImageButton button = activity.findViewById(R.id.toolbar_change_lang);
        assertEquals(1f, button.getAlpha(), 0f);

        // Each click moves to the next language in the set's sorted order and wraps from the last
        // back to the first: rus, spa, then eng again, with the icon following.
        button.performClick();
        assertEquals("rus", BetaphysicsApplication.get().getLang());
        assertEquals(R.drawable.ic_menu_lang_rus, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals("spa", BetaphysicsApplication.get().getLang());
        button.performClick();
        assertEquals("eng", BetaphysicsApplication.get().getLang());
    }

    @Test
    public void toolbarButtonIsDimmedWithOneLanguage() {
        TextInputActivity activity = Robolectric.buildActivity(TextInputActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ImageButton button = activity.findViewById(R.id.toolbar_change_lang);

        // With one language there is nothing to switch to, so the button is faded to a quarter and
        // no longer takes clicks.
        assertEquals(0.25f, button.getAlpha(), 0f);
        assertFalse(button.isClickable());
    }
}

/*
 * Tests for the paywall around solutions. While free solutions are left, the dialog offers one of
 * them; otherwise it offers only the purchase screen. The purchase screen lists the subscriptions
 * and handles a declined purchase flow, and a paid user goes straight to the solution. setPaid
 * writes an owned subscription into the app's PurchaseManager by reflection, so it must run before
 * the screen that reads it is built.
 */
package com.evdavio.betaphysics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.evdavio.betaphysics.billing.PurchaseManager;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private TextInputActivity mActivity;

    @Before
    public void setUp() {
        TestSupport.resetStatics();
        mActivity = Robolectric.buildActivity(TextInputActivity.class).setup().get();
        // Runs work posted during setup before any test acts on the screen.
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog showPurchaseDialog(AtomicBoolean completed) {
        // The callback sets completed, so a test can tell whether the dialog let the user go on.
        mActivity.showPurchaseDialog(() -> completed.set(true));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void dialogOffersOwnFreeAttemptsWhileAnyAreLeft() {
        AtomicBoolean completed = new AtomicBoolean();
        AlertDialog dialog = showPurchaseDialog(completed);
        // A fresh preferences file leaves all three free solutions; the message is printed if the
        // check fails.
        assertTrue(message(dialog), message(dialog).contains("Free solutions left: 3."));

        // The negative button takes a free solution and runs the callback.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(completed.get());
    }

    @Test
    public void dialogOffersOnlyThePurchaseScreenWhenNoneAreLeft() {
        // Recording three solutions as used leaves none; commit writes at once, so the dialog
        // reads the new count.
        mActivity.getSharedPreferences(BetaphysicsApplication.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(BetaphysicsApplication.PREF_NUMBER_OF_SOLUTIONS, 3).commit();
        AtomicBoolean completed = new AtomicBoolean();
        AlertDialog dialog = showPurchaseDialog(completed);
        assertFalse(message(dialog).contains("Free solutions left"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), started.getComponent().getClassName());
        // Choosing to purchase does not let the user go on.
        assertFalse(completed.get());
    }

    @Test
    public void purchaseScreenListsSubscriptionsAndTheDeclinedFlowLeavesItCanceled() {
        NavigationView nav = mActivity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_purchase, 0);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        // The screen is built from the intent the drawer started, as the system would build it.
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        RecyclerView list = purchase.findViewById(R.id.list);
        // The list has three rows, with the one-month subscription first and a button offering to
        // subscribe.
        assertEquals(3, list.getAdapter().getItemCount());
        TextView title = list.getChildAt(0).findViewById(R.id.title);
        assertEquals("prod.susb.1month", title.getText().toString());
        Button button = list.getChildAt(0).findViewById(R.id.state_button);
        assertEquals(purchase.getString(R.string.purchase_button_text_subscribe), button.getText().toString());

        // The counter records each full refresh of the list that the manager asks for.
        AtomicInteger updates = new AtomicInteger();
        BetaphysicsApplication.get().getPurchaseManager().registerListener(new PurchaseManager.PurchaseListUpdateListener() {
            @Override public void notifyItemChanged(int position) { }
            @Override public void notifyDataSetChanged() { updates.incrementAndGet(); }
        });
        // The flow ends without a purchase: the list is refreshed once, no subscription becomes
        // active, and the screen's result stays canceled.
        button.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, updates.get());
        assertNull(BetaphysicsApplication.get().getPurchaseManager().getActiveSubscription());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
    }

    /** Test-only: makes the billing stand-in's manager own a subscription. */
    static void setPaid() throws Exception {
        // The field is private, so it is set by reflection; a mutable ArrayList is used so the
        // manager can still change the list.
        Field owned = PurchaseManager.class.getDeclaredField("mOwnedSubscriptions");
        owned.setAccessible(true);
        owned.set(BetaphysicsApplication.get().getPurchaseManager(), new ArrayList<>(Collections.singletonList(
                new Purchase("{\"productId\":\"prod.susb.1month\",\"autoRenewing\":true}", "test-signature"))));
    }

    @Test
    public void paidUserSkipsTheDialogAndReadsPremium() throws Exception {
        // Must run before the activity is built, so the header reads the paid state.
        setPaid();
        TextInputActivity activity = Robolectric.buildActivity(TextInputActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        TextView label = nav.getHeaderView(0).findViewById(R.id.menu_subscription_title);
        assertEquals(activity.getString(R.string.menu_subscription_premium), label.getText().toString());

        // A minimal reply with status 0 and a solved fast solution, which is enough for the widget
        // to show it.
        AlgoResult result = new AlgoResult("{\"status\":0,\"sid\":\"s\",\"result_top\":[],\"result_fast\":[],"
                + "\"known_vars\":[],\"quest_vars\":[],\"query_swears\":[],\"query_nonsense\":false,"
                + "\"fast_solution\":{\"type\":\"solved\",\"task_text\":\"t\",\"steps\":[],\"formulas\":[],"
                + "\"input_vars\":[],\"quest_vars\":[]}}");
        WidgetFastSolution widget = activity.findViewById(R.id.fast_solution_widget);
        widget.show(result);
        // A paid user gets no purchase dialog and goes straight to the solution screen.
        widget.performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(SolutionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Abstract base for the app's main screens that wires the toolbar, navigation drawer, language
 * button and subscription badge, and chains the startup dialogs. Subclasses must set a layout
 * holding the toolbar, drawer, navigation view and language button before calling initCommonUI,
 * because the lookups there and the later handlers depend on those views. Dismissing the language
 * dialog leads to the help dialog if the intent asked for it, otherwise to the language tooltip.
 * The help dialog and a return from the help screen both end in that tooltip. The activity
 * registers with the purchase manager in initCommonUI, unregisters in onDestroy and refreshes the
 * badge on each data change.
 */
package com.evdavio.betaphysics;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.florent37.viewtooltip.ViewTooltip;
import com.google.android.material.navigation.NavigationView;
import com.evdavio.betaphysics.billing.PurchaseManager;

import java.util.ArrayList;

public abstract class MainActivity
      extends BetaphysicsActivity
      implements NavigationView.OnNavigationItemSelectedListener,
      PurchaseManager.PurchaseListUpdateListener {

  private ImageButton mLangBtn;
  private NavigationView mNavigationView;
  /**
   * Set from the intent in initCommonUI and cleared by showHelpDialog, so any later dismissal of
   * the language dialog goes to the tooltip instead of help.
   */
  protected boolean mShowHelpDialog = false;
  /**
   * Boolean intent extras read by initCommonUI; when both are true, only the language dialog opens
   * at once and the help dialog follows when it is dismissed.
   */
  public static final String SHOW_LANG_DIALOG = "show_lang_dialog";
  public static final String SHOW_HELP_DIALOG = "show_help_dialog";

  /**
   * Request code matched in onActivityResult to show the language tooltip after returning from the
   * help screen.
   */
  private static final int REQUEST_SHOW_HELP = 1001;

  /**
   * Must run after the subclass sets its content view; it registers this activity with the
   * purchase manager, and onDestroy undoes that.
   */
  protected void initCommonUI() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle("");
    }
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    drawer.addDrawerListener(toggle);
    drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
      // Hides the soft keyboard when the drawer opens; a missing service, focused view or window
      // token ends the handler quietly.
      @Override public void onDrawerOpened(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) return;
        View focused_view = getCurrentFocus();
        if (focused_view == null) return;
        IBinder token = focused_view.getWindowToken();
        if (token == null) return;
        inputMethodManager.hideSoftInputFromWindow(token, 0);
      }
      @Override public void onDrawerClosed(View view) { }
      @Override public void onDrawerStateChanged(int newState) { }
      @Override public void onDrawerSlide(View view, float slideOffset) { }
    });
    drawer.setScrimColor(getResources().getColor(R.color.colorNavigationScrim));
    // Aligns the toggle icon with the drawer's current open or closed state; the toggle was also
    // added as a drawer listener so the icon follows later slides.
    toggle.syncState();

    mNavigationView = findViewById(R.id.nav_view);
    mNavigationView.setNavigationItemSelectedListener(this);
    mLangBtn = findViewById(R.id.toolbar_change_lang);

    BetaphysicsApplication.get().getPurchaseManager().registerListener(this);
    updateVersionInfo();
    invalidateLangIcon();

    // The language dialog takes precedence; if help was also requested, mShowHelpDialog stays true
    // and the dismiss handler of showLangDialog opens help afterwards.
    boolean show_lang_dialog = getIntent().getBooleanExtra(SHOW_LANG_DIALOG, false);
    mShowHelpDialog = getIntent().getBooleanExtra(SHOW_HELP_DIALOG, false);
    if (show_lang_dialog) {
      showLangDialog();
    } else if (mShowHelpDialog) {
      showHelpDialog();
    }
  }

  /**
   * A purchase list change may add or drop the active subscription, so the header badge is
   * recomputed; single item changes are ignored.
   */
  @Override public void notifyDataSetChanged() {
    updateVersionInfo();
  }
  @Override public void notifyItemChanged(int index) {}

  /**
   * Picks one of three badge styles: pro builds always show Pro, otherwise an active subscription
   * shows Premium, and anything else shows Free.
   */
  private void updateVersionInfo() {
    View headerLayout = mNavigationView.getHeaderView(0);
    TextView subscription_title = headerLayout.findViewById(R.id.menu_subscription_title);
    if (BuildConfig.IS_PRO) {
      subscription_title.setText(R.string.menu_subscription_pro);
      subscription_title.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMenuSubscribeProBackground));
      subscription_title.setTextColor(ContextCompat.getColor(this, R.color.colorMenuSubscribePro));
    } else if (BetaphysicsApplication.get().getPurchaseManager().getActiveSubscription() != null) {
      subscription_title.setText(R.string.menu_subscription_premium);
      subscription_title.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMenuSubscribePremiumBackground));
      subscription_title.setTextColor(ContextCompat.getColor(this, R.color.colorMenuSubscribePremium));
    } else {
      subscription_title.setText(R.string.menu_subscription_free);
      subscription_title.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMenuSubscribeFreeBackground));
      subscription_title.setTextColor(ContextCompat.getColor(this, R.color.colorMenuSubscribeFree));
    }
    // Pro builds also hide the navigation menu item at index 4.
    if (BuildConfig.IS_PRO) {
      mNavigationView.getMenu().getItem(4).setVisible(false);
    }
  }

  /**
   * Returns early while mLangBtn has not been looked up yet. Unknown language codes fall back to
   * the rus icon.
   */
  protected void invalidateLangIcon() {
    if (mLangBtn == null) return;
    switch (BetaphysicsApplication.get().getLang()) {
      case "rus": mLangBtn.setImageResource(R.drawable.ic_menu_lang_rus); break;
      case "ukr": mLangBtn.setImageResource(R.drawable.ic_menu_lang_ukr); break;
      case "bel": mLangBtn.setImageResource(R.drawable.ic_menu_lang_bel); break;
      case "kaz": mLangBtn.setImageResource(R.drawable.ic_menu_lang_kaz); break;
      case "eng": mLangBtn.setImageResource(R.drawable.ic_menu_lang_eng); break;
      case "ron": mLangBtn.setImageResource(R.drawable.ic_menu_lang_ron); break;
      case "spa": mLangBtn.setImageResource(R.drawable.ic_menu_lang_spa); break;
      default: mLangBtn.setImageResource(R.drawable.ic_menu_lang_rus); break;
    }
    // With one or no selected language there is nothing to switch to, so the button is dimmed to
    // 25% opacity and stops taking clicks.
    if (BetaphysicsApplication.get().getSelectedLangs().size() <= 1) {
      mLangBtn.setAlpha(0.25f);
      mLangBtn.setClickable(false);
    } else {
      mLangBtn.setAlpha(1.f);
      mLangBtn.setClickable(true);
    }
  }

  /**
   * A touch outside does not close this dialog; any dismissal refreshes the icon and continues the
   * startup chain.
   */
  protected void showLangDialog() {
    AlertDialog dialog = BetaphysicsApplication.get().createLanguageDialog(this);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface dialog) {
        invalidateLangIcon();
        if (mShowHelpDialog) {
          showHelpDialog();
        } else {
          showLangTooltip(false);
        }
      }
    });
    dialog.show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any result code from the help screen leads to the tooltip; other request codes go to the
    // superclass.
    if (requestCode == REQUEST_SHOW_HELP) {
        showLangTooltip(false);
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Both buttons cancel the dialog, which fires the dismiss listener, so the tooltip is attempted
   * after either choice, even when Yes has also started the help screen.
   */
  protected void showHelpDialog() {
    // Kept so the click listener can build the Intent with the activity, because this inside the
    // listener is the listener itself.
    BetaphysicsActivity currentActivity = this;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.help_dialog_message));
    builder.setNegativeButton(getString(R.string.help_dialog_negative), new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        BLog.event("mode", "action", "type", "help_dialog", "select", "no");
        dialog.cancel();
      }
    });
    builder.setPositiveButton(getString(R.string.help_dialog_positive), new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int id) {
        BLog.event("mode", "action", "type", "help_dialog", "select", "yes");
        dialog.cancel();
        Intent intent = new Intent(currentActivity, HelpActivity.class);
        startActivityForResult(intent, REQUEST_SHOW_HELP);
      }
    });
    AlertDialog alert = builder.create();
    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface dialog) {
        showLangTooltip(false);
      }
    });
    alert.show();
    BLog.event("mode", "action", "type", "help_dialog_show");
    // Cleared so a later dismissal of the language dialog shows the tooltip rather than help
    // again.
    mShowHelpDialog = false;
  }

  /**
   * Returns early if the application reports the dialog was already shown, or if the result count
   * and the like count are both still below their thresholds; reaching either threshold is enough.
   */
  private void showReviewDialog() {
    if (BetaphysicsApplication.get().getReviewDialogShowed() || (BetaphysicsApplication.get().getNumberOfResults() < BetaphysicsApplication.RESULTS_BEFORE_FEEDBACK && BetaphysicsApplication.get().getNumberOfLikes() < BetaphysicsApplication.LIKES_BEFORE_FEEDBACK)) {
      return;
    }
    // Marked as shown before display, so dismissing without a choice still counts as shown.
    BetaphysicsApplication.get().setReviewDialogShowed();
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.review_dialog_message));
    builder.setNegativeButton(getString(R.string.review_dialog_negative), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // User cancelled the dialog
        BLog.event("mode", "action", "type", "review_dialog", "select", "no");
        dialog.cancel();
      }
    });
    builder.setPositiveButton(getString(R.string.review_dialog_positive), new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int id) {
        // User clicked OK button
        BLog.event("mode", "action", "type", "review_dialog", "select", "yes");
        dialog.cancel();
        // Opens the app's store page through whatever handles ACTION_VIEW for this URI.
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.evdavio.betaphysics");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(goToMarket);
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
    BLog.event("mode", "action", "type", "review_dialog_show");
  }

  /**
   * Cycles to the next language in the selected list and wraps from the last to the first.
   * Example: with rus, eng, ukr and current eng (index 1 < 2) the result is ukr; with current ukr
   * (index 2, not < 2) it wraps to rus. A current language missing from the list has index -1,
   * which also picks the first.
   */
  protected void switchLang() {
    ArrayList<String> langs = new ArrayList<>(BetaphysicsApplication.get().getSelectedLangs());
    String lang = BetaphysicsApplication.get().getLang();
    if (langs.size() == 1) {
      return;
    }
    String new_lang = langs.get(0);
    if (langs.indexOf(lang) < langs.size() - 1) {
      new_lang = langs.get(langs.indexOf(lang) + 1);
    }
    BLog.event("mode", "action", "type", "menu", "select", "switch_lang", "choose", new_lang);
    BetaphysicsApplication.get().setLang(new_lang);
    invalidateLangIcon();
  }

  /**
   * Returns true only when the tooltip was actually shown, and update uses that to decide whether
   * to log the auto switch event; auto_switch only chooses the message text.
   */
  protected boolean showLangTooltip(boolean auto_switch) {
    try {
      if (mLangBtn != null && BetaphysicsApplication.get().getSelectedLangs().size() > 1) {
        int text_id = auto_switch ? R.string.lang_switch_tooltip_by_auto_switch : R.string.lang_switch_tooltip;
        // Anchored below the language button and hidden automatically after 2000 ms.
        ViewTooltip.on(mLangBtn)
              .autoHide(true, 2000)
              .position(ViewTooltip.Position.BOTTOM)
              .text(getString(text_id))
              .color(getResources().getColor(R.color.colorLangSwitchTooltopBackground))
              .textColor(Color.WHITE)
              .show();
        return true;
      }
    } catch (Exception e) {
      BLog.exception(e);
    }
    return false;
  }

  /**
   * Returns whether an open drawer was closed, so callers can tell if the action was used up.
   */
  protected boolean closeDrawer() {
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
      return true;
    }
    return false;
  }

  /**
   * Owns the five result widgets; every update hides them all and then shows only those that fit
   * the result kind.
   */
  protected class WidgetManager {
    private WidgetFormulas mWidgetFormulas;
    private WidgetRecentFormulas mWidgetSavedFormulas;
    private WidgetFastSolution mWidgetFastSolution;
    private WidgetNonsense mWidgetNonsense;
    private WidgetExactMatch mWidgetExactMatch;
    private final boolean mShowSaved;

    /**
     * Looks the widgets up in the activity's layout, so it must be built after the content view is
     * set; it ends with clear() to reach the empty state.
     */
    WidgetManager(boolean showSaved) {
      mShowSaved = showSaved;
      mWidgetFormulas = findViewById(R.id.formula_widget);
      mWidgetSavedFormulas = findViewById(R.id.saved_formula_widget);
      mWidgetFastSolution = findViewById(R.id.fast_solution_widget);
      mWidgetNonsense = findViewById(R.id.nonsense_widget);
      mWidgetExactMatch = findViewById(R.id.exact_match_widget);
      clear();
    }

    /**
     * Empty state: when built with showSaved, the saved formulas widget is shown with no result.
     */
    public void clear() {
      hideAll();
      if (mShowSaved) {
        mWidgetSavedFormulas.show(null);
      }
    }

    private void hideAll() {
      mWidgetExactMatch.hide();
      mWidgetNonsense.hide();
      mWidgetFastSolution.hide();
      mWidgetFormulas.hide();
      mWidgetSavedFormulas.hide();
    }

    public void update(AlgoResult result) {
      // An automatic language switch first tries the tooltip with the auto switch text; the event
      // is logged only if the tooltip appeared.
      if (result.languageSwitched()) {
        if (showLangTooltip(true)) {
          BLog.event("sid", result.getSid(), "mode", "action", "type", "show_lang_tooltip_auto_switch");
        }
      }
      // Hiding everything first means the saved formulas widget stays hidden after any result
      // until clear() runs again.
      hideAll();
      // Nonsense takes precedence over definition; only the general case shows the formula list,
      // and the fast solution is added when the result carries one.
      if (result.isNonsense()) {
        mWidgetNonsense.show(result);
      } else if (result.isDefinition()) {
        mWidgetExactMatch.show(result);
      } else {
        mWidgetFormulas.show(result, false);
        if (result.getSolution() != null) {
          mWidgetFastSolution.show(result);
        }
      }
    }

    /**
     * Marks the formula list as outdated without hiding it.
     */
    public void setOutdated() {
      mWidgetFormulas.setOutdated(true);
    }

  }

  /**
   * The language button's click handler is attached here; if mLangBtn was never looked up, the
   * call throws and the error is logged instead of failing menu creation. Returning true keeps the
   * menu displayed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    try {
      mLangBtn.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          switchLang();
        }
      });
    } catch (Exception e) {
      BLog.exception(e);
    }
    invalidateLangIcon();
    return true;
  }

  /**
   * Each branch logs a navigate event before acting; an unrecognized id does nothing but still
   * closes the drawer below.
   */
  @Override public boolean onNavigationItemSelected(MenuItem item) {
    // Handle navigation view item clicks here.
    int id = item.getItemId();
    if (id == R.id.nav_lang) {
      BLog.event("mode", "action", "type", "navigate", "select", "choose_lang");
      showLangDialog();
    } else if (id == R.id.nav_about) {
      BLog.event("mode", "action", "type", "navigate", "select", "about");
      Intent intent = new Intent(this, InfoActivity.class);
      startActivity(intent);
    } else if (id == R.id.nav_intro) {
      BLog.event("mode", "action", "type", "navigate", "select", "intro");
      Intent intent = new Intent(this, IntroActivity.class);
      startActivity(intent);
    } else if (id == R.id.nav_help) {
      BLog.event("mode", "action", "type", "navigate", "select", "help");
      Intent intent = new Intent(this, HelpActivity.class);
      startActivity(intent);
    } else if (id == R.id.nav_share) {
      BLog.event("mode", "action", "type", "navigate", "select", "share");
      // Share sends plain text through a chooser so the user picks the target app.
      Intent sendIntent = new Intent();
      sendIntent.setAction(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
      sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message));
      startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_dialog_titile)));
    } else if (id == R.id.nav_purchase) {
      BLog.event("mode", "action", "type", "navigate", "select", "purchase");
      Intent intent = new Intent(this, PurchaseActivity.class);
      startActivity(intent);
    }
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    drawer.closeDrawer(GravityCompat.START);
    return true;
  }

  /**
   * Refreshes the icon so it matches the current language, then checks whether the review dialog
   * is due.
   */
  @Override public void onResume() {
    super.onResume();
    invalidateLangIcon();
    showReviewDialog();
  }

  /**
   * Unregisters before super.onDestroy so the purchase manager stops calling into this activity.
   */
  @Override protected void onDestroy() {
    BetaphysicsApplication.get().getPurchaseManager().unregisterListener(this);
    super.onDestroy();
  }
}

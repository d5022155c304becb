/*
 * Shows the top-ranked formulas of the current algorithm result as a list. The user pins or
 * deletes entries, then sends the pinned formulas to a solver server and opens either the solution
 * screen or the variables screen. The list stays hidden behind a progress view while rows render;
 * crossFadeFormulas reveals it and starts the tutorial on a first visit. Pin and delete state
 * lives in a ResultList shared by the adapter and the button logic. Solving runs onSolveClick, an
 * optional purchase dialog, checkSolutionAndGoToVariables, then SolutionCreator's request, whose
 * reply leads to goToSolution or goToVariables. Non-pro users without a subscription may see an
 * interstitial ad before navigation.
 */
package com.evdavio.betaphysics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class ResultsActivity extends BetaphysicsActivity {
    private Button mSolveButton;
    private InterstitialAd mSolutionInterstitialAd;
    private InterstitialAd mVariablesInterstitialAd;
    private CustomAdapter mCustomAdapter;

    /**
     * Pin and delete state for the current result, built from mAlgoResult; the adapter,
     * updateButtonsState and the solve path all read this one instance.
     */
    private ResultList mResults;
    /**
     * The system long animation time in milliseconds, used for every fade in and out on this
     * screen.
     */
    private int mAnimationDuration;
    /**
     * Loading view shown while rows render, and reused as a dimmed overlay during the solver
     * request.
     */
    private View mProgress;
    private Button mResetButton;
    private RecyclerView mListView;
    AlgoResult mAlgoResult;
    /**
     * Set once the first full render has faded the list in, so later render callbacks do not fade
     * it again; CustomAdapter.reset clears it.
     */
    boolean massRenderingCompleted = false;
    /**
     * Raised once per bind and lowered once per render callback. For example, five rows bound
     * gives 5, and the fifth callback brings it to 0, which triggers crossFadeFormulas.
     */
    int rowsInProcessing = 0;

    private ShowcaseView mShowcaseView;
    /**
     * Caps the visible rows; getItemCount takes the smaller of this and the count of non-deleted
     * entries.
     */
    private static final int NUMBER_OF_TOP_FORMULAS = 5;

    // Tutorial step, from 0 to 4. It persists between clicks and is set back to 0 after the last
    // step and by startShowcase.
    private int mShowcaseState = 0;

    /**
     * Shared by every showcase built in buildShowcaseForTarget. Each click hides the current step
     * and builds the next one from mShowcaseState. The if blocks are not exclusive, so a step
     * whose target view is missing raises the state and the next block runs in the same click.
     * With a non-empty list the steps are: intro, formula, pin, delete, solve, then close.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override

        public void onClick(View v) {
            BLog.event("mode", "action", "type", "tutorial_next", "page", String.valueOf(mShowcaseState), "from", ResultsActivity.this.getClass().getSimpleName());
            // The formula, pin and delete steps point at views inside the top row, so they apply
            // only when the list has items; an empty list gets the reset step instead.
            if (mListView.getAdapter().getItemCount() > 0) {
                if (mShowcaseState == 0) {
                    mShowcaseView.hide();
                    // Layout position 0 is the first row on screen, so the showcase target is the
                    // first visible formula.
                    View formulaItem = mListView.findViewHolderForLayoutPosition(0).itemView.findViewById(R.id.formula_item);
                    if (formulaItem == null) {
                        BLog.warning("No formulas for tutorial");
                        // Raising the state here lets the state 1 block below show the pin step
                        // during this same click.
                        mShowcaseState++;
                    } else {
                        ResultsActivity.this.mShowcaseView = buildShowcaseForTarget(new ViewTarget(formulaItem),
                                getString(R.string.showcase_formulas_formula_title),
                                getString(R.string.showcase_formulas_formula_text),
                                getString(R.string.showcase_formulas_normal_button_text));
                    }
                }
                if (mShowcaseState == 1) {
                    mShowcaseView.hide();
                    View pinButton = mListView.findViewHolderForLayoutPosition(0).itemView.findViewById(R.id.pin_button);
                    if (pinButton == null) {
                        BLog.warning("No pin button for tutorial");
                        // Falls through to the delete step in this same click.
                        mShowcaseState++;
                    } else {
                        ResultsActivity.this.mShowcaseView = buildShowcaseForTarget(new ViewTarget(pinButton),
                                getString(R.string.showcase_formulas_pin_title),
                                getString(R.string.showcase_formulas_pin_text),
                                getString(R.string.showcase_formulas_normal_button_text));
                    }
                }
                if (mShowcaseState == 2) {
                    mShowcaseView.hide();
                    View deleteButton = mListView.findViewHolderForLayoutPosition(0).itemView.findViewById(R.id.delete_button);
                    if (deleteButton == null) {
                        BLog.warning("No del button for tutorial");
                        // Falls through to the solve step in this same click.
                        mShowcaseState++;
                    } else {
                        ResultsActivity.this.mShowcaseView = buildShowcaseForTarget(new ViewTarget(deleteButton),
                                getString(R.string.showcase_formulas_del_title),
                                getString(R.string.showcase_formulas_del_text),
                                getString(R.string.showcase_formulas_normal_button_text));
                    }
                }
            } else {
                if (mShowcaseState == 0) {
                    mShowcaseView.hide();
                    // The reset step stands in for steps 0 to 2, so the next click shows solve.
                    mShowcaseState = 2;
                    if (mResetButton == null) {
                        BLog.warning("No reset button for tutorial");
                        // State becomes 3, so the solve step below runs during this same click.
                        mShowcaseState++;
                    } else {
                        ResultsActivity.this.mShowcaseView = buildShowcaseForTarget(new ViewTarget(mResetButton),
                                getString(R.string.showcase_empty_formulas_title),
                                getString(R.string.showcase_empty_formulas_text),
                                getString(R.string.showcase_formulas_normal_button_text));
                        // Moves the showcase button to the bottom-right, replacing the bottom-left
                        // placement set in buildShowcaseForTarget, for this step only.
                        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        // Converts 12 dp to pixels and drops the fraction; at density 2.625 this
                        // is 31.5, which becomes 31 px.
                        Integer button_margin = Float.valueOf(12 * getResources().getDisplayMetrics().density).intValue();
                        lps.setMargins(button_margin, button_margin, button_margin, button_margin);
                        mShowcaseView.setButtonPosition(lps);
                    }
                }
            }
            // Reached by a click at state 3, or by fall-through when an earlier target was
            // missing.
            if (mShowcaseState == 3) {
                mShowcaseView.hide();
                if (mSolveButton == null) {
                    BLog.warning("No solve button for tutorial");
                } else {
                    ResultsActivity.this.mShowcaseView = buildShowcaseForTarget(new ViewTarget(mSolveButton),
                            getString(R.string.showcase_formulas_solve_title),
                            getString(R.string.showcase_formulas_solve_text),
                            getString(R.string.showcase_formulas_final_button_text));
                    // Shows the solve button as active while it is being explained, even with
                    // nothing pinned; the closing step calls updateButtonsState to restore its
                    // real state.
                    switchOnSolveButton();
                }
            }
            // State 4 means the solve step is on screen, so this click ends the tutorial and
            // rewinds it for the next start.
            if (mShowcaseState == 4) {
                updateButtonsState();
                mShowcaseView.hide();
                mShowcaseState = 0;
            } else {
                // After a step is shown, the state names the step the next click will show.
                mShowcaseState++;
            }

        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);

        // Created in every build so the listener below can be attached, but an ad unit is set and
        // loaded only in non-pro builds.
        mVariablesInterstitialAd = new InterstitialAd(this);
        if (!BuildConfig.IS_PRO) {
            mVariablesInterstitialAd.setAdUnitId("YOUR_VARIABLES_AD_UNIT_ID");
            mVariablesInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
        // When a shown ad closes, this listener does the navigation that goToVariables deferred,
        // after requesting the next ad.
        mVariablesInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                BLog.event("mode", "action", "type", "admob",
                        "what", "interstitial", "where", "go_to_variables",
                        "status", "closed");
                mVariablesInterstitialAd.loadAd(new AdRequest.Builder().build());
                toVariables();
            }

            @Override
            public void onAdClicked() {
                BLog.event("mode", "action", "type", "admob",
                        "what", "interstitial", "where", "go_to_variables",
                        "status", "clicked");
            }
        });

        // The listener for this ad is set in the SolutionCreator constructor, so each new request
        // object replaces it.
        mSolutionInterstitialAd = new InterstitialAd(this);
        if (!BuildConfig.IS_PRO) {
            mSolutionInterstitialAd.setAdUnitId("YOUR_SOLUTION_AD_UNIT_ID");
            mSolutionInterstitialAd.loadAd(new AdRequest.Builder().build());
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorToolbarText));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.results_activity_title));
        }

        mAnimationDuration = getResources().getInteger(android.R.integer.config_longAnimTime);

        mListView = findViewById(R.id.listView);
        mProgress = findViewById(R.id.loading);

        // The list stays invisible until its rows report that they have rendered.
        displayProgress();

        mResetButton = findViewById(R.id.revert_button);
        mSolveButton = findViewById(R.id.solve_button);

        // Read from the application-wide current result; onCreate uses it right away for the
        // ResultList and the log event, so it must be set before this screen opens.
        mAlgoResult = BetaphysicsApplication.get().getCurrentAlgoResult();

        mResults = new ResultList(mAlgoResult, this);
        mCustomAdapter = new CustomAdapter(mResults);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

        mListView.setLayoutManager(linearLayoutManager);
        mListView.setAdapter(mCustomAdapter);

        // Sets the starting enabled state of the two buttons from the pin and delete counts.
        updateButtonsState();

        BLog.event("sid", mAlgoResult.getSid(), "mode", "action", "type", "getresult");

        BetaphysicsApplication.get().incrementNumberOfResults();
    }

    /**
     * Builds a material-style showcase that blocks all touches and routes its button to the shared
     * listener. The text gets a leading newline, and the button sits bottom-left with 12 dp
     * margins.
     */
    ShowcaseView buildShowcaseForTarget(Target target, String contentTitle, String contentText, String buttonText) {
        ShowcaseView showcaseView = new ShowcaseView.Builder(this)
                .setContentTitle(contentTitle)
                .setContentText(String.format("\n%1$s", contentText))
                .withMaterialShowcase()
                .setTarget(target)
                .blockAllTouches()
                .setStyle(R.style.CustomShowcaseTheme)
                .replaceEndButton(R.layout.showcase_button)
                .setOnClickListener(this.listener)
                .build();
        // Default button placement for every step; the reset step overrides it afterwards.
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        Integer button_margin = Float.valueOf(12 * getResources().getDisplayMetrics().density).intValue();
        lps.setMargins(button_margin, button_margin, button_margin, button_margin);
        showcaseView.setButtonText(buttonText);
        showcaseView.setButtonPosition(lps);
        showcaseView.setShouldCentreText(true);
        return showcaseView;
    }

    /**
     * Hides any step already showing, rewinds to state 0 and shows the intro step without a
     * target. It also records the tutorial as shown, so crossFadeFormulas will not start it again
     * on later visits.
     */
    void startShowcase() {
        if (mShowcaseView != null) {
            mShowcaseView.hide();
        }

        BLog.event("mode", "action", "type", "tutorial_start", "from", getClass().getSimpleName());
        mShowcaseState = 0;
        mShowcaseView = buildShowcaseForTarget(ViewTarget.NONE,
                getString(R.string.showcase_formulas_init_title),
                getString(R.string.showcase_formulas_init_text),
                getString(R.string.showcase_formulas_normal_button_text));
        BetaphysicsApplication.get().setFormulasShowcaseShown();
    }

    /**
     * Runs when the first full render ends. It starts the tutorial on a first visit, fades the
     * list and both buttons in from transparent, and fades the progress view out.
     */
    void crossFadeFormulas() {
        if (!showcaseShown()) {
            startShowcase();
        }
        mListView.setAlpha(0f);
        mListView.setVisibility(View.VISIBLE);
        // The null listener clears any listener left on this view's animator by an earlier
        // animation.
        mListView.animate()
                .alpha(1f)
                .setDuration(mAnimationDuration)
                .setListener(null);
        mResetButton.setAlpha(0f);
        mResetButton.setVisibility(View.VISIBLE);
        mResetButton.animate()
                .alpha(1f)
                .setDuration(mAnimationDuration)
                .setListener(null);

        mSolveButton.setAlpha(0f);
        mSolveButton.setVisibility(View.VISIBLE);
        mSolveButton.animate()
                .alpha(1f)
                .setDuration(mAnimationDuration)
                .setListener(null);

        // The progress view is set to GONE only when its fade ends, so it stays visible while
        // fading.
        mProgress.animate()
                .alpha(0f)
                .setDuration(mAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgress.setVisibility(View.GONE);
                    }
                });
    }

    private boolean showcaseShown() {
        return BetaphysicsApplication.get().isFormulasShowcaseShown();
    }

    /**
     * INVISIBLE rather than GONE keeps the list laid out, so rows can still bind and render while
     * hidden.
     */
    void displayProgress() {
        mListView.setVisibility(View.INVISIBLE);
        mProgress.setAlpha(1f);
        mProgress.setVisibility(View.VISIBLE);
    }

    /**
     * These four helpers pair each enabled state with its matching background and text color.
     */
    private void switchOnResetButton() {
        mResetButton.setBackgroundResource(R.drawable.button_revert_active);
        mResetButton.setTextColor(getResources().getColor(R.color.colorButtonTextActive));
        mResetButton.setEnabled(true);
    }

    private void switchOnSolveButton() {
        mSolveButton.setBackgroundResource(R.drawable.button_solve_active);
        mSolveButton.setTextColor(getResources().getColor(R.color.colorButtonTextActive));
        mSolveButton.setEnabled(true);
    }

    private void switchOffResetButton() {
        mResetButton.setBackgroundResource(R.drawable.button_non_active);
        mResetButton.setTextColor(getResources().getColor(R.color.colorButtonTextNonActive));
        mResetButton.setEnabled(false);
    }

    private void switchOffSolveButton() {
        mSolveButton.setBackgroundResource(R.drawable.button_non_active);
        mSolveButton.setTextColor(getResources().getColor(R.color.colorButtonTextNonActive));
        mSolveButton.setEnabled(false);
    }

    /**
     * Solve is enabled when at least one entry is pinned. Reset is enabled when anything is pinned
     * or deleted. For example, 0 pinned and 1 deleted gives solve off and reset on.
     */
    private void updateButtonsState() {
        if (mResults == null) {
            switchOffResetButton();
            switchOffSolveButton();
        }

        if (mResults.pinned() != 0) {
            switchOnSolveButton();
        } else {
            switchOffSolveButton();
        }
        if (mResults.pinned() == 0 && mResults.deleted() == 0) {
            switchOffResetButton();
        } else {
            switchOnResetButton();
        }
    }

    /**
     * Snapshots and stores the pinned formulas, then continues to the solver. The purchase dialog
     * comes first when the build is not pro, there is no active subscription, and either the app
     * asks for the dialog or no free attempts remain.
     */
    public void onSolveClick(View view) {
        BLog.event("sid", mAlgoResult.getSid(), "mode", "action", "type", "solve_formulas");
        BetaphysicsApplication.get().incrementNumberOfSolveClicks();

        Purchase sub = BetaphysicsApplication.get().getPurchaseManager().getActiveSubscription();

        // Copies the pinned formulas into a new list so later pin changes do not alter what is
        // sent.
        final ArrayList<Formula> pinned_formulas = new ArrayList<>(mCustomAdapter.mResult.getPinnedFormulas().values());
        BetaphysicsApplication.get().storeLastPinnedFormulas(pinned_formulas);

        // For example, a non-pro build, no subscription and 0 free attempts left shows the dialog
        // even if needToShowPurchaseDialog is false; the completion then resumes the same path.
        if (!BuildConfig.IS_PRO && sub == null && (BetaphysicsApplication.get().needToShowPurchaseDialog() || BetaphysicsApplication.get().leftFreeOwnAttempts() <= 0)) {
            showPurchaseDialog(new Completion() {
                @Override
                public void run() {
                    checkSolutionAndGoToVariables(pinned_formulas);
                }
            });
        } else {
            checkSolutionAndGoToVariables(pinned_formulas);
        }
    }

    /**
     * Sends the pinned formulas and their classified variables to the solver when there are no
     * more than MAX_PINNED_FORMULAS_TO_CHECK_SOLUTION of them; larger sets go straight to the
     * variables screen without a request.
     */
    private void checkSolutionAndGoToVariables(ArrayList<Formula> pinned_formulas) {

        if (pinned_formulas.size() <= BetaphysicsApplication.MAX_PINNED_FORMULAS_TO_CHECK_SOLUTION) {
            AlgoResult algoResult = BetaphysicsApplication.get().getCurrentAlgoResult();
            // Sorts the variables of the pinned formulas into input and question entries, using
            // the result's known and quested variables.
            VariablesList variableList = new VariablesList(pinned_formulas,
                    algoResult.getKnownVars(), algoResult.getQuestVars());

            SolutionCreator solutionCreator = new SolutionCreator("https://solver.example/api/_sserverid.php");

            // formulas input
            ArrayList<String> formula_ids = new ArrayList<>();
            ArrayList<String> formula_texes = new ArrayList<>();
            // A formula that throws while its fields are read is logged and skipped, and the loop
            // goes on with the rest.
            for (Formula formula : pinned_formulas) {
                try {
                    formula_ids.add(formula.fid);
                    formula_texes.add(formula.tex);
                } catch (Exception e) {
                    BLog.exception(e);
                }
            }
            // Ids are sent comma-joined, while TeX lists use Arrays.toString, giving a bracketed
            // "[a, b]" form with comma-space separators.
            String joined_formula_ids = TextUtils.join(",", formula_ids);

            // variables input
            ArrayList<String> quest_var_names = new ArrayList<>();
            ArrayList<String> quest_var_texes = new ArrayList<>();
            ArrayList<String> input_var_names = new ArrayList<>();
            ArrayList<String> input_var_vals = new ArrayList<>();
            ArrayList<String> input_var_units = new ArrayList<>();
            ArrayList<String> input_var_texes = new ArrayList<>();
            HashMap<String, KnownVariable> autofills = algoResult.getKnownVars();

            // Only INPUT and QUESTION entries are sent; entries in any other state are left out.
            for (int i = 0; i < variableList.size(); i++) {
                if (variableList.get(i).getState() == VariableEntry.State.INPUT) {
                    String vname = variableList.get(i).getVariable().sname;
                    input_var_names.add(vname);
                    // A value and a unit are added only for names that have an autofill entry, so
                    // these lists can be shorter than the name list; a null value or unit is sent
                    // as an empty string.
                    if (autofills.containsKey(vname)) {
                        input_var_vals.add(autofills.get(vname).val != null ? String.valueOf(autofills.get(vname).val) : "");
                        input_var_units.add(autofills.get(vname).unit != null ? autofills.get(vname).unit : "");
                    }
                    input_var_texes.add(variableList.get(i).getVariable().tex);
                } else if (variableList.get(i).getState() == VariableEntry.State.QUESTION) {
                    quest_var_names.add(variableList.get(i).getVariable().sname);
                    quest_var_texes.add(variableList.get(i).getVariable().tex);
                }
            }

            // Without a subscription, both the sub and sign fields carry the literal
            // "own_free_trial".
            Purchase sub = BetaphysicsApplication.get().getPurchaseManager().getActiveSubscription();
            String original_json = "own_free_trial";
            String signature = original_json;
            if (sub != null) {
                original_json = sub.getOriginalJson();
                signature = sub.getSignature();
            }

            String joined_input_var_names = TextUtils.join(",", input_var_names);
            String joined_input_var_vals = TextUtils.join(",", input_var_vals);
            String joined_input_var_units = TextUtils.join(",", input_var_units);
            String joined_quest_var_names = TextUtils.join(",", quest_var_names);
            // The dimmed overlay covers the screen during the request;
            // SolutionCreator.onPostExecute hides it.
            showProgressOverlay(R.color.black_overlay);
            // Arguments alternate key and value; auto_var_selection asks the server to choose
            // variables itself.
            solutionCreator.execute("mode", "solve",
                    "input_eqs", joined_formula_ids, "input_eqs_tex", Arrays.toString(formula_texes.toArray()),
                    "input_vars", joined_input_var_names, "input_vars_val", joined_input_var_vals,
                    "input_vars_unit", joined_input_var_units, "input_vars_tex", Arrays.toString(input_var_texes.toArray()),
                    "quest_vars", joined_quest_var_names, "quest_vars_tex", Arrays.toString(quest_var_texes.toArray()),
                    "sub", original_json, "sign", signature, "text_lang", BetaphysicsApplication.get().getLang(),
                    "auto_var_selection", "true");
        } else {
            goToVariables();
        }
    }

    /**
     * Opens the variables screen with no extras; it relies on state held by the application
     * object.
     */
    private void toVariables() {
        Intent varsIntent = new Intent(ResultsActivity.this, VariablesActivity.class);
        startActivity(varsIntent);
    }

    /**
     * For non-pro users without a subscription, a random draw below
     * ADMOB_GO_TO_VARIABLES_PROBABILITY picks the ad path. With a probability of 0.3, a draw of
     * 0.25 shows the ad when it is loaded, and the ad listener navigates on close. An ad that is
     * not loaded, or any other case, navigates at once.
     */
    private void goToVariables() {
        Purchase sub = BetaphysicsApplication.get().getPurchaseManager().getActiveSubscription();
        if (!BuildConfig.IS_PRO && sub == null && Math.random() < BetaphysicsApplication.ADMOB_GO_TO_VARIABLES_PROBABILITY) {
            if (mVariablesInterstitialAd.isLoaded()) {
                mVariablesInterstitialAd.show();
                BLog.event("mode", "action", "type", "admob",
                        "what", "interstitial", "where", "go_to_variables",
                        "status", "showed");
            } else {
                toVariables();
            }
        } else {
            toVariables();
        }
    }

    /**
     * The adapter reset shows the progress view and rebinds every row, so the list fades in again
     * once rendering ends.
     */
    public void onResetClick(View view) {
        ((CustomAdapter) mListView.getAdapter()).reset();
        updateButtonsState();
        BLog.event("sid", mAlgoResult.getSid(), "mode", "action", "type", "reset");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home works as "skip tutorial" while a showcase is showing; otherwise it closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mShowcaseView != null && mShowcaseView.isShowing()) {
                    BLog.event("mode", "action", "type", "tutorial_skip", "from", getClass().getSimpleName());
                    // Restores the real button states, because the solve step may have switched
                    // the solve button on.
                    updateButtonsState();
                    mShowcaseView.hide();
                } else {
                    BLog.event("mode", "action", "type", "menu", "select", "home", "from", getClass().getSimpleName());
                    finish();
                }
                return true;
            case R.id.menu_help:
                BLog.event("mode", "action", "type", "menu", "select", "tutorial", "from", getClass().getSimpleName());
                startShowcase();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows up to five non-deleted entries of the shared ResultList. Rows are filled by
     * ResultList.init and update rather than by holder fields. Pin and delete act on ResultList
     * first and then notify moves, removals and changes.
     */
    private class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.ViewHolder> {

        private final ResultList mResult;
        /**
         * Captured from the parent in onCreateViewHolder; click handlers use it to fetch child
         * views by index.
         */
        private RecyclerView mRecyclerView;

        CustomAdapter(ResultList results) {
            mResult = results;
        }

        /**
         * Listeners are attached once per holder and read getAdapterPosition at click time, so
         * they follow the row after moves.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            View mView;

            ViewHolder(View v) {
                super(v);
                mView = v;

                ImageButton pinBtn = v.findViewById(R.id.pin_button);
                pinBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Records the lock state before the pin. If pinning flips it, each row
                        // from the pinned block onward, except this one, is rebound to reflect the
                        // change.
                        boolean lockWasReleased = !mResult.newIsLocked();
                        ResultEntry re = mResult.pin(getAdapterPosition(), mView);
                        if (lockWasReleased != !mResult.newIsLocked()) {
                            for (int pos = 0; pos < getItemCount(); pos++) {
                                // Leaves out the entry just pinned. For example, 3 pinned with
                                // this entry now pinned gives 2, so rows 2 to 4, except the
                                // clicked one, are refreshed.
                                final int pinnedWithoutCurrent = mResult.pinned() - (re.getState() == ResultEntry.State.PINNED ? 1 : 0);
                                if (pos != getAdapterPosition() && pos >= pinnedWithoutCurrent) {
                                    notifyItemChanged(pos);
                                }
                            }
                        }
                        // A pinned entry moves to the last slot of the pinned block and an
                        // unpinned one just after it. Pinning row 4 with 2 already pinned gives 3
                        // pinned, so newPos is 2; unpinning row 0 of 3 pinned leaves 2 pinned, so
                        // newPos is 2.
                        int newPos = re.getState() == ResultEntry.State.PINNED ? mResult.pinned() - 1 : mResult.pinned();

                        BLog.event("sid", mAlgoResult.getSid(), "mode", "action", "type",
                                re.getState() == ResultEntry.State.PINNED ? "pin" : "unpin",
                                "fid", re.getFormula().fid);
                        // When the entry moves up, or stays in place, the row just above its new
                        // slot is refreshed through the RecyclerView child at that index.
                        int prevPos = newPos - 1;
                        if (prevPos >= 0 && newPos <= getAdapterPosition())
                            mResult.update(prevPos, mRecyclerView.getChildAt(prevPos));

                        notifyItemMoved(getAdapterPosition(), newPos);
                        updateButtonsState();
                    }
                });

                // Disabled at once so a second tap on this row cannot delete again before the
                // removal is applied.
                final ImageButton del_btn = v.findViewById(R.id.delete_button);
                del_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        del_btn.setEnabled(false);

                        // Same lock check as pinning: if deleting flips the lock, each row at or
                        // after the pinned block, other than this one, is rebound.
                        boolean lockWasReleased = !mResult.newIsLocked();
                        ResultEntry re = mResult.delete(getAdapterPosition());

                        if (lockWasReleased != !mResult.newIsLocked()) {
                            for (int pos = 0; pos < getItemCount(); pos++) {
                                final int pinned = mResult.pinned();
                                if (pos != getAdapterPosition() && pos >= pinned) {
                                    notifyItemChanged(pos);
                                }
                            }
                        }

                        BLog.event("sid", mAlgoResult.getSid(), "mode", "action", "type", "delete", "fid", re.getFormula().fid);
                        // The row above the deleted one is refreshed through the RecyclerView
                        // child at that index.
                        int prevPos = getAdapterPosition() - 1;
                        Log.w("NEWPOSDEL", String.valueOf(prevPos));
                        if (prevPos >= 0) {
                            mResult.update(prevPos, mRecyclerView.getChildAt(prevPos));
                        }

                        notifyItemRemoved(getAdapterPosition());
                        updateButtonsState();
                    }
                });

                FormulasView formulas = v.findViewById(R.id.formula_item);

                // Each row's render callback lowers the counter. The first time it reaches zero,
                // the list is faded in. The non-zero guard ignores callbacks that arrive beyond
                // the binds counted.
                formulas.setOnRenderedListener(new FormulasView.OnRenderedListener() {
                    @Override
                    public void run() {
                        if (rowsInProcessing != 0) {
                            rowsInProcessing--;
                            if (!massRenderingCompleted && rowsInProcessing == 0) {
                                crossFadeFormulas();
                                massRenderingCompleted = true;
                            }
                        }
                    }
                });
                // On phones only, lifting a finger on a formula opens a dialog with the full
                // formula and its variables.
                if (!BetaphysicsApplication.get().isTablet())
                    formulas.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            // Acts only on ACTION_UP, and returning true consumes every touch
                            // event on the formula view.
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                final Formula clicked_formula = mResult.getFormula(getAdapterPosition());

                                AlertDialog.Builder builder = new AlertDialog.Builder(ResultsActivity.this);
                                View dialogView = getLayoutInflater().inflate(R.layout.formula_results_full_dialog, null);

                                TextView formulaTitle = dialogView.findViewById(R.id.dialog_title);
                                formulaTitle.setText(clicked_formula.comment);
                                formulaTitle.setBackgroundColor(getResources().getColor(R.color.colorFormulaDialogTitleBackgroundResult));

                                FormulasView formulaContent = dialogView.findViewById(R.id.dialog_content);

                                StringBuilder formulaContentText = new StringBuilder();
                                // Builds the dialog text: the formula in display math, then one
                                // inline-math line per variable with its definition, ending in a
                                // <br /> tag. For a variable with TeX v and definition speed, the
                                // line reads \(v\) — speed <br />.
                                formulaContentText.append(String.format(" $$ %1$s $$", clicked_formula.tex));
                                for (Variable variable : clicked_formula.getVariables()) {
                                    formulaContentText.append(String.format("\\(%1$s\\) — %2$s <br />", variable.tex, variable.definition));
                                }

                                formulaContent.setText(formulaContentText.toString());

                                Button dialogSolveButton = dialogView.findViewById(R.id.solve_button);

                                dialogSolveButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // One-click solve sends just this formula, with the same
                                        // purchase gating as onSolveClick.
                                        BLog.event("mode", "action", "type", "one_click_solve");

                                        BetaphysicsApplication.get().incrementNumberOfSolveClicks();

                                        Purchase sub = BetaphysicsApplication.get().getPurchaseManager().getActiveSubscription();

                                        final ArrayList<Formula> pinned_formulas = new ArrayList<>();
                                        pinned_formulas.add(clicked_formula);

                                        BetaphysicsApplication.get().storeLastPinnedFormulas(pinned_formulas);

                                        if (!BuildConfig.IS_PRO && sub == null && (BetaphysicsApplication.get().needToShowPurchaseDialog() || BetaphysicsApplication.get().leftFreeOwnAttempts() <= 0)) {
                                            showPurchaseDialog(new Completion() {
                                                @Override
                                                public void run() {
                                                    checkSolutionAndGoToVariables(pinned_formulas);
                                                }
                                            });
                                        } else {
                                            checkSolutionAndGoToVariables(pinned_formulas);
                                        }
                                    }
                                });

                                builder.setView(dialogView);
                                AlertDialog formulasDialog = builder.create();
                                formulasDialog.show();
                                BLog.event("sid", mAlgoResult.getSid(), "mode", "action", "type", "tap_result", "fid", clicked_formula.fid);

                                // Calls performClick, as Android expects when a touch listener
                                // handles the click itself.
                                view.performClick();
                            }
                            return true;
                        }
                    });
            }
        }

        /**
         * For example, 8 entries with 2 deleted gives the smaller of 6 and 5, which is 5 rows.
         */
        @Override
        public int getItemCount() {
            return Math.min(mResult.size() -  mResult.deleted(), NUMBER_OF_TOP_FORMULAS);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.result_row, parent, false);
            // The parent passed here is the RecyclerView this adapter is attached to.
            mRecyclerView = (RecyclerView) parent;
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Each bind is counted here and matched by one render callback in the row's
            // OnRenderedListener.
            rowsInProcessing++;
            mResult.init(position, holder.mView);
        }

        /**
         * Clears the render flag, shows the progress view and resets ResultList, then rebinds
         * every row so the next full render fades the list in again.
         */
        void reset() {
            massRenderingCompleted = false;
            displayProgress();
            mResult.reset();
            notifyDataSetChanged();
        }
    }

    /**
     * Sends the solve request and opens the solution screen when the server returns a solved
     * result; any other reply, or one that cannot be parsed, leads to the variables screen.
     */
    private class SolutionCreator extends AsyncServerConnection {

        SolutionCreator(String strUrl) {
            super(strUrl);
            // Replaces the solution ad's listener so that closing the ad requests the next one and
            // then opens the solution screen.
            mSolutionInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    BLog.event("mode", "action", "type", "admob",
                            "what", "interstitial", "where", "go_to_solution_after_formulas",
                            "status", "closed");
                    mSolutionInterstitialAd.loadAd(new AdRequest.Builder().build());
                    toSolution();
                }

                @Override
                public void onAdClicked() {
                    BLog.event("mode", "action", "type", "admob",
                            "what", "interstitial", "where", "go_to_solution_after_formulas",
                            "status", "clicked");
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * AutoVariables tells the solution screen that the variables were chosen by the server.
         */
        private void toSolution() {
            Intent solutionIntent = new Intent(ResultsActivity.this, SolutionActivity.class);
            solutionIntent.putExtra("AutoVariables", true);
            ResultsActivity.this.startActivity(solutionIntent);
        }

        /**
         * Same ad gating as goToVariables, using the solution-after-formulas probability; a shown
         * ad defers navigation to its close listener.
         */
        private void goToSolution() {
            Purchase sub = BetaphysicsApplication.get().getPurchaseManager().getActiveSubscription();
            if (!BuildConfig.IS_PRO && sub == null && Math.random() < BetaphysicsApplication.ADMOB_GO_TO_SOLUTION_AFTER_FORMULAS_PROBABILITY) {
                if (mSolutionInterstitialAd.isLoaded()) {
                    mSolutionInterstitialAd.show();
                    BLog.event("mode", "action", "type", "admob",
                            "what", "interstitial", "where", "go_to_solution_after_formulas",
                            "status", "showed");
                } else {
                    toSolution();
                }
            } else {
                toSolution();
            }
        }

        @Override
        protected void onSuccess(String result) {

            try {
                // A reply with status 0 holds a solution object, and only a type of "solved" opens
                // the solution screen.
                JSONObject jsonResult = new JSONObject(result);

                int status = jsonResult.getInt("status");
                if (status == 0) {
                    final JSONObject solutionJson = jsonResult.getJSONObject("solution");

                    // The raw solution is stored before its type is checked, so it is kept even
                    // when the next step is the variables screen.
                    BetaphysicsApplication.get().storeLastSolution(solutionJson.toString());

                    final Solution sol = new Solution(solutionJson);

                    if (sol.getType().equals("solved")) {
                        BetaphysicsApplication.get().setCurrentSolution(sol);

                        goToSolution();
                    } else {
                        goToVariables();
                    }

                } else {
                    goToVariables();
                }
            } catch (Exception e) {
                // A reply that cannot be read falls back to the variables screen as well.
                BLog.exception(e);
                goToVariables();
            }

        }

        @Override
        protected void onPostExecute(ServerResult result) {
            // Hides the overlay shown before execute, then lets the base class deliver the result.
            hideProgressOverlay();
            super.onPostExecute(result);
        }
    }


    /**
     * Fades the progress view in from transparent over the long animation time.
     */
    void showProgressOverlay() {
        mProgress.setAlpha(0f);
        mProgress.setVisibility(View.VISIBLE);

        // Fade the overlay in to full opacity.
        mProgress.animate()
                .alpha(1f)
                .setDuration(mAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    // The empty listener replaces any earlier one, such as hideProgressOverlay's,
                    // which would otherwise set the view to GONE when this fade ends.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                });
    }

    /**
     * The argument is a resource id used as the overlay background, such as R.color.black_overlay
     * during solving.
     */
    void showProgressOverlay(int color) {
        mProgress.setBackgroundResource(color);
        showProgressOverlay();
    }

    void hideProgressOverlay() {
        // Animate the loading view to 0% opacity. After the animation ends,
        // set its visibility to GONE as an optimization step (it won't
        // participate in layout passes, etc.)
        mProgress.animate()
                .alpha(0f)
                .setDuration(mAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgress.setVisibility(View.GONE);
                    }
                });
    }
}

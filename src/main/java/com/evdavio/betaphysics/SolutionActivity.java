/*
 * Shows a physics solution as a scrolling list: a header with the pinned formulas, known variables
 * and sought variables, then one row per solution step, then a feedback row. A progress view
 * covers the list until the FormulasView render callbacks, counted down in rowsInProcessing by the
 * list adapter's listener, reach zero; the list then fades in. Tapping the known-variables area
 * opens an overlay where the user enters values and units. Submitting passes the formulas,
 * variables, values and subscription data to SolutionCreator, whose success handler replaces the
 * current solution and rebuilds the list. Menu items lead to the camera screen, after a permission
 * check, or to text input.
 */
package com.evdavio.betaphysics;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.github.florent37.viewtooltip.ViewTooltip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Which solution is shown depends on the SOLUTION_AUTO intent extra read in onCreate; the step
 * list and input dialog both read from mSolution.
 */
public class SolutionActivity extends BetaphysicsActivity {

    private Solution mSolution;
    private RecyclerView mListView;
    private View mProgress;
    private int mAnimationDuration;
    /**
     * Pending render callbacks for the step list: each bound step row adds 2 and the header adds
     * 3, one per FormulasView given renderListener, and each callback subtracts 1.
     */
    int rowsInProcessing = 0;
    /**
     * Latch so the first time rowsInProcessing drops to zero fades the list in; nothing shown
     * resets it, so later rebinds never fade again through the listener.
     */
    boolean massRenderingCompleted = false;
    /**
     * Created on the first opening of the input dialog and kept, so values entered earlier are
     * still there when the dialog is reopened.
     */
    InputValuesAdapter mInputValuesAdapter = null;
    /**
     * Same counting scheme as rowsInProcessing, but for the input dialog's rows: set to the row
     * count each time the dialog opens.
     */
    int varsInProcessing = 0;
    /**
     * Reset to false on every opening, so showVariables runs once per opening once all rows have
     * rendered.
     */
    boolean varsRenderingCompleted = false;

    void crossFadeFormulas(boolean firstRun) {
        // Crossfade as input formulas appear
        mListView.setAlpha(0f);
        mListView.setVisibility(View.VISIBLE);
        mListView.animate().alpha(1f).setDuration(mAnimationDuration).setListener(null);
        hideProgress();
        // firstRun is true only from the step-list render listener; SolutionCreator passes false,
        // so the hint about entering values shows at most on first load and only if the dialog was
        // never opened.
        if (firstRun && !BetaphysicsApplication.get().isValueInputDialogViewed())
            showInputVariablesTooltip(getString(R.string.solution_tooltip_input_data));
    }

    void hideProgress() {
        // The view is set to GONE only after the fade ends, so the fade stays visible; this leaves
        // alpha at 0, which displayProgress restores.
        mProgress.animate().alpha(0f).setDuration(mAnimationDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgress.setVisibility(View.GONE);
            }
        });
    }

    void displayProgress() {
        // The list is hidden, not removed, while the progress view is shown on top at full
        // opacity.
        mListView.setVisibility(View.INVISIBLE);
        // Needed because hideProgress leaves the progress view at alpha 0; without this a second
        // loading phase would be invisible.
        mProgress.setAlpha(1f);
        mProgress.setVisibility(View.VISIBLE);
    }

    void showVariables() {
        // mValuesDialog must already be assigned by showInputVariablesModule; this runs from the
        // input adapter's render listener once every row has rendered.
        mValuesDialog.setAlpha(0f);
        mValuesDialog.setVisibility(View.VISIBLE);
        mValuesDialog.animate().alpha(1f).setDuration(mAnimationDuration).setListener(null);
    }

    void showInputVariablesTooltip(String text) {
        try {
            // The tooltip anchors below mInputVarsTooltip, which the header row assigns, and hides
            // itself after 2000 ms.
            ViewTooltip.on(mInputVarsTooltip).autoHide(true, 2000).position(ViewTooltip.Position.BOTTOM)
                    .text(text).color(getResources().getColor(R.color.colorLangSwitchTooltopBackground))
                    .textColor(Color.WHITE).show();
        } catch (Exception e) {
            // Any failure while building the tooltip is only logged, so a missing hint never
            // interrupts the screen.
            BLog.exception(e);
        }
    }

    private View mValuesDialog;
    View mInputVarsTooltip = null;

    /**
     * Value and unit strings of the last submission, or of the initial list when the adapter was
     * created; a submission matching both is skipped.
     */
    String mLastUserVals, mLastUserUnits;
    /**
     * True from just before a request is sent until onPostExecute; while set, the calculate button
     * only closes the dialog.
     */
    private boolean mSolutionProcessing = false;

    void showInputVariablesModule() {
        // The dialog is not made visible here; it appears through showVariables once its rows
        // report they have rendered.
        mValuesDialog = findViewById(R.id.module);
        RecyclerView inputVarsModuleView = findViewById(R.id.moduleListView);
        if (mInputValuesAdapter == null) {
            mInputValuesAdapter = new InputValuesAdapter(mSolution.getInputVars());
            InputValuesList list = mInputValuesAdapter.getInputValuesList();
            // Taking the initial strings here means submitting the untouched defaults counts as
            // equal to the previous request and sends nothing.
            mLastUserVals = list.getInputValsString();
            mLastUserUnits = list.getInputUnitsString();
        }
        // Setting a fresh layout manager and the adapter on every opening rebinds the rows, which
        // produces the render callbacks counted by varsInProcessing.
        inputVarsModuleView.setLayoutManager(new LinearLayoutManager(this));
        inputVarsModuleView.setAdapter(mInputValuesAdapter);
        // The mask covers the screen behind the dialog; tapping it closes the dialog without
        // submitting anything.
        final View mask = findViewById(R.id.mask);
        mask.setVisibility(View.VISIBLE);
        mask.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        mValuesDialog.setVisibility(View.INVISIBLE);
                                        mask.setVisibility(View.INVISIBLE);
                                    }
                                }
        );
        mValuesDialog.findViewById(R.id.moduleButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes first, so even an ignored tap while a request is running
                // dismisses it.
                mValuesDialog.setVisibility(View.INVISIBLE);
                mask.setVisibility(View.INVISIBLE);
                if (mSolutionProcessing)
                    return;
                final InputValuesList list = mInputValuesAdapter.getInputValuesList();
                // With any value missing, nothing is sent and a tooltip asks for complete data.
                if (!list.dataIsFull()) {
                    BLog.event("mode", "action", "type", "tap_calculate_values", "result", "not_all_data");
                    showInputVariablesTooltip(getString(R.string.solution_tooltip_enter_full_data));
                    return;
                }
                String vals = list.getInputValsString();
                String units = list.getInputUnitsString();
                if (units.equals(mLastUserUnits) && vals.equals(mLastUserVals)) {
                    BLog.event("mode", "action", "type", "tap_calculate_values", "result", "equal_to_previous");
                    return;
                }
                BLog.event("mode", "action", "type", "tap_calculate_values", "result", "calculation");
                // Updated before the request is sent, so these hold the submitted strings whatever
                // the server later returns.
                mLastUserUnits = units;
                mLastUserVals = vals;
                SolutionCreator fetcher = new SolutionCreator("https://solver.example/api/_sserverid.php");

                // Without an active subscription both fields carry the literal "own_free_trial";
                // otherwise the purchase's original JSON and its signature are sent.
                String sub = "own_free_trial", sign = "own_free_trial";
                Purchase s = BetaphysicsApplication.get().getPurchaseManager().getActiveSubscription();
                if (s != null) {
                    sub = s.getOriginalJson();
                    sign = s.getSignature();
                }

                // Ids and LaTeX of the pinned formulas are kept in two lists in the same order, so
                // the two request fields line up item by item.
                ArrayList<String> inputEqsId = new ArrayList<>();
                ArrayList<String> inputEqsTex = new ArrayList<>();

                Iterator<SolutionFormula> it = mSolution.getPinnedFormulas().iterator();
                while (it.hasNext()) {
                    SolutionFormula formula = it.next();
                    inputEqsId.add(formula.id);
                    inputEqsTex.add(formula.tex);
                }

                // Sought variables, gathered the same way as the formulas: short names and LaTeX
                // in matching order.
                ArrayList<String> questVarsSname = new ArrayList<>();
                ArrayList<String> questVarsTex = new ArrayList<>();

                Iterator<SolutionQuestVariable> qit = mSolution.getQuestVars().iterator();
                while (qit.hasNext()) {
                    SolutionQuestVariable qvar = qit.next();
                    questVarsSname.add(qvar.sname);
                    questVarsTex.add(qvar.tex);
                }

                // Known variables in mSolution order, the order the input list is built from and
                // presumably the order of the values and units strings.
                ArrayList<String> inputVarsSname = new ArrayList<>();
                ArrayList<String> inputVarsTex = new ArrayList<>();

                Iterator<SolutionInputVariable> iit = mSolution.getInputVars().iterator();
                while (iit.hasNext()) {
                    SolutionInputVariable ivar = iit.next();
                    inputVarsSname.add(ivar.sname);
                    inputVarsTex.add(ivar.tex);
                }


                // Set before execute so a second tap cannot start a parallel request; onPreExecute
                // sets it again and onPostExecute clears it.
                mSolutionProcessing = true;
                // Arguments alternate key and value. Names and ids are comma-joined, for example
                // ids f1 and f2 give "f1,f2", while the LaTeX lists go through Arrays.toString, so
                // a and b give "[a, b]".
                fetcher.execute("mode", "solve",
                        "input_eqs", TextUtils.join(",", inputEqsId),
                        "input_eqs_tex", Arrays.toString(inputEqsTex.toArray()),
                        "input_vars", TextUtils.join(",", inputVarsSname),
                        "input_vars_val", mLastUserVals,
                        "input_vars_unit", mLastUserUnits,
                        "input_vars_tex", Arrays.toString(inputVarsTex.toArray()),
                        "quest_vars", TextUtils.join(",", questVarsSname),
                        "quest_vars_tex", Arrays.toString(questVarsTex.toArray()),
                        "sub", sub,
                        "sign", sign,
                        "user_values", "true",
                        "text_lang", BetaphysicsApplication.get().getLang());

            }
        });
        // One render callback per row is expected; when the count reaches zero the dialog fades
        // in.
        varsInProcessing = mInputValuesAdapter.getItemCount();
        varsRenderingCompleted = false;
        // Marks the dialog as seen, which stops crossFadeFormulas from showing the first-run hint
        // again.
        BetaphysicsApplication.get().setValueInputDialogViewed(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solution);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitleTextColor(getResources().getColor(R.color.colorToolbarText));
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.solutions_acitivty_title));
        }

        // This single duration drives every fade in the screen, including those in the feedback
        // row and the input dialog.
        mAnimationDuration = getResources().getInteger(
                android.R.integer.config_longAnimTime);

        mListView = findViewById(R.id.listView);
        mProgress = findViewById(R.id.loading);

        // Progress is shown before the adapter is attached, so the list stays hidden while its
        // formulas render.
        displayProgress();

        isAuto = getIntent().getBooleanExtra(SOLUTION_AUTO, false);
        isVariablesAuto = getIntent().getBooleanExtra(VARIABLES_AUTO, false);
        // With SOLUTION_AUTO set, the solution comes from the current algorithm result; otherwise
        // from the application's current solution.
        if (isAuto) {
            mSolution = BetaphysicsApplication.get().getCurrentAlgoResult().getSolution();
        } else {
            mSolution = BetaphysicsApplication.get().getCurrentSolution();
        }

        CustomAdapter adapter = new CustomAdapter(mSolution.getStepList());
        LinearLayoutManager llm = new LinearLayoutManager(this);
        mListView.setLayoutManager(llm);
        mListView.setAdapter(adapter);

        // Recorded as soon as the screen is built, before any formula has rendered.
        BetaphysicsApplication.get().setLastAlgoResultSolutionViewed(true);
    }

    /**
     * Fills the header's three FormulasViews; each block has its own try, so a failure in one is
     * logged and the other two still get their text.
     */
    void initHeader(View view) {
        try {
            ArrayList<SolutionFormula> formulas = mSolution.getPinnedFormulas();
            // Two formulas with tex a=b and c=d give " $$  \begin{cases}  a=b \\ c=d \end{cases}
            // $$ "; a single formula is wrapped in $$ without cases, and an empty list gives just
            // the two $$ markers.
            StringBuilder sb = new StringBuilder(" $$ ");
            if (formulas.size() > 1)
                sb.append(" \\begin{cases} ");
            for (int i = 0; i < formulas.size(); i++) {
                if (i != 0)
                    sb.append(" \\\\ ");
                sb.append(formulas.get(i).tex);
            }
            if (formulas.size() > 1)
                sb.append(" \\end{cases} ");
            sb.append(" $$ ");
            FormulasView eqsView = view.findViewById(R.id.input_eqs);
            eqsView.setText(sb.toString());
        } catch (Exception e) {
            BLog.exception(e);
        }
        try {
            ArrayList<SolutionInputVariable> inputVars = mSolution.getInputVars();
            // Inline math, comma-separated and centred: variables v1 and v2 give "<center> \( v1
            // \) ,  \( v2 \) </center>".
            StringBuilder sb = new StringBuilder("<center>");
            for (int i = 0; i < inputVars.size(); i++) {
                sb.append(String.format(" \\( %s \\) ", inputVars.get(i).get_tex_string()));
                if (i < inputVars.size() - 1)
                    sb.append(", ");
            }
            sb.append("</center>");
            FormulasView inputVarsView = view.findViewById(R.id.input_vars);
            inputVarsView.setText(sb.toString());
        } catch (Exception e) {
            BLog.exception(e);
        }
        try {
            ArrayList<SolutionQuestVariable> questVars = mSolution.getQuestVars();
            StringBuilder sb = new StringBuilder("<center>");
            for (int i = 0; i < questVars.size(); i++) {
                // Each sought variable is shown as an equation with a question mark, for example "
                // \( x = ? \) ".
                sb.append(String.format(" \\( %s = ? \\) ", questVars.get(i).tex));
                if (i < questVars.size() - 1)
                    sb.append(", ");
            }
            sb.append("</center>");
            FormulasView questVarsView = view.findViewById(R.id.quest_vars);
            questVarsView.setText(sb.toString());
        } catch (Exception e) {
            BLog.exception(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.solution_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Request code that lets onRequestPermissionsResult recognise the camera permission reply.
     */
    private static final int RequestCameraPermissionID = 1001;

    private void goToText() {
        Intent intent = new Intent(this, TextInputActivity.class);
        startActivity(intent);
    }

    private void goToPhoto() {
        Intent intent = new Intent(this, CameraActivity.class);
        startActivity(intent);
    }

    private void checkCameraPermissionsAndGoToPhoto() {
        if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The camera screen opens later, from onRequestPermissionsResult, if the user grants
            // the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RequestCameraPermissionID);
        } else {
            goToPhoto();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == RequestCameraPermissionID) {
            // An empty result array is treated the same as a denial: only a toast is shown.
            if (grantResults.length == 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.error_camera_permission,
                        Toast.LENGTH_SHORT).show();
            } else {
                goToPhoto();
            }
        } else {
            // Replies to other request codes are left to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                BLog.event("mode", "action", "type", "menu", "select", "home", "from", this.getClass().getSimpleName());
                // Up navigation just closes this screen, returning to whatever screen is below it.
                finish();
                return true;
            case R.id.to_camera:
                BLog.event("mode", "action", "type", "menu", "select", "to_photo", "from", this.getClass().getSimpleName());
                checkCameraPermissionsAndGoToPhoto();
                return true;
            case R.id.to_text_input:
                goToText();
                BLog.event("mode", "action", "type", "menu", "select", "to_text", "from", this.getClass().getSimpleName());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Generic failure dialog for any server or parsing failure; its only button dismisses it.
     */
    private void showErrorDialog() {
        BLog.event("mode", "action", "type", "solve_error_dialog_show", "error", "unexpected");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.solve_error_unknown_title)
                .setMessage(R.string.solve_error_unknown_message)
                .setPositiveButton(R.string.solve_error_dialog_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Item layout: position 0 is the header, positions 1 to n are steps, and n+1 is feedback. With
     * 3 steps getItemCount returns 5, positions 1 to 3 map to step indices 0 to 2, and position 4
     * is feedback.
     */
    private class CustomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final SolutionList mSolutions;
        private static final int TYPE_SOLUTION_STEP = 1;
        private static final int TYPE_TASK = 0;
        private static final int TYPE_FEEDBACK = 2;

        public final FormulasView.OnRenderedListener renderListener = new FormulasView.OnRenderedListener() {
            @Override
            public void run() {
                // Callbacks arriving while the counter is zero are ignored, so it never goes below
                // zero.
                if (rowsInProcessing != 0) {
                    rowsInProcessing--;
                    if (!massRenderingCompleted && rowsInProcessing == 0) {
                        crossFadeFormulas(true);
                        massRenderingCompleted = true;
                    }
                }
            }
        };

        /**
         * Provide a suitable constructor (depends on the kind of dataset)
         */
        CustomAdapter(SolutionList solutions) {
            mSolutions = solutions;
        }

        @Override
        public int getItemCount() {
            return mSolutions.size() + 2;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Create a new view, which defines the UI of the list item
            View view;
            if (viewType == TYPE_SOLUTION_STEP) {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.solution_row, viewGroup, false);

                return new ViewHolder(view);
            }
            if (viewType == TYPE_TASK) {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.solution_header, viewGroup, false);

                return new HeaderViewHolder(view);
            }
            if (viewType == TYPE_FEEDBACK) {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.solution_row_review, viewGroup, false);
                return new FeedbackViewHolder(view);
            }
            // Reached only for a type getItemViewType never returns.
            throw new RuntimeException("No matching view type");
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return TYPE_TASK;
            if (position == getItemCount() - 1)
                return TYPE_FEEDBACK;
            return TYPE_SOLUTION_STEP;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            if (holder.getItemViewType() == TYPE_SOLUTION_STEP) {
                // Two, matching the two FormulasViews per step row that carry renderListener.
                rowsInProcessing += 2;
                mSolutions.init(position - 1, ((ViewHolder) holder).mView);
            } else if (holder.getItemViewType() == TYPE_TASK) {
                // Three, one for each header FormulasView filled by initHeader. The feedback row
                // binds nothing and adds nothing.
                rowsInProcessing += 3;
                initHeader(((HeaderViewHolder) holder).mView);
            }
        }

        /**
         * Provide a reference to the type of views that you are using
         * (custom ViewHolder)
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            View mView;

            ViewHolder(View view) {
                super(view);
                mView = view;

                ((FormulasView) mView.findViewById(R.id.solution_header)).setOnRenderedListener(renderListener);
                ((FormulasView) mView.findViewById(R.id.solution_equation)).setOnRenderedListener(renderListener);
                ImageButton button = mView.findViewById(R.id.expand_button);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time rather than captured when the holder
                        // was built, because a recycled holder may now show a different step.
                        mSolutions.expand(ViewHolder.this.getAdapterPosition() - 1, mView);
                        BLog.event("mode", "action", "type", "expand_solution_step", "step", String.valueOf(ViewHolder.this.getAdapterPosition()));
                    }
                });
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final View mView;

            HeaderViewHolder(View view) {
                super(view);
                mView = view;

                // The header row provides the tooltip anchor used by showInputVariablesTooltip; it
                // is unset until this holder has been created.
                mInputVarsTooltip = mView.findViewById(R.id.input_var_tooltip_button);

                FormulasView inputVarsView = mView.findViewById(R.id.input_vars);
                FormulasView questVarsView = mView.findViewById(R.id.quest_vars);
                FormulasView inputEqsView = mView.findViewById(R.id.input_eqs);

                inputVarsView.setOnRenderedListener(renderListener);
                questVarsView.setOnRenderedListener(renderListener);
                inputEqsView.setOnRenderedListener(renderListener);

                mView.findViewById(R.id.input_vars_wrapper).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BLog.event("mode", "action", "type", "open_input_values_dialog");
                        showInputVariablesModule();
                    }
                });
            }
        }

        class FeedbackViewHolder extends RecyclerView.ViewHolder {
            View mView;

            FeedbackViewHolder(View view) {
                super(view);
                mView = view;

                final Button like = mView.findViewById(R.id.like_button);
                like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // question 0 is the first like/dislike prompt and question 1 is the
                        // follow-up about editing; the same two buttons answer both.
                        if (question == 0) {
                            BetaphysicsApplication.get().incrementNumberOfLikes();
                            BLog.event("mode", "action", "type", "solution_feedback", "button", "like");
                        } else {
                            BLog.event("mode", "action", "type", "solution_manual_fix", "button", "yes");
                        }
                        updateAfterFeedback(true);
                    }
                });
                Button dislike = mView.findViewById(R.id.dislike_button);
                dislike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (question == 0) {
                            BLog.event("mode", "action", "type", "solution_feedback", "button", "dislike");
                        } else {
                            BLog.event("mode", "action", "type", "solution_manual_fix", "button", "no");
                        }
                        updateAfterFeedback(false);
                    }
                });
            }

            /**
             * Counts answers given in this row; updateAfterFeedback increments it after every tap.
             */
            private int question = 0;

            /**
             * Trace for an auto solution: a dislike at 0 sets the dislike reaction and swaps the
             * prompt for an edit question, making question 1. A like then opens the editing screen
             * and closes this one, while a dislike hides the prompt and shows the saved reaction.
             * A like at 0 shows the like reaction directly.
             */
            void updateAfterFeedback(boolean isLike) {

                final View feedback_question = mView.findViewById(R.id.solution_review_question);
                final TextView feedback_reaction = mView.findViewById(R.id.solution_review_reaction);
                // The reaction text is set only on the first answer, so a second "no" reveals the
                // reaction chosen at question 0.
                if (question == 0)  // zero answer
                    feedback_reaction.setText(isLike ? R.string.solution_like_reaction_text : R.string.solution_dislike_reaction_text);
                if (!isLike && question == 0 && (isAuto || isVariablesAuto)) { //can ask more questions
                    feedback_question.animate().alpha(0f).setDuration(mAnimationDuration).setListener(
                            new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The prompt is hidden, retitled while invisible, then faded
                                    // back in, so the title swap is never seen mid-fade.
                                    feedback_question.setVisibility(View.INVISIBLE);
                                    TextView title = feedback_question.findViewById(R.id.solution_review_title);
                                    if (isVariablesAuto)
                                        title.setText(R.string.solution_review_edit_variables);
                                    else
                                        title.setText(R.string.solution_review_edit);
                                    feedback_question.setAlpha(0f);
                                    feedback_question.setVisibility(View.VISIBLE);
                                    feedback_question.animate().alpha(1f).setDuration(mAnimationDuration).setListener(null);
                                }
                            });
                } else if (isLike && question == 1 && isAuto) {  // edit solution
                    // Returns to the results screen to pick another solution; finish removes this
                    // screen so Back does not come back to it.
                    Intent i = new Intent(SolutionActivity.this, ResultsActivity.class);
                    startActivity(i);
                    SolutionActivity.this.finish();
                } else if (isLike && question == 1 && isVariablesAuto) {  // edit variables
                    Intent i = new Intent(SolutionActivity.this, VariablesActivity.class);
                    startActivity(i);
                    SolutionActivity.this.finish();
                } else {
                    feedback_question.animate().alpha(0f).setDuration(mAnimationDuration).setListener(
                            new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    feedback_question.setVisibility(View.INVISIBLE);
                                    feedback_reaction.setAlpha(0f);
                                    feedback_reaction.setVisibility(View.VISIBLE);
                                    feedback_reaction.animate().alpha(1f).setDuration(mAnimationDuration).setListener(null);
                                }
                            });
                }
                question++;
            }
        }
    }

    /**
     * Intent extra keys read in onCreate; both default to false when absent.
     */
    public static final String SOLUTION_AUTO = "AutoSolution";
    public static final String VARIABLES_AUTO = "AutoVariables";
    private boolean isAuto, isVariablesAuto;

    /**
     * Backs the input dialog's list with an InputValuesList built from the solution's known
     * variables; that list also produces the value and unit strings sent to the server.
     */
    private class InputValuesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final InputValuesList mInputValuesList;

        public final FormulasView.OnRenderedListener renderListener = new FormulasView.OnRenderedListener() {
            @Override
            public void run() {
                // Same guard as the step-list listener: ignored at zero, and showVariables runs
                // only for the callback that reaches zero.
                if (varsInProcessing != 0) {
                    varsInProcessing--;
                    if (!varsRenderingCompleted && varsInProcessing == 0) {
                        showVariables();
                        varsRenderingCompleted = true;
                    }
                }
            }
        };

        /**
         * Provide a suitable constructor (depends on the kind of dataset)
         */
        InputValuesAdapter(ArrayList<SolutionInputVariable> vars) {
            mInputValuesList = new InputValuesList(vars);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.input_values_module_row, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // No offset here: row positions map one to one onto the input list, unlike the step
            // list, which has a header.
            mInputValuesList.init(position, ((ViewHolder) holder).mView);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            View mView;

            ViewHolder(View view) {
                super(view);
                mView = view;

                FormulasView varsView = view.findViewById(R.id.variable_tex);
                varsView.setOnRenderedListener(renderListener);
            }
        }

        @Override
        public int getItemCount() {
            return mInputValuesList.size();
        }

        InputValuesList getInputValuesList() {
            return mInputValuesList;
        }
    }

    /**
     * Request lifecycle: onPreExecute shows progress, onSuccess parses the reply and rebuilds or
     * shows an error, and onPostExecute clears mSolutionProcessing.
     */
    private class SolutionCreator extends AsyncServerConnection {
        SolutionCreator(String serverUrl) {
            super(serverUrl);
        }

        @Override
        protected void onPreExecute() {
            mSolutionProcessing = true;
            displayProgress();
            super.onPreExecute();
        }

        @Override
        protected void onSuccess(String result) {

            try {
                JSONObject resultJSON = new JSONObject(result);
                // A usable reply needs status 0 and a solution of type "solved"; anything else,
                // including a parse exception, shows the error dialog.
                if (resultJSON.getInt("status") == 0) {
                    JSONObject solutionJSON = resultJSON.getJSONObject("solution");
                    // The raw solution JSON is stored before its type is checked, so unsolved
                    // replies are stored too.
                    BetaphysicsApplication.get().storeLastSolution(solutionJSON.toString());
                    Solution solution = new Solution(solutionJSON);
                    if (solution.getType().equals("solved")) {
                        BetaphysicsApplication.get().setCurrentSolution(solution);
                        mSolution = BetaphysicsApplication.get().getCurrentSolution();
                        // A new adapter rebinds every row and raises rowsInProcessing again, but
                        // massRenderingCompleted is already true, so the fade is started directly
                        // below instead.
                        CustomAdapter adapter = new CustomAdapter(mSolution.getStepList());
                        LinearLayoutManager llm = new LinearLayoutManager(SolutionActivity.this);
                        mListView.setLayoutManager(llm);
                        mListView.setAdapter(adapter);
                    } else {
                        showErrorDialog();
                    }
                } else {
                    showErrorDialog();
                }
            } catch (Exception e) {
                BLog.exception(e);
                showErrorDialog();
            }
            // Runs on every path, so the progress view is removed even after an error; false keeps
            // the first-run tooltip from showing.
            crossFadeFormulas(false);

        }

        @Override
        protected void onPostExecute(ServerResult res) {
            super.onPostExecute(res);
            // Cleared after the superclass hook, letting the calculate button submit again.
            mSolutionProcessing = false;
        }
    }
}

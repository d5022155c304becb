/*
 * Lets the user sort the variables of the pinned formulas into given and asked-for groups, sends
 * them to a solver server and opens the solution screen. onCreate reads the pinned formulas, known
 * values and asked-for names from the application, builds a VariablesList and shows it in a
 * RecyclerView through CustomAdapter, with long-press dragging handled by
 * SimpleItemTouchHelperCallback. The list stays hidden behind the progress overlay until every
 * bound variable row has rendered; it then fades in and, on the first visit, starts a ShowcaseView
 * tutorial. The solve button is enabled only while the list's find count is nonzero. onSolveClick
 * packs the list into comma-joined request parameters for SolutionCreator, whose reply either
 * opens SolutionActivity, sometimes after an interstitial ad, or shows an error dialog.
 */
package com.evdavio.betaphysics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.evdavio.betaphysics.billing.PurchaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public class VariablesActivity extends BetaphysicsActivity implements PurchaseManager.PurchaseListUpdateListener {
    /**
     * Formulas pinned before this screen opened; their fid and tex values are sent with each solve
     * request.
     */
    private ArrayList<Formula> mPinnedFormulas;
    private VariablesList mVariableList;
    /**
     * Known values and units keyed by variable sname, read from the current AlgoResult;
     * onSolveClick looks up each given variable here.
     */
    private HashMap<String, KnownVariable> mKnownVars;
    /**
     * Names the AlgoResult marks as asked for; passed to every new VariablesList so that a reset
     * rebuilds the same starting groups.
     */
    private HashSet<String> mQuestVars;
    private ShowcaseView mShowcaseView;
    private RecyclerView mListView;
    private int mAnimationDuration;
    private Button mSolveButton;
    /**
     * Set before a request starts and cleared in onPostExecute, so repeated taps on solve during a
     * request are ignored.
     */
    private boolean mSolutionProcessing;
    private View mProgress;
    private InterstitialAd mInterstitialAd;

    /**
     * Set to true after the first full render has triggered crossFadeFormulas, so rows that render
     * later while scrolling never fade the list in again.
     */
    boolean massRenderingCompleted = false;
    /**
     * Number of variable rows bound but not yet rendered: onBindViewHolder adds one and each
     * render callback takes one away.
     */
    int rowsInProcessing = 0;

    public void onSolveClick(View view) {
        // Ignores the tap while a request is in flight; the flag is cleared only in onPostExecute.
        if (mSolutionProcessing) {
            return;
        }
        BLog.event("mode", "action", "type", "solve_variables");
        // Without an active subscription, the sub and sign parameters both carry the fixed
        // own_free_trial marker instead of the purchase JSON and signature.
        Purchase currentPurchase = BetaphysicsApplication.get().getPurchaseManager().getActiveSubscription();
        String sub, sign = null;
        sub = "own_free_trial";
        sign = "own_free_trial";
        if (currentPurchase != null) {
            sub = currentPurchase.getOriginalJson();
            sign = currentPurchase.getSignature();
        }
        mSolutionProcessing = true;
        SolutionCreator server = new SolutionCreator("https://solver.example/app/_sserverid.php");
        ArrayList<String> fids = new ArrayList<>();
        ArrayList<String> eqs = new ArrayList<>();
        // fids and eqs are filled in the same order, so the n-th id and the n-th tex refer to the
        // same formula.
        for (Formula f : mPinnedFormulas) {
            try {
                fids.add(f.fid);
                eqs.add(f.tex);
            } catch (Exception e) {
                BLog.exception(e);
            }
        }
        String fids_str =  TextUtils.join(",", fids);
        ArrayList<String> questVars = new ArrayList<>();
        ArrayList<String> questVarsTex = new ArrayList<>();
        ArrayList<String> givenVars = new ArrayList<>();
        ArrayList<String> givenVarsVal = new ArrayList<>();
        ArrayList<String> givenVarsUnits = new ArrayList<>();
        ArrayList<String> givenVarsTex = new ArrayList<>();
        // Walks every row once and sorts variables by state: INPUT rows go to the given lists and
        // QUESTION rows to the asked-for lists, while rows in any other state, such as header
        // rows, are sent nowhere.
        for (int i = 0; i < mVariableList.size(); i++) {
            if (mVariableList.get(i).getState() == VariableEntry.State.INPUT) {
                String sname = mVariableList.get(i).getVariable().sname;
                givenVars.add(sname);
                // A name missing from mKnownVars, a null value or a null unit is sent as an empty
                // string, so the value and unit lists stay aligned with the names.
                if (mKnownVars.containsKey(sname)) {
                    String use_val = "";
                    if (mKnownVars.get(sname).val != null) {
                        use_val = String.valueOf(mKnownVars.get(sname).val);
                    }
                    givenVarsVal.add(use_val);
                    String use_unit = "";
                    if (mKnownVars.get(sname).unit != null) {
                        use_unit = mKnownVars.get(sname).unit;
                    }
                    givenVarsUnits.add(use_unit);
                } else {
                    givenVarsVal.add("");
                    givenVarsUnits.add("");
                }
                givenVarsTex.add(mVariableList.get(i).getVariable().tex);
            } else if (mVariableList.get(i).getState() == VariableEntry.State.QUESTION) {
                questVars.add(mVariableList.get(i).getVariable().sname);
                questVarsTex.add(mVariableList.get(i).getVariable().tex);
            }
        }
        // Names, values and units are joined with plain commas and line up by index; for example,
        // givens v and t with values 3 and 2 give "v,t" and "3,2".
        String gv_str = TextUtils.join(",", givenVars);
        String gvv_str = TextUtils.join(",", givenVarsVal);
        String gvu_str = TextUtils.join(",", givenVarsUnits);
        String qv_str = TextUtils.join(",", questVars);
        // The overlay with the black background stays up until onPostExecute hides it.
        showProgressOverlay(R.color.black_overlay);
        // The tex lists go through Arrays.toString rather than TextUtils.join, so they arrive
        // bracketed with comma-space separators; for example, two formulas a and b are sent as
        // "[a, b]".
        server.execute("mode", "solve", "input_eqs", fids_str, "input_eqs_tex", Arrays.toString(eqs.toArray()), "input_vars", gv_str, "input_vars_val", gvv_str, "input_vars_unit", gvu_str, "input_vars_tex", Arrays.toString(givenVarsTex.toArray()), "quest_vars", qv_str, "quest_vars_tex", Arrays.toString(questVarsTex.toArray()), "sub", sub, "sign", sign, "text_lang", BetaphysicsApplication.get().getLang());
    }

    public void onResetClick(View view) {
        // Builds the list again from the original pinned formulas, known values and asked-for
        // names, so every drag and button choice is dropped; the adapter then redraws everything.
        mVariableList = new VariablesList(mPinnedFormulas, mKnownVars, mQuestVars);
        ((CustomAdapter) mListView.getAdapter()).reset(mVariableList);
        updateSolveButtonState();
    }

    /**
     * Turns a server status into dialog strings in two steps: first the status becomes an index,
     * then the index selects a title and message.
     */
    private void showErrorDialog(String status) {
        BLog.event("mode", "action", "type", "solve_error_dialog_show", "error", status);
        int res = 0;
        // For example, "fail" gives 2 and the fail strings, while "unexpected" gives 3 and any
        // unknown status gives -1; both of those fall to the default case and show the
        // unknown-error strings.
        switch (status) {
            case "subscription":
                res = 1;
                break;
            case "fail":
                res = 2;
                break;
            case "unexpected":
                res = 3;
                break;
            case "need_more_input":
                res = 0;
                break;
            default:
                res = -1;
        }
        int message, title;
        switch (res) {
            case 0:
                title = R.string.solve_error_need_more_input_title;
                message = R.string.solve_error_need_more_input_message;
                break;
            case 1:
                title = R.string.solve_error_subscription_title;
                message = R.string.solve_error_subscription_message;
                break;
            case 2:
                title = R.string.solve_error_fail_title;
                message = R.string.solve_error_fail_message;
                break;
            default:
                title = R.string.solve_error_unknown_title;
                message = R.string.solve_error_unknown_message;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.solve_error_dialog_positive,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The only button just closes the dialog; the variable list stays
                                // as it was, so the user can adjust it and solve again.
                                dialog.cancel();
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs once, when the first batch of variable rows has finished rendering. It starts the
     * tutorial only if it has never been shown, then fades the list and solve button in from
     * transparent over the long animation time and fades the overlay out.
     */
    void crossFadeFormulas() {
        if (!showcaseShown()) {
            startShowcase();
        }
        mListView.setAlpha(0f);
        mListView.setVisibility(View.VISIBLE);
        mListView.animate()
                .alpha(1f)
                .setDuration(mAnimationDuration)
                .setListener(null);
        mSolveButton.setAlpha(0f);
        mSolveButton.setVisibility(View.VISIBLE);
        mSolveButton.animate()
                .alpha(1f)
                .setDuration(mAnimationDuration)
                .setListener(null);
        hideProgressOverlay();
    }

    /**
     * Always fades in from fully transparent, whatever alpha the overlay had before.
     */
    void showProgressOverlay() {
        mProgress.setAlpha(0f);
        mProgress.setVisibility(View.VISIBLE);
        mProgress.animate()
                .alpha(1f)
                .setDuration(mAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {

                    }
                });
    }

    /**
     * Sets the overlay background before fading it in; onSolveClick uses this to darken the screen
     * during a request.
     */
    void showProgressOverlay(int bkg) {
        mProgress.setBackgroundResource(bkg);
        showProgressOverlay();
    }

    void hideProgressOverlay() {
        // The overlay is set to GONE only when the fade-out ends, so it keeps covering the screen
        // while it fades.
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
        return BetaphysicsApplication.get().isVariablesShowcaseShown();
    }

    /**
     * Shows the overlay at once, with no animation, while the list is still being built. INVISIBLE
     * rather than GONE keeps the RecyclerView in layout, so its rows are still bound and rendered,
     * and those renders are what trigger crossFadeFormulas.
     */
    void displayProgress() {
        mListView.setVisibility(View.INVISIBLE);
        mProgress.setAlpha(1f);
        mProgress.setVisibility(View.VISIBLE);
    }

    private void updateSolveButtonState() {
        // The button turns on only when the list has at least one entry to find; a list with
        // givens alone leaves it disabled.
        if (mVariableList.getFindCount() != 0) {
            switchOnSolveButton();
        } else {
            switchOffSolveButton();
        }
    }

    /**
     * Sets the background, text colour and enabled flag together, so the look always matches
     * whether the button can be pressed.
     */
    private void switchOnSolveButton() {
        mSolveButton.setBackgroundResource(R.drawable.button_solve_active);
        mSolveButton.setTextColor(getResources().getColor(R.color.colorButtonTextActive));
        mSolveButton.setEnabled(true);
    }

    private void switchOffSolveButton() {
        mSolveButton.setBackgroundResource(R.drawable.button_non_active);
        mSolveButton.setTextColor(getResources().getColor(R.color.colorButtonTextNonActive));
        mSolveButton.setEnabled(false);
    }

    @Override
    public void notifyItemChanged(int position) {
        // Any item or data-set notification here only recomputes the solve button; the position
        // argument is ignored.
        updateSolveButtonState();
    }

    @Override
    public void notifyDataSetChanged() {
        updateSolveButtonState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_variables);

        mInterstitialAd = new InterstitialAd(this);
        // Ads are requested only in non-pro builds, but the InterstitialAd object is always
        // created because SolutionCreator sets its listener on every solve.
        if (!BuildConfig.IS_PRO) {
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorToolbarText));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.variables_activity_title));
        }
        mAnimationDuration = getResources().getInteger(
                android.R.integer.config_longAnimTime);
        mListView = findViewById(R.id.listView);
        mProgress = findViewById(R.id.loading);
        displayProgress();
        // The known values and asked-for names come from the application's current AlgoResult and
        // must be read before the VariablesList is built from them.
        AlgoResult result = BetaphysicsApplication.get().getCurrentAlgoResult();
        mKnownVars = result.getKnownVars();
        mQuestVars = result.getQuestVars();
        try {
            mPinnedFormulas = BetaphysicsApplication.get().getLastPinnedFormulas();
            mVariableList = new VariablesList(mPinnedFormulas, mKnownVars, mQuestVars);
            CustomAdapter customAdapter = new CustomAdapter(mVariableList);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            mListView.setLayoutManager(linearLayoutManager);
            mListView.setAdapter(customAdapter);
            SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(customAdapter);
            ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
            // Attaches the drag callback to the list, so a long press on a variable row starts a
            // reorder.
            touchHelper.attachToRecyclerView(mListView);
            mSolveButton = findViewById(R.id.solve_button);
        } catch(Exception e) {
            // A failure while building the list is logged and onCreate continues.
            BLog.exception(e);
        }
        mSolveButton = findViewById(R.id.solve_button);
        updateSolveButtonState();
        // Registered here and unregistered in onDestroy, so the purchase manager drops its
        // reference to this activity when the activity is destroyed.
        BetaphysicsApplication.get().getPurchaseManager().registerListener(this);
    }

    @Override
    protected void onDestroy() {
        BetaphysicsApplication.get().getPurchaseManager().unregisterListener(this);
        super.onDestroy();
    }

    /**
     * Lets variable rows be dragged up and down with a long press; swiping is turned off, so
     * onSwiped never runs.
     */
    class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
        private final CustomAdapter mAdapter;

        SimpleItemTouchHelperCallback(CustomAdapter adapter) {
            mAdapter = adapter;
        }
        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Only rows of the variable type get UP and DOWN flags; headers and the formulas row
            // get 0 and cannot be picked up.
            int dragFlags = (viewHolder.getItemViewType() == VariableEntry.TYPE_VARIABLE) ? (ItemTouchHelper.UP | ItemTouchHelper.DOWN) : 0;
            int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // A drop onto adapter position 0 or 1 is refused, so no row can be moved above
            // position 2.
            if (target.getAdapterPosition() < 2) {
                return false;
            }
            // The list model is updated first, and only then is the move reported as accepted so
            // the item touch helper can continue.
            mAdapter.onItemMove(recyclerView, source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // On a drag start, the event logs the row's name, tex and state, and the row is dimmed
            // to half opacity while it is being dragged.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                BLog.event("mode", "action", "type", "variable_drag_start", "var_name", mVariableList.get(viewHolder.getLayoutPosition()).getVariable().sname, "var_tex", mVariableList.get(viewHolder.getLayoutPosition()).getVariable().tex, "var_state", mVariableList.get(viewHolder.getLayoutPosition()).getState() == VariableEntry.State.INPUT ? "input" : (mVariableList.get(viewHolder.getLayoutPosition()).getState() == VariableEntry.State.QUESTION ? "quest" : "none"));
                viewHolder.itemView.setAlpha(0.5f);
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Restores full opacity after the drag and recomputes the solve button, because the
            // row can now be in a different group.
            viewHolder.itemView.setAlpha(1f);
            updateSolveButtonState();
            BLog.event("mode", "action", "type", "variable_drag_end", "var_name", mVariableList.get(viewHolder.getLayoutPosition()).getVariable().sname, "var_tex", mVariableList.get(viewHolder.getLayoutPosition()).getVariable().tex, "var_state", mVariableList.get(viewHolder.getLayoutPosition()).getState() == VariableEntry.State.INPUT ? "input" : (mVariableList.get(viewHolder.getLayoutPosition()).getState() == VariableEntry.State.QUESTION ? "quest" : "none"));
            super.clearView(recyclerView, viewHolder);
        }
    }

    /**
     * Shows a VariablesList. Each entry's type decides its view holder: variable rows are bound
     * through the list's init, the formulas row through initFormulas, and header rows need no
     * binding.
     */
    private class CustomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private VariablesList mListItems;

        void reset(VariablesList variablesList) {
            mListItems = variablesList;
            // A full refresh, because the new list can differ from the old one at every position.
            notifyDataSetChanged();
        }

        void onItemMove(RecyclerView recyclerView, int fromPosition, int toPosition) {
            // The list is told about the move first, with the dragged row's view, and the adapter
            // then animates it. findViewHolderForAdapterPosition looks up the source row while it
            // is still on screen.
            mListItems.onItemMove(fromPosition, toPosition, recyclerView.findViewHolderForAdapterPosition(fromPosition).itemView);
            notifyItemMoved(fromPosition, toPosition);
        }

        CustomAdapter(VariablesList listItems) {
            mListItems = listItems;
        }
        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        // View types: 0 variable row, 1 "given" header, 2 "find" header, 3 "others" header, 4 formulas row
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The three header types share one layout and differ only in which buttons their
            // holders hide or disable and in their header text.
            if (viewType == VariableEntry.TYPE_VARIABLE) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.variables_row, parent, false);
                return new ItemViewHolder(view);
            } else if (viewType == VariableEntry.TYPE_FIND_SEPARATOR) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.variables_row_header, parent, false);
                return new FindViewHolder(view);
            } else if (viewType == VariableEntry.TYPE_GIVEN_SEPARATOR) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.variables_row_header, parent, false);
                return new GivenViewHolder(view);
            } else if (viewType == VariableEntry.TYPE_OTHERS_SEPARATOR) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.variables_row_header, parent, false);
                return new OthersViewHolder(view);
            } else if (viewType == VariableEntry.TYPE_FORMULAS) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.variables_row_formulas, parent, false);
                return new FormulasViewHolder(view);
            }
            // A view type not listed above stops at once with an exception rather than showing a
            // blank row.
            throw new RuntimeException("No matching view type");
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ItemViewHolder) {
                // Counts every variable row bound; the row's render callback takes the count back
                // down. For example, five rows bound on the first layout leave the count at 5, and
                // the fifth render brings it to 0 and starts the fade-in.
                rowsInProcessing++;
                mListItems.init(position, ((ItemViewHolder) holder).mView);
            } else if(holder instanceof FormulasViewHolder) {
                mListItems.initFormulas(((FormulasViewHolder) holder).mView);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return mListItems.get(position).getType();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            View mView;
            ItemViewHolder(View view) {
                super(view);
                mView = view;
                ImageButton inp = mView.findViewById(R.id.input_button);
                inp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is read at click time, so after drags the row's
                        // current position is used; the adapter is passed so the list can notify
                        // it of the rows it changes.
                        mListItems.setInput(getAdapterPosition(), mView, CustomAdapter.this);
                        updateSolveButtonState();
                    }
                });
                ImageButton quest = mView.findViewById(R.id.question_button);
                quest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListItems.setQuestion(getAdapterPosition(), mView, CustomAdapter.this);
                        updateSolveButtonState();
                    }
                });
                FormulasView fv = mView.findViewById(R.id.variable_item);
                fv.setOnRenderedListener(new FormulasView.OnRenderedListener() {
                    @Override
                    public void run() {
                        // A render with no matching bind is ignored, so the count never goes below
                        // zero.
                        if (rowsInProcessing == 0) {
                            return;
                        } else {
                            rowsInProcessing--;
                        }

                        // The fade-in runs only the first time the count reaches zero; later
                        // scroll renders that reach zero again do nothing.
                        if (!massRenderingCompleted && rowsInProcessing == 0) {
                            crossFadeFormulas();
                            massRenderingCompleted = true;
                        }
                    }
                });
            }
        }

        class FindViewHolder extends RecyclerView.ViewHolder {
            View mView;
            FindViewHolder(View view) {
                super(view);
                mView = view;
                ImageButton inp = mView.findViewById(R.id.input_button);
                // The find header keeps its question button visible but disabled, and hides the
                // input button.
                inp.setVisibility(View.INVISIBLE);
                ImageButton quest = mView.findViewById(R.id.question_button);
                quest.setEnabled(false);
                TextView tv = mView.findViewById(R.id.comment_item);
                tv.setText(R.string.var_find_header_text);
            }
        }

        class GivenViewHolder extends RecyclerView.ViewHolder {
            View mView;
            GivenViewHolder(View view) {
                super(view);
                mView = view;
                ImageButton inp = mView.findViewById(R.id.input_button);
                // The given header mirrors the find header: its input button stays visible but
                // disabled, and the question button is hidden.
                inp.setEnabled(false);
                ImageButton quest = mView.findViewById(R.id.question_button);
                quest.setVisibility(View.INVISIBLE);
                TextView tv = mView.findViewById(R.id.comment_item);
                tv.setText(R.string.var_given_header_text);
            }
        }

        class OthersViewHolder extends RecyclerView.ViewHolder {
            View mView;
            OthersViewHolder(View view) {
                super(view);
                mView = view;
                ImageButton inp = mView.findViewById(R.id.input_button);
                // The others header hides both buttons, leaving only its text.
                inp.setVisibility(View.INVISIBLE);
                ImageButton quest = mView.findViewById(R.id.question_button);
                quest.setVisibility(View.INVISIBLE);
                TextView tv = mView.findViewById(R.id.comment_item);
                tv.setText(R.string.var_othres_header_text);
            }
        }

        class FormulasViewHolder extends RecyclerView.ViewHolder {
            View mView;
            FormulasViewHolder(final View view) {
                super(view);
                mView = view;
                final FormulasView formulas = mView.findViewById(R.id.formulas_item);
                final ImageButton btn = mView.findViewById(R.id.expand_button);
                final TextView title = mView.findViewById(R.id.formulas_title);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String new_state;
                        // Each click flips between the two states; expanding fades the formulas in
                        // from nearly transparent over the medium animation time.
                        if (formulas.getVisibility() == View.VISIBLE) {
                            formulas.setVisibility(View.GONE);
                            title.setText(VariablesActivity.this.getString(R.string.var_formulas_title_show));
                            new_state = "collapsed";
                        } else {
                            formulas.setVisibility(View.VISIBLE);
                            formulas.setAlpha(0.01f);
                            formulas.animate()
                                    .alpha(1f)
                                    .setDuration(BetaphysicsApplication.get().getResources().getInteger(
                                            android.R.integer.config_mediumAnimTime))
                                    .setListener(null);
                            // The title wording depends on the count: more than one formula uses
                            // the plural text and one formula uses the singular text.
                            if (mVariableList.getFormulasSize() > 1) {
                                title.setText(VariablesActivity.this.getString(R.string.var_formulas_title_hide_multi));
                            } else {
                                title.setText(VariablesActivity.this.getString(R.string.var_formulas_title_hide_one));
                            }
                            new_state = "expanded";
                        }
                        // Negating scaleY mirrors the button vertically on each click, from 1 to
                        // -1 and back to 1, so its icon points the other way in each state.
                        btn.setScaleY(btn.getScaleY() * -1);
                        BLog.event("mode", "action", "type", "variables_formulas_expand", "new_state", new_state);
                    }
                });
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // While the tutorial is showing, the home button closes the tutorial instead of
            // leaving, and recomputes the solve button because tutorial step 2 forces it on.
            if (mShowcaseView != null && mShowcaseView.isShowing()) {
                BLog.event("mode", "action", "type", "tutorial_skip", "from", this.getClass().getSimpleName());
                updateSolveButtonState();
                mShowcaseView.hide();
            } else {
                BLog.event("mode", "action", "type", "menu", "select", "home", "from", this.getClass().getSimpleName());
                finish();
            }
            return true;
        } else if (id == R.id.menu_help){
            BLog.event("mode", "action", "type", "menu", "select", "tutorial", "from", this.getClass().getSimpleName());
            startShowcase();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tutorial state machine shared by every showcase built in buildShowcaseForTarget, so the step
     * survives each hide and rebuild; startShowcase sets it back to 0. Steps are 0 input button, 1
     * question button, 2 solve button and 3 finish. The checks are consecutive ifs rather than
     * else-ifs, so a step that has no target advances the state and falls straight into the next
     * step on the same click.
     */
    private int mShowcaseState = 0;
    /**
     * Shared by every tutorial screen's button. Each click hides the current screen, builds the
     * one for the current step and then advances the state. For example, after startShowcase sets
     * 0, the clicks go 0 to the input step, 1 to the question step, 2 to the solve step and 3 to
     * finishing; if allVariablesInCategories holds, the first click moves through steps 0 and 1
     * inside the same call and lands on the solve step.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            BLog.event("mode", "action", "type", "tutorial_next", "page", String.valueOf(mShowcaseState), "from", VariablesActivity.this.getClass().getSimpleName());
            if (mShowcaseState == 0) {
                mShowcaseView.hide();
                // When no variable is left in the others group, the input and question steps are
                // skipped.
                if (mVariableList.allVariablesInCategories()) {
                    mShowcaseState++;
                } else {
                    // The row has no holder while it is scrolled off the screen.
                    RecyclerView.ViewHolder others = mListView.findViewHolderForLayoutPosition(mVariableList.getOthersPosition());
                    // Points at the input button of the row at the others position in the list.
                    View target = others == null ? null : others.itemView.findViewById(R.id.input_button);
                    if (target == null) {
                        BLog.warning("No variable input button for tutorial");
                        mShowcaseState++;
                    } else {
                        mShowcaseView = buildShowcaseForTarget(new ViewTarget(target),
                                getString(R.string.varshowcase_input_title),
                                getString(R.string.varshowcase_input_text),
                                getString(R.string.varshowcase_normal_button_text));
                    }
                }
            }
            // Reached in the same click after step 0 was skipped. It then calls hide again on the
            // screen that step 0 already hid, and builds the question step on the same others row.
            if (mShowcaseState == 1){
                mShowcaseView.hide();
                if (mVariableList.allVariablesInCategories()) {
                    mShowcaseState++;
                } else {
                    RecyclerView.ViewHolder others = mListView.findViewHolderForLayoutPosition(mVariableList.getOthersPosition());
                    View target = others == null ? null : others.itemView.findViewById(R.id.question_button);
                    if (target == null) {
                        BLog.warning("No variable quest button for tutorial");
                        mShowcaseState++;
                    } else {
                        mShowcaseView = buildShowcaseForTarget(new ViewTarget(target),
                                getString(R.string.varshowcase_quest_title),
                                getString(R.string.varshowcase_quest_text),
                                getString(R.string.varshowcase_last_button_text));
                    }
                }
            }
            if (mShowcaseState == 2){
                mShowcaseView.hide();
                if (mSolveButton == null) {
                    BLog.warning("No solve button for tutorial");
                    mShowcaseState++;
                } else {
                    mShowcaseView = buildShowcaseForTarget(new ViewTarget(mSolveButton),
                            getString(R.string.varshowcase_solve_title),
                            getString(R.string.varshowcase_solve_text),
                            getString(R.string.varshowcase_last_button_text));
                    // The button is forced on so it looks active while it is pointed at; step 3
                    // and the home button restore its real state.
                    switchOnSolveButton();
                }
            }
            if (mShowcaseState == 3) {
                // Ends the tutorial and returns early, so the state stays at 0 instead of being
                // advanced by the increment below.
                updateSolveButtonState();
                mShowcaseView.hide();
                mShowcaseState = 0;
                return;
            }
            // Reached only after a step has built its screen, so the next click handles the
            // following step.
            ++mShowcaseState;
        }
    };

    /**
     * Builds a tutorial screen that blocks all touches outside it and sends its button clicks to
     * the shared listener.
     */
    ShowcaseView buildShowcaseForTarget(Target target, String title, String text, String buttonText) {
        ShowcaseView.Builder builder = new ShowcaseView.Builder(this)
                .setContentTitle(title)
                .setContentText(String.format("\n%1$s", text))
                .withMaterialShowcase()
                .setTarget(target)
                .blockAllTouches()
                .setStyle(R.style.CustomShowcaseTheme)
                .replaceEndButton(R.layout.showcase_button)
                .setOnClickListener(listener);
        ShowcaseView sv = builder.build();
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // 12 density-independent pixels turned into pixels and cut down to whole pixels; for
        // example, a density of 2.625 gives 31.5, which becomes 31.
        int margin = Float.valueOf(getResources().getDisplayMetrics().density * 12).intValue();
        lps.setMargins(margin, margin, margin, margin);
        sv.setButtonText(buttonText);
        // The button is placed at the bottom left with that margin on every side.
        sv.setButtonPosition(lps);
        sv.setShouldCentreText(true);
        return sv;
    }

    /**
     * Hides any tutorial screen already showing, resets the step to 0 and shows the introduction,
     * which points at no view. It also marks the tutorial as shown, so crossFadeFormulas will not
     * start it again on later visits.
     */
    void startShowcase() {
        if(mShowcaseView != null) {
            mShowcaseView.hide();
        }
        BLog.event("mode", "action", "type", "tutorial_start", "from", this.getClass().getSimpleName());
        mShowcaseState = 0;
        mShowcaseView = buildShowcaseForTarget(Target.NONE,
                getString(R.string.varshowcase_init_title),
                getString(R.string.varshowcase_init_text),
                getString(R.string.varshowcase_normal_button_text));
        BetaphysicsApplication.get().setVariablesShowcaseShown();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The help menu supplies the menu_help item that onOptionsItemSelected answers by starting
        // the tutorial.
        getMenuInflater().inflate(R.menu.help_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sends one solve request and turns its reply into the next screen or an error dialog;
     * onPostExecute always ends the busy state.
     */
    private class SolutionCreator extends AsyncServerConnection {
        SolutionCreator(String url) {
            super(url);
            // Each new request replaces the listener on the single InterstitialAd shared by the
            // activity. Closing the ad loads the next ad first and then opens the solution.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    BLog.event("mode", "action", "type", "admob", "what", "interstitial", "where", "go_to_solution", "status", "closed");
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    toSolution();
                }

                @Override
                public void onAdClicked() {
                    BLog.event("mode", "action", "type", "admob", "what", "interstitial", "where", "go_to_solution", "status", "clicked");
                }
            });
        }
        @Override
        protected void onPreExecute () {
            // Sets the busy flag again on the main thread just before the request runs.
            mSolutionProcessing = true;
            super.onPreExecute();
        }

        private void toSolution() {
            Intent intent = new Intent(VariablesActivity.this, SolutionActivity.class);
            startActivity(intent);
        }

        private void goToSolution() {
            Purchase currentPurchase = BetaphysicsApplication.get().getPurchaseManager().getActiveSubscription();
            // An ad is tried only in non-pro builds, when there is no active subscription, and
            // when Math.random, which is uniform on [0,1), falls below the configured probability;
            // in every other case the solution opens at once.
            if (!BuildConfig.IS_PRO && (currentPurchase == null) &&  Math.random() < BetaphysicsApplication.ADMOB_GO_TO_SOLUTION_PROBABILITY) {
                // An ad that has not finished loading is skipped rather than waited for, so the
                // solution never waits on the ad.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    BLog.event("mode", "action", "type", "admob", "what", "interstitial", "where", "go_to_solution", "status", "showed");
                } else {
                    toSolution();
                }

            } else {
                toSolution();
            }
        }

        /**
         * A status of 0 carries a solution, and the raw JSON is stored before it is parsed into a
         * Solution. Any type other than "solved" is passed to showErrorDialog as its status
         * string. A parse or field exception is logged and shows the "unexpected" dialog.
         */
        @Override
        protected void onSuccess(String text) {
            try {
                JSONObject result = new JSONObject(text);
                if (result.getInt("status") == 0) {
                    JSONObject info = result.getJSONObject("solution");
                    // The solution is saved before its type is checked, so a reply that is not
                    // solved is still saved.
                    BetaphysicsApplication.get().storeLastSolution(info.toString());
                    Solution currentSolution = new Solution(info);
                    if (currentSolution.getType().equals("solved")) {
                        BetaphysicsApplication.get().setCurrentSolution(currentSolution);
                        goToSolution();
                    } else {
                        // For example, a reply of type "need_more_input" shows the need-more-input
                        // dialog, and "subscription" shows the subscription dialog.
                        showErrorDialog(currentSolution.getType());
                    }
                } else {
                    showErrorDialog("unexpected");
                }
            } catch (Exception e) {
                BLog.exception(e);
                showErrorDialog("unexpected");
            }
        }

        @Override
        protected void onPostExecute(ServerResult aResult) {
            // Hides the overlay after every request, and the busy flag is cleared last, after the
            // base handling has run, so a new solve can start.
            hideProgressOverlay();
            super.onPostExecute(aResult);
            mSolutionProcessing = false;
        }
    }
}

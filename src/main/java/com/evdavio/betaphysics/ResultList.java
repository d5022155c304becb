/*
 * Keeps an ordered list of result formulas as pinned rows first, then plain rows, then deleted
 * rows, and mirrors the pins in a map keyed by formula id. The constructor fills it from the
 * algorithm result, pinning the formulas the solution names. pin and delete move entries between
 * these blocks, while init, update and the style helpers apply each entry's state to a row view.
 * After each change the lock flag is recomputed by comparing the pin count with the app's maximum,
 * and a set flag hides pin buttons on plain rows.
 */
package com.evdavio.betaphysics;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class ResultList {
    private Context mContext;
    /**
     * True once the number of pins reaches the app's limit; init then hides pin buttons on plain
     * rows.
     */
    private boolean mLockNewToPin = false;
    private List<ResultEntry> mFormulas;
    /**
     * Maps formula id to formula for every pinned entry; its size marks where the pinned block
     * ends in mFormulas.
     */
    private HashMap<String, Formula> mPinnedFormulas;
    private AlgoResult mAlgoResults;
    /**
     * Count of entries moved to the deleted tail since the last fill or reset.
     */
    private int mDeleted;

    int size() {
        return mFormulas.size();
    }

    HashMap<String, Formula> getPinnedFormulas() {
        return mPinnedFormulas;
    }

    private void setStyleDefault(View view) {
        ImageButton pin = view.findViewById(R.id.pin_button);
        pin.setImageResource(R.drawable.ic_result_pin);
        view.setBackgroundResource(R.drawable.result_row_default);
    }

    private void setStylePinned(View view) {
        ImageButton pin = view.findViewById(R.id.pin_button);
        pin.setImageResource(R.drawable.ic_result_unpin);
        view.setBackgroundResource(R.drawable.result_row_pinned);
    }

    private void setStyleInnerPinned(View view) {
        ImageButton pin = view.findViewById(R.id.pin_button);
        pin.setImageResource(R.drawable.ic_result_unpin);
        view.setBackgroundResource(R.drawable.result_row_pinned_inner);
    }

    void init(int position, View row) {
        ImageButton pin = row.findViewById(R.id.pin_button);
        ImageButton delete = row.findViewById(R.id.delete_button);


        // Deleted rows get both buttons disabled, and plain rows hide the pin button while pinning
        // is locked.
        switch (mFormulas.get(position).getState()) {
            case DELETED:
                delete.setEnabled(false);
                pin.setEnabled(false);
                break;
            case PINNED:
                delete.setEnabled(true);
                pin.setEnabled(true);
                setStylePinned(row);
                break;
            case NONE:
                delete.setEnabled(true);
                pin.setEnabled(true);
                if (mLockNewToPin) {
                    pin.setVisibility(View.INVISIBLE);
                } else {
                    pin.setVisibility(View.VISIBLE);
                }
                setStyleDefault(row);
                break;
        }

        Formula formula = mFormulas.get(position).getFormula();

        TextView comment = row.findViewById(R.id.comment_item);

        // Rows without a comment show the default formula label.
        if (formula.comment.isEmpty()) {
            comment.setText(mContext.getResources().getString(R.string.default_formula));
        } else {
            comment.setText(formula.comment);
        }

        FormulasView formulas = row.findViewById(R.id.formula_item);
        StringBuilder text = new StringBuilder();
        // Wraps the TeX in $$ display-math delimiters for FormulasView.
        text.append(String.format(" $$ %1s $$", formula.tex));

        // On tablets each variable is listed under the formula as inline math followed by its
        // definition, inside an indented block.
        if (BetaphysicsApplication.get().isTablet()) {
            text.append("<div style='width: 100%; padding-left: 20%;'>");
            for (Variable variable : formula.getVariables()) {
                text.append(String.format(
                        "\\(%1$s\\) — %2$s <br />",
                        variable.tex, variable.definition));
            }
            text.append("<br /></div>");
        }

        formulas.setText(text.toString());
    }

    /**
     * Moves the entry at id to the end of the list as DELETED and drops its pin if it had one. For
     * example, deleting index 0 of [P1, P2, N1] gives [P2, N1, D(P1)] with one fewer pin; the new
     * entry is returned.
     */
    ResultEntry delete(int id) {
        ResultEntry deleted = new ResultEntry(mFormulas.get(id));
        mFormulas.remove(id);
        if (deleted.getState() == ResultEntry.State.PINNED) {
            mPinnedFormulas.remove(deleted.getFormula().fid);
        }
        deleted.setState(ResultEntry.State.DELETED);
        // Appending keeps the pinned block at the front and the deleted block at the tail.
        mFormulas.add(mFormulas.size(), deleted);
        ++mDeleted;
        // Deleting a pinned entry can drop the count below the limit and unlock pinning.
        mLockNewToPin = (mPinnedFormulas.size() >= BetaphysicsApplication.MAX_FORMULAS_TO_PIN);
        return deleted;
    }

    boolean newIsLocked() {
        return mLockNewToPin;
    }

    /**
     * Toggles the pin of the entry at id, moves it to the edge of the pinned block, and styles the
     * given row to match.
     */
    ResultEntry pin(int id, View row) {
        ResultEntry pinned = new ResultEntry(mFormulas.get(id));

        ResultEntry.State state = pinned.getState();

        if (state == ResultEntry.State.NONE) {
            mFormulas.remove(id);
            pinned.setState(ResultEntry.State.PINNED);
            setStylePinned(row);
            // Inserted at the old pin count, before the map grows, so it lands just after the
            // current pinned entries: with two pins, pinning index 5 puts it at index 2 and the
            // count becomes 3.
            mFormulas.add(pinned(), pinned);
            mPinnedFormulas.put(pinned.getFormula().fid, pinned.getFormula());
            // Newly pinned formulas are also handed to the application's formula cache.
            BetaphysicsApplication.get().addFormulaToCache(pinned.getFormula());
        } else {
            mFormulas.remove(id);
            pinned.setState(ResultEntry.State.NONE);
            setStyleDefault(row);
            // Computed before the map shrinks. With three pins at 0 to 2, unpinning index 1 leaves
            // pins at 0 and 1 and inserts at 3-1=2, the first plain slot.
            int pid = pinned() - 1;
            mFormulas.add(pid, pinned);
            mPinnedFormulas.remove(pinned.getFormula().fid);
        }
        mLockNewToPin = (mPinnedFormulas.size() >= BetaphysicsApplication.MAX_FORMULAS_TO_PIN);
        return pinned;
    }

    /**
     * Restyles a pinned row as inner when the next entry is pinned too, so every pinned row but
     * the last of a run looks inner. Rows that are not pinned, or are last in the list, are left
     * as they are.
     */
    void update(int id, View row) {
        ResultEntry element = mFormulas.get(id);
        if (element.getState() != ResultEntry.State.PINNED) {
            return;
        }
        if (mFormulas.size() == id + 1) {
            return;
        }
        element = mFormulas.get(id + 1);
        switch (element.getState()) {
            case PINNED:
                setStyleInnerPinned(row);
                break;
            default:
                setStylePinned(row);
                break;
        }
    }

    ResultList(AlgoResult algoResult, Context context) {
        mAlgoResults = algoResult;
        mContext = context;
        mPinnedFormulas = new HashMap<>();

        fill_with_solution();
    }

    Formula getFormula(int id) {
        return mFormulas.get(id).getFormula();
    }

    int deleted() {
        return mDeleted;
    }

    int pinned() {
        return mPinnedFormulas.size();
    }

    /**
     * Splits the algorithm's formulas into pinned ones, whose fid matches an id in the solution's
     * pinned formula list, and plain ones. It then lays them out pinned first, each group in its
     * original order; without a solution every formula starts plain.
     */
    private void fill_with_solution() {
        List<ResultEntry> pinned = new ArrayList<>();
        List<ResultEntry> nopins = new ArrayList<>();

        mPinnedFormulas = new HashMap<>();

        if (mAlgoResults.getSolution() != null) {
            for (Formula f : mAlgoResults.getFormulas()) {
                boolean flag = false;
                for (SolutionFormula sf : mAlgoResults.getSolution().getPinnedFormulas()) {
                    if (f.fid.equals(sf.id)) {
                        flag = true;
                        pinned.add(new ResultEntry(f, ResultEntry.State.PINNED));
                        mPinnedFormulas.put(f.fid, f);
                        break;

                    }
                }
                if (!flag) {
                    nopins.add(new ResultEntry(f));
                }
            }
        } else {
            for (Formula f : mAlgoResults.getFormulas()) {
                nopins.add(new ResultEntry(f));
            }
        }


        mDeleted = 0;
        mFormulas = new ArrayList<>();
        mFormulas.addAll(pinned);
        mFormulas.addAll(nopins);
        mLockNewToPin = (mPinnedFormulas.size() >= BetaphysicsApplication.MAX_FORMULAS_TO_PIN);
    }

    /**
     * Rebuilds the list with every formula plain and nothing deleted, ignoring the solution's
     * pins; the lock is cleared since no pins remain.
     */
    void reset() {
        List<ResultEntry> nopins = new ArrayList<>();

        mPinnedFormulas = new HashMap<>();
        mDeleted = 0;

        for (Formula f : mAlgoResults.getFormulas()) {
            nopins.add(new ResultEntry(f));
        }

        mFormulas = new ArrayList<>();
        mFormulas.addAll(nopins);
        mLockNewToPin = false;
    }
}

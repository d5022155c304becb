/*
 * Builds and maintains the row model for a list that sorts formula variables into given, wanted
 * and other groups. The constructor turns the formulas' non-constant variables into one ordered
 * list of entries: a formulas header row, a given separator, the INPUT entries, a find separator,
 * the QUESTION entries, an others separator, then the remaining NONE entries. mGivenCount and
 * mFindCount hold the sizes of the first two groups, and every position helper derives separator
 * offsets from them, so any method that moves an entry must keep those counts matched to the list.
 * Row views are styled from each entry's state, and setQuestion and setInput also notify the
 * RecyclerView adapter of the move.
 */
package com.evdavio.betaphysics;

import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

class VariablesList {

    /**
     * Flat row model in display order; the index i passed to setQuestion and setInput is also the
     * adapter position given to notifyItemMoved.
     */
    private final List<VariableEntry> mVariables = new ArrayList<>();
    /**
     * Holds only formulas whose variables were read without an exception; initFormulas renders
     * exactly these.
     */
    private final List<Formula> mFormulas = new ArrayList<>();

    /**
     * Number of INPUT entries between the given and find separators; together with mFindCount it
     * fixes where each separator sits.
     */
    private int mGivenCount;
    private int mFindCount;

    /**
     * A variable becomes INPUT when its sname is in namecard but not in unCardVariables, QUESTION
     * when it is only in unCardVariables, and NONE otherwise, including when it is in both.
     * Example: with namecard {v} and unCardVariables {v, t}, v lands among the others and t among
     * the questions.
     */
    VariablesList(ArrayList<Formula> algoFormulas,
                  HashMap<String, KnownVariable> namecard,
                  HashSet<String> unCardVariables) {
        HashMap<String, Variable> allVariables = new HashMap<>();
        List<Variable> inputVariables = new ArrayList<>();
        List<Variable> questVariables = new ArrayList<>();
        List<Variable> otherVariables = new ArrayList<>();
        for (Formula formula : algoFormulas) {
            try {
                List<Variable> formulaVariables = formula.getVariables();
                for (int i = 0; i < formulaVariables.size(); i++) {
                    // Constants never get a row.
                    if (formulaVariables.get(i).type.equals("const")) {
                        continue;
                    }
                    // Variables are keyed by sname, so a variable shared by several formulas keeps
                    // only its first occurrence.
                    if (allVariables.get(formulaVariables.get(i).sname) != null) {
                        continue;
                    }
                    allVariables.put(formulaVariables.get(i).sname, formulaVariables.get(i));
                    if (namecard.containsKey(formulaVariables.get(i).sname) &&
                            !unCardVariables.contains(formulaVariables.get(i).sname)) {
                        inputVariables.add(formulaVariables.get(i));
                    } else if (unCardVariables.contains(formulaVariables.get(i).sname) &&
                            !namecard.containsKey(formulaVariables.get(i).sname)) {
                        questVariables.add(formulaVariables.get(i));
                    } else {
                        otherVariables.add(formulaVariables.get(i));
                    }
                }
                mFormulas.add(formula);

            } catch (Exception e) {
                // If reading a formula's variables throws, the error is logged, that formula is
                // left out of mFormulas, and the loop continues with the next formula.
                BLog.exception(e);
            }
        }
        // Fixed layout: header at 0, given separator at 1, inputs from 2, find separator at 2 +
        // mGivenCount; the position helpers below assume exactly this order.
        mVariables.add(new VariableEntry(VariableEntry.TYPE_FORMULAS));
        mVariables.add(new VariableEntry(VariableEntry.TYPE_GIVEN_SEPARATOR));
        mGivenCount = inputVariables.size();
        for (Variable variable : inputVariables) {
            mVariables.add(new VariableEntry(variable, VariableEntry.State.INPUT));
        }
        mVariables.add(new VariableEntry(VariableEntry.TYPE_FIND_SEPARATOR));
        mFindCount = questVariables.size();

        for (Variable variable : questVariables) {
            mVariables.add(new VariableEntry(variable, VariableEntry.State.QUESTION));
        }
        mVariables.add(new VariableEntry(VariableEntry.TYPE_OTHERS_SEPARATOR));

        for (Variable variable : otherVariables) {
            mVariables.add(new VariableEntry(variable, VariableEntry.State.NONE));
        }
    }

    int size() {
        return mVariables.size();
    }

    /**
     * Shows only the question button on the question background; applyStyleDefault is what makes
     * both buttons visible again.
     */
    private void applyStyleQuestion(View row) {
        ImageButton input = row.findViewById(R.id.input_button);
        ImageButton quest = row.findViewById(R.id.question_button);
        row.setBackgroundResource(R.drawable.variable_row_quest);
        input.setVisibility(View.INVISIBLE);
        quest.setVisibility(View.VISIBLE);
    }

    private void applyStyleInput(View row) {
        ImageButton input = row.findViewById(R.id.input_button);
        ImageButton quest = row.findViewById(R.id.question_button);
        row.setBackgroundResource(R.drawable.variable_row_input);
        input.setImageResource(R.drawable.ic_problem_input_selected);
        input.setVisibility(View.VISIBLE);
        quest.setVisibility(View.INVISIBLE);
    }

    private void applyStyleDefault(View row) {
        ImageButton input = row.findViewById(R.id.input_button);
        ImageButton quest = row.findViewById(R.id.question_button);
        row.setBackgroundResource(R.drawable.variable_row_default);
        input.setImageResource(R.drawable.ic_problem_input);
        input.setEnabled(true);
        quest.setEnabled(true);
        input.setVisibility(View.VISIBLE);
        quest.setVisibility(View.VISIBLE);
    }

    /**
     * Styles a row from its entry's state and sets its text to the variable's inline TeX followed
     * by its definition in brackets, as \( v \) (definition).
     */
    void init(int i, View row) {
        VariableEntry.State state = mVariables.get(i).getState();
        if (state == VariableEntry.State.QUESTION) {
            applyStyleQuestion(row);
        } else if (state == VariableEntry.State.INPUT) {
            applyStyleInput(row);
        } else {
            applyStyleDefault(row);
        }
        Variable variable = mVariables.get(i).getVariable();
        FormulasView textView = row.findViewById(R.id.variable_item);
        String text = String.format("\\( %s \\) (%s)", variable.tex, variable.definition);
        textView.setText(text);
    }

    /**
     * Joins every kept formula into one display-math block; more than one is wrapped in a cases
     * environment with \\ between rows, so formulas a and b give $$ \begin{cases} a \\ b
     * \end{cases} $$.
     */
    void initFormulas(View row) {
        StringBuilder tex = new StringBuilder(" $$ ");
        if (mFormulas.size() > 1) {
            tex.append(" \\begin{cases} ");
        }
        for (int i = 0; i < mFormulas.size(); ++i) {
            if (i != 0) {
                tex.append(" \\\\ ");
            }
            tex.append(mFormulas.get(i).tex);
        }
        if (mFormulas.size() > 1) {
            tex.append(" \\end{cases} ");
        }
        tex.append(" $$ ");
        FormulasView textView = row.findViewById(R.id.formulas_item);
        // Masking with 0xFFFFFF drops the alpha byte so the color prints as six hex digits for the
        // font tag; for example 0xFF336699 becomes #336699.
        int formulasColor = 0xFFFFFF & BetaphysicsApplication.get().getResources().getColor(R.color.colorVariablesFormulasSystem);
        String text = String.format("<font color='%s'> %s </font>", String.format("#%06X", formulasColor), tex.toString());
        textView.setText(text);
    }

    /**
     * Index of the find separator, so inserting here appends to the end of the given group; with
     * two inputs it is 4.
     */
    private int getInputPosition() {
        return 2 + mGivenCount;
    }

    /**
     * Index of the others separator, so inserting here appends to the end of the find group: 3 +
     * given + find.
     */
    private int getQuestPosition() {
        return 1 + 1 + mGivenCount + 1 + mFindCount;
    }

    /**
     * First index after the others separator, where an inserted entry becomes the head of the
     * others group.
     */
    public int getOthersPosition() {
        return 1 + 1 + mGivenCount + 1 + mFindCount + 1;
    }

    /**
     * True when no NONE entries remain: the four non-variable rows plus both counts then account
     * for the whole list.
     */
    public boolean allVariablesInCategories() {
        return mGivenCount + mFindCount + 4 == mVariables.size();
    }

    /**
     * Toggles an entry between NONE and QUESTION, restyling the row, moving the entry and telling
     * the adapter; an entry in any other state is only logged.
     */
    void setQuestion(int i, View row, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        VariableEntry variableEntry = mVariables.get(i);
        BLog.event("mode", "action",
                "type", "variable_type_change",
                "direction", (variableEntry.getState() == VariableEntry.State.NONE ? "none_to_quest" : "quest_to_none"),
                "var_name", mVariables.get(i).getVariable().sname,
                "var_tex", mVariables.get(i).getVariable().tex);
        if (variableEntry.getState() == VariableEntry.State.NONE) {
            applyStyleQuestion(row);
            mVariables.get(i).setState(VariableEntry.State.QUESTION);
            // The entry sits in the others group, behind the quest slot, so removing it does not
            // shift that slot; mFindCount is raised only after the insert so getQuestPosition
            // still points at the end of the find group.
            mVariables.remove(i);
            mVariables.add(getQuestPosition(), variableEntry);
            adapter.notifyItemMoved(i, getQuestPosition());
            mFindCount++;
        } else if (variableEntry.getState() == VariableEntry.State.QUESTION) {
            applyStyleDefault(row);
            // Lowering mFindCount first makes getOthersPosition match the list after removal.
            // Example: given 1, find 2, entry at 4; after removal the others separator is at 5 and
            // getOthersPosition is 4 + 1 + 1 = 6, just after it.
            mFindCount--;
            mVariables.get(i).setState(VariableEntry.State.NONE);
            mVariables.remove(i);
            mVariables.add(getOthersPosition(), variableEntry);
            adapter.notifyItemMoved(i, getOthersPosition());
        }
    }

    /**
     * Same toggle as setQuestion, but between NONE and INPUT, using the given group and
     * mGivenCount.
     */
    void setInput(int i, View row, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        VariableEntry variableEntry = mVariables.get(i);
        BLog.event("mode", "action",
                "type", "variable_type_change",
                "direction", (variableEntry.getState() == VariableEntry.State.NONE ? "none_to_input" : "input_to_none"),
                "var_name", mVariables.get(i).getVariable().sname,
                "var_tex", mVariables.get(i).getVariable().tex);
        if (variableEntry.getState() == VariableEntry.State.NONE) {
            applyStyleInput(row);
            variableEntry.setState(VariableEntry.State.INPUT);
            // Inserting at 2 + mGivenCount before the count is raised puts the entry last among
            // the inputs and pushes the find separator and all later rows down by one.
            mVariables.remove(i);
            mVariables.add(getInputPosition(), variableEntry);
            adapter.notifyItemMoved(i, getInputPosition());
            mGivenCount++;
        } else if (variableEntry.getState() == VariableEntry.State.INPUT) {
            applyStyleDefault(row);
            // Decremented before removal for the same reason as in setQuestion, so
            // getOthersPosition lands right after the others separator.
            mGivenCount--;
            variableEntry.setState(VariableEntry.State.NONE);
            mVariables.remove(i);
            mVariables.add(getOthersPosition(), variableEntry);
            adapter.notifyItemMoved(i, getOthersPosition());

        }
    }

    VariableEntry get(int i) {
        return mVariables.get(i);
    }

    int getFindCount() {
        return mFindCount;
    }

    int getFormulasSize() {
        return mFormulas.size();
    }

    /**
     * Applies a drag: the item's old count is dropped before positions are recomputed, then
     * toPosition at or before getInputPosition makes it INPUT, later positions before
     * getOthersPosition make it QUESTION, and the rest NONE. Unlike setQuestion and setInput, it
     * does not notify the adapter.
     */
    void onItemMove(int fromPosition, int toPosition, View view) {
        VariableEntry item = mVariables.get(fromPosition);
        mVariables.remove(fromPosition);
        if (item.getState() == VariableEntry.State.INPUT) {
            mGivenCount--;
        } else if (item.getState() == VariableEntry.State.QUESTION) {
            mFindCount--;
        }
        if (toPosition < getOthersPosition()) {
            if (toPosition <= getInputPosition()) {
                applyStyleInput(view);
                item.setState(VariableEntry.State.INPUT);
                mGivenCount++;
            } else {
                applyStyleQuestion(view);
                item.setState(VariableEntry.State.QUESTION);
                mFindCount++;
            }
        } else {
            applyStyleDefault(view);
            item.setState(VariableEntry.State.NONE);
        }
        mVariables.add(toPosition, item);
    }
}

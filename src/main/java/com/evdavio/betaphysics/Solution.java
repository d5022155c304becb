/*
 * Parses a solution JSON object in which "type" is required and "task_text" is optional. Only type
 * "solved" reads the steps, formulas, input_vars and quest_vars arrays, turning each element into
 * its own class. Any other type leaves the step list null and the three lists empty. The formula
 * list is what ResultList reads as the solution's pinned formulas.
 */
package com.evdavio.betaphysics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Solution {
    private final String mType;
    private final SolutionList mSolutionSteps;
    private final ArrayList<SolutionFormula> mFormulas = new ArrayList<>();
    private final ArrayList<SolutionInputVariable> mInputVars = new ArrayList<>();
    private final ArrayList<SolutionQuestVariable> mQuestVars = new ArrayList<>();
    private String mTaskText = null;

    SolutionList getStepList() {
        return mSolutionSteps;
    }

    /**
     * Returns the parsed "formulas" array; ResultList pins result formulas whose fid matches one
     * of these ids.
     */
    ArrayList<SolutionFormula> getPinnedFormulas() {
        return mFormulas;
    }

    ArrayList<SolutionInputVariable> getInputVars() {
        return mInputVars;
    }

    ArrayList<SolutionQuestVariable> getQuestVars() {
        return mQuestVars;
    }

    String getType() {
        return mType;
    }

    String getTaskText() {
        return mTaskText;
    }

    Solution(JSONObject root) throws JSONException {
        mType = root.getString("type");
        if (root.has("task_text")) {
            mTaskText = root.getString("task_text");
        }
        // All four arrays are required here: a missing one throws JSONException out of the
        // constructor, so no partial Solution is produced.
        if (mType.equals("solved")) {
            JSONArray steps = root.getJSONArray("steps");
            ArrayList<SolutionStep> solutions = new ArrayList<>();

            for (int i = 0; i < steps.length(); ++i) {
                solutions.add(new SolutionStep(steps.getJSONObject(i)));
            }

            mSolutionSteps = new SolutionList(solutions);

            JSONArray formulas = root.getJSONArray("formulas");
            for (int i = 0; i < formulas.length(); ++i) {
                mFormulas.add(new SolutionFormula(formulas.getJSONObject(i)));
            }

            JSONArray invars = root.getJSONArray("input_vars");
            for (int i = 0; i < invars.length(); ++i) {
                mInputVars.add(new SolutionInputVariable(invars.getJSONObject(i)));
            }

            JSONArray qvars = root.getJSONArray("quest_vars");
            for (int i = 0; i < qvars.length(); ++i) {
                mQuestVars.add(new SolutionQuestVariable(qvars.getJSONObject(i)));
            }
        } else {
            mSolutionSteps = null;
        }
    }
}

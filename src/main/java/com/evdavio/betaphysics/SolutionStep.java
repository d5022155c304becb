/*
 * Builds one solution step from JSON. It reads the variable and comment strings, a list of
 * SolutionStepVariable objects from "vars" and a list of SolutionSubstep objects from "substeps".
 * It also keeps a mutable collapsed or expanded state that starts collapsed.
 */
package com.evdavio.betaphysics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SolutionStep {

    final String variable;
    final String comment;
    final ArrayList<SolutionStepVariable> variables;
    final ArrayList<SolutionSubstep> substeps;
    private State state;

    /**
     * getString and getJSONArray throw JSONException when a key is missing or has the wrong type,
     * as does each nested constructor, so a step is built only when all four keys and every nested
     * entry are valid.
     */
    SolutionStep(final JSONObject object) throws JSONException {
        variable = object.getString("variable");
        comment = object.getString("comment");

        final JSONArray vars = object.getJSONArray("vars");
        variables = new ArrayList<>();
        for (int i = 0; i < vars.length(); ++i) {
            variables.add(new SolutionStepVariable(vars.getJSONObject(i)));
        }

        final JSONArray jsubsteps = object.getJSONArray("substeps");
        substeps = new ArrayList<>();
        for (int i = 0; i < jsubsteps.length(); ++i) {
            substeps.add(new SolutionSubstep(jsubsteps.getJSONObject(i)));
        }

        state = State.COLLAPSED;
    }

    State getState() {
        return state;
    }

    void setState(final State state) {
        this.state = state;
    }

    enum State {COLLAPSED, EXPANDED}
}

/*
 * Holds one step variable's tex and vardef strings. Unlike SolutionQuestVariable, both keys are
 * required, and a missing one throws JSONException.
 */
package com.evdavio.betaphysics;

import org.json.JSONException;
import org.json.JSONObject;

class SolutionStepVariable {

    final String tex;
    final String vardef;

    SolutionStepVariable(final JSONObject object) throws JSONException {
        tex = object.getString("tex");
        vardef = object.getString("vardef");
    }

}

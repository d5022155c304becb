/*
 * Holds a solution variable's sname and tex strings read from JSON, each defaulting to an empty
 * string when its key is absent.
 */
package com.evdavio.betaphysics;

import org.json.JSONObject;

class SolutionQuestVariable {

    final String sname;
    final String tex;

    SolutionQuestVariable(final JSONObject jsonObject) {
        sname = jsonObject.optString("sname","");
        tex = jsonObject.optString("tex","");
    }

}

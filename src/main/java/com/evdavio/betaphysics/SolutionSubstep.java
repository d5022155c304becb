/*
 * Holds one substep's tex string, read with getString, which throws JSONException when the key is
 * absent.
 */
package com.evdavio.betaphysics;

import org.json.JSONException;
import org.json.JSONObject;

class SolutionSubstep {
    final String tex;

    SolutionSubstep(final JSONObject object) throws JSONException {
        tex = object.getString("tex");
    }

}

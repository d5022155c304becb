/*
 * Holds a formula id, read from key "fid", and its TeX; both keys are required.
 */
package com.evdavio.betaphysics;

import org.json.JSONException;
import org.json.JSONObject;

class SolutionFormula {
    final String id;
    final String tex;

    SolutionFormula(JSONObject from) throws JSONException {
        id = from.getString("fid");
        tex = from.getString("tex");
    }
}

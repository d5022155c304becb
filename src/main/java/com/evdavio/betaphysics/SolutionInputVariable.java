/*
 * Input variable parsed from JSON. Only "tex" is required: missing strings become empty, a missing
 * value becomes null, and missing units an empty list.
 */
package com.evdavio.betaphysics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SolutionInputVariable {
    final String tex;
    final ArrayList<String> units;
    final String unit;
    final Double val;
    final String sname;
    private final String val_tex;

    SolutionInputVariable(JSONObject from) throws JSONException {
        sname = from.optString("sname", "");
        tex = from.getString("tex");
        val_tex = from.optString("val_tex", "");
        unit = from.optString("unit", "");
        if (from.has("val")) {
            val = from.getDouble("val");
        } else {
            val = null;
        }
        units = new ArrayList<>();
        if (from.has("units")) {
            JSONArray allUnits = from.getJSONArray("units");
            for (int i = 0; i < allUnits.length(); ++i) {
                units.add(allUnits.getString(i));
            }
        }
    }

    /**
     * Appends the value TeX after an equals sign when present: tex "v" with val_tex "5" gives
     * "v=5", and with no val_tex just "v".
     */
    String get_tex_string() {
        return val_tex.isEmpty() ? tex : tex + "=" + val_tex;
    }
}

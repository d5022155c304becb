/*
 * Parses one JSON object into an immutable variable: a missing sname throws JSONException, while a
 * missing val or unit becomes null.
 */
package com.evdavio.betaphysics;

import org.json.JSONException;
import org.json.JSONObject;

class KnownVariable {
  final String sname;
  final Double val;
  final String unit;

  KnownVariable(JSONObject obj) throws JSONException {
    sname = obj.getString("sname");
    val = obj.has("val") ? obj.getDouble("val"): null;
    unit = obj.has("unit") ? obj.getString("unit"): null;
  }
}

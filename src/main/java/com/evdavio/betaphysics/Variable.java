/*
 * An immutable variable description, read from JSON and written back with the keys variable,
 * sname, vardef and type.
 */
package com.evdavio.betaphysics;

import org.json.JSONException;
import org.json.JSONObject;

class Variable {
	final String tex;
	final String sname;
    final String definition;
    final String type;
    static final String CONST = "const";

	Variable(JSONObject variable) throws JSONException {
		tex = variable.getString("variable");
		sname = variable.getString("sname");
        String varDefStr = variable.getString("vardef");
        type = variable.getString("type");
        // An empty vardef is replaced by a default string resource, so toJSON writes that text
        // rather than an empty string, and a round trip through JSON changes vardef.
        if (varDefStr.isEmpty()) {
            definition = BetaphysicsApplication.get().getResources().getString(R.string.default_formula);
        } else {
            definition = varDefStr;
        }
	}

	JSONObject toJSON() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("variable", tex);
		jo.put("vardef", definition);
		jo.put("sname", sname);
        jo.put("type", type);
		return jo;
	}
}

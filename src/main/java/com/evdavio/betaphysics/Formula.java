/*
 * One formula with its id, TeX source, comment and variables, read from JSON and written back
 * under the same keys.
 */
package com.evdavio.betaphysics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Formula {
	private ArrayList<Variable> variables = new ArrayList<>();

	final String tex;
	final String fid;
	final String comment;

	Formula(JSONObject formula) throws JSONException {
		// getString throws JSONException when fid, tex or comment is missing, so all three are
		// required.
		fid = formula.getString("fid");
		tex = formula.getString("tex");
		comment = formula.getString("comment");

		// vardata is optional on input. Without it the list stays empty, and toJSON then writes an
		// empty array.
		if (!formula.has("vardata"))
			return;

		final JSONArray vardata = formula.getJSONArray("vardata");

		for (int i = 0; i < vardata.length(); i++) {
			variables.add(new Variable(vardata.getJSONObject(i)));
		}
	}

	List<Variable> getVariables() {
		// Callers get a read-only view, so only the constructor fills the list.
		return Collections.unmodifiableList(variables);
	}

	JSONObject toJSON() throws JSONException {
		JSONObject formula = new JSONObject();
		formula.put("fid",     fid);
		formula.put("tex",     tex);
		formula.put("comment", comment);

		JSONArray vars = new JSONArray();
		for (int i = 0; i < variables.size(); i++)
			vars.put(variables.get(i).toJSON());

		formula.put("vardata", vars);

		return formula;
	}
}

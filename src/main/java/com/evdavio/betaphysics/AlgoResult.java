/*
 * Parses one JSON server reply in the constructor into formulas, a definition, known and sought
 * variable names, swear words, flags and optional extras, and the getters then only read that
 * state. The rest is read only when the status is STATUS_OK. A missing required key or any
 * exception stops parsing at that point: it is logged, and the fields filled so far keep their
 * values while the others keep their defaults. The result type comes from the order in which the
 * constructor overwrites it.
 */
package com.evdavio.betaphysics;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains formulas, a definition or one solution depending on the server reply.
 * Here is translated JSON server reply.
 */
class AlgoResult {
    /**
     * The result type of formulas.
     */
    private static final int TYPE_FORMULAS = 0;
    /**
     * The result type of a definition.
     */
    private static final int TYPE_DEFINITION = 1;
    /**
     * The result type of not recognized input.
     */
    private static final int TYPE_NONSENSE = 2;

    /**
     * {@link #TYPE_FORMULAS}, {@link #TYPE_DEFINITION} or {@link #TYPE_NONSENSE}
     */
    private int mType = TYPE_NONSENSE;
    private final List<Formula> mFormulas = new ArrayList<>();
    private final List<Formula> mDefinition = new ArrayList<>();
    /**
     * Keyed by each entry's "sname"; when a name repeats, the later entry replaces the earlier
     * one.
     */
    private final HashMap<String, KnownVariable> mKnownVars = new HashMap<>();
    /**
     * Only the "sname" of each sought variable is kept, so repeated names collapse into one entry.
     */
    private final HashSet<String> mQuestVars = new HashSet<>();
    private final List<String> mQuerySwears = new ArrayList<>();
    private boolean mQueryNonsense = false;
    private Solution mSolution = null;
    private String mDefinitionTitle = "";
    private String mServerMessage = "";
    private String mSid = "";
    /**
     * Starts as a pair of empty strings, so languageSwitched stays false unless the reply has
     * "languages".
     */
    private Pair<String, String> user_processed_langs = new Pair<>("", "");

    class Status {
        static final int STATUS_OK = 0;
        static final int STATUS_NOT_RECOGNIZED = 11;
    }
    private int mStatus;

    /**
     * JSON is translated using all known fields. Unknown fields are skipped.
     * Errors are logged.
     * @param json the server reply.
     */
    AlgoResult(String json) {
        try {
            JSONObject o = new JSONObject(json);
            // With any other status, for example 11, every list stays empty and every string stays
            // empty.
            mStatus = o.getInt("status");
            if (mStatus == Status.STATUS_OK) {
                mSid = o.getString("sid");

                // getJSONArray throws when the key is absent, which ends the whole parse in the
                // outer catch. The keys read with get* are required, while the ones checked with
                // has() are optional.
                JSONArray result_top = o.getJSONArray("result_top");
                for (int i = 0; i < result_top.length(); ++i) {
                    mFormulas.add(new Formula(result_top.getJSONObject(i)));
                }
                // The type is decided by the order of assignments: a definition overrides
                // formulas, and query_nonsense overrides both. With no results at all, the type
                // stays TYPE_NONSENSE.
                if (result_top.length() > 0) mType = TYPE_FORMULAS;

                JSONArray result_fast = o.getJSONArray("result_fast");
                for (int i = 0; i < result_fast.length(); ++i) {
                    mDefinition.add(new Formula(result_fast.getJSONObject(i)));
                }
                if (result_fast.length() > 0) mType = TYPE_DEFINITION;

                if (o.has("result_fast_title"))
                    mDefinitionTitle = o.getString("result_fast_title");

                JSONArray known_vars = o.getJSONArray("known_vars");
                for (int i = 0; i < known_vars.length(); ++i) {
                    JSONObject current = known_vars.getJSONObject(i);
                    String name = current.getString("sname");
                    // This inner try lets one malformed known variable be skipped while the others
                    // are kept. A missing "sname" is thrown before it is reached, so it still ends
                    // the whole parse.
                    try {
                        mKnownVars.put(name, new KnownVariable(current));
                    } catch (JSONException e) {
                        BLog.warning(String.format(
                                "Couldn't parse known variable json: %s",
                                current.toString()));
                    }
                }

                JSONArray quest_vars = o.getJSONArray("quest_vars");
                for (int i = 0; i < quest_vars.length(); ++i) {
                    mQuestVars.add(quest_vars.getJSONObject(i).getString("sname"));
                }

                JSONArray query_swears = o.getJSONArray("query_swears");
                for (int i = 0; i < query_swears.length(); ++i) {
                    mQuerySwears.add(query_swears.getString(i));
                }

                // A required key; without it the server message, languages and solution are not
                // read.
                mQueryNonsense = o.getBoolean("query_nonsense");
                if (mQueryNonsense) mType = TYPE_NONSENSE;

                if (o.has("server_message")) {
                    JSONObject server_message = o.getJSONObject("server_message");
                    if (server_message.has("text"))
                        mServerMessage = server_message.getString("text");
                }

                if (o.has("languages")) {
                    JSONObject language = o.getJSONObject("languages");
                    user_processed_langs = new Pair<>(
                            language.getString("user"),
                            language.getString("processed"));
                }

                // The else branch keeps mSolution null when the reply has no fast solution.
                if (o.has("fast_solution")) {
                    mSolution = new Solution(o.getJSONObject("fast_solution"));
                } else {
                    mSolution = null;
                }
            }
        } catch (Exception e) {
            // Catches Exception rather than only JSONException, so failures inside the Formula,
            // KnownVariable or Solution constructors also end up here.
            BLog.exception(e);
        }
    }

    /**
     * This is based on the list, not mType, so it can be true even when query_nonsense forced the
     * type to TYPE_NONSENSE.
     */
    boolean isDefinition() {
        return !mDefinition.isEmpty();
    }

    boolean isSwear() {
        return !mQuerySwears.isEmpty();
    }

    boolean isNonsense() {
        // Independent of mType: status 11 counts as nonsense even though nothing was parsed.
        return mQueryNonsense || mStatus == Status.STATUS_NOT_RECOGNIZED;
    }

    int getType() {
        return mType;
    }

    boolean hasServerMessage() {
        return !mServerMessage.isEmpty();
    }

    String getServerMessage() {
        return mServerMessage;
    }

    boolean languageSwitched() {
        // For example, user "ru" with processed "en" gives true, equal values give false, and an
        // empty user value gives false.
        return !user_processed_langs.first.isEmpty()
                && !user_processed_langs.first.equals(user_processed_langs.second);
    }

    String getSid() {
        return mSid;
    }

    List<Formula> getFormulas() {
        // Callers get a read-only view, while getKnownVars and getQuestVars below hand out the
        // live collections, so changes made through those alter this object.
        return Collections.unmodifiableList(mFormulas);
    }

    List<Formula> getDefinition() {
        return Collections.unmodifiableList(mDefinition);
    }

    String getDefinitionTitle() {
        return mDefinitionTitle;
    }

    HashMap<String /*name*/, KnownVariable> getKnownVars() {
        return mKnownVars;
    }

    HashSet<String> getQuestVars() {
        return mQuestVars;
    }

    Solution getSolution() {
        return mSolution;
    }

    int getStatus() {
        return mStatus;
    }
}

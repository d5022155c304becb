/*
 * Acts as the process-wide Application object. It publishes itself through a static accessor,
 * starts a server auth request and Firebase setup in onCreate, and then serves tuning values,
 * usage counters, user preferences and cached solver data to the rest of the app. Tuning values
 * live in public static fields that start with built-in defaults and are overwritten when the
 * Remote Config fetch finishes; the server's own JSON params are preferred only when that fetch
 * fails. Counters, flags, language choice and the last reply, solution and pinned formulas are
 * persisted in SharedPreferences, and many are mirrored in lazily loaded fields that hold
 * sentinels until their getters first run.
 */
package com.evdavio.betaphysics;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.SpannableString;
import android.text.util.Linkify;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.evdavio.betaphysics.billing.PurchaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Created by the platform once per process; most state is either static or persisted under
 * PREFS_NAME, so callers reach it through get().
 */
public class BetaphysicsApplication extends Application {
    /**
     * Assigned at the start of onCreate; get() returns null before that.
     */
    private static BetaphysicsApplication instance;

    /**
     * Both clients are assigned in initFirebase. The param getters and getUserId_2 therefore
     * depend on onCreate having run.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Server-side JSON params supplied from outside through setServerParams. While this is null,
     * every remote param lookup uses Remote Config instead.
     */
    public static JSONObject mServerParams = null;

    /**
     * The tuning values below keep these compile-time defaults until updateParamsAppParams runs
     * after the asynchronous Remote Config fetch completes.
     */
    public static int FAST_OCR_WIDTH = 800;
    public static int MIN_FULLSCREEN_AREA_WIDTH = 900;

    /**
     * Has no initializer, so it is zero until the first updateParamsAppParams call;
     * leftFreeOwnAttempts reads it.
     */
    public static int MAX_OWN_TRIAL_ATTEMPTS;
    public static boolean TRIAL_AVAILABLE = true;

    public static double ADMOB_GO_TO_FORMULAS_PROBABILITY;
    public static double ADMOB_GO_TO_VARIABLES_PROBABILITY;

    public static double ADMOB_GO_TO_SOLUTION_PROBABILITY;
    public static double ADMOB_GO_TO_SOLUTION_AFTER_FORMULAS_PROBABILITY;

    /**
     * Divisor in needToShowPurchaseDialog. With 10, the dialog condition holds on click counts 1,
     * 11, 21 and so on.
     */
    public static int SHOW_PURCHASE_DIALOG_EACH_SOLVE_CLICK = 10;
    public static int NEED_FAST_SOLUTION_EACH_N_SENDING = 5;

    public static int RESULTS_BEFORE_FEEDBACK = 7;
    public static int LIKES_BEFORE_FEEDBACK = 2;
    public static boolean SHOW_PRO_IN_PURCHASES = false;

    public static int MAX_PINNED_FORMULAS_TO_CHECK_SOLUTION = 1;
    public static int MAX_FORMULAS_TO_PIN = 10;

    public static void setServerParams(JSONObject serverParams) {
        mServerParams = serverParams;
    }

    public static boolean serverParamsLoaded() {
        return mServerParams != null;
    }

    public static final String PREFS_NAME = "Preferences";
    public static final String PREF_NUMBER_OF_RESULTS = "number_of_results";
    public static final String PREF_NUMBER_OF_LIKES = "number_of_likes";
    private static final String PREF_SHOWN_FORMULA_SHOWCASE = "showed_formulas_showcase";
    private static final String PREF_SHOWN_VARIABLES_SHOWCASE = "showed_variables_showcase";
    private static final String PREF_SHOWN_TEXT_NONSENSE_SHOWCASE = "showed_text_nonsense_showcase";
    private static final String PREF_SHOWN_CAMERA_NONSENSE_SHOWCASE = "showed_camera_nonsense_showcase";
    private static final String PREF_LAST_ALGO_RESULT_SOLUTION_VIEWED = "last_algo_result_solution_viewed";
    private static final String LAST_SOLUTION = "LastCorrectSolution";
    private static final String LAST_REPLY = "LastCorrectReply";
    private static final String LAST_PINNED_FORMULAS = "LastPinnedFormulas";
    private static final String PREF_INPUT_VALUES_DIALOG_VIEWED = "input_values_dialog_viewed";
    private static final String PREF_NUMBER_OF_SOLVE_CLICKS = "number_of_solve_clicks";
    public static final String PREF_NUMBER_OF_SOLUTIONS = "number_of_solutions";
    public static final String PREF_USER_ID = "user_id";

    private static final String REVIEW_DIALOG_SHOWED = "ReviewDialogShowed";

    /**
     * -1 means "not read from preferences yet". Each counter getter loads its value on first use
     * and stores 0 when the key is absent.
     */
    private int mNumberOfSolveClicks = -1;
    private int mNumberOfResults = -1;
    private int mNumberOfLikes = -1;
    private int mNumberOfSolutions = -1;

    /**
     * Cap on the recently used formulas list kept by addFormulaToCache; once the list grows past
     * it, the oldest entry is dropped.
     */
    private static final int MAX_FORMULAS_IN_CACHE = 20;
    public static final String FORMULAS_PREFS_NAME = "CachedFormulas";
    public static final String FORMULAS_PREFS_JSON = "FormulasJSON";

    /**
     * In-memory copies of the last reply, solution and pinned formulas. Each is null until it is
     * set or until its getter restores it from preferences.
     */
    private AlgoResult mCurrentAlgoResult = null;
    private Solution mCurrentSolution = null;
    private ArrayList<Formula> mLastPinnedFormulas = null;

    public static final String PREF_CODE_VERSION = "saved_code_version";

    /**
     * Constant false; callers can check isScreenshotMode before using the drawable id and canned
     * reply below.
     */
    private final boolean mScreenshotMode = false;
    public boolean isScreenshotMode() { return mScreenshotMode; }
    private final int mScreenshotDrawableId = R.drawable.slide_1_ru;
    public int getScreenshotDrawableId() { return mScreenshotDrawableId; }
    private final String mScreenshotReplyString =
            "{\"sid\":\"ec4b7e66227910c657b9e99d70889395\",\"status\":0,\"result_top\":[{\"fid\":\"arch_09\",\"tex\":\"m_L=\\\\rho_L V\",\"comment\":\"mass of a fluid\",\"vardata\":[{\"variable\":\"m_L\",\"vardef\":\"mass of a fluid\",\"sname\":\"mL\",\"type\":\"var\"},{\"variable\":\"\\\\rho_L\",\"vardef\":\"fluid density\",\"sname\":\"grhoL\",\"type\":\"var\"},{\"variable\":\"V\",\"vardef\":\"volume\",\"sname\":\"V\",\"type\":\"var\"}]},{\"fid\":\"den_01\",\"tex\":\"m=m_1+m_2\",\"comment\":\"The total mass of the mixture is equal to the sum of the component masses\",\"vardata\":[{\"variable\":\"m\",\"vardef\":\"total mass\",\"sname\":\"m\",\"type\":\"var\"},{\"variable\":\"m_1\",\"vardef\":\"mass of the 1st body\",\"sname\":\"m1\",\"type\":\"var\"},{\"variable\":\"m_2\",\"vardef\":\"mass of the 2nd body\",\"sname\":\"m2\",\"type\":\"var\"}]},{\"fid\":\"nuc_11\",\"tex\":\"\\\\Delta m(_Z^A{X})=Z \\\\cdot m_p+(A-Z) \\\\cdot m_n-m_{nuc}\",\"comment\":\"Mass defect\",\"vardata\":[{\"variable\":\"\\\\Delta m(_Z^A{X})\",\"vardef\":\"mass defect\",\"sname\":\"Deltam\",\"type\":\"var\"},{\"variable\":\"Z\",\"vardef\":\"atomic number of the isotope\",\"sname\":\"Z\",\"type\":\"var\"},{\"variable\":\"A\",\"vardef\":\"mass number\",\"sname\":\"A\",\"type\":\"var\"},{\"variable\":\"m_p\",\"vardef\":\"mass of proton\",\"sname\":\"mp\",\"type\":\"const\"},{\"variable\":\"m_n\",\"vardef\":\"neutron mass\",\"sname\":\"mn\",\"type\":\"const\"},{\"variable\":\"m_{nuc}\",\"vardef\":\"mass of the nucleus\",\"sname\":\"mnuc\",\"type\":\"var\"}]},{\"fid\":\"arch_04\",\"tex\":\"m=\\\\rho V\",\"comment\":\"Mass of an object, expressed in terms of the density\",\"vardata\":[{\"variable\":\"m\",\"vardef\":\"mass\",\"sname\":\"m\",\"type\":\"var\"},{\"variable\":\"\\\\rho\",\"vardef\":\"density\",\"sname\":\"grho\",\"type\":\"var\"},{\"variable\":\"V\",\"vardef\":\"volume\",\"sname\":\"V\",\"type\":\"var\"}]},{\"fid\":\"grav_05\",\"tex\":\"F=\\\\frac{Gm^2}{R^2}\",\"comment\":\"Gravitational attraction of two bodies of equal mass\",\"vardata\":[{\"variable\":\"F\",\"vardef\":\"the force of gravity\",\"sname\":\"F\",\"type\":\"var\"},{\"variable\":\"m\",\"vardef\":\"mass bodies\",\"sname\":\"m\",\"type\":\"var\"},{\"variable\":\"R\",\"vardef\":\"the distance between the bodies\",\"sname\":\"r\",\"type\":\"var\"},{\"variable\":\"G\",\"vardef\":\"gravitational constant\",\"sname\":\"G\",\"type\":\"const\"}]},{\"fid\":\"d_02\",\"tex\":\"F_g=mg\",\"comment\":\"Gravity force\",\"vardata\":[{\"variable\":\"F_g\",\"vardef\":\"gravity force\",\"sname\":\"Fg\",\"type\":\"var\"},{\"variable\":\"m\",\"vardef\":\"mass\",\"sname\":\"m\",\"type\":\"var\"},{\"variable\":\"g\",\"vardef\":\"gravitational acceleration (free fall accelearation)\",\"sname\":\"g\",\"type\":\"const\"}]},{\"fid\":\"m_01\",\"tex\":\"n=\\\\frac{m}{\\\\mu}\",\"comment\":\"The mass of matter, expressed in terms of molar mass and amount of substance\",\"vardata\":[{\"variable\":\"n\",\"vardef\":\"amount of substance\",\"sname\":\"m\",\"type\":\"var\"},{\"variable\":\"m\",\"vardef\":\"mass\",\"sname\":\"gmu\",\"type\":\"var\"},{\"variable\":\"M\",\"vardef\":\"molar mass (molar weight)\",\"sname\":\"gnu\",\"type\":\"var\"}]},{\"fid\":\"d_fr_18\",\"tex\":\"F=F_g\",\"comment\":\"Net force acting on an object equals the force of gravity\",\"vardata\":[{\"variable\":\"F\",\"vardef\":\"acting force\",\"sname\":\"F\",\"type\":\"var\"},{\"variable\":\"F_g\",\"vardef\":\"gravity force\",\"sname\":\"Fg\",\"type\":\"var\"}]},{\"fid\":\"grav_10\",\"tex\":\"F=\\\\frac{GmM}{R^2}\",\"comment\":\"Gravitational attraction between the space object (e.g. planet) and the body at orbit or on the surface (or flying near the surface)\",\"vardata\":[{\"variable\":\"F\",\"vardef\":\"Gravitational force\",\"sname\":\"F\",\"type\":\"var\"},{\"variable\":\"m\",\"vardef\":\"mass of body\",\"sname\":\"m\",\"type\":\"var\"},{\"variable\":\"M\",\"vardef\":\"mass of the planet (asteroid. star or massive cosmic object)\",\"sname\":\"M\",\"type\":\"var\"},{\"variable\":\"R_0\",\"vardef\":\"the radius of the planet (orbit)\",\"sname\":\"r\",\"type\":\"var\"},{\"variable\":\"G\",\"vardef\":\"the gravitational constant\",\"sname\":\"G\",\"type\":\"const\"}]},{\"fid\":\"osc_07\",\"tex\":\"T= 2\\\\pi \\\\sqrt{\\\\frac{m}{k}}\",\"comment\":\"The period of oscillation of a spring pendulum\",\"vardata\":[{\"variable\":\"T\",\"vardef\":\"period of oscillation\",\"sname\":\"gTau\",\"type\":\"var\"},{\"variable\":\"m\",\"vardef\":\"mass of the pendulum\",\"sname\":\"m\",\"type\":\"var\"},{\"variable\":\"k\",\"vardef\":\"spring constant\",\"sname\":\"k\",\"type\":\"var\"},{\"variable\":\"\\\\pi\",\"vardef\":\"pi number\",\"sname\":\"gpi\",\"type\":\"const\"}]}],\"result_fast\":[],\"known_vars\":[],\"quest_vars\":[],\"result_fast_title\":\"\",\"query_swears\":[],\"query_nonsense\":\"false\",\"languages\":{\"user\":\"eng\",\"processed\":\"eng\"}}";
    public String getScreenshotReplyString() { return mScreenshotReplyString; }

    /**
     * Sets up analytics and Remote Config, then starts an asynchronous fetch whose completion
     * copies the remote values into the static tuning fields.
     */
    private void initFirebase() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Remote Config will not refetch from the network more often than once per 3600 seconds
        // (one hour); cached values are served in between.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // Defaults from the XML resource let getDouble, getLong and getBoolean return usable
        // values before a fetch succeeds, or when it never does.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // The fetch runs asynchronously and this listener fires later. Until then, the static
        // params keep their field initializer values.
        mFirebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    if (task.isSuccessful()) {
                        boolean updated = task.getResult();
                        BLog.event("mode", "action", "type", "firebase_rc_fetch_success");
                        // On success Remote Config values win; passing false skips the server JSON
                        // entirely.
                        updateParamsAppParams(false);
                    }
                    else {
                        // fall back to our own server params when Remote Config is unavailable
                        BLog.event("mode", "action", "type", "firebase_rc_fetch_failed",
                                "our_server_params_loaded", String.valueOf(serverParamsLoaded()));
                        // Passing true lets each key present in mServerParams override Remote
                        // Config. If server params are still null, the Remote Config defaults are
                        // used.
                        updateParamsAppParams(true);
                    }
                }
            });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before the auth request and Firebase setup, so any later get() call sees this
        // instance.
        instance = this;
        // The auth request is started on every process start, before Firebase is initialised.
        ServerAuth serverAuth = new ServerAuth("https://physics-server.example/api/_sserverid.php");
        serverAuth.sendAuthRequest();
        initFirebase();
    }

    @Override
    public void onTerminate() {
        // Releases the lazily created PurchaseManager and clears the field, so a later
        // getPurchaseManager call would build a new one.
        if (mPurchaseManager != null) {
            mPurchaseManager.release();
            mPurchaseManager = null;
        }
        super.onTerminate();
    }

    public static BetaphysicsApplication get() {
        return instance;
    }

    private PurchaseManager mPurchaseManager;
    /**
     * Creates the PurchaseManager on first request and reuses it afterwards; onTerminate releases
     * it.
     */
    public PurchaseManager getPurchaseManager() {
        if (mPurchaseManager == null)
            mPurchaseManager = new PurchaseManager();
        return mPurchaseManager;
    }

    /**
     * Uses the server JSON value only when all three hold: firstServerParams is true, server
     * params are loaded, and they contain the key. Otherwise it returns the Remote Config double.
     */
    private double getDoubleRemoteParam(@NonNull String name, boolean firstServerParams) {
        return firstServerParams && serverParamsLoaded() && mServerParams.has(name)
                ? getDoubleRemoteParam(name)
                : mFirebaseRemoteConfig.getDouble(name);
    }
    /**
     * Reached only after has(name) was checked. A JSONException here means the stored value cannot
     * be read as a double, and the Remote Config value is returned instead.
     */
    private double getDoubleRemoteParam(@NonNull String name) {
        try {
            return mServerParams.getDouble(name);
        } catch (JSONException e) {
            BLog.exception(e);
            return mFirebaseRemoteConfig.getDouble(name);
        }
    }
    /**
     * Same source rule as the double variant. Example: firstServerParams true and mServerParams
     * {"fast_ocr_width": 640} gives 640 for that key, while every absent key falls through to
     * Remote Config.
     */
    private int getIntRemoteParam(@NonNull String name, boolean firstServerParams) {
        return firstServerParams && serverParamsLoaded() && mServerParams.has(name)
                ? getIntRemoteParam(name)
                : (int)mFirebaseRemoteConfig.getLong(name);
    }
    /**
     * Falls back to Remote Config when the server value exists but cannot be read as an int.
     */
    private int getIntRemoteParam(@NonNull String name) {
        try {
            return mServerParams.getInt(name);
        } catch (JSONException e) {
            BLog.exception(e);
            return (int)mFirebaseRemoteConfig.getLong(name);
        }
    }

    /**
     * Boolean counterpart of the int and double lookups, with the same precedence between server
     * JSON and Remote Config.
     */
    private boolean getBooleanRemoteParam(@NonNull String name, boolean firstServerParams) {
        return firstServerParams && serverParamsLoaded() && mServerParams.has(name)
                ? getBooleanRemoteParam(name)
                : mFirebaseRemoteConfig.getBoolean(name);
    }
    /**
     * A server value that cannot be read as a boolean is logged, and the Remote Config boolean is
     * used.
     */
    private boolean getBooleanRemoteParam(@NonNull String name) {
        try {
            return mServerParams.getBoolean(name);
        } catch (JSONException e) {
            BLog.exception(e);
            return mFirebaseRemoteConfig.getBoolean(name);
        }
    }

    /**
     * Refreshes every public tuning field under one source rule. Each key string must match both
     * the Remote Config defaults XML and the server JSON, or the lookup returns the Remote Config
     * default. It is invoked from the fetch listener in initFirebase.
     */
    void updateParamsAppParams(boolean firstServerParams) {
        FAST_OCR_WIDTH = getIntRemoteParam("fast_ocr_width", firstServerParams);
        MIN_FULLSCREEN_AREA_WIDTH = getIntRemoteParam("min_fullscreen_area_width", firstServerParams);
        MAX_OWN_TRIAL_ATTEMPTS = getIntRemoteParam("max_own_trial_attemtps", firstServerParams);
        ADMOB_GO_TO_FORMULAS_PROBABILITY = getDoubleRemoteParam("admob_go_to_formulas_probability", firstServerParams);
        ADMOB_GO_TO_VARIABLES_PROBABILITY = getDoubleRemoteParam("admob_go_to_variables_probability", firstServerParams);
        ADMOB_GO_TO_SOLUTION_PROBABILITY = getDoubleRemoteParam("admob_go_to_solution_probability", firstServerParams);
        ADMOB_GO_TO_SOLUTION_AFTER_FORMULAS_PROBABILITY = getDoubleRemoteParam("admob_go_to_solution_after_formulas_probability", firstServerParams);
        SHOW_PURCHASE_DIALOG_EACH_SOLVE_CLICK = getIntRemoteParam("show_purchase_dialog_each_solve_click", firstServerParams);
        NEED_FAST_SOLUTION_EACH_N_SENDING = getIntRemoteParam("need_fast_solution_each_n_sendings", firstServerParams);
        RESULTS_BEFORE_FEEDBACK = getIntRemoteParam("results_before_feedback", firstServerParams);
        LIKES_BEFORE_FEEDBACK = getIntRemoteParam("likes_before_feedback", firstServerParams);
        TRIAL_AVAILABLE = getBooleanRemoteParam("trial_available", firstServerParams);
        MAX_PINNED_FORMULAS_TO_CHECK_SOLUTION = getIntRemoteParam("max_pinned_formulas_to_check_solution", firstServerParams);
        SHOW_PRO_IN_PURCHASES = getBooleanRemoteParam("show_pro_in_purchases", firstServerParams);
        MAX_FORMULAS_TO_PIN = getIntRemoteParam("max_formulas_to_pin", firstServerParams);
    }

    /**
     * Returns a fixed number rather than reading package info.
     */
    public int getCodeVersion() {
        return 85;
    }

    public String getVersionName() {
        return "1.4.0";
    }

    /**
     * Lazy load: the first call reads preferences, and if the key is missing it writes 0 so later
     * launches find a stored value.
     */
    public int getNumberOfSolveClicks() {
        if (mNumberOfSolveClicks < 0) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
            mNumberOfSolveClicks = prefs.getInt(PREF_NUMBER_OF_SOLVE_CLICKS, -1);
            if (mNumberOfSolveClicks < 0) {
                mNumberOfSolveClicks = 0;
                // commit writes synchronously, so the initial 0 is on disk before the count is
                // returned.
                prefs.edit().putInt(PREF_NUMBER_OF_SOLVE_CLICKS, mNumberOfSolveClicks).commit();
            }
        }
        return mNumberOfSolveClicks;
    }

    public void incrementNumberOfSolveClicks() {
        // Loads the stored value first. Without this call, the -1 sentinel would be incremented to
        // 0 and overwrite the saved count.
        getNumberOfSolveClicks();
        mNumberOfSolveClicks++;
        getSharedPreferences(PREFS_NAME,  0).edit()
                .putInt(PREF_NUMBER_OF_SOLVE_CLICKS, mNumberOfSolveClicks).commit();
    }

    /**
     * True when the click count leaves remainder 1. With divisor 10, counts 1, 11 and 21 qualify.
     * The result depends on whether the caller increments before or after checking.
     */
    public boolean needToShowPurchaseDialog() {
        return getNumberOfSolveClicks() % SHOW_PURCHASE_DIALOG_EACH_SOLVE_CLICK == 1;
    }

    /**
     * Same lazy-load pattern as the solve clicks counter, applied to the results counter.
     */
    public int getNumberOfResults() {
        if (mNumberOfResults < 0) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
            mNumberOfResults = prefs.getInt(PREF_NUMBER_OF_RESULTS, -1);
            if (mNumberOfResults < 0) {
                mNumberOfResults = 0;
                prefs.edit().putInt(PREF_NUMBER_OF_RESULTS, mNumberOfResults).commit();
            }
        }
        return mNumberOfResults;
    }

    /**
     * Reads first so the increment starts from the persisted value rather than the sentinel.
     */
    public void incrementNumberOfResults() {
        getNumberOfResults();
        mNumberOfResults++;
        getSharedPreferences(PREFS_NAME,  0).edit()
                .putInt(PREF_NUMBER_OF_RESULTS, mNumberOfResults).commit();
    }

    /**
     * Likes counter, loaded and initialised the same way as the other counters.
     */
    public int getNumberOfLikes() {
        if (mNumberOfLikes < 0) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
            mNumberOfLikes = prefs.getInt(PREF_NUMBER_OF_LIKES, -1);
            if (mNumberOfLikes < 0) {
                mNumberOfLikes = 0;
                prefs.edit().putInt(PREF_NUMBER_OF_LIKES, mNumberOfLikes).commit();
            }
        }
        return mNumberOfLikes;
    }

    /**
     * Reads first, then increments and commits synchronously.
     */
    public void incrementNumberOfLikes() {
        getNumberOfLikes();
        mNumberOfLikes++;
        getSharedPreferences(PREFS_NAME,  0).edit()
                .putInt(PREF_NUMBER_OF_LIKES, mNumberOfLikes).commit();
    }

    /**
     * Each showcase flag reads false until its matching setter writes true; they all share the
     * PREFS_NAME file.
     */
    public boolean isFormulasShowcaseShown() {
        return getSharedPreferences(PREFS_NAME, 0).getBoolean(PREF_SHOWN_FORMULA_SHOWCASE, false);
    }

    public void setFormulasShowcaseShown() {
        getSharedPreferences(PREFS_NAME, 0).edit().putBoolean(PREF_SHOWN_FORMULA_SHOWCASE, true).commit();
    }

    public boolean isVariablesShowcaseShown() {
        return getSharedPreferences(PREFS_NAME, 0).getBoolean(PREF_SHOWN_VARIABLES_SHOWCASE, false);
    }

    public void setVariablesShowcaseShown() {
        getSharedPreferences(PREFS_NAME, 0).edit().putBoolean(PREF_SHOWN_VARIABLES_SHOWCASE, true).commit();
    }

    public boolean isTextNonsenseShowcaseShown() {
        return getSharedPreferences(PREFS_NAME, 0).getBoolean(PREF_SHOWN_TEXT_NONSENSE_SHOWCASE, false);
    }

    public void setTextNonsenseShowcaseShown() {
        getSharedPreferences(PREFS_NAME, 0).edit().putBoolean(PREF_SHOWN_TEXT_NONSENSE_SHOWCASE, true).commit();
    }

    public boolean isCameraNonsenseShowcaseShown() {
        return getSharedPreferences(PREFS_NAME, 0).getBoolean(PREF_SHOWN_CAMERA_NONSENSE_SHOWCASE, false);
    }

    public void setCameraNonsenseShowcaseShown() {
        getSharedPreferences(PREFS_NAME, 0).edit().putBoolean(PREF_SHOWN_CAMERA_NONSENSE_SHOWCASE, true).commit();
    }

    /**
     * Unlike the showcase flags, this one can be set back to false through its setter.
     */
    public boolean isLastAlgoResultSolutionViewed() {
        return getSharedPreferences(PREFS_NAME, 0).getBoolean(PREF_LAST_ALGO_RESULT_SOLUTION_VIEWED, false);
    }

    public void setLastAlgoResultSolutionViewed(boolean value) {
        getSharedPreferences(PREFS_NAME, 0).edit()
                .putBoolean(PREF_LAST_ALGO_RESULT_SOLUTION_VIEWED, value).commit();
    }

    /**
     * Same two-way flag as above, for the value input dialog.
     */
    public boolean isValueInputDialogViewed() {
        return getSharedPreferences(PREFS_NAME, 0).getBoolean(PREF_INPUT_VALUES_DIALOG_VIEWED, false);
    }

    public void setValueInputDialogViewed(boolean value) {
        getSharedPreferences(PREFS_NAME, 0).edit()
                .putBoolean(PREF_INPUT_VALUES_DIALOG_VIEWED, value).commit();
    }

    /**
     * Writes 0 to both the field and preferences, so getNumberOfSolutions skips the reload and
     * leftFreeOwnAttempts returns the full MAX_OWN_TRIAL_ATTEMPTS.
     */
    void resetNumberOfSolutions() {
        mNumberOfSolutions = 0;
        getSharedPreferences(PREFS_NAME, 0).edit()
                .putInt(PREF_NUMBER_OF_SOLUTIONS, mNumberOfSolutions).commit();
    }

    /**
     * Solutions counter; besides incrementing, it can also be zeroed by resetNumberOfSolutions.
     */
    public int getNumberOfSolutions() {
        if (mNumberOfSolutions < 0) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
            mNumberOfSolutions = prefs.getInt(PREF_NUMBER_OF_SOLUTIONS, -1);
            if (mNumberOfSolutions < 0) {
                mNumberOfSolutions = 0;
                prefs.edit().putInt(PREF_NUMBER_OF_SOLUTIONS, mNumberOfSolutions).commit();
            }
        }
        return mNumberOfSolutions;
    }

    /**
     * Reads first so the increment starts from the persisted count.
     */
    public void incrementNumberOfSolutions() {
        getNumberOfSolutions();
        mNumberOfSolutions++;
        getSharedPreferences(PREFS_NAME,  0).edit()
                .putInt(PREF_NUMBER_OF_SOLUTIONS, mNumberOfSolutions).commit();
    }

    private String mDeviceModel;
    /**
     * Builds a four-line description on the first call and caches it; the string ends with a
     * newline.
     */
    public String getDeviceModel() {
        if (mDeviceModel == null || mDeviceModel.isEmpty()) {
            // The API-level line uses the name of the VERSION_CODES field at position SDK_INT in
            // the order reflection returns the fields.
            mDeviceModel = String.format("%1$s\n%2$s\n%3$s\n%4$s\n",
                    String.format("OS Version: %1$s (%2$s)", System.getProperty("os.version"),
                            android.os.Build.VERSION.INCREMENTAL),
                    String.format("OS API Level: %1$s %2$s(%3$s)",
                            android.os.Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName(),
                            android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.SDK_INT),
                    String.format("Device: %1$s %2$s",
                            android.os.Build.DEVICE, android.os.Build.DISPLAY),
                    String.format("Model: %1$s %2$s (%3$s)",
                            android.os.Build.MANUFACTURER,
                            android.os.Build.MODEL,
                            android.os.Build.PRODUCT));
        }
        return mDeviceModel;
    }

    /**
     * Reads a boolean resource, so the answer follows whichever resource qualifiers the device
     * matches.
     */
    public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Returns the primary locale of the current resource configuration.
     */
    public Locale getLocale() {
        return getResources().getConfiguration().locale;
    }

    private String mUserId;
    /**
     * Returns a per-install id. It checks the cached field, then preferences, and otherwise
     * generates a random UUID that is saved and registered as the analytics user id. The analytics
     * call happens only when a new id is generated, and it needs initFirebase to have run.
     */
    public String getUserId_2() {
        if (mUserId == null || mUserId.isEmpty()) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
            mUserId = prefs.getString(PREF_USER_ID, null);
            if (mUserId == null || mUserId.isEmpty()) {
                mUserId = UUID.randomUUID().toString();

                mFirebaseAnalytics.setUserId(mUserId);

                prefs.edit().putString(PREF_USER_ID, mUserId).commit();
            }
        }
        return mUserId;
    }

    /**
     * Maps two-letter locale language codes to the three-letter keys used for language selection.
     * Both "uz" and "ru" map to "rus", so the reverse map below has no "uz" entry.
     */
    private static final HashMap<String, String> localeLanguageToLang =
            new HashMap<String, String>() {{
                put("ru", "rus");
                put("be", "bel");
                put("kk", "kaz");
                put("uz", "rus");
                put("uk", "ukr");
                put("en", "eng");
                put("ro", "ron");
                put("es", "spa");
            }};
    /**
     * Reverse mapping from each three-letter key in langKeys to its two-letter locale code.
     */
    public static final HashMap<String, String> userLangToLocale =
            new HashMap<String, String>() {{
                put("rus", "ru");
                put("ukr", "uk");
                put("kaz", "kk");
                put("eng", "en");
                put("bel", "be");
                put("ron", "ro");
                put("spa", "es");
            }};
    /**
     * Example: locale "uk" gives "ukr"; a language missing from the map, such as "de", falls back
     * to "rus".
     */
    private String getLangAccordingLocale() {
        String locale = getResources().getConfiguration().locale.getLanguage();
        String lang = localeLanguageToLang.get(locale);
        return lang != null ? lang : "rus";
    }

    public static final String PREF_SELECTED_LANGS = "selected_langs";
    /**
     * Static and shared. An empty set means "not loaded yet", and getSelectedLangs then fills it
     * from preferences.
     */
    public static TreeSet<String> mSelectedLangs = new TreeSet<>();
    /**
     * Replaces the shared set and commits it synchronously.
     */
    private void setSelectedLangs(TreeSet<String> langs) {
        mSelectedLangs = langs;
        getSharedPreferences(PREFS_NAME, 0).edit()
                .putStringSet(PREF_SELECTED_LANGS, mSelectedLangs).commit();
    }
    /**
     * Loads the stored set once. If nothing is stored, it picks the locale language and saves
     * that, so the returned set is never empty.
     */
    public TreeSet<String> getSelectedLangs() {
        if (mSelectedLangs == null || mSelectedLangs.isEmpty()) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
            Set<String> langs = prefs.getStringSet(PREF_SELECTED_LANGS, null);
            if (langs == null || langs.isEmpty()) {
                setSelectedLangs(new TreeSet<>(Collections.singleton(getLangAccordingLocale())));
            } else {
                // Copying into a TreeSet gives sorted order, which getLang relies on when it takes
                // first().
                mSelectedLangs = new TreeSet<>(langs);
            }
        }
        return mSelectedLangs;
    }

    /**
     * The order must match R.array.language_dialog_items, because the dialog maps a clicked row
     * index straight to langKeys[idx].
     */
    public static final String[] langKeys = {
            "eng",
            "spa",
            "rus",
            "ukr",
            "kaz",
            "ron",
            "bel"
    };

    /**
     * Builds a multi-choice dialog over langKeys whose checkbox changes edit the shared
     * mSelectedLangs directly. The set is written to preferences only when the submit button is
     * pressed; dismissing the dialog keeps any in-memory edits but leaves them unsaved.
     */
    public AlertDialog createLanguageDialog(Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(context.getResources().getString(R.string.language_dialog_title));
        String[] langValues = context.getResources().getStringArray(R.array.language_dialog_items);

        if (getSelectedLangs().isEmpty()) {
            mSelectedLangs.add(getLangAccordingLocale());
        }

        boolean[] checkedItems = new boolean[langKeys.length];
        getSelectedLangs();
        // checkedItems[i] is true when langKeys[i] is selected. For example, the selection {eng,
        // rus} checks rows 0 and 2.
        for (int i = 0; i < langKeys.length; ++i) {
            checkedItems[i] = mSelectedLangs.contains(langKeys[i]);
        }

        dialogBuilder.setMultiChoiceItems(langValues, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int idx, boolean isChecked) {
                // The contains checks make repeated events for the same row harmless.
                String lang = langKeys[idx];
                if (isChecked && !mSelectedLangs.contains(lang))
                    mSelectedLangs.add(lang);
                else if (!isChecked && mSelectedLangs.contains(lang))
                    mSelectedLangs.remove(lang);
            }
        });

        dialogBuilder.setPositiveButton(R.string.language_dialog_submit_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Keeps the selection non-empty so getLang's first() always has an element.
                if (mSelectedLangs.isEmpty())
                    mSelectedLangs.add(getLangAccordingLocale());
                // Clearing mLang makes the next getLang call resolve again against the new
                // selection.
                mLang = null;
                BLog.event("mode", "action", "type", "lang_selected",
                        "values", Arrays.toString(mSelectedLangs.toArray()));
                getSharedPreferences(PREFS_NAME, 0).edit()
                        .putStringSet(PREF_SELECTED_LANGS, mSelectedLangs).commit();
            }
        });

        return dialogBuilder.create();
    }

    public static final String PREF_LANG = "selected_lang";
    private String mLang;
    /**
     * Returns a language that belongs to the selected set: the cached value if it is still
     * selected, else the stored one if selected, else the alphabetically first selected key.
     * Example: selection {eng, rus} with stored "spa" gives "eng".
     */
    public String getLang() {
        getSelectedLangs();
        if (mLang == null || !mSelectedLangs.contains(mLang)) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
            String lang = prefs.getString(PREF_LANG, null);
            if (lang == null || !mSelectedLangs.contains(lang))
                setLang(mSelectedLangs.first());
            else
                setLang(lang);
        }
        return mLang;
    }
    /**
     * Saves the language even if it is not selected; in that case getLang replaces it on its next
     * call.
     */
    public void setLang(String lang) {
        mLang = lang;
        getSharedPreferences(PREFS_NAME, 0).edit().putString(PREF_LANG, mLang).commit();
    }

    /**
     * Wraps the message so that web addresses become link spans; the OK button simply cancels the
     * dialog.
     */
    public AlertDialog createInstantMessageDialog(Context context, String message) {
        SpannableString string = new SpannableString(message);
        Linkify.addLinks(string, Linkify.WEB_URLS);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.instant_dialog_title));
        builder.setMessage(string);

        builder.setPositiveButton(context.getResources().getString(R.string.instant_dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        return builder.create();
    }

    /**
     * Free attempts remaining. The result goes negative once solutions exceed the limit: a limit
     * of 3 with 5 solutions gives -2.
     */
    public int leftFreeOwnAttempts() {
        return MAX_OWN_TRIAL_ATTEMPTS - getNumberOfSolutions();
    }

    /**
     * Reads the recently used formulas, oldest first. Each array element is itself a JSON string,
     * matching what addFormulaToCache writes. A missing key or an unreadable array yields an empty
     * list, and a formula that fails to parse ends the loop while keeping the ones before it.
     */
    ArrayList<Formula> getCachedFormulas() {
        SharedPreferences prefs = getSharedPreferences(FORMULAS_PREFS_NAME, 0);
        if (!prefs.contains(FORMULAS_PREFS_JSON)) {
            return new ArrayList<>();
        }

        ArrayList<Formula> formulas = new ArrayList<>();
        try {
            JSONArray formulasJSON = new JSONArray(prefs.getString(FORMULAS_PREFS_JSON, null));
            for (int i = 0; i < formulasJSON.length(); ++i) {
                try {
                    formulas.add(new Formula(new JSONObject(formulasJSON.getString(i))));
                } catch (JSONException ex) {
                    BLog.warning(String.format("Error while parsing formula from JSON. Old version? Formula JSON: %s", formulasJSON.getString(i)));
                    break;
                }
            }
        } catch (JSONException e) {
            BLog.exception(e);
            return new ArrayList<>();
        }
        return formulas;
    }

    /**
     * Adds or moves the formula to the newest end, matching entries by fid. Example: with 20
     * cached and a new fid, the list grows to 21 and the oldest entry at index 0 is dropped. With
     * an existing fid, the old entry is removed first, so the size stays at 20.
     */
    void addFormulaToCache(Formula formula) {
        SharedPreferences prefs = getSharedPreferences(FORMULAS_PREFS_NAME, 0);
        ArrayList<Formula> formulas = getCachedFormulas();
        boolean found = false;
        int idx = -1;
        for (int i = 0; i < formulas.size(); ++i) {
            if (formulas.get(i).fid.equals(formula.fid)) {
                found = true;
                idx = i;
                break;
            }
        }
        if (found) {
            formulas.remove(idx);
        }

        formulas.add(formula);

        // One removal suffices as long as the stored list was within the cap before the add.
        if (MAX_FORMULAS_IN_CACHE < formulas.size()) {
            formulas.remove(0);
        }

        ArrayList<String> json = new ArrayList<>();
        for (Formula f : formulas) {
            try {
                // Formulas that fail to serialize are logged and left out of the saved list.
                json.add(f.toJSON().toString());
            } catch (JSONException e) {
                BLog.exception(e);
            }
        }
        // Stores the list of per-formula JSON strings as one JSON array string, replacing the
        // previous cache.
        prefs.edit().putString(FORMULAS_PREFS_JSON, new JSONArray(json).toString()).commit();
    }

    /**
     * Unwraps ContextWrapper layers through getBaseContext until it finds an AppCompatActivity.
     */
    static AppCompatActivity getActivity(Context context)
    {
        while (context instanceof ContextWrapper)
        {
            if (context instanceof AppCompatActivity)
                return (AppCompatActivity)context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (AppCompatActivity)context;
    }

    /**
     * Restores the last stored reply on first access. An empty stored reply is logged but still
     * passed to AlgoResult.
     */
    public AlgoResult getCurrentAlgoResult() {
        if (mCurrentAlgoResult == null) {
            String reply = getSharedPreferences(PREFS_NAME, 0).getString(LAST_REPLY, "");
            if (reply.isEmpty()) {
                BLog.warning("empty reply in shared preferences");
            }
            mCurrentAlgoResult = new AlgoResult(reply);
        }
        return mCurrentAlgoResult;
    }

    /**
     * Sets only the in-memory result; storeLastReply is the separate step that persists the reply
     * string.
     */
    public void setCurrentAlgoResult(AlgoResult result) {
        mCurrentAlgoResult = result;
    }

    /**
     * Parses the stored solution on first access. When parsing fails, including for an empty
     * stored string, the field stays null, null is returned, and the next call tries again.
     */
    public Solution getCurrentSolution() {
        if (mCurrentSolution == null) {
            String solution = getSharedPreferences(PREFS_NAME, 0).getString(LAST_SOLUTION, "");
            if (solution.isEmpty()) {
                BLog.warning("empty solution in shared preferences");
            }
            try {
                mCurrentSolution = new Solution(new JSONObject(solution));
            } catch (JSONException e) {
                BLog.exception(e);
            }
        }
        return mCurrentSolution;
    }

    /**
     * Restores pinned formulas from a string set once. After the first call the field is non-null,
     * so a missing set gives an empty list that is never reloaded. The set does not keep the
     * original order, and entries that fail to parse are skipped.
     */
    public ArrayList<Formula> getLastPinnedFormulas() {
        if (mLastPinnedFormulas == null) {
            Set<String> jsons = getSharedPreferences(PREFS_NAME, 0).getStringSet(LAST_PINNED_FORMULAS, null);
            mLastPinnedFormulas = new ArrayList<>();
            if (jsons == null) {
                BLog.warning("Empty last pinned formulas");
                return mLastPinnedFormulas;
            }
            for (String json : jsons) {
                try {
                    mLastPinnedFormulas.add(new Formula(new JSONObject(json)));
                } catch (JSONException e) {
                    BLog.exception(e);
                }
            }
        }
        return mLastPinnedFormulas;
    }

    /**
     * Updates only the in-memory solution; storeLastSolution persists the JSON string separately.
     */
    public void setCurrentSolution(Solution solution) {
        mCurrentSolution = solution;
    }

    /**
     * apply writes asynchronously, unlike the counters' commit, and the in-memory AlgoResult is
     * left unchanged.
     */
    public void storeLastReply(String result) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        prefs.edit().putString(LAST_REPLY, result).apply();
    }

    public void storeLastSolution(String solution) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        prefs.edit().putString(LAST_SOLUTION, solution).apply();
    }

    /**
     * Keeps the caller's list as the in-memory cache and persists each formula's JSON. Identical
     * JSON strings collapse into a single set entry.
     */
    public void storeLastPinnedFormulas(ArrayList<Formula> formulas) {
        mLastPinnedFormulas = formulas;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        Set<String> jsons = new HashSet<>();
        for (Formula f : formulas) {
            try {
                jsons.add(f.toJSON().toString());
            } catch (JSONException e) {
                BLog.exception(e);
            }
        }
        prefs.edit().putStringSet(LAST_PINNED_FORMULAS, jsons).apply();
    }

    /**
     * Once-set flag that defaults to false; nothing in this class resets it.
     */
    public boolean getReviewDialogShowed() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        return prefs.getBoolean(REVIEW_DIALOG_SHOWED, false);
    }

    public void setReviewDialogShowed() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        prefs.edit().putBoolean(REVIEW_DIALOG_SHOWED, true).apply();
    }
}

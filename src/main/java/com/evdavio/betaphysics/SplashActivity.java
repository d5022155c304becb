/*
 * Launch screen that starts the mobile ads SDK and compares the stored code version with the
 * current one to decide first-run behaviour. It then stores the current version and either shows
 * IntroActivity for a result or goes straight to TextInputActivity. Both paths pass
 * TextInputActivity the language and help dialog flags computed beforehand, and the splash
 * finishes itself.
 */
package com.evdavio.betaphysics;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class SplashActivity extends BetaphysicsActivity {

    private static final int REQUEST_SHOW_INTRO = 1001;
    private boolean mShowLangDialog = false;
    private boolean mShowHelpDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        SharedPreferences preferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        int code_version = BetaphysicsApplication.get().getCodeVersion();
        // -1 marks a first run because no version has been saved yet.
        int saved_code_version = preferences.getInt("saved_code_version", -1);
        // Example: a saved version of 30 shows the language dialog because 30 < 36, but not the
        // help dialog, because 30 is not below 28.
        mShowLangDialog = (saved_code_version == -1) || (saved_code_version<36);
        mShowHelpDialog = (saved_code_version <28);
        // Any saved version below 63, including -1 on a first run, resets the solution count.
        if (saved_code_version<63) {
            BetaphysicsApplication.get().resetNumberOfSolutions();
        }
        boolean showIntro = (saved_code_version == -1) || (saved_code_version<26);
        // commit() writes synchronously, so the new version is stored before either activity
        // starts, and the next launch skips these version-based steps.
        preferences.edit().putInt("saved_code_version", code_version).commit();
        if (showIntro) {
            startActivityForResult(new Intent(this, IntroActivity.class), REQUEST_SHOW_INTRO);
        } else {
            Intent intent = new Intent(this, TextInputActivity.class);
            intent.putExtra("show_lang_dialog", mShowLangDialog);
            intent.putExtra("show_help_dialog", mShowHelpDialog);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The intro's result code is ignored. The flags kept in fields by onPostCreate are
        // forwarded as they are.
        if (requestCode == REQUEST_SHOW_INTRO) {
            Intent intent = new Intent(this, TextInputActivity.class);
            intent.putExtra("show_lang_dialog", mShowLangDialog);
            intent.putExtra("show_help_dialog", mShowHelpDialog);
            startActivity(intent);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}

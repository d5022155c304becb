/*
 * About screen: it has the same toolbar and up-arrow handling as the help screen, plus one line
 * filled from the application object's version name and version code.
 */
package com.evdavio.betaphysics;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/**
 * Shows the app name and its version.
 */
public class InfoActivity extends BetaphysicsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorToolbarText));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.info_activity_title));
        }

        BetaphysicsApplication app = BetaphysicsApplication.get();
        TextView version = findViewById(R.id.info_version);
        // The info_version string is a format that takes the name first and then the code; the
        // drawer test reads the result as "Version <name> (<code>)".
        version.setText(getString(R.string.info_version, app.getVersionName(), app.getCodeVersion()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Returning true marks the up press as handled, so the base class does not also act on
            // it.
            BLog.event("mode", "action", "type", "menu", "select", "home", "from", getClass().getSimpleName());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

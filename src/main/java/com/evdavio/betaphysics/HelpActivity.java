/*
 * Help screen: it shows the help layout under a toolbar, and the toolbar's up arrow logs a menu
 * event and closes the screen, while any other menu item goes to the base class.
 */
package com.evdavio.betaphysics;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

/**
 * Shows how to use the app.
 */
public class HelpActivity extends BetaphysicsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorToolbarText));
        setSupportActionBar(toolbar);
        // The action bar is used only if the toolbar actually took that role, so the up arrow and
        // the title are set inside this check.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.help_activity_title));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this screen rather than opening a parent, so the user lands back on
            // whichever screen started it; the event records this class's simple name.
            BLog.event("mode", "action", "type", "menu", "select", "home", "from", getClass().getSimpleName());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

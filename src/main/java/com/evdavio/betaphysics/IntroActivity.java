package com.evdavio.betaphysics;

import android.os.Bundle;
import android.view.View;

/**
 * Introduces the app. Its button closes it, so that a caller waiting for its result goes on.
 */
public class IntroActivity extends BetaphysicsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        findViewById(R.id.intro_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}

package com.evdavio.betaphysics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TextInputTest {
    private TextInputActivity mActivity;

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.startServer();
    }

    @Before
    public void setUp() {
        TestSupport.resetStatics();
        mActivity = Robolectric.buildActivity(TextInputActivity.class).setup().get();
    }

    /** Types the text and lets the 2 s idle timer send it, then waits for the reply. */
    private void typeAndWait(String text) throws Exception {
        EditText editText = mActivity.findViewById(R.id.taskText);
        editText.setText(text);
        TextView status = mActivity.findViewById(R.id.statusbar);
        String processing = mActivity.getString(R.string.text_status_processing);
        TestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return status.getText().toString().equals(processing);
        });
        TestSupport.waitFor(() -> status.getText().length() == 0);
        TestSupport.render(mActivity.getWindow().getDecorView());
    }

    @Test
    public void problemWithValuesShowsFormulasAndFastSolution() throws Exception {
        typeAndWait("A car of mass m = 1200 kg accelerates at a = 2 m/s^2. Find the force F.");
        WidgetFormulas formulas = mActivity.findViewById(R.id.formula_widget);
        assertEquals(View.VISIBLE, formulas.getVisibility());
        assertTrue(formulas.mMathView.getText(), formulas.mMathView.getText().contains("F=ma"));
        WidgetFastSolution fast = mActivity.findViewById(R.id.fast_solution_widget);
        assertEquals(View.VISIBLE, fast.getVisibility());
    }
}

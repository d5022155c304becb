package com.evdavio.betaphysics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: the solver stand-in, waiting for replies, and the renderer's part. */
final class TestSupport {
    /** The stand-in's port, from the server setting that the build passes on. */
    static final int PORT = java.net.URI.create(System.getProperty("betaphysics.server", "http://127.0.0.1:8765")).getPort();
    static final File LOG_FILE = new File("target/stand-in-log.jsonl");

    private TestSupport() {
    }

    /** Clears the static state that one test's application would hand on to the next. */
    static void resetStatics() {
        BetaphysicsApplication.mSelectedLangs = new TreeSet<>();
        BetaphysicsApplication.mServerParams = null;
        ShadowLooper.idleMainLooper();
    }

    /** Starts the solver stand-in (stubs/server) unless it already listens. */
    static synchronized void startServer() throws Exception {
        if (listening()) {
            return;
        }
        final Process server = new ProcessBuilder("python3", "stubs/server/server.py",
                "--port", String.valueOf(PORT), "--log-file", LOG_FILE.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/stand-in.out")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long deadline = System.currentTimeMillis() + 15_000;
        while (!listening()) {
            if (System.currentTimeMillis() > deadline || !server.isAlive()) {
                throw new IllegalStateException("solver stand-in did not start");
            }
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds, as replies arrive from background threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The F=ma problem: the stand-in answers newton_02 first (pinned by its fast solution), 10 formulas in all. */
    static final String FORCE_PROBLEM = "A car of mass m = 1200 kg accelerates at a = 2 m/s^2. Find the force F.";

    /** Types the text and runs the send timer, a second a tick, until the reply shows that widget. */
    static void typeAndWait(Activity activity, String text, int widgetId) throws Exception {
        ((EditText) activity.findViewById(R.id.taskText)).setText(text);
        View widget = activity.findViewById(widgetId);
        waitFor(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            render(activity.getWindow().getDecorView());
            return widget.getVisibility() == View.VISIBLE;
        });
    }

    /** Types the problem into a new text screen and waits for the formulas of the reply. */
    static TextInputActivity typeProblem(String text) throws Exception {
        TextInputActivity activity = Robolectric.buildActivity(TextInputActivity.class).setup().get();
        typeAndWait(activity, text, R.id.formula_widget);
        return activity;
    }

    /** Opens the results screen from the formulas widget of the F=ma problem's reply. */
    static ResultsActivity openResults() throws Exception {
        TextInputActivity text = typeProblem(FORCE_PROBLEM);
        text.findViewById(R.id.formula_widget).performClick();
        return next(text, ResultsActivity.class);
    }

    /** Starts the activity that the given one started last, as the app hands it on, and plays its renderer. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        render(activity.getWindow().getDecorView());
        return activity;
    }

    /** Takes the purchase dialog's own-free choice. */
    static void ownFree() {
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
    }

    /** A view of the row at this adapter position of the activity's list. */
    static <V extends View> V row(Activity activity, int position, int id) {
        RecyclerView list = activity.findViewById(R.id.listView);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** The text of a view of the row at this adapter position of the activity's list. */
    static String rowText(Activity activity, int position, int id) {
        View view = row(activity, position, id);
        return view instanceof FormulasView ? ((FormulasView) view).getText() : ((TextView) view).getText().toString();
    }

    /** Clicks a view of the row at this adapter position of the activity's list. */
    static void clickRow(Activity activity, int position, int id) {
        click(row(activity, position, id));
    }

    /** Clicks the view and lets what the click starts (moves, animations) run. */
    static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** True when a visible text view of the activity shows exactly this text. */
    static boolean showsText(android.app.Activity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && ((TextView) view).getText().toString().equals(text)) {
                return true;
            }
        }
        return false;
    }

    /** The title that an AlertDialog shows. */
    static String title(android.app.Dialog dialog) {
        return ((android.widget.TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Plays the renderer: every formula view with text reports that it has rendered. */
    static void render(View view) {
        if (view instanceof FormulasView && !((FormulasView) view).getText().isEmpty()) {
            FormulasView formulas = (FormulasView) view;
            if (formulas.onRenderedListener != null) {
                formulas.onRenderedListener.run();
            }
            WebChromeClient client = shadowOf(formulas).getWebChromeClient();
            if (client != null) {
                client.onProgressChanged(formulas, 100);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                render(group.getChildAt(i));
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The tutorial step that the activity shows last. */
    static ShowcaseView tutorial(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i) instanceof ShowcaseView && ((ShowcaseView) content.getChildAt(i)).isShowing()) {
                return (ShowcaseView) content.getChildAt(i);
            }
        }
        throw new AssertionError("no tutorial step shows");
    }

    /** Taps the button of the tutorial step shown, and lets the next step find its target. */
    static void nextTutorialStep(Activity activity) {
        click(tutorial(activity).findViewById(R.id.showcase_button));
    }

    /** The x in the window where a tutorial step spotlights this view. */
    static int centreX(View view) {
        return new ViewTarget(view).getPoint().x;
    }
}

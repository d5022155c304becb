package com.evdavio.betaphysics;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.TreeSet;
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

    /** True when a visible text view of the activity shows exactly this text. */
    static boolean showsText(android.app.Activity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && ((android.widget.TextView) view).getText().toString().equals(text)) {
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
}

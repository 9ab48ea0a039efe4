/*
 * Runs one activity from the command line under Robolectric. main passes the arguments to the host
 * test through a system property, and host reads them back to build the intent, brings the
 * activity through setup and prints what the screen shows: visible texts, any showing dialog and
 * any activity it started. It also writes a PNG of the decor view. The process exits with 0 only
 * when the JUnit run succeeded, after printing each failure's stack trace to stderr.
 */
package com.ixvidex.rider.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixvidex.rider.Host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;

/**
 * The start, not a test: runs one activity under Robolectric as the host would, brings it to
 * resumed, prints the texts its screen shows and writes a PNG of the screen.
 * Arguments: [Activity] [--user NAME] [--allow-location] [key=value ...]. The activity is a simple name in
 * com.ixvidex.rider.client or com.ixvidex.rider, or a full class name (default: the launcher,
 * SignInActivity); --user signs NAME in through the auth stand-in first; --allow-location grants
 * the location permission as the user would when the app asks; key=value pairs go in
 * as String extras, and key:Model={json} as a Serializable model of the app's models packages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // JUnitCore creates the test class itself and passes it no arguments, so they travel in a
        // system property. Because they are joined with spaces and later split on whitespace, a
        // value that contains spaces, such as pretty-printed JSON, comes apart into several
        // arguments.
        System.setProperty("start.args", String.join(" ", args));
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void host() throws Exception {
        Host.reset();
        // With no property, or an empty one, trim and split give a single empty string, which the
        // loop skips, so SignInActivity opens.
        String[] args = System.getProperty("start.args", "").trim().split("\\s+");
        String name = "SignInActivity";
        Intent intent = new Intent();
        for (int i = 0; i < args.length; i++) {
            if (args[i].isEmpty()) continue;
            if (args[i].equals("--allow-location")) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            } else if (args[i].equals("--user")) {
                // The index moves past the name so the loop does not take the name for the
                // activity; --user therefore needs a name after it.
                Host.signIn(args[++i], "1122334455", null);
            } else if (args[i].contains("=")) {
                // Only the first '=' splits, so a value may itself contain '=': "note=a=b" gives
                // key "note" and value "a=b".
                String key = args[i].substring(0, args[i].indexOf('='));
                String value = args[i].substring(args[i].indexOf('=') + 1);
                // A colon in the key names a model: "trip:PlaceModel={...}" puts extra "trip"
                // holding the JSON parsed by Gson into that class. The cast fails for a class that
                // is not Serializable.
                if (key.contains(":")) {
                    String model = key.substring(key.indexOf(':') + 1);
                    intent.putExtra(key.substring(0, key.indexOf(':')), (Serializable) new Gson().fromJson(value, modelClass(model)));
                } else {
                    intent.putExtra(key, value);
                }
            } else {
                // Any other argument is the activity name; when several are given, the last one
                // wins.
                name = args[i];
            }
        }
        Class<? extends Activity> type = activityClass(name);
        // The package is always com.ixvidex.rider.client, even for an activity class found in
        // com.ixvidex.rider.
        intent.setClassName("com.ixvidex.rider.client", type.getName());
        // setup runs create, start, postCreate, resume and visible. Idling the main looper
        // afterwards runs work that was posted during startup, so the printed texts include its
        // effects.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + type.getName() + (activity.isFinishing() ? " (finished)" : ""));
        printTexts(screen);
        // Only the most recent dialog is checked, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        // This reports an activity that was started during setup, for example a redirect away from
        // the requested screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) System.out.println("== started " + next.getComponent());

        // The path is relative to the working directory and named after the simple class name, so
        // a new run overwrites that activity's earlier screenshot.
        File png = new File("target/start/" + type.getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        // Each side is at least 1 because createBitmap throws on a zero width or height, which a
        // decor view can have before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) throws ClassNotFoundException {
        // The name is tried as given (a full class name), then in the client package, then in the
        // base package, and the first that loads wins. A simple name present in both packages
        // therefore resolves to the client class. The unchecked cast is not checked at runtime, so
        // a class that is not an Activity only fails later in buildActivity.
        for (String candidate : new String[]{name, "com.ixvidex.rider.client." + name, "com.ixvidex.rider." + name}) {
            try {
                return (Class<? extends Activity>) Class.forName(candidate);
            } catch (ClassNotFoundException ignored) {
            }
        }
        throw new ClassNotFoundException(name);
    }

    /**
     * The client models package is tried first; if the base package also lacks the class, its
     * ClassNotFoundException propagates to the caller.
     */
    private static Class<?> modelClass(String name) throws ClassNotFoundException {
        try {
            return Class.forName("com.ixvidex.rider.client.models." + name);
        } catch (ClassNotFoundException e) {
            return Class.forName("com.ixvidex.rider.models." + name);
        }
    }

    /**
     * Depth-first walk: a view that is INVISIBLE or GONE is skipped along with its whole subtree.
     * Each TextView with non-empty text prints on its own line, and that includes buttons and edit
     * fields, since they extend TextView.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}

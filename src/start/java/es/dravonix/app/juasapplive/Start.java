/*
 * Runs the app's launch flow without a device under Robolectric and follows it across up to four
 * screens. main runs the Run test through JUnitCore. launch starts StubServers and builds the
 * launcher activity, then keeps advancing the main looper until that activity starts another one
 * or finishes, or 10 seconds pass. For each screen it prints the visible texts and saves a PNG,
 * then builds the next activity from the intent that started it.
 */
package es.dravonix.app.juasapplive;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the stand-in servers and launches the launcher activity under Robolectric, doing
 * the host's part only: it lets time pass, starts each activity the app asks for, prints which
 * screen shows and what it says, and saves a screenshot of each under target/.
 */
public class Start {

    public static void main(String[] args) {
        // Run is taken with AppTestRunner because of its @RunWith annotation.
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The exit code is 0 only when the test passed, so a calling script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(AppTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {

        @Test
        public void launch() throws Exception {
            StubServers.start();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Class<? extends Activity> screen = SplashActivity.class;
            // The cap of four steps ends a chain of screens that keep starting one another.
            for (int step = 1; screen != null && step <= 4; step++) {
                Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
                Intent next = null;
                // Each pass sleeps 100 ms of real time so background work can progress, then runs
                // the queued main-looper tasks. At most 100 passes, or 10 seconds, are made, and a
                // screen that finishes without starting another stops the wait early.
                for (int waited = 0; next == null && waited < 10000 && !activity.isFinishing(); waited += 100) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idle();
                    next = shadowOf(activity).getNextStartedActivity();
                }
                show(step, activity);
                // An intent with no component cannot be mapped to a class, so the run ends at that
                // screen.
                if (next == null || next.getComponent() == null) {
                    break;
                }
                // The next screen is built with the exact intent it was started with, so it sees
                // the extras it was sent.
                intent = next;
                screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            }
        }

        private static void show(int step, Activity activity) throws Exception {
            View root = activity.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collect(root, texts);
            System.out.println("Screen " + step + ": " + activity.getClass().getSimpleName() + texts);
            // Drawn at the decor view's laid-out size; a width or height of 0 makes createBitmap
            // throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist or FileOutputStream throws; step 1 gives
            // target/start-1-SplashActivity.png.
            File file = new File("target", "start-" + step + "-" + activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + file.getPath());
        }

        private static void collect(View view, StringBuilder texts) {
            // A view that is not visible is skipped along with its whole subtree, so hidden text
            // is not printed.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.append("\n  | ").append(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                // Walks depth first, so texts print in the view tree's order.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collect(((ViewGroup) view).getChildAt(i), texts);
                }
            }
        }
    }
}

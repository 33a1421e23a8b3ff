/*
 * Starts each launcher activity the manifest declares, under Robolectric, and prints its title and
 * the visible, non-empty texts of its view tree. run turns on real service binding before anything
 * is built, then finds the launcher entries through the package manager. For each entry it sets
 * the activity up and lets runStartedServices hand queued intents to the IntentService they name.
 * Last, print walks the decor view. Nothing is asserted: output goes to standard out.
 */
package com.bribera.laguindia.populer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

/** The README's Run command: starts every launcher activity of the manifest under Robolectric and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RunApp {
    @Test
    public void run() throws Exception {
        // bindService creates the app's service and hands its binder over, as on a device
        System.setProperty("robolectric.bindRealServices", "true");
        // Setting the package limits resolution to the app's own launcher entries.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // An empty result only prints a note; the loop then runs zero times and the test still
        // passes.
        if (entries.isEmpty()) {
            System.out.println("No launcher activity is declared in the manifest yet.");
        }
        for (ResolveInfo entry : entries) {
            Class<? extends Activity> screen = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            // The explicit class name makes the intent resolve to this entry; setup drives the
            // activity through create, start, resume and visible before the instance is read.
            Activity activity = Robolectric.buildActivity(screen, new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name)).setup().get();
            // Runs before the printout, so it shows the screen after its started services have
            // handled their intents.
            runStartedServices();
            System.out.println("== " + screen.getSimpleName() + ": " + activity.getTitle());
            print(activity.getWindow().getDecorView(), "   ");
        }
    }

    /** Runs the intent services the screen started (its playlist manager), as the system would. */
    private static void runStartedServices() throws Exception {
        // At most 20 rounds, each idling the main looper 100 ms and taking one started intent; the
        // loop ends at the first round with none queued, so a screen that keeps starting services
        // cannot hang the run.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Only intents for IntentService subclasses are handled; any other service intent is
            // taken off the queue and ignored.
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                // onHandleIntent is protected, so it is called by reflection on a freshly created
                // instance, synchronously on this thread rather than on the service's worker
                // looper.
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().get(), intent);
            }
        }
    }

    private static void print(View view, String indent) {
        // Depth-first with one fixed indent at every depth; visibility is checked on the TextView
        // alone, so text inside a hidden parent group still prints.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

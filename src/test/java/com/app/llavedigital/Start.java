/*
 * A single Robolectric test: it starts LlaveServer, finds the launcher activity through the
 * package manager instead of naming it, runs it through setup and prints every visible text of its
 * window, stopping the server afterwards.
 */
package com.app.llavedigital;

import static com.app.llavedigital.TestSupport.app;

import android.app.Activity;
import android.content.Intent;

import com.app.llavedigital.stubs.LlaveServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): the server stand-in on loopback, then the launcher activity under
 * Robolectric against it, and what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        LlaveServer server = TestSupport.startServer();
        try {
            Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
            // Resolving the class from the launch intent's component keeps the test on whatever
            // activity the manifest declares as launcher.
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            System.out.println("== " + launcher.getSimpleName() + " ==");
            for (String text : TestSupport.visibleTexts(activity.getWindow().getDecorView())) {
                System.out.println(text);
            }
        } finally {
            // Runs even when the activity throws, so the server's port is released.
            server.stop();
        }
    }
}

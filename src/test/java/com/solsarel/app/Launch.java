/*
 * Runs one activity, named by the screen system property, under Robolectric with CleanerService
 * bound and the stub HTTP server set as the proxy. Each change in the activity's visible text is
 * printed. The main looper runs one task at a time until the activity finishes or 5000 steps pass.
 * If the activity started another one, that activity is built and its text printed once. texts
 * flattens the view tree into bracketed TextView strings.
 */
package com.solsarel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsarel.app.service.CleanerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ShadowDownloadService;
import stubs.StubServer;

/** The app's start, with Robolectric as the phone; the README says how to run it. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Binding to CleanerService then hands back this already created service's binder, so the
        // screen's bindService connects without a real service start.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CleanerService.class),
                Robolectric.setupService(CleanerService.class).onBind(null));
        // Clears downloads from any earlier run, since a download's id is its position in that
        // list.
        ShadowDownloadService.reset();
        StubServer.start();
        // The property must name a class in com.solsarel.app. If it is unset, the name ends in
        // null and Class.forName throws ClassNotFoundException.
        Activity activity = Robolectric.buildActivity(Class.forName("com.solsarel.app." + System.getProperty("screen"))
                .asSubclass(Activity.class)).create().start().resume().get();
        String shown = "";
        // The speed test's poll re-posts itself for ever, so the looper is stepped a task at a time.
        for (int step = 0; step < 5000 && !activity.isFinishing(); step++) {
            // The sleep lets the download thread and the stub server make progress between looper
            // tasks.
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).runOneTask();
            String now = texts(activity.getWindow().getDecorView());
            // Prints only when the text changes, so 5000 steps give a short log.
            if (!now.equals(shown)) {
                System.out.println(activity.getLocalClassName() + ": " + (shown = now));
            }
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            // The next activity gets the intent it was started with, and setup takes it through
            // create, start, resume and visible.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            System.out.println(activity.getLocalClassName() + ": " + texts(activity.getWindow().getDecorView()));
        }
        StubServer.stop();
    }

    private static String texts(View view) {
        String all = "";
        // A view that is invisible or gone hides its whole subtree, so nothing below it is read.
        if (view.getVisibility() != View.VISIBLE) {
            return all;
        } else if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "] ";
        }
        // Views that are neither TextView nor ViewGroup add nothing. A visible layout holding
        // TextViews A and B gives "[A] [B] ".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all += texts(((ViewGroup) view).getChildAt(i));
        }
        return all;
    }
}

/*
 * Tests SpeedUpActivity's clean, kill, then Done flow, and CleanerService's two jobs, under
 * Robolectric. AsyncTasks run inline, two other packages are installed, and bindService returns
 * the same service that the tests call directly. A Proxy listener records each callback's name
 * plus its second argument, so calls reads like "onCleanCompleted true".
 */
package com.solsarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsarel.app.service.CleanerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeedUpActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh service and an empty
     * calls list.
     */
    private final CleanerService service = Robolectric.setupService(CleanerService.class);
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        // doInBackground then runs inside execute on the calling thread, and its results are
        // posted to the main looper, so idle() delivers them.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        shadowOf(app.getPackageManager()).addPackage("com.other.one");
        shadowOf(app.getPackageManager()).addPackage("com.other.two");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CleanerService.class), service.onBind(null));
        service.setOnActionListener((CleanerService.OnActionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CleanerService.OnActionListener.class}, (proxy, method, args) -> {
                    // args[1] is the first argument after the Context, such as a package name or a
                    // boolean; every callback has a Context, so args is never null here.
                    calls.add(method.getName() + (args.length > 1 ? " " + args[1] : ""));
                    return null;
                }));
    }

    private static File file(File dir, String name, int size) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength sizes the file without writing data, so its length is exactly size bytes.
            out.setLength(size);
        }
        return file;
    }

    private String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void speedUpCleansCacheKillsAppsThenOpensDone() throws Exception {
        File cached = file(app.getCacheDir(), "a.tmp", 1234);
        SpeedUpActivity activity = Robolectric.setupActivity(SpeedUpActivity.class);
        // After idle, the clean and the kill have both reported, but the delayed start of
        // DoneActivity has not run yet.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Kill process background completed", text(activity, R.id.txtStatus));
        // a.tmp is the only cached file, so the cleaned figure equals its 1234 bytes.
        assertEquals("CLEANED " + Formatter.formatShortFileSize(app, 1234), text(activity, R.id.txtCleaned));
        assertFalse(cached.exists());
        // Robolectric's ActivityManager shadow keeps the last package killed, which must be one of
        // the two added ones.
        assertTrue(shadowOf(app.getSystemService(ActivityManager.class)).getBackgroundPackage().startsWith("com.other."));

        // Ten seconds of looper time covers the delay before DoneActivity is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DoneActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        DoneActivity done = Robolectric.buildActivity(DoneActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.done_message),
                ((TextView) ((ViewGroup) done.findViewById(android.R.id.content)).getChildAt(0)).getText());
    }

    @Test
    public void leavingDuringTheWaitOpensNoDone() {
        // Destroyed before the delay ends, the activity must start nothing.
        SpeedUpActivity activity = Robolectric.buildActivity(SpeedUpActivity.class).setup().destroy().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void killReportsEveryOtherAppButNeverThisOne() {
        service.killAllProcesses();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onKillStarted", calls.get(0));
        assertTrue(calls.containsAll(List.of("onKillProgress com.other.one", "onKillProgress com.other.two")));
        // This app's own package is never killed or reported.
        assertFalse(calls.contains("onKillProgress " + app.getPackageName()));
        assertEquals("onKillCompleted true", calls.get(calls.size() - 1));
    }

    @Test
    public void cleanCountsWhatEachRunDeletesInBothCacheDirs() throws Exception {
        // One file in a subfolder and one in the external cache, so 100 + 50 = 150 is expected.
        File nested = file(new File(app.getCacheDir(), "sub"), "b.tmp", 100);
        File external = file(app.getExternalCacheDir(), "c.tmp", 50);
        service.cleanCache();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onCleanStarted", "onCleanCompleted true"), calls);
        assertEquals(150, service.getCacheSize());
        assertFalse(nested.exists() || external.exists());

        // Both dirs are now empty, so this run resets the total and ends at 0 rather than keeping
        // 150.
        service.cleanCache();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.getCacheSize());
    }
}

/*
 * Tests TestActivity's speed test against the stub server. It covers the download of a small test
 * file, the speed and rating shown afterwards, the buttons, the IP lookup and the poll that the
 * activity keeps on the main looper. Each test starts a fresh server serving 1000 bytes and clears
 * stub downloads, and AsyncTasks run inline. runTest stores a speed floor under "speed" in default
 * SharedPreferences, opens the screen and steps the looper one task at a time until btnDone shows.
 */
package com.solsarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;

import stubs.ShadowDownloadService;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    private TestActivity activity;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        ShadowDownloadService.reset();
        // 1000 bytes is less than one 65536-byte block, so the server sends the whole file in one
        // write.
        StubServer.fileSize = 1000;
        StubServer.start();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the screen and steps the looper, whose poll never ends, until Done shows. */
    private void runTest(long speedFloor) throws Exception {
        // The floor must be stored before create, since the activity is built right after.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("speed", speedFloor).commit();
        activity = Robolectric.buildActivity(TestActivity.class).create().start().resume().get();
        waitForDone();
    }

    private void waitForDone() throws Exception {
        // 100 ms for 1000 bytes keeps the measured figure, 1000 * 3 / ms, under 30.
        Thread.sleep(100);
        // Caps the wait at 5000 steps, so a test whose Done never shows still ends and fails on
        // its asserts.
        for (int step = 0; step < 5000 && activity.findViewById(R.id.btnDone).getVisibility() != View.VISIBLE; step++) {
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** The main looper's messages, where the poll shows as TestActivity's. */
    private static String queue() {
        StringBuilder messages = new StringBuilder();
        // dump writes one line for each pending message, naming its handler or callback, so the
        // text shows how many polls are queued.
        Looper.getMainLooper().dump(messages::append, "");
        return messages.toString();
    }

    @Test
    public void speedTestShowsSpeedRatingAndButtonsAndDeletesTheFile() throws Exception {
        runTest(0);
        assertTrue(text(R.id.txtResult).endsWith("/sec"));
        assertEquals(activity.getString(R.string.speed_network) + "POOR", text(R.id.txtStatus));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnTestAgain).getVisibility());
        // The test file downloaded into Downloads must be gone when the test ends.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "test").exists());
        InetAddress caller = InetAddress.getLoopbackAddress();
        // The stub's lookup echoes the caller, a loopback address, so the IP and ISP fields must
        // match that address and its host name.
        assertEquals(caller.getHostAddress(), text(R.id.txtIP));
        assertEquals(caller.getCanonicalHostName(), text(R.id.txtISP));
    }

    @Test
    public void storedSpeedIsAFloorForTheShownSpeedAndRating() throws Exception {
        runTest(2000);
        // The expected text uses the same Formatter call, so its units and rounding match what the
        // activity shows.
        assertEquals(Formatter.formatShortFileSize(activity, 2050 * 1000) + "/sec", text(R.id.txtResult));
        assertEquals(activity.getString(R.string.speed_network) + "GOOD", text(R.id.txtStatus));
    }

    @Test
    @Config(instrumentedPackages = "com.solsarel.app")
    public void aPollInTheStartMillisecondDoesNotCrash() {
        activity = Robolectric.buildActivity(TestActivity.class).create().start().resume().get();
        for (int step = 0; step < 9; step++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void ipAndIspStayWhenTheLookupFails() throws Exception {
        // With the server stopped and the proxy still pointing at it, the lookup fails.
        StubServer.stop();
        activity = Robolectric.buildActivity(TestActivity.class).create().start().resume().get();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("", text(R.id.txtIP));
        assertEquals("", text(R.id.txtISP));
    }

    @Test
    public void testAgainRunsASecondTestAndDoneFinishes() throws Exception {
        runTest(0);
        activity.findViewById(R.id.btnTestAgain).performClick();
        String queued = queue();
        // Only one queued message may name TestActivity, so Test Again must leave a single poll
        // rather than add a second.
        assertEquals(queued.indexOf("TestActivity"), queued.lastIndexOf("TestActivity"));
        assertEquals("", text(R.id.txtStatus));
        assertEquals(View.GONE, activity.findViewById(R.id.btnTestAgain).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnDone).getVisibility());
        waitForDone();
        assertEquals(activity.getString(R.string.speed_network) + "POOR", text(R.id.txtStatus));

        activity.findViewById(R.id.btnDone).performClick();
        assertTrue(activity.isFinishing());
        // finish only marks the activity under Robolectric, so onDestroy is called here before
        // checking that no poll is left queued.
        activity.onDestroy();
        assertFalse(queue().contains("TestActivity"));
    }
}

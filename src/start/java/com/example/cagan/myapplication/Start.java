/*
 * Drives the whole app under Robolectric from the command line and prints what it does. run starts
 * an OSC listener on port 7001 before the app opens, so the first sends are caught. It then
 * reaches MainActivity through openTracking, as a user would, and injects one touch and the OSC
 * tick. Finally playFrames restarts the camera stub on a folder, and awaitFrames polls the log for
 * its end. MainActivityTest reuses the static helpers, so a change to them changes every test.
 */
package com.example.cagan.myapplication;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.illposed.osc.OSCPortIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.JavaCameraView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the app with Robolectric as the host and prints its log and what reaches OSC port 7001 here:
 * mvn test -Dtest=Start -Dip=127.0.0.1 -Dpoint=313,235 -Dosc=true -Dframes=/tmp/frames
 * It types ip into the settings screen and presses Start, opens the tracking screen with the
 * intent that Start sent, holds one finger at point (overlay pixels), ticks OSC when osc is true,
 * then restarts the camera to play the frames folder.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // Routes every Log call, including the camera stub's and the Pd stub's prints, to the
        // console, so a run shows what the app did.
        ShadowLog.stream = System.out;
        // Binding fails if port 7001 is already taken, for example by a MainActivityTest running
        // at the same time.
        OSCPortIn receiver = new OSCPortIn(7001);
        for (String address : new String[]{"/OF", "/patchNo", "/sampleNo"}) {
            // address is captured on each pass of the loop, so each printed line names the address
            // its arguments came from.
            receiver.addListener(address, (time, message) -> System.out.println("OSC " + address + " " + message.getArguments()));
        }
        receiver.startListening();
        ActivityController<MainActivity> tracking = openTracking(System.getProperty("ip", "127.0.0.1"));
        MainActivity activity = tracking.get();
        // point must be "x,y"; without a comma, point[1] throws ArrayIndexOutOfBoundsException.
        String[] point = System.getProperty("point", "313,235").split(",");
        long now = SystemClock.uptimeMillis();
        // Only a DOWN is sent and never an UP, so the finger stays held for every frame played.
        activity.findViewById(R.id.clickView).dispatchTouchEvent(MotionEvent.obtain(now, now,
                MotionEvent.ACTION_DOWN, Float.parseFloat(point[0]), Float.parseFloat(point[1]), 0));
        // Boolean.getBoolean is true only when the system property osc reads "true", in any case;
        // absent means unticked.
        if (Boolean.getBoolean("osc")) activity.findViewById(R.id.oscBox).performClick();

        // With the default empty folder, listFiles gives null, the camera stub plays nothing and
        // logs "no more frames" at once.
        playFrames(tracking, System.getProperty("frames", ""));
        // Runs what the camera thread posted to the main looper before the activity is torn down.
        shadowOf(Looper.getMainLooper()).idle();
        tracking.pause().stop().destroy();
        receiver.stopListening();
        receiver.close();
    }

    /** Types address into the settings screen, presses Start and opens the tracking screen with the intent it sent. */
    static ActivityController<MainActivity> openTracking(String address) {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ((EditText) settings.findViewById(R.id.editTextIPSetting)).setText(address);
        settings.findViewById(R.id.startButton).performClick();
        // getNextStartedActivity returns the intent Start recorded, so MainActivity receives the
        // same OSC_IP extra; setup runs create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
    }

    /** Restarts the camera on the frames folder and waits until it has played all of them. */
    static void playFrames(ActivityController<MainActivity> tracking, String folder) throws InterruptedException {
        // The pause disconnects the camera, so the resume reconnects it, and connectCamera reads
        // the new folder property only at that point.
        tracking.pause();
        // Cleared first, so a "no more frames" from an earlier play cannot end the wait at once.
        ShadowLog.clear();
        System.setProperty(JavaCameraView.FRAMES_PROPERTY, folder);
        tracking.resume();
        awaitFrames();
    }

    /** Waits until the camera logs that it has played its last frame. */
    static void awaitFrames() throws InterruptedException {
        // Polls every 50 ms for at most 400 tries, about 20 s, before the assertion below fails.
        for (int i = 0; i < 400 && !logged("JavaCameraView", "no more frames"); i++) {
            Thread.sleep(50);
        }
        assertTrue("the camera played its frames", logged("JavaCameraView", "no more frames"));
    }

    /**
     * True if any entry logged under tag has exactly message as its text; a partial match does not
     * count.
     */
    static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
    }
}

package com.example.cagan.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
        ShadowLog.stream = System.out;
        OSCPortIn receiver = new OSCPortIn(7001);
        for (String address : new String[]{"/OF", "/patchNo", "/sampleNo"}) {
            receiver.addListener(address, (time, message) -> System.out.println("OSC " + address + " " + message.getArguments()));
        }
        receiver.startListening();
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ((EditText) settings.findViewById(R.id.editTextIPSetting)).setText(System.getProperty("ip", "127.0.0.1"));
        settings.findViewById(R.id.startButton).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();

        ActivityController<MainActivity> tracking = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = tracking.get();
        String[] point = System.getProperty("point", "313,235").split(",");
        long now = SystemClock.uptimeMillis();
        activity.findViewById(R.id.clickView).dispatchTouchEvent(MotionEvent.obtain(now, now,
                MotionEvent.ACTION_DOWN, Float.parseFloat(point[0]), Float.parseFloat(point[1]), 0));
        if (Boolean.getBoolean("osc")) activity.findViewById(R.id.oscBox).performClick();

        tracking.pause();
        ShadowLog.clear();
        System.setProperty(JavaCameraView.FRAMES_PROPERTY, System.getProperty("frames", ""));
        tracking.resume();
        while (ShadowLog.getLogsForTag("JavaCameraView").stream().noneMatch(l -> l.msg.equals("no more frames"))) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        tracking.pause().stop().destroy();
        receiver.stopListening();
        receiver.close();
    }
}

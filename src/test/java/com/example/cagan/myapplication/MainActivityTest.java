package com.example.cagan.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;

import com.illposed.osc.OSCPortIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.android.JavaCameraView;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.puredata.android.io.PdAudio;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<List<Object>> sent = Collections.synchronizedList(new ArrayList<>());
    private OSCPortIn receiver;
    private ActivityController<MainActivity> tracking;
    private MainActivity activity;

    @After
    public void closeReceiver() {
        System.clearProperty(JavaCameraView.FRAMES_PROPERTY);
        if (receiver != null) {
            receiver.stopListening();
            receiver.close();
        }
    }

    /** Opens the tracking screen as Start in the settings screen does, with an /OF receiver on port 7001. */
    private void open(String address) throws Exception {
        receiver = new OSCPortIn(7001);
        receiver.addListener("/OF", (time, message) -> sent.add(message.getArguments()));
        receiver.startListening();
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ((EditText) settings.findViewById(R.id.editTextIPSetting)).setText(address);
        settings.findViewById(R.id.startButton).performClick();
        tracking = Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        activity = tracking.get();
    }

    /** Pointer i is at xy[2i], xy[2i+1] of the overlay, which is 626x470. */
    private void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = xy[2 * i];
            points[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        activity.findViewById(R.id.clickView).dispatchTouchEvent(
                MotionEvent.obtain(now, now, action, count, ids, points, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A smooth 320x240 texture moved by dx, dy pixels. */
    private static byte[] texture(int dx, int dy) {
        byte[] pixels = new byte[320 * 240];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                double u = x - dx, v = y - dy;
                pixels[y * 320 + x] = (byte) (128 + 50 * Math.sin(0.3 * u) * Math.sin(0.25 * v) + 40 * Math.sin(0.17 * u + 0.11 * v));
            }
        }
        return pixels;
    }

    /** Restarts the camera on count frames that move shift pixels right each, and waits until all are sent. */
    private void play(int count, int shift) throws Exception {
        File frames = folder.newFolder();
        for (int t = 0; t < count; t++) {
            BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_BYTE_GRAY);
            image.getRaster().setDataElements(0, 0, 320, 240, texture(shift * t, 0));
            ImageIO.write(image, "png", new File(frames, "frame" + t + ".png"));
        }
        tracking.pause();
        System.setProperty(JavaCameraView.FRAMES_PROPERTY, frames.getPath());
        tracking.resume();
        awaitCamera();
    }

    private void awaitCamera() throws InterruptedException {
        for (int i = 0; i < 400 && ShadowLog.getLogsForTag("JavaCameraView").stream().noneMatch(l -> l.msg.equals("no more frames")); i++) {
            Thread.sleep(50);
        }
        ShadowLog.clear();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static float value(List<Object> message, int index) {
        return ((Number) message.get(index)).floatValue();
    }

    @Test
    public void opensFullScreenWithPatchAndAudio() throws Exception {
        open("127.0.0.1");

        assertFalse(activity.isFinishing());
        assertTrue(new File(activity.getFilesDir(), "opticalAndro.pd").isFile());
        assertTrue(PdAudio.isRunning());
    }

    @Test
    public void fingerSendsFlowOfEachFrameAfterTheFirstOverOsc() throws Exception {
        open("127.0.0.1");
        activity.findViewById(R.id.oscBox).performClick();
        touch(MotionEvent.ACTION_DOWN, 313, 235);

        play(4, 3);

        assertEquals(3, sent.size());
        List<Object> message = sent.get(2);
        assertEquals(16, message.size());
        assertEquals(0f, value(message, 0), 0);
        assertEquals(0.5f, value(message, 1), 0.01);
        assertEquals(0.5f, value(message, 2), 0.01);
        assertEquals(100 / 320f, value(message, 3), 1e-6);
        assertEquals(80 / 240f, value(message, 4), 1e-6);
        assertEquals(3, value(message, 5), 0.5);
        assertEquals(0, value(message, 6), 0.5);
    }
}

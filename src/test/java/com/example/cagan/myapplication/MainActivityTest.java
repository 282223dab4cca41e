/*
 * Checks MainActivity end to end under Robolectric. Start's helpers open it from the settings
 * screen, and the JavaCameraView stub feeds it PNG frames of a synthetic texture. An OSCPortIn on
 * port 7001 collects /OF argument lists in sent and the /patchNo and /sampleNo values in
 * settingsSent. The PdBase stub's prints in the log show what went to Pd instead. Each test opens
 * the screen, may tick OSC and touch, plays frames, then waits and idles the main looper before
 * asserting, and closeReceiver frees the port after every test.
 */
package com.example.cagan.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Spinner;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Filled on the receiver's thread, hence the synchronized list; each entry holds one /OF
     * message's arguments.
     */
    private final List<List<Object>> sent = Collections.synchronizedList(new ArrayList<>());
    /**
     * Entries read "address value", for example "/patchNo 1.0", because the float argument is
     * printed with its toString.
     */
    private final List<String> settingsSent = Collections.synchronizedList(new ArrayList<>());
    private OSCPortIn receiver;
    private ActivityController<MainActivity> tracking;
    private MainActivity activity;

    @After
    public void closeReceiver() {
        // Cleared so that a later test's camera does not look for this test's temporary folder,
        // which TemporaryFolder deletes.
        System.clearProperty(JavaCameraView.FRAMES_PROPERTY);
        // Null when a test never called open, as in the doFlow tests.
        if (receiver != null) {
            receiver.stopListening();
            receiver.close();
        }
    }

    /** Opens the tracking screen as Start in the settings screen does, with an /OF receiver on port 7001. */
    private void open(String address) throws Exception {
        receiver = new OSCPortIn(7001);
        receiver.addListener("/OF", (time, message) -> sent.add(message.getArguments()));
        for (String name : new String[]{"/patchNo", "/sampleNo"}) {
            // name is captured on each pass of the loop so that every entry says its address; only
            // the first argument is kept.
            receiver.addListener(name, (time, message) -> settingsSent.add(name + " " + message.getArguments().get(0)));
        }
        receiver.startListening();
        tracking = Start.openTracking(address);
        activity = tracking.get();
    }

    /** Ticks OSC and holds a finger at the centre of the overlay. */
    private void openWithOscAndFinger(String address) throws Exception {
        open(address);
        activity.findViewById(R.id.oscBox).performClick();
        // 313,235 is the centre of the 626x470 overlay, which the /OF message reports as 0.5, 0.5.
        touch(MotionEvent.ACTION_DOWN, 313, 235);
    }

    /** Pointer i is at xy[2i], xy[2i+1] of the overlay, which is 626x470. */
    private void touch(int action, float... xy) {
        // An odd number of coordinates drops the last one.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow their index, so lifting pointer index 1 removes the finger with
            // id 1.
            ids[i].id = i;
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = xy[2 * i];
            points[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // After the points come meta state 0, button state 0, x and y precision 1, device 0, edge
        // flags 0, source 0 and flags 0.
        activity.findViewById(R.id.clickView).dispatchTouchEvent(
                MotionEvent.obtain(now, now, action, count, ids, points, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A smooth 320x240 texture moved by dx, dy pixels. */
    private static byte[] texture(int dx, int dy) {
        // Row-major 320x240 bytes, the layout that both a TYPE_BYTE_GRAY raster and a CV_8UC1 Mat
        // take.
        byte[] pixels = new byte[320 * 240];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                // Sampling at x - dx moves the pattern dx pixels right and dy pixels down, so
                // frame t of play is frame 0 shifted by shift*t.
                double u = x - dx, v = y - dy;
                // The cast truncates values between 38 and 218 (128 ± 50 ± 40), so no pixel wraps
                // past 255 as an unsigned byte.
                pixels[y * 320 + x] = (byte) (128 + 50 * Math.sin(0.3 * u) * Math.sin(0.25 * v) + 40 * Math.sin(0.17 * u + 0.11 * v));
            }
        }
        return pixels;
    }

    /** Restarts the camera on count frames that move shift pixels right each, and waits until all are sent. */
    private void play(int count, int shift) throws Exception {
        // A new folder on every call, so frames from an earlier play are never mixed in.
        File frames = folder.newFolder();
        for (int t = 0; t < count; t++) {
            BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_BYTE_GRAY);
            image.getRaster().setDataElements(0, 0, 320, 240, texture(shift * t, 0));
            // The stub plays the files in name order, which matches t only up to ten frames; every
            // test here stays below that.
            ImageIO.write(image, "png", new File(frames, "frame" + t + ".png"));
        }
        Start.playFrames(tracking, frames.getPath());
        awaitSends();
    }

    /** Waits for what the played frames sent, and runs what they posted to the UI thread. */
    private void awaitSends() throws InterruptedException {
        // A fixed 300 ms for the UDP packets, since awaitFrames proves only that the camera
        // finished, not that the sends arrived.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls doFlow directly, with texture(0,0) as the previous frame, texture(dx,dy) as the
     * current one and centres as x,y pairs. The activity is only built, not created. The arguments
     * 100 and 80 match the default region size that /OF reports.
     */
    private static float[] flow(int dx, int dy, float... centres) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        Mat previous = new Mat(240, 320, CvType.CV_8UC1);
        previous.put(0, 0, texture(0, 0));
        Mat current = new Mat(240, 320, CvType.CV_8UC1);
        current.put(0, 0, texture(dx, dy));
        return activity.doFlow(current.getNativeObjAddr(), previous.getNativeObjAddr(), centres.length / 2, 11, centres, 100, 80, 0);
    }

    private static float value(List<Object> message, int index) {
        // Going through Number reads whichever numeric type the OSC argument was decoded to.
        return ((Number) message.get(index)).floatValue();
    }

    @Test
    public void opensFullScreenWithOverlayPatchAndAudio() throws Exception {
        open("127.0.0.1");

        assertFalse(activity.isFinishing());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The overlay is 4:3 on a 470-pixel height: 470*4/3 = 626 by integer division, the width
        // that touch() assumes.
        assertEquals(470 * 4 / 3, activity.findViewById(R.id.clickView).getWidth());
        // The patch must be in the files folder for PdBase.openPatch to read its receive names.
        assertTrue(new File(activity.getFilesDir(), "opticalAndro.pd").isFile());
        assertTrue(PdAudio.isRunning());
    }

    @Test
    public void fingerSendsFlowOfEachFrameAfterTheFirstOverOsc() throws Exception {
        openWithOscAndFinger("127.0.0.1");

        // Four frames give three flows, one per consecutive pair, each with a shift of 3 pixels to
        // the right.
        play(4, 3);

        assertEquals(3, sent.size());
        List<Object> message = sent.get(2);
        // Fields checked: 0 is the key, 1 and 2 the finger position over the overlay size, 3 and 4
        // the region over the frame size, 5 and 6 the flow in pixels; the other nine are not
        // checked.
        assertEquals(16, message.size());
        assertEquals(0f, value(message, 0), 0);
        assertEquals(0.5f, value(message, 1), 0.01);
        assertEquals(0.5f, value(message, 2), 0.01);
        // 100/320 = 0.3125 of the frame width and 80/240 ≈ 0.333 of its height.
        assertEquals(100 / 320f, value(message, 3), 1e-6);
        assertEquals(80 / 240f, value(message, 4), 1e-6);
        assertEquals(3, value(message, 5), 0.5);
        assertEquals(0, value(message, 6), 0.5);
    }

    @Test
    public void twoFingersGiveTwoKeysAndLiftingOneSendsZerosForAbsentKeys() throws Exception {
        open("127.0.0.1");
        activity.findViewById(R.id.oscBox).performClick();
        touch(MotionEvent.ACTION_DOWN, 150, 235);
        // ACTION_POINTER_DOWN with index 1 shifted into the pointer-index bits adds the second
        // finger; the event lists both pointers.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 150, 235, 450, 235);
        play(2, 3);
        // Two frames give one flow, sent once per finger with keys 0 and 1.
        assertEquals(2, sent.size());
        assertEquals(0f, value(sent.get(0), 0), 0);
        assertEquals(1f, value(sent.get(1), 0), 0);
        sent.clear();

        touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 150, 235, 450, 235);
        play(2, 3);

        // Six messages arrive: the first four are all zeros for keys 1 to 4 and the last is key
        // 0's flow; sent.get(4) is not checked.
        assertEquals(6, sent.size());
        for (int key = 1; key <= 4; key++) {
            List<Object> zeros = sent.get(key - 1);
            assertEquals(16, zeros.size());
            assertEquals(key, value(zeros, 0), 0);
            // For an absent key, all fifteen values after the key are 0.
            for (int i = 1; i < 16; i++) assertEquals(0f, value(zeros, i), 0);
        }
        assertEquals(0f, value(sent.get(5), 0), 0);
    }

    @Test
    public void fingerLiftedDuringAFrameLeavesThatFrameWhole() throws Exception {
        openWithOscAndFinger("127.0.0.1");
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 313, 235, 450, 235);
        play(2, 3);
        sent.clear();
        ShadowLog.clear();
        // The lift runs on its own thread because it may have to wait for the camera's frame,
        // which cannot finish while this thread holds the seek bar lock.
        Thread lift = new Thread(() -> touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 313, 235, 450, 235));

        // The camera thread stops halfway through its next frame to read this seek bar's progress, a synchronized getter.
        synchronized (activity.findViewById(R.id.seekBarHorizontal)) {
            // Switching cameras restarts the camera stub on the same folder, and its worker then
            // blocks on the lock held here.
            activity.findViewById(R.id.camButton).performClick();
            Thread.sleep(300);
            // Lifts while the frame is stalled; the second 300 ms gives the lift time to reach the
            // activity before the lock is released.
            lift.start();
            Thread.sleep(300);
        }
        lift.join();
        Start.awaitFrames();
        awaitSends();

        // The stalled frame's second message still has the lifted finger at x 450 of 626 ≈ 0.719,
        // so the lift did not split the frame.
        assertEquals(450 / 626f, value(sent.get(1), 1), 0.01);
    }

    @Test
    public void seekBarsSetTheRoiSize() throws Exception {
        openWithOscAndFinger("127.0.0.1");
        ((SeekBar) activity.findViewById(R.id.seekBarHorizontal)).setProgress(40);
        ((SeekBar) activity.findViewById(R.id.seekBarVertical)).setProgress(20);

        play(2, 3);

        // Progress values of 40 and 20 grow the 100x80 default region to 140x100, reported as
        // 140/320 and 100/240.
        assertEquals(140 / 320f, value(sent.get(0), 3), 1e-6);
        assertEquals(100 / 240f, value(sent.get(0), 4), 1e-6);
    }

    @Test
    public void cameraOneIsMirrored() throws Exception {
        openWithOscAndFinger("127.0.0.1");
        play(3, 3);
        sent.clear();
        ShadowLog.clear();

        activity.findViewById(R.id.camButton).performClick();
        Start.awaitFrames();
        awaitSends();

        // Camera 1 plays the same folder, so mirroring makes the same rightward shift of 3 read as
        // -3.
        assertEquals(-3, value(sent.get(sent.size() - 1), 5), 0.5);
    }

    @Test
    public void unresolvedAddressSendsNothingAndKeepsWorking() throws Exception {
        // A .invalid name never resolves, so the OSC sends must fail without finishing the
        // activity.
        openWithOscAndFinger("no.such.host.invalid");

        play(3, 3);

        assertTrue(sent.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void doFlowMeasuresAKnownShiftPerCursor() {
        // Two centres, (160,120) and (100,80); each gets 11 values: dx 3, dy 1, magnitude
        // sqrt(3²+1²) = sqrt(10) ≈ 3.16, then a value near 1.
        float[] values = flow(3, 1, 160, 120, 100, 80);

        assertEquals(22, values.length);
        for (int i = 0; i < 22; i += 11) {
            assertEquals(3, values[i], 0.3);
            assertEquals(1, values[i + 1], 0.3);
            assertEquals(Math.sqrt(10), values[i + 2], 0.3);
            assertEquals(1, values[i + 3], 0.1);
        }
    }

    @Test
    public void doFlowClipsARegionAtTheFrameEdge() {
        // At the corner, most of the region lies outside the frame, yet the shift must still come
        // out within 0.5.
        float[] values = flow(3, 1, 0, 0);

        assertEquals(3, values[0], 0.5);
        assertEquals(1, values[1], 0.5);
    }

    @Test
    public void doFlowWithoutCursorsIsEmpty() {
        // With no centres the count is 0 and the result is empty.
        assertEquals(0, flow(3, 1).length);
    }

    @Test
    public void withOscUntickedListsAndZerosGoToPdAndItsPrintIsLogged() throws Exception {
        open("127.0.0.1");
        touch(MotionEvent.ACTION_DOWN, 313, 235);
        play(2, 3);
        // Without OSC the list goes to Pd's inp receive, which the PdBase stub prints as "inp: "
        // followed by its atoms.
        String list = ShadowLog.getLogsForTag("Pd print").get(0).msg;
        // Key 0, position 0.5 0.5, region 0.3125 and 0.33333334 (Float.toString of 1/3); atom 6 is
        // dx.
        assertTrue(list, list.startsWith("inp: 0 0.5 0.5 0.3125 0.33333334 "));
        assertEquals(3, Float.parseFloat(list.split(" ")[6]), 0.5);

        touch(MotionEvent.ACTION_UP, 313, 235);
        play(2, 3);

        // Once the only finger lifts, the absent keys receive lists of zeros, key 1 among them.
        assertTrue(Start.logged("Pd print", "inp: 1 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0"));
        assertTrue(sent.isEmpty());
    }

    private void select(int mapping, int sample) throws Exception {
        ((Spinner) activity.findViewById(R.id.patchSpinner)).setSelection(mapping);
        ((Spinner) activity.findViewById(R.id.sampleSpinner)).setSelection(sample);
        shadowOf(Looper.getMainLooper()).idle();
        // play(1, 0) also waits and idles the looper again before the log is checked.
        play(1, 0);
    }

    @Test
    public void spinnersSendMappingAndSampleAndMappingLocksTheSample() throws Exception {
        open("127.0.0.1");
        select(1, 2);
        assertTrue(Start.logged("Pd print", "patchNo: 1"));
        assertTrue(Start.logged("Pd print", "sampleNo: 2"));
        // Mapping 1 disables the sample spinner; going back to mapping 0 enables it again.
        assertFalse(activity.findViewById(R.id.sampleSpinner).isEnabled());

        select(0, 2);

        assertTrue(Start.logged("Pd print", "patchNo: 0"));
        assertTrue(activity.findViewById(R.id.sampleSpinner).isEnabled());
    }

    @Test
    public void switchingTheTargetSendsMappingAndSampleAgain() throws Exception {
        open("127.0.0.1");
        select(1, 2);
        activity.findViewById(R.id.oscBox).performClick();
        play(1, 0);
        // Ticking OSC resends both settings over OSC, as floats that print as 1.0 and 2.0.
        assertEquals(Arrays.asList("/patchNo 1.0", "/sampleNo 2.0"), settingsSent);

        activity.findViewById(R.id.oscBox).performClick();
        play(1, 0);

        // Unticking sends the same settings to Pd again.
        assertTrue(Start.logged("Pd print", "patchNo: 1"));
        assertTrue(Start.logged("Pd print", "sampleNo: 2"));
    }

    @Test
    public void pauseStopsCameraAndAudioAndResumeStartsThem() throws Exception {
        open("127.0.0.1");
        play(1, 0);

        tracking.pause();
        // The stub logs the stop only because play had already started the listener with a frame.
        assertTrue(Start.logged("JavaCameraView", "camera 0 stopped"));
        assertFalse(PdAudio.isRunning());
        ShadowLog.clear();
        tracking.resume();

        assertTrue(PdAudio.isRunning());
        // The resume reconnects the camera on the same folder, which must play to its end again.
        Start.awaitFrames();
    }
}

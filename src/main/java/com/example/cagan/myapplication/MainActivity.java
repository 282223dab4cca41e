/*
 * Turns live grayscale camera frames into optical-flow values for touch-placed regions and sends
 * them either as OSC messages to the address passed in the launching intent or into a Pure Data
 * patch. The touch listener keeps the map of active pointers up to date on the UI thread.
 * onCameraFrame runs once per frame on the camera thread and reads that map under the same lock.
 * Spinner and checkbox changes are only recorded where they happen and are forwarded from
 * onCameraFrame once it sees that they differ from the last values it sent. onCreate builds Pd,
 * OSC and the views, onResume loads OpenCV and starts the camera, and the first frame only primes
 * the previous-frame buffer.
 */
package com.example.cagan.myapplication;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortOut;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.puredata.android.io.AudioParameters;
import org.puredata.android.io.PdAudio;
import org.puredata.android.utils.PdUiDispatcher;
import org.puredata.core.PdBase;
import org.puredata.core.utils.IoUtils;

public class MainActivity extends AppCompatActivity implements CameraBridgeViewBase.CvCameraViewListener2 {
	private static final String TAG = "PwF::Activity";

	private Mat mRgba;
	/**
	 * Current gray frame; its previous value moves to mGrayLast each frame so doFlow always
	 * compares two consecutive frames.
	 */
	private Mat mGray;
	private Mat mGrayLast;
    private Button changeCam;
    private Spinner patchSpinner;
    private Spinner sampleSpinner;
    private SeekBar seekHorizontal;
    private SeekBar seekVertical;
    /**
     * The first frame has no predecessor, so onCameraFrame only stores it and computes no flow.
     */
    private boolean isFirst = true;

    private CheckBox oscBox;
    /**
     * Transparent overlay on top of the camera view that receives touches and shows each region as
     * a translucent rectangle.
     */
    private SurfaceView clickerView;
    private SurfaceHolder sh;
    private Surface surf;
    private Paint cPaint;

    private int camID = 0;
    /**
     * Passed to doFlow as its type argument; only ever set to 0 here.
     */
    private int flowID = 0;
    /**
     * Pointer id of the cursor being handled, reused by both loops in onCameraFrame.
     */
    int key = 0;
    /**
     * Each current/last pair is written by a spinner listener and compared by onCameraFrame, which
     * forwards the value when they differ.
     */
    private int sampleNo =  0;
    private int lastSampleNo =  0;
    private int patchInt =  0;
    private int lastPatchInt =  0;

    /**
     * Checkbox state read each frame; lastOscCheck is the state of the previous frame, used to
     * resend patch and sample when the destination switches.
     */
    private boolean oscCheck = true;
    private boolean lastOscCheck=  false;
    /**
     * Frame size the camera is capped to, and the pixel space of the cursor positions handed to
     * doFlow.
     */
    int vHeight = 240;
    int vWidth = 320;

    private String myIP = "";
    private int myPort = 7001;
    private OSCPortOut oscPortOut;
    /**
     * Screen height over frame height, for example 1080 / 240 = 4.5, used as the camera view's
     * draw scale.
     */
    private float stretchCoef = 1;

    private PdUiDispatcher dispatcher;

    private CameraBridgeViewBase mOpenCvCameraView;
	/**
	 * Enables the camera view only once OpenCV reports it is available, whether it was loaded from
	 * the bundle or through the manager.
	 */
	private BaseLoaderCallback  mLoaderCallback = new BaseLoaderCallback(this) {
		@Override
		public void onManagerConnected(int status) {
			switch (status) {
				case LoaderCallbackInterface.SUCCESS:
				{
					Log.i(TAG, "OpenCV loaded successfully");
					mOpenCvCameraView.enableView();
				} break;
				default:
				{
					super.onManagerConnected(status);
				} break;
			}
		}
	};




	/**
	 * Native flow computation taking the addresses of the current and previous gray Mats, the
	 * cursor count, the number of values per cursor, x,y pairs in frame pixels, the region size
	 * and a type; the result is read as flowSize floats per cursor.
	 */
	public native float[] doFlow(long matAddrGr1, long matAddrGr2, int cSize,int flowSize, float[] cPositions, int pWidth, int pHeight, int type);

	static {
		System.loadLibrary("native-lib");
		System.loadLibrary("opencv_java3");
	}

    /**
     * Pointer id to the latest touch position in overlay pixels; lastCursors is the copy taken at
     * the previous frame and is used to spot lifted fingers.
     */
    public SparseArray<PointF> cursors;
    public SparseArray<PointF> lastCursors;


    private View.OnTouchListener handleTouch = new View.OnTouchListener() {

        // Synchronized on this listener, as onCameraFrame is while it reads cursors, so a frame
        // never sees a finger added or lifted halfway through.
        @Override
        public synchronized boolean onTouch(View v, MotionEvent event) {

            // The action index only identifies the changed pointer for down and up events; MOVE is
            // handled by walking every pointer.
            int index= event.getActionIndex();
            int id = event.getPointerId(index);
            int maskedAction = event.getActionMasked();

            PointF f = new PointF();

            switch (maskedAction) {

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {

                    f.x = event.getX(index);
                    f.y = event.getY(index);
                    // A position is stored only when a finger goes down; moves update that same
                    // PointF in place.
                    cursors.put(id,f);
                    break;
                }
                case MotionEvent.ACTION_MOVE: { // a pointer was moved
                    int size =event.getPointerCount();
                    for (int i = 0; i < size; i++) {
                        int currId = event.getPointerId(i);
                        PointF point = cursors.get(currId);
                        // Pointers that were never registered by a down event are skipped.
                        if (point != null) {
                            point.x = event.getX(i);
                            point.y = event.getY(i);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // Removing the id is what lets onCameraFrame see the cursor count drop and
                    // send a zero message.
                    cursors.remove(id);
                    break;
                }
            }
            // Returning true keeps the rest of the gesture's events coming to this listener.
            return true;
        }
    };

    /**
     * Sends to the OSC address "/sampleNo" when the checkbox is checked and otherwise to the Pd
     * receiver "sampleNo"; both paths run only when the OSC port was created, and failures are
     * only logged.
     */
    private void sendSampleNo ( float sample){
        if (oscPortOut!=null) {
            if (oscBox.isChecked()) {
                try {
                    Object[] pNo = new Object[1];
                    pNo[0] = sample;
                    OSCMessage ofMessage = new OSCMessage("/sampleNo", Arrays.asList(pNo));
                    oscPortOut.send(ofMessage);
                } catch (Exception e) {
                    Log.i(TAG, "cannot send " + e.getMessage());
                }
            } else {
                try {
                    PdBase.sendFloat("sampleNo", sample);
                    Log.i(TAG, "sampleNo sent" + Float.toString(sample));
                } catch (Exception e) {
                    Log.i(TAG, "cannot send ");
                }
            }
        }
    }

    /**
     * Same routing as sendSampleNo, using "/patchNo" for OSC and "patchNo" for Pd.
     */
    private void sendPatchNo ( float patch){
        if (oscPortOut!=null) {
            if (oscBox.isChecked()) {
                try {
                    Object[] pNo = new Object[1];
                    pNo[0] = patch;
                    OSCMessage ofMessage = new OSCMessage("/patchNo", Arrays.asList(pNo));
                    oscPortOut.send(ofMessage);
                } catch (Exception e) {
                    Log.i(TAG, "cannot send ");
                }
            } else {
                try {
                    PdBase.sendFloat("patchNo", patch);
                } catch (Exception e) {
                    Log.i(TAG, "cannot send ");
                }
            }
        }
    }


    /**
     * Builds a 16-element list of the given cursor id followed by 15 zeros, the same length as a
     * normal flow message (5 header values plus 11 flow values), so a lifted cursor reaches the
     * receiver as zero flow.
     */
    private void sendZero ( float value){
        Object[] of = new Object[16];
        of[0] = value;

        for (int k = 1; k < 16; k++) {
            of[k] = 0;
        }
        if (oscPortOut!=null) {
            if (oscBox.isChecked()) {
                try {
                    OSCMessage ofMessage = new OSCMessage("/OF", Arrays.asList(of));
                    oscPortOut.send(ofMessage);
                } catch (Exception e) {
                    Log.i(TAG, "cannot send ");
                }
            } else {
                try {
                    PdBase.sendList("inp", of);
                } catch (Exception e) {
                    Log.i(TAG, "cannot send ");
                }
            }
        }
    }

    /**
     * Opens audio with the suggested sample rate, no input channels, two output channels and one
     * tick per buffer, and routes Pd print output to the log.
     */
    private void initPD() throws IOException {
        int sampleRate = AudioParameters.suggestSampleRate();
        PdAudio.initAudio(sampleRate, 0, 2, 1, true);

        dispatcher = new PdUiDispatcher() {
            @Override
            public void print(String s) {
                Log.i("Pd print", s);
            }
        };
        PdBase.setReceiver(dispatcher);
    }

    private void loadPDPatch() throws IOException {
        File dir = getFilesDir();
        // Unpacks the zipped raw resource into the app files directory, overwriting existing
        // files, so the patch file exists before it is opened.
        IoUtils.extractZipResource(getResources().openRawResource(R.raw.andro), dir, true);
        File pdPatch = new File(dir, "opticalAndro.pd");
        PdBase.openPatch(pdPatch.getAbsolutePath());
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }




	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "called onCreate");

		super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_tutorial2);

        myIP = getIntent().getStringExtra("OSC_IP");
        // Computed before the camera view exists and applied to it further down and again on every
        // frame.
        stretchCoef = (float) getScreenHeight() / vHeight;

        clickerView = (SurfaceView) findViewById(R.id.clickView);
        clickerView.setZOrderOnTop(true);
        ViewGroup.LayoutParams cParam = clickerView.getLayoutParams();
        cParam.height = getScreenHeight();
        // Both views get a 4:3 width to match 320x240; a screen 1080 pixels high gives 1440 wide,
        // so overlay pixels map linearly onto frame pixels.
        cParam.width = (int) (getScreenHeight() * 4 / 3.0f);
        clickerView.setLayoutParams(cParam);

        sh = clickerView.getHolder();
        // A transparent surface lets the camera image show through the overlay.
        sh.setFormat(PixelFormat.TRANSPARENT);
        surf = sh.getSurface();
        cPaint = new Paint();
        cPaint.setColor(0x20FFFFFF);

        oscBox = (CheckBox) findViewById(R.id.oscBox);
        // Starts unchecked, so values go to Pd until the user switches to OSC.
        oscBox.setChecked(false);

        seekHorizontal = (SeekBar) findViewById(R.id.seekBarHorizontal);
        seekVertical = (SeekBar) findViewById(R.id.seekBarVertical);
        changeCam = (Button) findViewById(R.id.camButton);
        patchSpinner =  (Spinner) findViewById(R.id.patchSpinner);
        sampleSpinner =  (Spinner) findViewById(R.id.sampleSpinner);
        List<String> categories = new ArrayList<String>();
        categories.add("Mapping 0");
        categories.add("Mapping 1");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,categories);
        patchSpinner.setPrompt("Select Mapping");
        patchSpinner.setAdapter(dataAdapter);
        patchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the selection is recorded here; onCameraFrame forwards it on the next
                // frame.
                lastPatchInt = patchInt;
                patchInt = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        List<String> sampleNos = new ArrayList<String>();
        sampleNos.add("Sample 0");
        sampleNos.add("Sample 1");
        sampleNos.add("Sample 2");
        sampleNos.add("Sample 3");
        ArrayAdapter<String> sampleAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,sampleNos);
        sampleSpinner.setPrompt("Select Sample");
        sampleSpinner.setAdapter(sampleAdapter);
        sampleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                lastSampleNo = sampleNo;
                sampleNo = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        try {
            initPD();
            loadPDPatch();
        } catch (IOException e) {
            // Without Pd set up the activity closes.
            finish();
        }

        try {
             // On failure oscPortOut stays null, which silences every send method, including the
             // Pd paths.
             oscPortOut = new OSCPortOut(InetAddress.getByName(myIP), myPort);
        } catch (UnknownHostException e) {
            Log.i("TAG", "ip not found");
        } catch (Exception e) {
            Log.i("TAG", "other errors");
        }

        changeCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // XOR toggles the index between 0 and 1; the view is stopped and started so the
                // new camera takes effect.
                camID = camID^1;
                mOpenCvCameraView.disableView();
                mOpenCvCameraView.setCameraIndex(camID);

                mOpenCvCameraView.enableView();


            }
        });

		mOpenCvCameraView = (CameraBridgeViewBase) findViewById(R.id.tutorial2_activity_surface_view);
	    mOpenCvCameraView.setVisibility(SurfaceView.VISIBLE);
	    mOpenCvCameraView.SetCaptureFormat(CameraBridgeViewBase.GRAY);

        mOpenCvCameraView.mScale = stretchCoef;
        ViewGroup.LayoutParams screenParam = mOpenCvCameraView.getLayoutParams();
        screenParam.height = getScreenHeight();
        screenParam.width = (int) (getScreenHeight() * 4 / 3.0f);
        mOpenCvCameraView.setLayoutParams(screenParam);

        flowID = 0;
        camID = 0;
        mOpenCvCameraView.setCameraIndex(camID);
	    mOpenCvCameraView.setCvCameraViewListener(this);
        mOpenCvCameraView.enableFpsMeter();
        // Caps capture at 320x240 so the flow and region arithmetic, which assume vWidth by
        // vHeight, work in that space.
        mOpenCvCameraView.setMaxFrameSize(vWidth, vHeight);

        clickerView.setOnTouchListener(handleTouch);

        cursors = new SparseArray<PointF>();
        lastCursors = new SparseArray<PointF>();


        }

	@Override
	public void onPause() {
		super.onPause();
		if (mOpenCvCameraView != null)
			mOpenCvCameraView.disableView();
        // Paired with startAudio in onResume.
        PdAudio.stopAudio();
	}

	@Override
	public void onResume() {
		super.onResume();
		// initDebug tries the bundled library first; only if that fails is the async manager used,
		// and both routes end in the callback that enables the view.
		if (!OpenCVLoader.initDebug()) {
			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_2_0, this, mLoaderCallback);
		} else {
			mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
		}

        PdAudio.startAudio(this);
	}

	public void onDestroy() {
		super.onDestroy();
		if (mOpenCvCameraView != null)
			mOpenCvCameraView.disableView();
		// The OSC socket and Pd are released only here, not in onPause.
		if (oscPortOut != null)
			oscPortOut.close();
		PdAudio.release();
		PdBase.release();
	}

	public void onCameraViewStarted(int width, int height) {
		mRgba = new Mat(height, width, CvType.CV_8UC4);
		// Left empty until the first frame replaces it.
		mGrayLast = new Mat();
		mGray = new Mat(height, width, CvType.CV_8UC1);
	}

	public void onCameraViewStopped() {
		mRgba.release();
		mGray.release();
	}

	public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        // A changed sample selection is forwarded, then the camera thread sleeps 200 ms before
        // processing this frame.
        if (!(lastSampleNo == sampleNo)){
            lastSampleNo = sampleNo;
            sendSampleNo(sampleNo);
            SystemClock.sleep(200);
        }

        if (!(patchInt == lastPatchInt)){
            lastPatchInt = patchInt;
            sendPatchNo(patchInt);
            // Any mapping other than 0 disables the sample spinner; UI changes are posted with
            // runOnUiThread because this method runs on the camera thread.
            if (patchInt != 0) {
                runOnUiThread(new Runnable() {
                  public void run() {
                     sampleSpinner.setEnabled(false);
            } });
            } else{
                runOnUiThread(new Runnable() {
                    public void run() {
                        sampleSpinner.setEnabled(true);
                    } });

            }
            SystemClock.sleep(200);
        }

        oscCheck = oscBox.isChecked();

        // When the destination switches between OSC and Pd, the current patch and sample are sent
        // again so the new destination receives them.
        if (oscCheck != lastOscCheck) {
            sendPatchNo(patchInt);
            sendSampleNo(sampleNo);
        }

        mOpenCvCameraView.mScale = stretchCoef;
        mGrayLast = mGray;
        mGray = inputFrame.gray();
        // Frames from camera 1 are flipped around the vertical axis.
        if (camID == 1) Core.flip(mGray, mGray, 1);
        if (isFirst == false){
        // Holding the touch listener's lock keeps the cursor map steady for the rest of the frame.
        synchronized (handleTouch) {
        int size = cursors.size();
        int lastSize = lastCursors.size();


        // A drop in count sends zeros for every id 0 to 4 that is absent; going from ids {0,1} to
        // {0} sends zero messages for ids 1, 2, 3 and 4. Ids of 5 and above get none.
        if (size < lastSize){
            for (int i=0; i< 5; i++){
                if (cursors.indexOfKey(i)<0) sendZero(i);
            }
        }
        lastCursors = cursors.clone();
        // Region size in frame pixels; progress 0 on both bars gives a 100 x 80 region.
        int roiWidth = seekHorizontal.getProgress() + 100;
        int roiHeight = seekVertical.getProgress() + 80;
        float pointX;
        float pointY;
        // Holds x,y pairs in the order the cursors appear in the map, which is also the order of
        // doFlow's result.
        float[] cursorArr =  new float[size*2];



        Canvas canv = surf.lockCanvas(null);
        // The overlay is cleared each frame so only current regions are drawn.
        canv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (int i = 0; i < size; i++) {
            key = cursors.keyAt(i);
            PointF point = cursors.get(key);


        if (point != null) {
            // Overlay pixels to frame pixels; with a 1440-wide overlay, x = 720 becomes 160.
            pointX = point.x * vWidth / clickerView.getWidth();
            pointY = point.y * vHeight / clickerView.getHeight();

            // Clamps the centre so the region stays inside the frame; with roiWidth 100 the x
            // range is 50 to 269, so x = 300 becomes 269.
            if (pointX + roiWidth / 2 > vWidth - 1) pointX = vWidth - 1 - roiWidth / 2;
            if (pointX - roiWidth / 2 < 1) pointX = roiWidth / 2;
            if (pointY + roiHeight / 2 > vHeight - 1) pointY = vHeight - 1 - roiHeight / 2;
            if (pointY - roiHeight / 2 < 1) pointY = roiHeight / 2;


            cursorArr[i*2+1] = pointY;
            cursorArr[i*2] = pointX;

            // The region is scaled back to overlay pixels for drawing.
            canv.drawRect((pointX - roiWidth / 2f) * clickerView.getWidth() / vWidth, (pointY - roiHeight / 2f) * clickerView.getHeight() / vHeight, (roiWidth / 2f + pointX) * clickerView.getWidth() / vWidth, (roiHeight / 2f + pointY) * clickerView.getHeight() / vHeight, cPaint);

        }

        }

         surf.unlockCanvasAndPost(canv);

        // number of flow values returned per cursor
        int levelSize = 11;

        // Cursor i's flow values occupy globOF[11*i] to globOF[11*i + 10].
        float[] globOF = doFlow(mGray.getNativeObjAddr(), mGrayLast.getNativeObjAddr(),size,levelSize,cursorArr, roiWidth, roiHeight, flowID);



        for (int i = 0; i < size; i++) {
            key = cursors.keyAt(i);
            PointF point = cursors.get(key);
            if (point != null) {

            if (oscPortOut!=null) {
            if (oscBox.isChecked()) {
            try {
                Log.i(TAG, "pointX " + cursorArr[2*i] + " pointY " + cursorArr[2*i + 1]);
                // Message layout: cursor id, centre x and y normalised to 0..1, region width and
                // height as fractions of the frame, then the 11 flow values.
                Object[] of = new Object[5 + levelSize];
                of[0] = (float) key;
                // The OSC path uses the clamped frame position, while the Pd path below uses the
                // raw touch position divided by the overlay size.
                of[1] = cursorArr[2*i] / vWidth;
                of[2] = cursorArr[2*i+1] / vHeight;
                of[3] = roiWidth / (float) vWidth;
                of[4] = roiHeight / (float) vHeight;


                for (int k = 5; k < levelSize + 5; k++) {
                    of[k] = (globOF[levelSize*i + k - 5]);
                }

                OSCMessage ofMessage = new OSCMessage("/OF", Arrays.asList(of));
                oscPortOut.send(ofMessage);
            } catch (Exception e) {
                Log.i(TAG, "cannot send ");
            }
        } else
        {try {

            Object[] of = new Object[5+levelSize];
            of[0] = (float) key;
            of[1] = point.x / clickerView.getWidth();
            of[2] = point.y / clickerView.getHeight();
            of[3] = roiWidth / (float) vWidth;
            of[4] = roiHeight / (float) vHeight;

            for (int  k = 5; k < levelSize+5; k++) {
                of[k] = (globOF[levelSize*i + k - 5]);
            }


            // Same 16-value layout sent to the Pd receiver "inp".
            PdBase.sendList("inp", of);

        } catch (Exception e) {
            Log.i(TAG, "cannot send ");

        }}}}}
        }
        // Recorded after the switch check so the next frame resends only on a further change.
        lastOscCheck = oscCheck;
        return mGray;
        }
        else {
            isFirst = false;
            // The first frame is kept as the previous frame and returned unchanged.
            mGrayLast = mGray;
            lastOscCheck = oscCheck;
            return mGray;
        }
	}

}

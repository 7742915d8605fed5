package com.obtera.ds.qr;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.obtera.ds.qr.camera.CameraSource;
import com.obtera.ds.qr.camera.CameraSourcePreview;
import com.obtera.ds.qr.camera.GraphicOverlay;
import com.obtera.ds.tytan.Common;
import com.obtera.ds.tytan.Log;
import com.obtera.ds.tytan.MainActivity;
import com.obtera.ds.tytan.R;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Activity that scans a QR code or a device id with the camera and returns the scanned
 * values as the activity result.
 */
public final class BarcodeCaptureActivity extends FragmentActivity implements BarcodeTracker.BarcodeUpdateListener
{
    /**
     * Used by the permission and camera messages; the other messages use MainActivity.logTag.
     */
    private static final String TAG = "trakeyCar";

    private CameraSourcePreview cameraSourcePreview;
    private GraphicOverlay graphicOverlay;

    // Helper objects for detecting taps and pinches.
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    /**
     * Stays null until createCameraSource runs after camera permission is granted. It is set back
     * to null if the preview fails to start, and startPreview skips a null source.
     */
    private CameraSource cameraSource;

    /**
     * Request code passed with the error dialog in startPreview.
     */
    private static final int RC_HANDLE_GMS = 9001;
    private TextView messageView;

    //==============================================================================================
    // Activity Methods
    //==============================================================================================

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs)
    {
        Log.debug(MainActivity.logTag, "BarcodeCaptureActivity onCreateView() name:" + name);

        return super.onCreateView(name, context, attrs);
    }

    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.barcode_capture);

        Log.debug(MainActivity.logTag, "BarcodeCaptureActivity onCreate() Common.appLocale:" + Common.language);
        Common.setLocale(BarcodeCaptureActivity.this, Common.language);

        cameraSourcePreview = (CameraSourcePreview) findViewById(R.id.preview);
        graphicOverlay = (GraphicOverlay) findViewById(R.id.graphicOverlay);

        // set hint text of QR scanning area
        try
        {
            messageView = (TextView) this.findViewById(R.id.textView);
            messageView.setText(getResources().getString(R.string.m_txtScanTrakey));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Log.debug(MainActivity.logTag, "BarcodeCaptureActivity onCreate() Exception:" + ex.toString());
        }

        // read parameters from the intent used to launch the activity.
        boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
        boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(autoFocus, useFlash);
        } else {
            requestCameraPermission();
        }

        gestureDetector = new GestureDetector(this, new SingleTapListener());
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
    }

    /**
     * Handles the requesting of the camera permission.  If a rationale should be shown,
     * a toast message is shown and the request is sent on a tap of the layout.
     */
    private void requestCameraPermission() {
        Log.debug(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // Requests at once when no rationale is needed. Otherwise a toast is shown and the request
        // is sent on a tap of the top layout. Request code 2 must match the check in
        // onRequestPermissionsResult.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, 2);
            return;
        }
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(BarcodeCaptureActivity.this, permissions, 2);
            }
        };

        findViewById(R.id.topLayout).setOnClickListener(listener);
        Toast.makeText(MainActivity.instance, R.string.m_txtPermissionCameraRequest, Toast.LENGTH_LONG).show();
    }

    /**
     * Creates the barcode detector and the camera source.
     */
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multiprocessor is
        // set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multiprocessor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        BarcodeTrackerFactory barcodeFactory =
                new BarcodeTrackerFactory(graphicOverlay, this);
        MultiProcessor multiprocessor = new MultiProcessor.Builder(barcodeFactory).build();
        barcodeDetector.setProcessor(multiprocessor);

        // The low-storage check only informs the user. The camera source is built below either
        // way.
        if (!barcodeDetector.isOperational()) {
            Log.debug(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky broadcast for the filter. A
            // non-null result means the low-storage broadcast is in effect.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.debug(TAG, getString(R.string.low_storage_error));
            }
        }

        // Focus and flash modes are null when their extras are false.
        cameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f)
                .setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null)
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();

        startPreview();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (cameraSourcePreview != null)
        {
            // Stop on pause and release on destroy. The null checks cover views that failed to
            // inflate.
            cameraSourcePreview.stop();
        }
    }

    /**
     * Releases the resources associated with the camera source, the associated detectors, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (cameraSourcePreview != null)
        {
            cameraSourcePreview.release();
        }
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link ActivityCompat#requestPermissions}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link ActivityCompat#requestPermissions}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestCameraPermission()
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only request code 2 comes from requestCameraPermission. Other codes go to the
        // superclass.
        if (requestCode != 2) {
            Log.debug(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, from an interrupted request, counts as a denial. It shows the
        // dialog, and confirming it closes the activity.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.debug(TAG, "Camera permission granted - initialize the camera source");
            // we have permission, so create the camerasource
            boolean autoFocus = getIntent().getBooleanExtra("AutoFocus",false);
            boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
            createCameraSource(autoFocus, useFlash);
            return;
        }

        Log.debug(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.qr_scanner_title)
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Both detectors must see every event, so both are called before combining. Writing them
        // inside the || would skip the gesture detector whenever the scale detector returns true.
        boolean scaleHandled = scaleDetector.onTouchEvent(e);

        boolean gestureHandled = gestureDetector.onTouchEvent(e);

        return scaleHandled || gestureHandled || super.onTouchEvent(e);
    }

    //==============================================================================================
    // Camera Source Preview
    //==============================================================================================

    /**
     * Starts or restarts the camera source, if it exists.
     */
    private void startPreview() {
        // check availability and show an error dialog if needed.
        int code = GoogleApiAvailability.getInstance().
                isGooglePlayServicesAvailable(getApplicationContext());

        // A nonzero code only shows a dialog. The camera start below is still attempted.
        if (code != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS).show();
        }

        if (cameraSource != null) {
            try {
                cameraSourcePreview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Log.debug(TAG, "Unable to start camera source." + e);
                // After a failed start the source is dropped and set to null. It is not rebuilt in
                // this activity instance, so later resumes show no preview.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    //==============================================================================================
    // Graphic Tracker API
    //==============================================================================================

    /**
     * Handles a single tap.  No tap action is used, so the tap is never consumed here.
     *
     * @param rawX the raw position of the tap
     * @param rawY the raw position of the tap.
     * @return always false
     */
    private boolean onTap(float rawX, float rawY) {
        return false;
    }

    /**
     * Callback for when a barcode is detected by the detector.
     *
     * @param barcode barcode which was scanned by the detector
     */
    @Override
    public void onBarcodeUpdate(Barcode barcode)
    {
        // Accepts two formats. A JSON object with string fields "dspin" and "id" returns both as
        // extras. Otherwise a value of exactly 16 characters returns it as the device id. Anything
        // else is ignored and scanning continues.
        boolean bIsQR = false;
        String dspinOrToken = "";
        String serialNumber = "";

        Log.debug(TAG, "BarcodeCaptureActivity onBarcodeDetected()");
        if (barcode != null)
        {
            Log.debug(TAG, "BarcodeCaptureActivity onBarcodeDetected()  barcode received");
            try
            {
                // A parse failure or a missing key lands in the catch with bIsQR still false. The
                // value is then tried as a device id.
                JSONObject obj = new JSONObject(barcode.displayValue);
                dspinOrToken = obj.getString("dspin");
                serialNumber = obj.getString("id");

                if (dspinOrToken != null && serialNumber != null)
                {
                    bIsQR = true;
                }

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                Log.debug(TAG, "BarcodeCaptureActivity onBarcodeDetected()  Exception:" + ex.toString());
            }

            // If code is a QR code, then return it back
            if(bIsQR)
            {
                Intent bcIntent = new Intent();

                bcIntent.putExtra("com.obtera.ds.qr.dspinOrToken", dspinOrToken);
                bcIntent.putExtra("com.obtera.ds.qr.serialNumber", serialNumber);

                // CommonStatusCodes.SUCCESS is 0, the value of RESULT_CANCELED too. Callers must inspect
                // the extras, not the result code, to tell a scan from a cancel.
                setResult(CommonStatusCodes.SUCCESS, bcIntent);
            }
            // Otherwise accept a 16 character device id
            else
            {
                Log.debug(TAG, "BarcodeCaptureActivity onBarcodeDetected() it's no QR code ...: " + barcode.displayValue);

                if( (barcode.displayValue!=null) && (barcode.displayValue.length()==16) )
                {
                    Intent bcIntent = new Intent();
                    bcIntent.putExtra("com.obtera.ds.qr.deviceid", barcode.displayValue);

                    setResult(CommonStatusCodes.SUCCESS, bcIntent);
                }
                else
                {
                    // Returns without finishing, so the scanner stays open for the next detection.
                    return;
                }
            }
            // finish runs only after a result has been set.
            finish();
        }
    }

    private class SingleTapListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return onTap(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }


    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener
    {
        /**
         * Responds to scaling events for a gesture in progress.
         * Reported by pointer motion.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         * as handled. If an event was not handled, the detector
         * will continue to accumulate movement until an event is
         * handled. This can be useful if an application, for example,
         * only wants to update scaling factors if the change is
         * greater than 0.01.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Because the event is never reported as handled, the detector keeps accumulating. The
            // factor read in onScaleEnd then covers the whole pinch from its start.
            return false;
        }

        /**
         * Responds to the beginning of a scaling gesture. Reported by
         * new pointers going down.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should continue recognizing
         * this gesture. For example, if a gesture is beginning
         * with a focal point outside of a region where it makes
         * sense, onScaleBegin() may return false to ignore the
         * rest of the gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true keeps the pinch recognized so that onScaleEnd is reached.
            return true;
        }

        /**
         * Responds to the end of a scale gesture. Reported by existing
         * pointers going up.
         * <p/>
         * Once a scale has ended, {@link ScaleGestureDetector#getFocusX()}
         * and {@link ScaleGestureDetector#getFocusY()} will return focal point
         * of the pointers remaining on the screen.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // The zoom is applied once, when the pinch ends, not while it is in progress.
            if (cameraSource != null) {
                cameraSource.doZoom(detector.getScaleFactor());
            }
        }
    }
}

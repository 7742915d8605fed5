package com.obtera.ds.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.obtera.ds.qr.camera.GraphicOverlay;
import com.obtera.ds.tytan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The QR scanner: a code the detector sees goes through the multiprocessor and its tracker to the
 * activity, which returns a 16-character device id or a JSON code's PIN token and serial number and
 * closes, and passes over any other code. No camera: without the CAMERA permission no detector is made.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureActivityTest {
    private BarcodeCaptureActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
    }

    @Test
    public void sixteenCharacterCodeReturnsDeviceId() {
        detect("A1B2C3D404030201");
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("A1B2C3D404030201", result.getStringExtra("com.obtera.ds.qr.deviceid"));
        assertFalse(result.hasExtra("com.obtera.ds.qr.serialNumber"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void jsonCodeReturnsPinTokenAndSerialNumber() {
        detect("{\"dspin\":\"T0K3N\",\"id\":\"SN-0042\"}");
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("T0K3N", result.getStringExtra("com.obtera.ds.qr.dspinOrToken"));
        assertEquals("SN-0042", result.getStringExtra("com.obtera.ds.qr.serialNumber"));
        assertFalse(result.hasExtra("com.obtera.ds.qr.deviceid"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void codeOfAnotherShapeIsPassedOver() {
        // 15 characters, one short of a device id.
        detect("A1B2C3D40403020");
        // A JSON code without an id is passed over as well.
        detect("{\"dspin\":\"T0K3N\"}");
        assertNull(shadowOf(activity).getResultIntent());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pinchWithoutCameraIsPassedOver() {
        pinch(MotionEvent.ACTION_DOWN, 400, 500);
        // The pointer index bits carry the second finger's index, 1.
        pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 500);
        // The fingers spread from 100 px apart (400 and 500) to 700 px apart (100 and 800).
        pinch(MotionEvent.ACTION_MOVE, 100, 800);
        pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 800);
        assertFalse(activity.isFinishing());
    }

    /** A two-finger event with the fingers at x = 300 and y = a and b. */
    private void pinch(int action, float a, float b) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        props[1].id = 1;
        coords[0].x = coords[1].x = 300;
        coords[0].y = a;
        coords[1].y = b;
        // ACTION_DOWN carries only the first finger.
        int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        activity.onTouchEvent(MotionEvent.obtain(0, 0, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The detector's results for one frame holding one code, handed on as the activity wires them. */
    private void detect(String value) {
        Barcode code = new Barcode();
        code.rawValue = code.displayValue = value;
        SparseArray<Barcode> items = new SparseArray<>();
        // Key 1 is the id the multiprocessor tracks the code under.
        items.put(1, code);
        GraphicOverlay overlay = activity.findViewById(R.id.graphicOverlay);
        // The activity's own tracker factory receives the code as it would a camera frame, with
        // the detector reported operational.
        new MultiProcessor.Builder<>(new BarcodeTrackerFactory(overlay, activity)).build()
                .receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
    }
}

package com.obtera.ds.qr;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import com.obtera.ds.qr.camera.GraphicOverlay;

/**
 * Factory for creating a tracker and associated graphic to be associated with a new barcode.  The
 * multiprocessor uses this factory to create barcode trackers as needed -- one for each barcode.
 */
class BarcodeTrackerFactory implements MultiProcessor.Factory {
    private GraphicOverlay overlay;
    private Context context;

    /**
     * The context is handed to every tracker and must implement BarcodeUpdateListener, or
     * createTracker throws.
     */
    public BarcodeTrackerFactory(GraphicOverlay barcodeGraphicOverlay, Context context)
    {
        this.overlay = barcodeGraphicOverlay;
        this.context = context;
    }

    @Override
    public Tracker create(Object item)
    {
        return createTracker((Barcode) item);
    }

    public Tracker createTracker(Barcode barcode)
    {
        // Each tracker gets its own graphic, and with it the next color in the shared cycle.
        BarcodeGraphic graphic = new BarcodeGraphic(overlay);

        return new BarcodeTracker(overlay, graphic, context);
    }
}

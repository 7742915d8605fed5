package com.obtera.ds.qr;

import android.content.Context;

import c2.d_2;

import com.obtera.ds.qr.camera.GraphicOverlay;

/**
 * Factory for creating a tracker and associated graphic to be associated with a new barcode.  The
 * multiprocessor uses this factory to create barcode trackers as needed -- one for each barcode.
 */
class BarcodeTrackerFactory implements c2.c_2.b_2 {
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
    public d_2 a(Object item)
    {
        return createTracker((d2.a_2) item);
    }

    public d_2 createTracker(d2.a_2 barcode)
    {
        // Each tracker gets its own graphic, and with it the next color in the shared cycle.
        BarcodeGraphic graphic = new BarcodeGraphic(overlay);

        return new BarcodeTracker(overlay, graphic, context);
    }
}

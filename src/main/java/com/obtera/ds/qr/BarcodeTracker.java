package com.obtera.ds.qr;

import android.content.Context;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import com.obtera.ds.qr.camera.GraphicOverlay;

/**
 * Generic tracker which is used for tracking or reading a barcode (and can really be used for
 * any type of item).  This is used to receive newly detected items, add a
 * graphical representation to an overlay, update the graphics as the item changes, and remove
 * the graphics when the item goes away.
 */
public class BarcodeTracker extends Tracker {
    private GraphicOverlay overlay;
    private BarcodeGraphic graphic;
    private BarcodeUpdateListener listener;

    /**
     * Consume the item instance detected from an Activity or Fragment level by implementing the
     * BarcodeUpdateListener interface method onBarcodeUpdate.
     */
    public interface BarcodeUpdateListener {
        void onBarcodeUpdate(Barcode item);
    }

    BarcodeTracker(GraphicOverlay overlay, BarcodeGraphic graphic, Context context) {
        this.overlay = overlay;
        this.graphic = graphic;
        // The context must implement BarcodeUpdateListener. Otherwise tracker creation fails with
        // a RuntimeException.
        if (context instanceof BarcodeUpdateListener) {
            this.listener = (BarcodeUpdateListener) context;
        } else {
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        }
    }

    /**
     * Remove the graphic from the overlay.
     */
    @Override
    public void onDone()
    {
        // Removes the graphic; the next update in onUpdate adds it back.
        overlay.removeGraphic(graphic);
    }

    /**
     * Hide the graphic when the corresponding object was not detected.
     */
    @Override
    public void onMissing(Detector.Detections detectionResults)
    {
        // Removes the graphic while the item is missing from a frame; the next update in onUpdate adds it
        // back.
        overlay.removeGraphic(graphic);
    }

    /**
     * Stores the item id on the graphic and passes the item to the listener.
     */
    @Override
    public void onNewItem(int id, Object savedItem)
    {
        // In this class the listener is called only from here, once per new item. Frame-by-frame
        // updates in onUpdate only redraw.
        handleBarcode(id, (Barcode) savedItem);
    }

    /**
     * Adds the graphic to the overlay and updates it with the item.
     */
    @Override
    public void onUpdate(Detector.Detections detectionResults, Object item)
    {
        handleBarcodeUpdate(detectionResults, (Barcode) item);
    }

    public void handleBarcode(int id, Barcode item)
    {
        graphic.setBarcodeId(id);
        listener.onBarcodeUpdate(item);
    }

    public void handleBarcodeUpdate(Detector.Detections detectionResults, Barcode item)
    {
        // The graphic is added before it is updated, so an item that was removed in onMissing or onDone
        // reappears on its next update.
        overlay.addGraphic(graphic);
        graphic.updateBarcode(item);
    }
}

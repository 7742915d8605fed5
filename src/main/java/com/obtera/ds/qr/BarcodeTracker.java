package com.obtera.ds.qr;

import android.content.Context;

import c2.d_2;

import com.obtera.ds.qr.camera.GraphicOverlay;

/**
 * Generic tracker which is used for tracking or reading a barcode (and can really be used for
 * any type of item).  This is used to receive newly detected items, add a
 * graphical representation to an overlay, update the graphics as the item changes, and remove
 * the graphics when the item goes away.
 */
public class BarcodeTracker extends d_2 {
    private GraphicOverlay overlay;
    private BarcodeGraphic graphic;
    private BarcodeUpdateListener listener;

    /**
     * Consume the item instance detected from an Activity or Fragment level by implementing the
     * BarcodeUpdateListener interface method onBarcodeUpdate.
     */
    public interface BarcodeUpdateListener {
        void onBarcodeUpdate(d2.a_2 item);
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
    public void a()
    {
        // Removes the graphic; the next update in d adds it back.
        overlay.remove(graphic);
    }

    /**
     * Hide the graphic when the corresponding object was not detected.
     */
    @Override
    public void b(c2.a_2.a_3 detectionResults)
    {
        // Removes the graphic while the item is missing from a frame; the next update in d adds it
        // back.
        overlay.remove(graphic);
    }

    /**
     * Stores the item id on the graphic and passes the item to the listener.
     */
    @Override
    public void c(int id, Object savedItem)
    {
        // In this class the listener is called only from here, once per new item. Frame-by-frame
        // updates in d only redraw.
        handleBarcode(id, (d2.a_2) savedItem);
    }

    /**
     * Adds the graphic to the overlay and updates it with the item.
     */
    @Override
    public void d(c2.a_2.a_3 detectionResults, Object item)
    {
        handleBarcodeUpdate(detectionResults, (d2.a_2) item);
    }

    public void handleBarcode(int id, d2.a_2 item)
    {
        graphic.setBarcodeId(id);
        listener.onBarcodeUpdate(item);
    }

    public void handleBarcodeUpdate(c2.a_2.a_3 detectionResults, d2.a_2 item)
    {
        // The graphic is added before it is updated, so an item that was removed in b or a
        // reappears on its next update.
        overlay.add(graphic);
        graphic.updateBarcode(item);
    }
}

package com.obtera.ds.qr;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;
import com.obtera.ds.qr.camera.GraphicOverlay;

/**
 * Graphic instance for rendering barcode position, size, and ID within an associated graphic
 * overlay view.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic
{

    private int barcodeId;

    private static final int[] COLORS = new int[] {
            Color.BLUE,
            Color.CYAN,
            Color.GREEN
    };

    /**
     * Shared by all instances, so successive graphics cycle through COLORS. The index advances
     * before the lookup, so the first graphic is CYAN, then GREEN, then BLUE.
     */
    private static int colorIndex = 0;

    private Paint boxPaint;
    private Paint textPaint;
    /**
     * Written through updateBarcode and read in draw. draw copies it to a local first, so a
     * concurrent update cannot swap it between the null check and its use.
     */
    private volatile Barcode barcode;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        colorIndex = (colorIndex + 1) % COLORS.length;
        int color = COLORS[colorIndex];

        boxPaint = new Paint();
        boxPaint.setColor(color);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4.0f);

        textPaint = new Paint();
        textPaint.setColor(color);
        textPaint.setTextSize(36.0f);
    }

    public void setBarcodeId(int id) {
        this.barcodeId = id;
    }

    /**
     * Updates the barcode instance from the detection of the most recent frame.  Invalidates the
     * relevant portions of the overlay to trigger a redraw.
     */
    void updateBarcode(Barcode barcode) {
        this.barcode = barcode;
        invalidate();
    }

    /**
     * Draws the barcode annotations for position, size, and raw value on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        Barcode barcode = this.barcode;
        // Nothing is drawn until the first update arrives.
        if (barcode == null) {
            return;
        }

        // Draws the bounding box around the barcode.
        RectF rect = new RectF(barcode.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = scaleY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = scaleY(rect.bottom);
        canvas.drawRect(rect, boxPaint);

        // Draws a label at the bottom of the barcode indicate the barcode value that was detected.
        canvas.drawText(barcode.rawValue, rect.left, rect.bottom, textPaint);
    }
}

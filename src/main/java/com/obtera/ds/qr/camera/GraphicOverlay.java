package com.obtera.ds.qr.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Графический оверлей
 * The class helps scaling coordination between the source image size and the on-screen view.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View
{
    /**
     * Guards the graphics set and the source size and facing, shared between callers on other
     * threads and onDraw on the UI thread.
     */
    private final Object lock = new Object();
    private int sourceWidth;
    private int sourceHeight;
    private float widthScaleFactor = 1.0f;
    private float heightScaleFactor = 1.0f;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Holds each graphic at most once, so adding the same instance twice leaves one entry and one
     * draw per frame.
     */
    private Set<Graphic> graphics = new HashSet<>();

    /** Base class for a custom graphics object to be rendered within the graphic overlay. */
    public static abstract class Graphic
    {
        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay)
        {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);


        public float scaleWidth(float widthSpaceValue)
        {
            return widthSpaceValue * overlay.widthScaleFactor;
        }


        public float scaleHeight(float heightSpaceValue)
        {
            return heightSpaceValue * overlay.heightScaleFactor;
        }


        /**
         * Adjusts a horizontal value of the supplied value from the preview scale to the view
         * scale. The value is mirrored for a front-facing camera.
         */
        public float translateX(float x)
        {
            // A front camera mirrors the point about the vertical axis: with a view 1080 wide and a
            // scaled x of 100, the result is 980.
            if (overlay.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                return overlay.getWidth() - scaleWidth(x);
            } else
            {
                return scaleWidth(x);
            }
        }

        public float scaleY(float y)
        {
            return scaleHeight(y);
        }

        public void invalidate()
        {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void clear()
    {
        synchronized (lock)
        {
            graphics.clear();
        }
        // Invalidation is posted outside the lock, so redraw requests from any thread need not
        // wait on onDraw.
        postInvalidate();
    }

    public void addGraphic(Graphic graphic)
    {
        synchronized (lock)
        {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void removeGraphic(Graphic graphic)
    {
        synchronized (lock)
        {
            graphics.remove(graphic);
        }
        postInvalidate();
    }


    public List<T> getGraphics()
    {
        synchronized (lock)
        {
            // Returns a copy taken under the lock, so callers can iterate it while graphics are
            // added or removed.
            return new Vector(graphics);
        }
    }


    public float getWidthScaleFactor()
    {
        return widthScaleFactor;
    }


    public float getHeightScaleFactor()
    {
        return heightScaleFactor;
    }


    public void setSourceInfo(int width, int height, int facing)
    {
        synchronized (lock)
        {
            sourceWidth = width;
            sourceHeight = height;
            this.facing = facing;
        }
        postInvalidate();
    }

    /** Отрисовка графики */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        synchronized (lock)
        {
            // With no source size set, the previous factors, 1.0 at first, are kept to avoid
            // dividing by zero.
            if ((sourceWidth != 0) && (sourceHeight != 0))
            {
                // A 1280 wide source drawn on a 640 wide canvas gives a factor of 0.5 for later
                // scaleWidth calls.
                widthScaleFactor = (float) canvas.getWidth() / (float) sourceWidth;
                heightScaleFactor = (float) canvas.getHeight() / (float) sourceHeight;
            }

            // Drawing stays inside the lock so the set cannot change during iteration.
            for (Graphic graphic : graphics)
            {
                graphic.draw(canvas);
            }
        }
    }
}

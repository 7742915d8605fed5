/*
 * Wraps a SurfaceView and starts a camera source on it. Two conditions must hold first: start has
 * been requested and the surface exists. Three paths try startIfReady: start, surfaceCreated and
 * each layout pass, and whichever comes last actually starts the camera. The request flag is
 * cleared when the camera starts, so one start call starts the camera at most once. Stop leaves
 * the source in place for a later start. Release drops it. After a start, the graphic overlay gets
 * the preview size for the current orientation.
 */
package com.obtera.ds.qr.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.obtera.ds.tytan.Log;

import java.io.IOException;

/**
 * Holds the camera preview surface. Starts the camera source on it once both the start request
 * and the surface are there, stops and releases it, and tells the graphic overlay the preview size.
 */
public class CameraSourcePreview extends ViewGroup
{
    private static final String TAG = "trakeyCar";

    private final SurfaceView surfaceView;
    /**
     * Set by start and cleared once the camera has actually started.
     */
    private boolean startRequested = false;
    /**
     * Follows the surface lifecycle callbacks below.
     */
    private boolean surfaceAvailable = false;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * A null source starts nothing. It still replaces the stored source and overlay, so a later
     * stop or release does nothing.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException
    {
        this.overlay = overlay;
        this.cameraSource = cameraSource;
        if (cameraSource != null)
        {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop()
    {
        if (cameraSource != null)
        {
            cameraSource.stop();
        }
    }

    /**
     * After release, cameraSource is null, so stop and release do nothing until start is called
     * again.
     */
    public void release()
    {
        if (cameraSource != null)
        {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException
    {
        if (startRequested && surfaceAvailable)
        {
            // Cleared before starting, so later layout passes do not start the camera again. If
            // the surface is destroyed and recreated, the camera restarts only after a new start
            // call.
            startRequested = false;
            cameraSource.start(surfaceView.getHolder());
            if (overlay != null)
            {
                // Camera frames are landscape; in portrait the detector sees them turned upright.
                int w = cameraSource.getPreviewWidth();
                int h = cameraSource.getPreviewHeight();
                boolean portrait = getContext().getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT;
                // Example: a 1280x720 preview gives setSourceInfo(720, 1280, …) in portrait and
                // setSourceInfo(1280, 720, …) otherwise.
                overlay.setSourceInfo(portrait ? Math.min(w, h) : Math.max(w, h),
                        portrait ? Math.max(w, h) : Math.min(w, h), cameraSource.getCameraFacing());
                overlay.clear();
            }
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback
    {
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            surfaceAvailable = true;
            try
            {
                startIfReady();
            }
            catch (IOException e)
            {
                Log.debug(TAG, "CameraSourcePreview could not start camera source: " + e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // A start requested from now on waits for the next surfaceCreated.
            surfaceAvailable = false;
        }
    }

    /** Every child (the surface and an overlay placed inside) fills this view. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            // Coordinates are relative to this view, so each child gets origin 0,0 and this view's
            // full width and height.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
        try
        {
            // Retried on every layout. This does nothing unless a start is pending and the surface
            // exists.
            startIfReady();
        }
        catch (IOException e)
        {
            Log.debug(TAG, "CameraSourcePreview could not start camera source: " + e);
        }
    }
}

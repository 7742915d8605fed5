// Stand-in for the camera source of the QR scanner: it drives the camera device (android.hardware.Camera) for the preview, focus, flash and zoom, and feeds the preview frames to a Mobile Vision Detector. Called members only.
package com.obtera.ds.qr.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class CameraSource
{
    private final Context context;
    private final Detector<?> detector;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 30.0f;
    private String focusMode;
    private String flashMode;

    private final Object cameraLock = new Object();
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    private int frameRotation;

    private Thread frameThread;
    private boolean frameThreadActive;
    private byte[] pendingFrame;
    private int frameId;

    public static class Builder
    {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector)
        {
            source = new CameraSource(context, detector);
        }

        public Builder setFacing(int facing)
        {
            source.facing = facing;
            return this;
        }

        public Builder setFlashMode(String flashMode)
        {
            source.flashMode = flashMode;
            return this;
        }

        public Builder setFocusMode(String focusMode)
        {
            source.focusMode = focusMode;
            return this;
        }

        public Builder setRequestedFps(float fps)
        {
            source.requestedFps = fps;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height)
        {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public CameraSource build()
        {
            return source;
        }
    }

    private CameraSource(Context context, Detector<?> detector)
    {
        this.context = context;
        this.detector = detector;
    }

    /** Opens the camera, shows its preview in the holder and starts passing frames to the detector. */
    public CameraSource start(SurfaceHolder holder) throws IOException
    {
        synchronized (cameraLock)
        {
            if (camera != null)
            {
                return this;
            }
            int id = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++)
            {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing)
                {
                    id = i;
                    break;
                }
            }
            if (id < 0)
            {
                throw new IOException("No camera with facing " + facing);
            }
            Camera cam = Camera.open(id);
            if (cam == null)
            {
                throw new IOException("Camera " + id + " could not be opened");
            }
            try
            {
                Camera.Parameters params = cam.getParameters();
                Camera.Size size = nearestSize(params.getSupportedPreviewSizes());
                if (size != null)
                {
                    params.setPreviewSize(size.width, size.height);
                }
                int[] fps = nearestFpsRange(params.getSupportedPreviewFpsRange());
                if (fps != null)
                {
                    params.setPreviewFpsRange(fps[0], fps[1]);
                }
                params.setPreviewFormat(ImageFormat.NV21);
                if (focusMode != null && contains(params.getSupportedFocusModes(), focusMode))
                {
                    params.setFocusMode(focusMode);
                }
                if (flashMode != null && contains(params.getSupportedFlashModes(), flashMode))
                {
                    params.setFlashMode(flashMode);
                }
                // Degrees the display is turned from its natural orientation.
                int displayDegrees = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getRotation() * 90;
                int angle = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                        ? (info.orientation + displayDegrees) % 360
                        : (info.orientation - displayDegrees + 360) % 360;
                params.setRotation(angle);
                cam.setParameters(params);
                cam.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - angle) % 360 : angle);
                // Frame.ROTATION_0..ROTATION_270 are 0..3.
                frameRotation = angle / 90;

                Camera.Size actual = cam.getParameters().getPreviewSize();
                previewWidth = actual != null ? actual.width : requestedWidth;
                previewHeight = actual != null ? actual.height : requestedHeight;

                int bufferSize = previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
                cam.setPreviewCallbackWithBuffer(new Camera.PreviewCallback()
                {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera c)
                    {
                        onFrame(data);
                    }
                });
                for (int i = 0; i < 4; i++)
                {
                    cam.addCallbackBuffer(new byte[bufferSize]);
                }
                cam.setPreviewDisplay(holder);
                cam.startPreview();
            }
            catch (IOException | RuntimeException e)
            {
                cam.release();
                throw e;
            }
            camera = cam;
            frameThreadActive = true;
            frameThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    processFrames();
                }
            });
            frameThread.start();
        }
        return this;
    }

    /** Stops the preview and the frame feed and closes the camera; start may be called again. */
    public void stop()
    {
        Thread thread;
        synchronized (cameraLock)
        {
            frameThreadActive = false;
            pendingFrame = null;
            cameraLock.notifyAll();
            thread = frameThread;
            frameThread = null;
            if (camera != null)
            {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                camera.release();
                camera = null;
            }
        }
        if (thread != null && thread != Thread.currentThread())
        {
            try
            {
                thread.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Stops the camera and releases the detector. */
    public void release()
    {
        stop();
        detector.release();
    }

    /**
     * Multiplies the current zoom ratio by scale (a pinch's factor) and picks the nearest zoom
     * step the camera has. Returns the step set, or 0 when there is no camera or no zoom.
     */
    public int doZoom(float scale)
    {
        synchronized (cameraLock)
        {
            if (camera == null)
            {
                return 0;
            }
            Camera.Parameters params = camera.getParameters();
            List<Integer> ratios = params.getZoomRatios();
            if (!params.isZoomSupported() || ratios == null || ratios.isEmpty())
            {
                return 0;
            }
            float target = ratios.get(Math.min(params.getZoom(), ratios.size() - 1)) * scale;
            int best = 0;
            for (int i = 1; i < Math.min(ratios.size(), params.getMaxZoom() + 1); i++)
            {
                if (Math.abs(ratios.get(i) - target) < Math.abs(ratios.get(best) - target))
                {
                    best = i;
                }
            }
            params.setZoom(best);
            camera.setParameters(params);
            return best;
        }
    }

    public int getCameraFacing()
    {
        return facing;
    }

    /** Width of the camera's preview frames, in the camera's own (unrotated) orientation. */
    public int getPreviewWidth()
    {
        return previewWidth;
    }

    public int getPreviewHeight()
    {
        return previewHeight;
    }

    /** Keeps only the newest frame; an older one not yet taken goes straight back to the camera. */
    private void onFrame(byte[] data)
    {
        synchronized (cameraLock)
        {
            if (!frameThreadActive || camera == null)
            {
                return;
            }
            if (pendingFrame != null)
            {
                camera.addCallbackBuffer(pendingFrame);
            }
            pendingFrame = data;
            cameraLock.notifyAll();
        }
    }

    private void processFrames()
    {
        while (true)
        {
            byte[] data;
            int width;
            int height;
            synchronized (cameraLock)
            {
                while (frameThreadActive && pendingFrame == null)
                {
                    try
                    {
                        cameraLock.wait();
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
                if (!frameThreadActive)
                {
                    return;
                }
                data = pendingFrame;
                pendingFrame = null;
                width = previewWidth;
                height = previewHeight;
            }
            try
            {
                Frame frame = new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                        .setId(frameId++)
                        .setTimestampMillis(SystemClock.elapsedRealtime())
                        .setRotation(frameRotation)
                        .build();
                detector.receiveFrame(frame);
            }
            catch (RuntimeException e)
            {
                android.util.Log.w("CameraSource", "Frame not processed: " + e);
            }
            finally
            {
                synchronized (cameraLock)
                {
                    if (camera != null)
                    {
                        camera.addCallbackBuffer(data);
                    }
                }
            }
        }
    }

    private Camera.Size nearestSize(List<Camera.Size> sizes)
    {
        Camera.Size best = null;
        if (sizes != null)
        {
            for (Camera.Size s : sizes)
            {
                if (best == null || Math.abs(s.width - requestedWidth) + Math.abs(s.height - requestedHeight)
                        < Math.abs(best.width - requestedWidth) + Math.abs(best.height - requestedHeight))
                {
                    best = s;
                }
            }
        }
        return best;
    }

    /** The supported range whose ends lie nearest the requested rate (ranges are in fps * 1000). */
    private int[] nearestFpsRange(List<int[]> ranges)
    {
        int wanted = (int) (requestedFps * 1000.0f);
        int[] best = null;
        if (ranges != null)
        {
            for (int[] r : ranges)
            {
                if (best == null || Math.abs(r[0] - wanted) + Math.abs(r[1] - wanted)
                        < Math.abs(best[0] - wanted) + Math.abs(best[1] - wanted))
                {
                    best = r;
                }
            }
        }
        return best;
    }

    private static boolean contains(List<String> list, String value)
    {
        return list != null && list.contains(value);
    }
}

// Stand-in for the Maps SDK's remote animation callback (ICancelableCallback stub).
package mapsinternal;

public abstract class CancelableCallbackBase {
    public abstract void onFinish();
    public abstract void onCancel();
}

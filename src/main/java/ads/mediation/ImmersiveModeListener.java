/*
 * Receives notice when immersive mode is switched on or off.
 */
package ads.mediation;

public abstract interface ImmersiveModeListener {
    public abstract void onImmersiveModeUpdated(boolean immersive);
}

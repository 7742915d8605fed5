/*
 * Checks that CameraMap forwards its calls to a MapDelegate. Here that delegate is a
 * java.lang.reflect.Proxy whose handler appends each called method's name to got and answers a few
 * calls with fixed results. Callbacks handed to animateCamera or setOnMyLocationChangeListener are
 * captured in callback, so a test can fire them by hand and see what CameraMap's wrappers add to
 * got. The first test also covers CameraUpdateFactory before and after MapsInitializer finds a
 * creator in CreatorLoader.creator. JUnit makes a new instance for each test, so got and callback
 * start empty every time.
 */
package maps.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.location.Location;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mapsinternal.CameraUpdateFactoryDelegate;
import mapsinternal.CancelableCallbackBase;
import mapsinternal.CreatorLoader;
import mapsinternal.LocationChangeCallback;
import mapsinternal.MapDelegate;
import mapsinternal.MapsCreator;
import mapsmodelinternal.MarkerDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraMapTest {
   private final List<Object> got = new ArrayList<>();
   private final MarkerDelegate marker = new MarkerDelegate() {};
   private Object callback;

   private CameraMap map() {
      // Builds a new proxy on each call, and its handler receives the method m and the arguments
      // a. clear throws the checked RemoteException so a test can see how CameraMap reports remote
      // failures.
      return new CameraMap((MapDelegate) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MapDelegate.class}, (p, m, a) -> {
         got.add(m.getName());
         switch (m.getName()) {
            case "addMarker": return marker;
            case "addPolyline": return "line";
            // Also records the value unwrapped from the update, so a test can check exactly what
            // the factory built.
            case "moveCamera": got.add(ObjectWrapper.unwrap((com.google.android.gms.dynamic.IObjectWrapper) a[0])); return null;
            // The callback is taken from the last argument, so this works whatever comes before
            // it, such as the 500 ms duration for animateCamera.
            case "animateCamera": case "setOnMyLocationChangeListener": callback = a[a.length - 1]; return null;
            case "clear": throw new RemoteException("map gone");
            default: return null;
         }
      }));
   }

   @Test
   public void initializesAndBuildsCameraUpdates() {
      // Before initialization the factory has no delegate, and the call fails with this exact
      // NullPointerException message.
      assertEquals("CameraUpdateFactory is not initialized", assertThrows(NullPointerException.class, () -> CameraUpdateFactory.newLatLngZoom(new LatLng(1, 2), 3)).getMessage());
      // With no creator set in CreatorLoader, initialize reports ConnectionResult.SERVICE_MISSING
      // rather than throwing.
      assertEquals(ConnectionResult.SERVICE_MISSING, MapsInitializer.initialize(RuntimeEnvironment.getApplication()));
      CreatorLoader.creator = new MapsCreator() {
         public CameraUpdateFactoryDelegate newCameraUpdateFactoryDelegate() {
            return (latLng, zoom) -> ObjectWrapper.wrap(latLng.latitude + "," + latLng.longitude + "@" + zoom);
         }
         public Object newDescriptorFactoryDelegate() {
            return "descriptors";
         }
      };
      // Once a creator exists, initialize returns 0, the value of ConnectionResult.SUCCESS.
      assertEquals(0, MapsInitializer.initialize(RuntimeEnvironment.getApplication()));
      map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.2, 21.0), 15));
      // got holds the method name and then the value unwrapped from the update's wrapper, which
      // shows the update reached the delegate unchanged.
      assertEquals(Arrays.asList("moveCamera", "52.2,21.0@15.0"), got);
   }

   @Test
   public void addsMarkersAndPolylinesAndReportsAnimationAndLocation() {
      CameraMap map = map();
      // The Marker returned wraps the very delegate object that the map's addMarker returned.
      assertSame(marker, map.addMarker(new MarkerOptions()).delegate);
      assertEquals("line", map.addPolyline(new PolylineOptions()).delegate);
      map.animateCamera(new CameraUpdate(ObjectWrapper.wrap("u")), 500, new CameraMap.CancelableCallback() {
         public void onFinish() {
            got.add("finished");
         }
         public void onCancel() {
            got.add("cancelled");
         }
      });
      ((CancelableCallbackBase) callback).onFinish();
      ((CancelableCallbackBase) callback).onCancel();
      // The location part reuses callback, which setOnMyLocationChangeListener now overwrites with
      // the location callback.
      Location here = new Location("gps");
      map.setOnMyLocationChangeListener(got::add);
      ((LocationChangeCallback) callback).onMyLocationChange(ObjectWrapper.wrap(here));
      // The order shows that the cancelable wrapper passes onFinish and onCancel straight to the
      // user's callback. It also shows that the location wrapper unwraps the IObjectWrapper to the
      // same Location object.
      assertEquals(Arrays.asList("addMarker", "addPolyline", "animateCamera", "finished", "cancelled", "setOnMyLocationChangeListener", here), got);
      // A null callback must reach the delegate as a null last argument, which overwrites callback
      // with null.
      map.animateCamera(new CameraUpdate(ObjectWrapper.wrap("u")), 500, null);
      assertNull(callback);
   }

   @Test
   public void remoteFailureComesBackUnchecked() {
      // clear's RemoteException comes out as the unchecked RuntimeRemoteException, with the
      // original exception kept as its cause.
      RuntimeRemoteException e = assertThrows(RuntimeRemoteException.class, () -> map().clear());
      assertEquals("map gone", e.getCause().getMessage());
   }
}

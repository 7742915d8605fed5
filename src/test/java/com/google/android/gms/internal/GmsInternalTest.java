/*
 * Checks two internal pieces under Robolectric. The first is the l11 creator reading a k11 from a
 * SafeParcel-format parcel. The second is ActiveViewManager's per-item tracker lifecycle of track,
 * pause, resume, count and stop. Because the tracker map is private, trackers reads it by
 * reflection to inspect each tracker after the manager calls.
 */
package com.google.android.gms.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.view.View;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GmsInternalTest {
   @Test
   public void createsK11FromAParcel() {
      Parcel p = Parcel.obtain();
      int object = SafeParcelWriter.beginObjectHeader(p);
      SafeParcelWriter.writeString(p, 1, "tok", false);
      SafeParcelWriter.writeInt(p, 9, 42);
      // Fields are written out of id order, with 3 before 2, and id 9 matches no field the test
      // checks. The assertions show that the reader matches fields by id and skips unknown ones.
      SafeParcelWriter.writeStringArray(p, 3, new String[] {"x", "y"}, false);
      SafeParcelWriter.writeStringArray(p, 2, new String[] {"a"}, false);
      SafeParcelWriter.finishObjectHeader(p, object);
      // Rewind before reading, since writing leaves the position at the end of the data.
      p.setDataPosition(0);
      k11 k = (k11) new l11().createFromParcel(p);
      assertEquals("tok", k.a);
      assertArrayEquals(new String[] {"a"}, k.b);
      assertArrayEquals(new String[] {"x", "y"}, k.c);
      assertEquals(5, ((k11[]) new l11().newArray(5)).length);

      Parcel plain = Parcel.obtain();
      plain.writeInt(7);
      plain.setDataPosition(0);
      // A parcel holding a bare int instead of an object header is refused with ParseException.
      assertThrows(SafeParcelReader.ParseException.class, () -> new l11().createFromParcel(plain));
   }

   @SuppressWarnings("unchecked")
   private static Map<AdItem, ActiveViewTracker> trackers(ActiveViewManager m) throws Exception {
      // The field is private, so setAccessible lets the test read the live map.
      Field f = ActiveViewManager.class.getDeclaredField("trackers");
      f.setAccessible(true);
      return (Map<AdItem, ActiveViewTracker>) f.get(m);
   }

   @Test
   public void tracksEachItemUntilItsTrackerStops() throws Exception {
      View view = new View(RuntimeEnvironment.getApplication());
      ActiveViewManager m = new ActiveViewManager(RuntimeEnvironment.getApplication(), new SdkVersionInfo() {});
      AdSettings settings = new AdSettings() {};
      AdItem item = new AdItem("request", () -> view, null, null, null, null, null, null);
      m.track(settings, item);
      // A second track call for the same item adds to that item's tracker: the first call gives
      // the JsEngineWatcher, this one the CallbackWatcher.
      m.track(settings, item, view, new ActiveViewCallback() {});
      ActiveViewTracker tracker = trackers(m).get(item);
      assertSame(view, tracker.viewSource.getView());
      assertTrue(tracker.watchers.get(0) instanceof JsEngineWatcher);
      assertTrue(tracker.watchers.get(1) instanceof CallbackWatcher);
      m.pause(item);
      assertTrue(tracker.paused);
      m.resume(item);
      m.countCheck(item);
      assertFalse(tracker.paused);
      // Resume clears paused, and one countCheck leaves checks at 1.
      assertEquals(1, tracker.checks);
      m.stop(item);
      // Stopping removes the item's tracker from the map.
      assertTrue(trackers(m).isEmpty());
      m.track(settings, item, view);
      // Tracking after a stop builds a new tracker.
      assertNotSame(tracker, trackers(m).get(item));
      // An item whose fields are all null makes track throw NullPointerException.
      assertThrows(NullPointerException.class, () -> m.track(settings, new AdItem(null, null, null, null, null, null, null, null)));
   }
}

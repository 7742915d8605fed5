/*
 * Exercises the loader built by NativeAdBuilder by running its callback runnables directly on the
 * test thread and appending each callback's output to got, whose order each test asserts. The
 * tests cover dispatch of content and custom-template callbacks, the ordering of a loaded callback
 * that arrives while an error listener is still running, listeners that throw RemoteException
 * without it escaping the runnables, and click and touch listeners that report to a tracker.
 */
package app.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.os.RemoteException;

import com.google.android.gms.internal.AdItem;
import com.google.android.gms.internal.INativeContentAd;
import com.google.android.gms.internal.ay0;
import com.google.android.gms.internal.kt0;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
   private final List<Object> got = new ArrayList<>();
   /**
    * Shared fields are safe because JUnit creates a new test instance for each test method, so
    * listeners set in one test never reach another.
    */
   private final NativeAdBuilder builder = new NativeAdBuilder(RuntimeEnvironment.getApplication(), "unit", null, null, null);

   @Test
   public void buildsLoaderThatDispatchesContentAndTemplateCallbacks() {
      builder.setContentAdLoadedListener(got::add);
      builder.setCustomTemplateListeners("T1", ad -> got.add("loaded " + ad.getCustomTemplateId()), ad -> got.add("clicked " + ad.getCustomTemplateId()));
      // An empty template ID is rejected.
      assertThrows(IllegalArgumentException.class, () -> builder.setCustomTemplateListeners("", null, null));
      AdOwner owner = new AdOwner((AdRequestHandler) builder.build());
      INativeContentAd contentAd = new INativeContentAd() {};
      AdItem item = new AdItem(null, null, null, null, null, null, null, null);
      item.ad = (ay0) () -> "T1";
      new ContentAdLoadedRunnable(owner, contentAd).run();
      new CustomTemplateLoadedRunnable(owner, "T1", item).run();
      new CustomTemplateClickRunnable(owner, () -> "T1").run();
      assertEquals(Arrays.asList(contentAd, "loaded T1", "clicked T1"), got);
      // Only T1 has listeners, so a click for T2 throws NullPointerException.
      assertThrows(NullPointerException.class, () -> new CustomTemplateClickRunnable(owner, () -> "T2").run());
   }

   @Test
   public void loadedAdArrivingDuringAResultWaitsForIt() {
      kt0 failed = new kt0() {}, loaded = new kt0() {}, late = new kt0() {};
      AdRequestHandler[] handler = new AdRequestHandler[1];
      builder.setAdListener((ad, code) -> {
         got.add(code);
         if (ad == failed) {
            new AdLoadedRunnable(handler[0], late).run();
            got.add("error handled");
         }
      });
      handler[0] = (AdRequestHandler) builder.build();
      new AdLoadedRunnable(handler[0], loaded).run();
      new AdErrorRunnable(handler[0], failed, 3).run();
      // The loaded ad reports code 1 and the error reports 3. The late loaded ad started inside
      // the error listener is held until that listener returns, so its 1 comes after "error
      // handled".
      assertEquals(Arrays.asList(1, 3, "error handled", 1), got);
   }

   @Test
   public void remoteFailureOfAListenerIsLogged() {
      builder.setContentAdLoadedListener(ad -> {
         throw new RemoteException("gone");
      });
      builder.setAdListener((ad, code) -> {
         throw new RemoteException("gone");
      });
      AdRequestHandler handler = (AdRequestHandler) builder.build();
      new ContentAdLoadedRunnable(new AdOwner(handler), null).run();
      new AdErrorRunnable(handler, null, 2).run();
      // After both listeners threw, the handler is not left deferring later callbacks.
      assertFalse(handler.shouldDefer());
   }

   @Test
   public void clicksAreRecordedAndResponsesCarryTheRequest() {
      AdHolder holder = new AdHolder("request", response -> got.add(response.request));
      AdTracker tracker = () -> got.add("interaction");
      new ClickListener(holder, tracker).onClick(null);
      holder.interactionHandler = () -> got.add("handled");
      // The touch is not consumed, yet it still reports an interaction, just as the click did.
      assertFalse(new TouchClickListener(holder, tracker).onTouch(null, null));
      new OwnerRunnable(holder).run();
      // OwnerRunnable calls the holder's interaction handler first, then passes a response
      // carrying the holder's request to the response listener.
      assertEquals(Arrays.asList("interaction", "interaction", "handled", "request"), got);
   }
}

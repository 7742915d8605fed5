/*
 * Checks under Robolectric that the mediation ad mapper and data holder return what their setters
 * store. Anonymous subclasses give the abstract render and tracking hooks empty bodies.
 */
package ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediationTest {
   @Test
   public void mapsAnAdsData() {
      UnifiedNativeAdMapper mapper = new UnifiedNativeAdMapper() {
         public void renderView(View view) {
         }
      };
      View media = new View(RuntimeEnvironment.getApplication());
      mapper.setHeadline("Car wash");
      mapper.setMediaView(media);
      mapper.setOverrideClicks(true);
      assertEquals("Car wash", mapper.getHeadline());
      // The very instance that was set must come back, not a copy.
      assertSame(media, mapper.getMediaView());
      assertTrue(mapper.getOverrideClicks());
      // Extras exist even though none were set.
      assertNotNull(mapper.getExtras());

      NativeAdData data = new NativeAdData() {
         public void trackViews(View view, Map clickables, Map nonClickables) {
         }
      };
      // The star rating is null until set, so the getter returns an object, not a primitive.
      assertNull(data.getStarRating());
      data.setStarRating(4.5);
      assertEquals(4.5, data.getStarRating(), 0);
      data.setOverridesClicks(false);
      data.setOverridesImpressions(false);
      assertFalse(data.hasOverriddenClicks());
      assertFalse(data.hasOverriddenImpressions());
      // The builder's capabilities value must come out of toBundle under the key "capabilities".
      assertEquals(2, new AdapterLifecycle.CapabilitiesBuilder().setCapabilities(2).toBundle().getInt("capabilities"));
   }
}

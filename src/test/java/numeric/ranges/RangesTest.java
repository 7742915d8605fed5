/*
 * Exercises IntRange, IntProgression and the RangesKt helpers by turning each Iterable into a list
 * with toList and comparing exact sequences, bounds, equality, hashes and error cases.
 */
package numeric.ranges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class RangesTest {
   private static List<Integer> toList(Iterable<Integer> p) {
      List<Integer> out = new ArrayList<>();
      for (int i : p) {
         out.add(i);
      }
      return out;
   }

   @Test
   public void iteratesAClosedRange() {
      assertEquals(Arrays.asList(2, 3, 4, 5), toList(new IntRange(2, 5)));
      assertEquals("2..5", new IntRange(2, 5).toString());
   }

   @Test
   public void downToStepsBackAndIsEmptyUpward() {
      assertEquals(Arrays.asList(5, 4, 3, 2), toList(RangesKt.progressionDownTo(5, 2)));
      // downTo with a start below its end yields nothing rather than counting up.
      assertEquals(Arrays.asList(), toList(RangesKt.progressionDownTo(2, 5)));
   }

   @Test
   public void minOfAndMaxOf() {
      assertEquals(3, RangesKt.minOf(3, 7));
      assertEquals(7, RangesKt.maxOf(3, 7));
   }

   @Test
   public void emptyRangesAreEqualAndHashAlike() {
      // Two empty ranges are equal whatever their bounds, and they share one hash.
      assertEquals(new IntRange(1, 0), new IntRange(5, 2));
      assertEquals(new IntRange(1, 0).hashCode(), new IntRange(5, 2).hashCode());
      // 67 equals 31 * 2 + 5, that is, 31 times first plus last for 2..5.
      assertEquals(67, new IntRange(2, 5).hashCode());
      Iterator<Integer> it = new IntRange(5, 2).iterator();
      assertFalse(it.hasNext());
      // An exhausted iterator throws rather than returning a value.
      assertThrows(NoSuchElementException.class, it::next);
   }

   @Test
   public void stepThatOvershootsEndStopsOnTheLastReached() {
      IntProgression up = IntProgression.Companion.fromClosedRange(1, 9, 3);
      // From 1 in steps of 3 the values are 1, 4 and 7; the next value, 10, passes 9, so the last
      // is 7 rather than 9.
      assertEquals(7, up.getLast());
      assertEquals(Arrays.asList(1, 4, 7), toList(up));
      // A negative step counts down: 10, 6, 2, and the next value, -2, would pass 1.
      assertEquals(Arrays.asList(10, 6, 2), toList(IntProgression.Companion.fromClosedRange(10, 1, -4)));
      // A zero step is rejected.
      assertThrows(IllegalArgumentException.class, () -> IntProgression.Companion.fromClosedRange(0, 5, 0));
   }
}

/*
 * Static int helpers: the smaller and the larger of two values, returning b when they are equal,
 * and a progression that steps down by 1 from one bound to the other.
 */
package numeric.ranges;

abstract class RangesBase extends ProgressionBase {
   public static int minOf(int a, int b) {
      return a < b ? a : b;
   }

   public static int maxOf(int a, int b) {
      return a > b ? a : b;
   }

   public static IntProgression progressionDownTo(int from, int to) {
      return IntProgression.Companion.fromClosedRange(from, to, -1);
   }
}

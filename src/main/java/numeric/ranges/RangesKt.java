/*
 * Public entry points that pass arguments and results straight through to the package-private
 * RangesBase helpers of the same names.
 */
package numeric.ranges;

public abstract class RangesKt extends RangesBase {
   public static int maxOf(int a, int b) {
      return RangesBase.maxOf(a, b);
   }

   public static int minOf(int a, int b) {
      return RangesBase.minOf(a, b);
   }

   public static IntProgression progressionDownTo(int from, int to) {
      return RangesBase.progressionDownTo(from, to);
   }
}

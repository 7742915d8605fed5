package numeric.ranges;

/**
 * Base of the facade chain RangesKt, RangesBase, ProgressionBase; holds the last-element rule that
 * IntProgression uses.
 */
abstract class ProgressionBase {
   private static int mod(int a, int b) {
      // Java's % keeps the dividend's sign; adding b brings it into 0..b-1, as in mod(-3, 4) = 1.
      int m = a % b;
      return m >= 0 ? m : m + b;
   }

   /**
    * The last element reached from start by step without passing end.
    */
   static int getProgressionLastElement(int start, int end, int step) {
      if (step > 0) {
         return start >= end ? end : end - mod(mod(end, step) - mod(start, step), step);
      }
      return start <= end ? end : end + mod(mod(start, -step) - mod(end, -step), -step);
   }
}

/*
 * Checks the step, moves the requested end back to the element the step actually reaches, and
 * passes first, last and step to IntProgressionIterator. Companion.fromClosedRange only routes to
 * the constructor.
 */
package numeric.ranges;

/**
 * Arithmetic progression from first by step; last is the element the step lands on, so the
 * iterator, which stops only on it, ends.
 */
public class IntProgression implements Iterable<Integer> {
   public static final Companion Companion = new Companion();
   private final int first;
   private final int last;
   private final int step;

   public IntProgression(int start, int endInclusive, int step) {
      if (step == 0) {
         throw new IllegalArgumentException("Step must be non-zero.");
      }
      // Negating MIN_VALUE overflows back to itself, and the last-element rule negates a negative
      // step.
      if (step == Integer.MIN_VALUE) {
         throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
      }
      this.first = start;
      this.last = ProgressionBase.getProgressionLastElement(start, endInclusive, step);
      this.step = step;
   }

   public final int getFirst() {
      return this.first;
   }

   public final int getLast() {
      return this.last;
   }

   public boolean isEmpty() {
      // Example: start 5, end 1, step 2 gives last 1 and first > last, so the progression is
      // empty. A negative step reverses the test.
      return this.step > 0 ? this.first > this.last : this.first < this.last;
   }

   @Override
   public IntProgressionIterator iterator() {
      return new IntProgressionIterator(this.first, this.last, this.step);
   }

   public static final class Companion {
      private Companion() {
      }

      public IntProgression fromClosedRange(int rangeStart, int rangeEnd, int step) {
         return new IntProgression(rangeStart, rangeEnd, step);
      }
   }
}

/*
 * Closed integer range with step 1, built on IntProgression. Equality and hashing treat all empty
 * ranges as one value, while non-empty ranges compare by their bounds.
 */
package numeric.ranges;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class IntRange extends IntProgression {
   public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
   /**
    * 1..0 is empty because first is greater than last.
    */
   private static final IntRange EMPTY = new IntRange(1, 0);

   public IntRange(int start, int endInclusive) {
      super(start, endInclusive, 1);
   }

   @Override
   public boolean equals(Object other) {
      if (other instanceof IntRange) {
         // Any two empty ranges are equal, so 5..2 equals 1..0 even though their bounds differ.
         if (this.isEmpty()) {
            if (((IntRange)other).isEmpty()) {
               return true;
            }
         }

         if (this.getFirst() == ((IntRange)other).getFirst()) {
            if (this.getLast() == ((IntRange)other).getLast()) {
               return true;
            }
         }
      }

      return false;
   }

   @Override
   public int hashCode() {
      // Empty ranges hash to -1 to stay consistent with equals. Otherwise 2..5 hashes to 2 * 31 +
      // 5 = 67.
      return this.isEmpty() ? -1 : this.getFirst() * 31 + this.getLast();
   }

   @Override
   public boolean isEmpty() {
      return this.getFirst() > this.getLast();
   }

   @Override
   public String toString() {
      // Empty ranges still print their own bounds, for example 5..2.
      return this.getFirst() + ".." + this.getLast();
   }

   public static final class Companion {
      private Companion() {
      }

      /**
       * The marker argument is ignored, and the call delegates to the private constructor.
       */
      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}

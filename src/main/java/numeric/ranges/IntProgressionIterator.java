/*
 * Yields first, first plus step, and so on, ending exactly at last. The sequence is empty when the
 * step points away from last. nextInt stops only when a value equals last exactly, so last must be
 * reachable from first in whole steps.
 */
package numeric.ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
   private final int step;
   private final int end;
   private boolean remaining;
   private int next;

   public IntProgressionIterator(int first, int last, int step) {
      this.step = step;
      this.end = last;
      boolean hasElements;
      if (step > 0) {
         hasElements = first <= last;
      } else {
         hasElements = first >= last;
      }

      this.remaining = hasElements;
      // When the sequence is empty, next starts at end, so a call to nextInt takes the end branch
      // and throws.
      this.next = this.remaining ? first : this.end;
   }

   @Override
   public boolean hasNext() {
      return this.remaining;
   }

   @Override
   public int nextInt() {
      int value = this.next;
      // Reaching end returns it once and clears remaining. Example: (1, 7, 3) yields 1, 4, 7, and
      // then hasNext is false.
      if (value == this.end) {
         if (!this.remaining) {
            throw new NoSuchElementException();
         }

         this.remaining = false;
      } else {
         this.next = this.step + value;
      }

      return value;
   }
}

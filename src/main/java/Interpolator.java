/**
 * Evaluates a keyframed value at a given time: keys holds ascending start times, values holds the
 * value at each key, and kinds sets how each segment is shaped. valueAt finds the last key not
 * after the time, then holds that value, blends it or eases it toward the next key's value. Past
 * the final key it either holds the value or, with loop, wraps to the first value over the span up
 * to totalLength. In mode 0, kinds 2 to 4 shape each of four 8-bit channels separately, and kind 0
 * uses Sprite.lerpColor.
 */
public class Interpolator {
   private int mode;
   private int[] values;
   private int[] keys = EMPTY;
   private int[] kinds;
   private int totalLength;
   private static final int[] EMPTY = new int[0];

   /**
    * Scans from the last key down and returns the index of the last key at or before time, or -1
    * when time precedes every key.
    */
   private int findSegment(int time) {
      int index = this.keys.length;

      while(--index >= 0) {
         if(time >= this.keys[index]) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Used only when no keys are loaded: a fixed value in mode 0, 1024 in modes 3 and 4, and 0
    * otherwise.
    */
   private int defaultColor() {
      if(this.mode == 0) {
         return -8355712;
      }

      if(this.mode != 3 && this.mode != 4) {
         return 0;
      }

      return 1024;
   }

   public int valueAt(int time, boolean loop) {
      if(this.keys.length == 0) {
         return this.defaultColor();
      }

      int segment = this.findSegment(time);
      // Kind 1 is a step: the key's value holds for its whole segment.
      if(this.kinds[segment] == 1) {
         return this.values[segment];
      }

      int offset = time - this.keys[segment];
      int next = segment + 1;
      int span;
      if(next == this.keys.length) {
         if(!loop) {
            return this.values[segment];
         }

         next = 0;
         // The wrapping segment runs from the last key to totalLength and blends toward values[0].
         // For example, a last key of 800 with totalLength 1000 gives a span of 200.
         span = this.totalLength - this.keys[segment];
      } else {
         span = this.keys[next] - this.keys[segment];
      }

      int from = this.values[segment];
      int to = this.values[next];
      int kind = this.kinds[segment];
      if(kind == 0) {
         if(this.mode == 0) {
            return Sprite.lerpColor(from, to, offset, span);
         }

         return Sprite.lerp(from, to, offset, span);
      }

      if(kind == 2) {
         if(this.mode == 0) {
            return this.linear(from >>> 24, to >>> 24, offset, span) << 24
                  | this.linear(from >> 16 & 255, to >> 16 & 255, offset, span) << 16
                  | this.linear(from >> 8 & 255, to >> 8 & 255, offset, span) << 8
                  | this.linear(from & 255, to & 255, offset, span);
         }

         return this.linear(from, to, offset, span);
      }

      if(kind == 3) {
         if(this.mode == 0) {
            return this.easeIn(from >>> 24, to >>> 24, offset, span) << 24
                  | this.easeIn(from >> 16 & 255, to >> 16 & 255, offset, span) << 16
                  | this.easeIn(from >> 8 & 255, to >> 8 & 255, offset, span) << 8
                  | this.easeIn(from & 255, to & 255, offset, span);
         }

         return this.easeIn(from, to, offset, span);
      }

      if(kind == 4) {
         if(this.mode == 0) {
            return this.easeOut(from >>> 24, to >>> 24, offset, span) << 24
                  | this.easeOut(from >> 16 & 255, to >> 16 & 255, offset, span) << 16
                  | this.easeOut(from >> 8 & 255, to >> 8 & 255, offset, span) << 8
                  | this.easeOut(from & 255, to & 255, offset, span);
         }

         return this.easeOut(from, to, offset, span);
      }

      return -1;
   }

   private int linear(int from, int to, int time, int span) {
      // Quadratic in time, with integer truncation. From 0 to 100 with span 10, time 5 gives 25/10
      // = 2, then 100*2/10 = 20.
      return from + (to - from) * (time * time / span) / span;
   }

   private int easeIn(int from, int to, int time, int span) {
      // From 0 to 100 with span 10, time 5 gives -100*5/10 = -50, times (5-20) = 750, divided by
      // 10 = 75. Time 10 reaches exactly 100.
      return from + -(to - from) * time / span * (time - (span << 1)) / span;
   }

   private int easeOut(int from, int to, int time, int span) {
      // Works in two halves: before span/2 a quadratic rise covers half the change, and after it a
      // second curve covers the rest. From 0 to 100 with span 10, time 2 gives 5, time 5 gives 50
      // and time 10 gives 100.
      int doubled = time << 1;
      if(doubled < span) {
         return from + (to - from >> 1) * (doubled * doubled / span) / span;
      }

      int rest = doubled - span;
      return from + -(to - from >> 1) * (rest * (rest - (span << 1)) / span - span) / span;
   }
}

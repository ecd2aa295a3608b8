/*
 * Turns a held direction key into repeated presses. onKeyPressed starts tracking a key whose
 * mapped action is 50, 52, 54 or 56. update then fires onKeyPressed again after 700 ms, and every
 * 100 ms after that, until another key or event type resets it.
 */
import javax.microedition.lcdui.Graphics;

public abstract class IdleController {
   public int heldKey;
   public int holdTime;
   private boolean repeating;
   private int noKey = -9999;

   public int update(int elapsed) {
      if(this.heldKey != this.noKey) {
         this.holdTime += elapsed;
         if(this.holdTime > (this.repeating?100:700)) {
            this.holdTime = 0;
            this.repeating = true;
            // This calls the possibly overridden onKeyPressed. That call zeroes holdTime again but
            // leaves repeating set, so the 100 ms rate continues.
            this.onKeyPressed(this.heldKey, 0);
         }
      }

      return 0;
   }

   protected void reset() {
      this.holdTime = 0;
      this.heldKey = this.noKey;
      this.repeating = false;
   }

   public boolean onKeyPressed(int keyCode, int type) {
      if(type == 0) {
         int action = Platform.mapKey(keyCode);
         if(action == 56 || action == 50 || action == 52 || action == 54) {
            this.heldKey = keyCode;
            this.holdTime = 0;
            return false;
         }
      }

      this.reset();
      return false;
   }

   public abstract void paint(Graphics graphics);

   public abstract void updateSoftKeys();

   public void onVisibility(boolean visible) {
   }

   public int getResult() {
      return 0;
   }

   public int getSecondsLeft() {
      return 0;
   }
}

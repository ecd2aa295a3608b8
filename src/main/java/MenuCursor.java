/*
 * Drives one on-screen directional button drawn by a Sprite. Painting it marks it active for the
 * next 250 ms. Within that window, pressing the key mapped to its direction shows the pressed
 * animation, and releasing it queues an action. pollAction, given the frame's elapsed time,
 * advances the sprite and hands that action out once as {1, direction, pressKind}. Animation 0 is
 * the resting look, 1 the pressed look and 2 the hidden look. The cursor reacts only while not
 * hidden and recently painted, so it must be painted each frame to stay usable.
 */
import javax.microedition.lcdui.Graphics;

public class MenuCursor {
   public Sprite sprite = null;
   private int originX;
   private int lastX;
   private int originY;
   private int lastY;
   private int selectedIndex;
   private int direction;
   private int spacing;
   private int contentWidth;
   private int contentHeight;
   private int frameWidth;
   private int frameHeight;
   private int anchorX;
   private int anchorY;
   private int flags;
   private int pressKind;
   private boolean busy;
   private int cursorIndex;
   private long activeTime = 0L;
   private boolean active;
   private boolean hidden;
   private boolean pendingAction;
   private boolean animating;
   private boolean actionReady;
   private int[] scratch;
   private boolean built;
   /**
    * Reused for every returned action, so a caller must read or copy it before the next
    * pollAction.
    */
   private final int[] result = new int[3];
   private int counter = 0;

   public MenuCursor(int x, int y, int direction, int flags, int spacing, int animationId, int variant) {
      this.spacing = spacing;
      this.sprite = null;
      this.flags = flags;
      this.busy = false;
      this.originX = x;
      this.originY = y;
      this.pendingAction = false;
      this.scratch = new int[2];
      this.buildSprite(direction, spacing, animationId, variant);
      // Flag 4 makes x the right edge and flag 8 makes y the bottom edge, both measured with
      // animation 0's size after buildSprite.
      if((this.flags & 4) != 0) {
         this.originX -= this.sprite.getWidth();
      }

      if((this.flags & 8) != 0) {
         this.originY -= this.sprite.getHeight();
      }

      this.lastX = this.originX;
      this.lastY = this.originY;
      // -1 makes sure the first paintAt sees a change of position.
      this.lastX = -1;
      this.lastY = -1;
      this.direction = direction;
      this.cursorIndex = 0;
      this.built = false;
      this.setHidden(false);
      this.setSelection(-1);
      // Starts inactive, so keys are ignored until the first paint.
      this.setActive(false);
   }

   public void setSelection(int index) {
      this.selectedIndex = index;
   }

   private void buildSprite(int direction, int spacing, int animationId, int variant) {
      if(this.sprite == null) {
         // The sprite is built from spacing, animationId and variant only when none is set yet; an
         // existing sprite is kept.
         this.sprite = AnimationCache.build(new int[]{spacing, animationId, variant});
      }

      int frameCount = this.sprite.getAnimationCount();

      // contentWidth and contentHeight end up as the largest size over every animation.
      for(int frame = 0; frame < frameCount; ++frame) {
         this.sprite.setAnimation(frame, -1, false);
         int width = this.sprite.getWidth();
         int height = this.sprite.getHeight();
         if(width > this.contentWidth) {
            this.contentWidth = width;
         }

         if(height > this.contentHeight) {
            this.contentHeight = height;
         }
      }

      this.animating = false;
      // Back to the resting animation, whose size and offsets become the frame size and the
      // anchor.
      this.sprite.setAnimation(0, -1, false);
      this.frameWidth = 0;
      if(this.frameWidth == 0) {
         this.frameWidth = this.sprite.getWidth();
         this.frameHeight = this.sprite.getHeight();
      }

      this.anchorX = this.sprite.getOffsetX();
      this.anchorY = this.sprite.getOffsetY();
   }

   public void paint(Graphics graphics) {
      this.paintAt(graphics, this.originX, this.originY);
   }

   public void paintAt(Graphics graphics, int x, int y) {
      if(this.lastX != x || this.lastY != y) {
         this.lastX = x;
         this.lastY = y;
      }

      // Each paint renews the 250 ms window checked by handleKey and pollAction.
      this.setActive(true);
      if(this.hidden) {
         // Hidden forces animation 2 on every paint; setHidden(false) switches back to 0.
         this.sprite.setAnimation(2, -1, false);
      }

      this.sprite.paint(graphics, x, y + 0);
   }

   public final void handleKey(int keyCode, int type) {
      if(!this.isHidden()) {
         if(this.isActive()) {
            // A cursor not painted within the last 250 ms is deactivated here and the key is
            // dropped.
            if(!this.isRecentlyActive()) {
               return;
            }

            int action = Platform.mapKey(keyCode);
            if(type == 0) {
               // Key action maps to direction as follows: 52 to 0, 54 to 1, 50 to 2 and 56 to 3. A
               // key that does not match the direction does nothing.
               switch(action) {
               case 50:
                  if(this.direction == 2) {
                     this.showPressed();
                     return;
                  }
                  break;
               case 52:
                  if(this.direction == 0) {
                     this.showPressed();
                     return;
                  }
                  break;
               case 54:
                  if(this.direction == 1) {
                     this.showPressed();
                     return;
                  }
                  break;
               case 56:
                  if(this.direction == 3) {
                     this.showPressed();
                     return;
                  }
               }
            } else if(type == 1) {
               switch(action) {
               case 50:
                  if(this.direction == 2) {
                     this.showReleased();
                     // pressKind is always 1 here, since only the release branch sets it.
                     this.pressKind = type;
                     this.actionReady = true;
                     this.pendingAction = true;
                  }
                  break;
               case 52:
                  if(this.direction == 0) {
                     this.showReleased();
                     this.pressKind = type;
                     this.actionReady = true;
                     this.pendingAction = true;
                  }
                  break;
               case 54:
                  if(this.direction == 1) {
                     this.showReleased();
                     this.pressKind = type;
                     this.actionReady = true;
                     this.pendingAction = true;
                  }
                  break;
               case 56:
                  if(this.direction == 3) {
                     this.showReleased();
                     this.pressKind = type;
                     this.actionReady = true;
                     this.pendingAction = true;
                  }
               }
            }
         }

      }
   }

   // Returns true while the last activation is under 250 ms old; otherwise deactivates and returns false.
   private boolean isRecentlyActive() {
      if(Math.abs(System.currentTimeMillis()) - this.activeTime > 250L) {
         this.setActive(false);
         return false;
      } else {
         return true;
      }
   }

   /**
    * Returns null while inactive, stale or with nothing queued. Otherwise it returns the queued
    * action and clears actionReady, so each release yields exactly one result.
    */
   public final int[] pollAction(int elapsed) {
      if(this.isActive()) {
         if(!this.isRecentlyActive()) {
            return null;
         }

         // The sprite's animation time advances here by the caller's elapsed value.
         this.sprite.update(elapsed);
         if(this.actionReady) {
            this.tick();
            this.actionReady = false;
            this.result[0] = 1;
            this.result[1] = this.direction;
            this.result[2] = this.pressKind;
            return this.result;
         }
      }

      return null;
   }

   public void setActive(boolean active) {
      this.active = active;
      if(active) {
         this.activeTime = Math.abs(System.currentTimeMillis());
      } else {
         // Deactivation clears pendingAction.
         this.resetPending();
      }

   }

   public boolean isActive() {
      return this.active;
   }

   public void setHidden(boolean hidden) {
      // Leaving the hidden state restores the resting animation only if the hidden one is showing.
      if(!hidden && this.sprite.getAnimation() == 2) {
         this.sprite.setAnimation(0, -1, false);
      }

      this.hidden = hidden;
   }

   public boolean isHidden() {
      return this.hidden;
   }

   public void resetPending() {
      this.pendingAction = false;
   }

   public void showPressed() {
      // Checking the current animation keeps repeated press events from restarting the pressed
      // animation.
      if(!this.isHidden() && this.sprite.getAnimation() != 1) {
         this.sprite.setAnimation(1, -1, true);
      }

   }

   public void showReleased() {
      if(!this.isHidden() && this.sprite.getAnimation() != 0) {
         this.sprite.setAnimation(0, -1, true);
      }

   }

   public void tick() {
      if(!this.animating && this.isActive()) {
      }

   }
}

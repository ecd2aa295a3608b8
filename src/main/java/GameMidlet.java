/*
 * Runs the game as a MIDlet whose frame loop is driven by Display.callSerially: each run call does
 * at most one frame and then queues itself again. The MIDP callbacks startApp, pauseApp and
 * destroyApp mostly set flags and schedule the loop. run then applies them in order: one-time
 * setup, then resume, then a frame that updates the game and flushes the screen. Subclasses learn
 * of lifecycle changes through onState, with 0 on pause, 1 on resume, 2 after setup and 3 on
 * destroy, and they supply update, paint and key handling.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {
   private long lastTimeMillis;
   private int frameIndex;
   /**
    * Ring of the last eight raw frame durations in milliseconds; frameTimeSum holds the sum of the
    * same values, each capped at 500.
    */
   private int[] frameTimes;
   private int frameTimeSum;
   private boolean started;
   private boolean initialized;
   private boolean destroyed;
   private boolean paused;
   private boolean resumeRequested;
   /**
    * True while a run call is queued or executing. It is guarded by this object's lock so that
    * startApp never queues a second loop.
    */
   private boolean redrawScheduled;
   private static GameMidlet instance;
   private static Thread gameThread;
   private static boolean redrawRequested;
   private boolean skipLogic;
   private boolean shutdown = false;
   private static boolean debugMode;
   protected boolean quitRequested;

   protected GameMidlet() {
      // The last constructed instance becomes the global one used by the static helpers below.
      instance = this;
      Platform.registerMidlet(this);
   }

   public static GameMidlet getInstance() {
      return instance;
   }

   public void run() {
      try {
         if(this.shutdown) {
            Platform.stop();
         } else {
            // Setup happens once, inside the first queued run, before any update call.
            if(!this.initialized) {
               this.frameTimes = new int[8];
               this.resetFrameTimes();
               Platform.initPlatform();
               this.onState(2);
               this.initialized = true;
            }

            // Applies a resume flagged by startApp. paused is cleared here, so the frame below
            // already runs in this same call.
            if(this.resumeRequested) {
               this.onState(1);
               Platform.setState(1);
               this.paused = false;
               this.resumeRequested = false;
               Platform.flushFrame();
            }

            if(debugMode) {
            }

            if(!this.paused && !this.quitRequested) {
               // The averaged duration, not the raw one, goes to update, so a single slow frame is
               // smoothed.
               int elapsed = this.elapsedFrameTime();
               // requestRedraw suppresses this call for exactly one frame; the flag is cleared
               // just below either way.
               if(!redrawRequested) {
                  Platform.getScreen2().setState(this.lastFrameTime());
               }

               redrawRequested = false;
               if(!this.skipLogic) {
                  this.update(elapsed);
               }

               Platform.setState(2);
               Platform.flushFrame();
            }

            Thread.yield();
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // a resume that came while this frame ran keeps the loop going
         synchronized(this) {
            if(!this.quitRequested && (!this.paused || this.resumeRequested)) {
               Display.getDisplay(this).callSerially(this);
            } else {
               // Clearing this lets a later startApp queue a fresh loop after a pause.
               this.redrawScheduled = false;
            }
         }

      }

      // destroyed is true only after destroyApp(true), which already ran onState(3). So this path
      // ends the app for quits that come through quitRequested or destroyApp(false).
      if(this.quitRequested && !this.destroyed) {
         Platform.stop();
         this.onState(3);
         this.notifyDestroyed();
      }

   }

   protected void destroyApp(boolean unconditional) {
      Platform.stop();
      this.destroyed = unconditional;
      this.quitRequested = true;
      // An unconditional destroy notifies the subclass at once and waits for gameThread if one was
      // set. A conditional one only sets quitRequested and leaves the shutdown to run.
      if(unconditional) {
         this.onState(3);

         try {
            if(gameThread != null) {
               gameThread.join();
               gameThread = null;
            }
         } catch (Exception e) {
         }
      }

   }

   protected void pauseApp() {
      // The guard keeps a repeated pause from notifying the subclass twice.
      if(!this.paused) {
         Platform.stop();
         this.onState(0);
         Platform.setState(0);
         this.paused = true;
      }
   }

   protected void startApp() {
      // On resume, lastTimeMillis is reset so the paused interval is not measured as a frame.
      // resumeRequested is then picked up by the next run.
      if(this.started && this.paused) {
         this.lastTimeMillis = System.currentTimeMillis();
         this.resumeRequested = true;
         synchronized(this) {
            if(this.paused && !this.redrawScheduled) {
               this.redrawScheduled = true;
               Display.getDisplay(this).callSerially(this);
            }
         }
      } else if(!this.started) {
         // The first start queues the initial run; setup itself happens inside run.
         synchronized(this) {
            if(!this.redrawScheduled) {
               this.redrawScheduled = true;
               Display.getDisplay(this).callSerially(this);
            }
         }

         this.started = true;
      }
   }

   public abstract void paint(Graphics graphics);

   public abstract void update(int elapsed);

   public abstract void onKey(int keyCode, int type);

   public abstract void onState(int state);

   public abstract String[][] getMenuItems();

   public abstract String getText(int group, int index, int variant);

   public Menu createMenu() {
      return new MenuList();
   }

   /**
    * Seeds all eight slots with 40 ms, so the sum is 320 and the average starts at 40. frameTimes
    * must already exist, as run ensures before calling.
    */
   public void resetFrameTimes() {
      this.lastTimeMillis = System.currentTimeMillis();
      this.frameIndex = 0;

      int i;
      for(i = 0; i < 8; ++i) {
         this.frameTimes[i] = 40;
      }

      this.frameTimeSum = i * 40;
   }

   // Rolling average of the last eight frame durations, each capped at 500 ms.
   protected int elapsedFrameTime() {
      long now = System.currentTimeMillis();
      int elapsed = (int)(now - this.lastTimeMillis);
      this.lastTimeMillis = now;
      // Example: all slots hold 40 (sum 320) and a frame takes 900 ms. The evicted 40 is
      // subtracted and min(900,500)=500 added, giving a sum of 780 and a result of 780>>3 = 97.
      // The raw 900 is stored, and capping it again on eviction removes exactly the 500 that was
      // added.
      this.frameTimeSum = this.frameTimeSum - Math.min(this.frameTimes[this.frameIndex], 500) + Math.min(elapsed, 500);
      this.frameTimes[this.frameIndex] = elapsed;
      // Addition binds tighter than &, so the index steps from 0 to 7 and wraps to 0.
      this.frameIndex = this.frameIndex + 1 & 7;
      return this.frameTimeSum >> 3;
   }

   public int lastFrameTime() {
      // frameIndex points at the slot to be written next, so the latest sample sits one before it,
      // wrapping from 0 to 7. The value returned is the raw, uncapped duration.
      int index = this.frameIndex - 1;
      if(index < 0) {
         index = 7;
      }

      return this.frameTimes[index];
   }

   public void paintOverlay(Graphics graphics) {
   }

   public static void setScreen(Displayable displayable) {
      Display.getDisplay(instance).setCurrent(displayable);
   }

   public static boolean openLink(String url) {
      boolean success = true;

      try {
         // When platformRequest returns true the MIDlet must exit before the request is handled.
         // destroyApp(false) sets quitRequested, and run then ends the app. The method returns
         // false only when platformRequest throws.
         if(instance.platformRequest(url)) {
            instance.destroyApp(false);
         }
      } catch (Exception e) {
         success = false;
      }

      return success;
   }

   public static void requestRedraw() {
      // Consumed and cleared by the next frame in run.
      redrawRequested = true;
   }
}

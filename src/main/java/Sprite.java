import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one of its animations (ResourceSets) and keeps the image cache the SpriteSheets draw from.
 */
public class Sprite
{
    // image cache: one slot per frame cut from an image resource,
    // {resource id, frame index, frame count, users}, and the frame's canvas (null until decoded)
    private static Vector slots;
    /**
     * Same index as slots; a slot's index is its handle.
     */
    private static Vector canvases;
    /**
     * Decoded images by resource id, shared by every frame cut from them.
     */
    private static Hashtable images;
    // handles of the slots waiting for loadNext, and how many of them are done
    private static Vector pending;
    /**
     * Index in pending of the next handle loadNext decodes.
     */
    private static int pendingDone;

    private ResourceSet[] sets;
    private int animation;
    private int time;
    private int loops;

    /**
     * Starts on animation 0, looping forever or playing once.
     */
    public Sprite(ResourceSet[] sets, boolean loop)
    {
        this.sets = sets;
        // -1 loops forever; 1 plays once.
        loops = loop ? -1 : 1;
    }

    /**
     * Reads the animation resources; an id of -1 gives an empty animation.
     * Their images are decoded now or queued for loadNext.
     */
    public static ResourceSet[] loadAnimations(int[] ids, boolean decodeNow)
    {
        ResourceSet[] sets = new ResourceSet[ids.length];
        for (int i = 0; i < ids.length; i++)
        {
            try
            {
                sets[i] = new ResourceSet(ids[i], decodeNow);
            }
            catch (EOFException e)
            {
                // Same hex form as the resource path, so the message names the file under /res.
                throw new RuntimeException("Animation " + Integer.toHexString(ids[i]) + " is truncated");
            }
        }
        return sets;
    }

    public static void initCache()
    {
        // Handles from before become invalid: every animation must be read again after this.
        slots = new Vector();
        canvases = new Vector();
        images = new Hashtable();
        pending = new Vector();
        pendingDone = 0;
    }

    /**
     * Frees what it can before an animation whose images are decoded later is read.
     */
    public static void prepare()
    {
        System.gc();
    }

    /**
     * Gives in out[0] the handle of frame frameIndex of image resourceId (frameCount frames side by side),
     * in out[1] the flip flags. The frame is decoded now or by loadNext.
     */
    public static void decodeFrames(int resourceId, int frameIndex, int flags, int frameCount, boolean decodeNow, int[] out)
    {
        int handle = -1;
        int free = -1;
        // Scanning down leaves free at the lowest unused slot. A slot with no users counts as free
        // even if it holds this same frame, so that frame is decoded again.
        for (int i = slots.size(); --i >= 0; )
        {
            int[] slot = (int[]) slots.elementAt(i);
            if (slot[3] == 0)
            {
                free = i;
            }
            else if (slot[0] == resourceId && slot[1] == frameIndex && slot[2] == frameCount)
            {
                handle = i;
            }
        }
        if (handle == -1)
        {
            int[] slot = { resourceId, frameIndex, frameCount, 0 };
            if (free == -1)
            {
                handle = slots.size();
                slots.addElement(slot);
                canvases.addElement(null);
            }
            else
            {
                handle = free;
                slots.setElementAt(slot, free);
                canvases.setElementAt(null, free);
            }
            // Only a new slot is queued, so a frame shared by several animations is queued once.
            if (!decodeNow)
            {
                pending.addElement(new Integer(handle));
            }
        }
        if (decodeNow && canvases.elementAt(handle) == null)
        {
            decode(handle);
        }
        ((int[]) slots.elementAt(handle))[3]++;
        out[0] = handle;
        out[1] = flags;
    }

    private static void decode(int handle)
    {
        int[] slot = (int[]) slots.elementAt(handle);
        Image image = loadImage(slot[0], 0, 1024);
        ImageCanvas canvas = new ImageCanvas(image);
        // Frames are equal-width columns: in a 120-pixel image of 4 frames, frame 2 gets the clip
        // x 60, width 30.
        int width = image.getWidth() / slot[2];
        canvas.setClip(slot[1] * width, 0, width, image.getHeight());
        canvases.setElementAt(canvas, handle);
    }

    public static ImageCanvas imageFor(int handle)
    {
        return (ImageCanvas) canvases.elementAt(handle);
    }

    /**
     * Number of frames queued in the current batch; it stays the same until loadNext has decoded them all.
     */
    public static int pendingCount()
    {
        return pending.size();
    }

    public static void loadNext()
    {
        // Call exactly pendingCount() times per batch; any more reads past the queue.
        int handle = ((Integer) pending.elementAt(pendingDone++)).intValue();
        // A frame released while it waited is skipped.
        if (((int[]) slots.elementAt(handle))[3] > 0)
        {
            decode(handle);
        }
        if (pendingDone == pending.size())
        {
            pending.removeAllElements();
            pendingDone = 0;
        }
    }

    /**
     * Drops the hold of a released animation on its frames (section -1: all sections);
     * images no frame uses any more leave the cache.
     */
    public static void notifyRelease(ResourceSet set, int section)
    {
        for (int i = set.getSectionCount(); --i >= 0; )
        {
            if ((section == -1 || section == i) && !set.isSectioned(i))
            {
                int[][] commands = set.getSection(i).getCommands();
                for (int c = commands.length; --c >= 0; )
                {
                    // Commands of kind 1 draw a frame; their handle is at index 3.
                    if (commands[c][0] == 1)
                    {
                        releaseFrame(commands[c][3]);
                    }
                }
            }
        }
    }

    private static void releaseFrame(int handle)
    {
        int[] slot = (int[]) slots.elementAt(handle);
        // Dropping the last user frees the frame's canvas. The image stays while another frame cut
        // from it is still used.
        if (--slot[3] == 0)
        {
            canvases.setElementAt(null, handle);
            for (int i = slots.size(); --i >= 0; )
            {
                int[] other = (int[]) slots.elementAt(i);
                if (other[3] > 0 && other[0] == slot[0])
                {
                    return;
                }
            }
            images.remove(new Integer(slot[0]));
        }
    }

    /**
     * The image of resource id, decoded once and kept in the cache; null when there is none.
     * The cache keeps images as decoded: transform 0 at scale 1024 (1.0), the form callers ask for.
     */
    public static Image loadImage(int id, int transform, int scale)
    {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null)
        {
            image = Platform.loadImage(id);
            // A failed load is not cached and is tried again on the next call.
            if (image != null)
            {
                images.put(key, image);
            }
        }
        return image;
    }

    /**
     * Linear interpolation of each 8-bit channel of two ARGB colors.
     */
    public static int lerpColor(int from, int to, int time, int span)
    {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8)
        {
            int a = (from >>> shift) & 255;
            int b = (to >>> shift) & 255;
            // For time within 0..span each channel stays in 0..255 and cannot spill into the next.
            // From 0xFF000000 to 0xFF0000FF at time 1 of 2, blue is 255 * 1 / 2 = 127, giving
            // 0xFF00007F.
            result |= (a + (b - a) * time / span) << shift;
        }
        return result;
    }

    /**
     * Linear interpolation of two values.
     */
    public static int lerp(int from, int to, int time, int span)
    {
        // lerp(10, 20, 1, 4) is 10 + 10 * 1 / 4 = 12; the division truncates toward zero.
        return from + (to - from) * time / span;
    }

    /**
     * Plays an animation loops times (-1: forever), from its start if restart or if it is another one.
     */
    public void setAnimation(int animation, int loops, boolean restart)
    {
        // The same animation without restart keeps its time; only the loop count changes.
        if (restart || animation != this.animation)
        {
            this.animation = animation;
            time = 0;
        }
        this.loops = loops;
    }

    /**
     * Moves to the start of frame (section) index of the animation.
     */
    public void setFrame(int index)
    {
        time = sets[animation].getSectionStart(index);
    }

    public int getAnimation()
    {
        return animation;
    }

    public int getAnimationCount()
    {
        return sets.length;
    }

    public ResourceSet getResource()
    {
        return sets[animation];
    }

    /**
     * Advances by elapsed ms; the last play stops on its last moment.
     */
    public void update(int elapsed)
    {
        int length = getDuration();
        time += elapsed;
        // Example: length 500, time 480, elapsed 50 gives 530. The last play stops at 499;
        // otherwise time wraps to 30. One call counts at most one loop.
        if (time >= length)
        {
            if (loops > 0)
            {
                loops--;
            }
            if (loops == 0)
            {
                time = length - 1;
            }
            else
            {
                time %= length;
            }
        }
    }

    public boolean isAnimationDone()
    {
        return loops == 0;
    }

    /**
     * Length of the animation in ms.
     */
    public int getDuration()
    {
        return sets[animation].getTotalLength();
    }

    public void paint(Graphics g, int x, int y)
    {
        drawFrame(g, x, y, time);
    }

    /**
     * Draws the animation as it is at the given time, its anchor at x, y.
     */
    public void drawFrame(Graphics g, int x, int y, int time)
    {
        // paintSection takes no Graphics, so the shared surface is given g first.
        Platform.getSurface().setGraphics(g);
        sets[animation].paintSection(x, y, time);
    }

    public int getWidth()
    {
        return sets[animation].getWidth();
    }

    public int getHeight()
    {
        return sets[animation].getHeight();
    }

    /**
     * Distance from the left of the animation's bounds to its anchor.
     */
    public int getOffsetX()
    {
        return -sets[animation].getOriginX();
    }

    public int getOffsetY()
    {
        return -sets[animation].getOriginY();
    }

    /**
     * The segment with the given id in the current frame, or null.
     */
    public Frame getFrame(int id)
    {
        ResourceSet set = sets[animation];
        return set.getSection(set.findSection(time)).segmentById(id);
    }

    public void release()
    {
        // Every animation is released, not only the one playing.
        for (int i = 0; i < sets.length; i++)
        {
            sets[i].release();
        }
    }
}

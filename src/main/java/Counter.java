/*
 * Chooses which soft keys show, in order of precedence: a non-null hud blocks any change, then an
 * owner dialog decides, then a menu, and otherwise a default set applies. It also tiles a sprite
 * across a horizontal strip, reports a static last value, and reports whether that value has
 * reached a per-level threshold. frameCount, paused, tick, lastTick and lastValue are static, so
 * all instances share them.
 */
import javax.microedition.lcdui.Graphics;

public class Counter extends IdleController {

    public static final Integer NO_VALUE = new Integer(-1);

    private int count;
    private Dialog owner;
    private Object[] items;

    /**
     * Shifting by 8 scales to 8-bit fixed point, so SPAN_50 is 50 * 256 = 12800.
     */
    private static int toFixed8(int value)
    {
        return value << 8;
    }

    private static final int SPAN_50 = toFixed8(50);


    /**
     * Twenty-four slots, each holding NO_VALUE's -1.
     */
    private static final int[] EMPTY_SLOTS = {
        NO_VALUE.intValue(), NO_VALUE.intValue(), NO_VALUE.intValue(),
        NO_VALUE.intValue(), NO_VALUE.intValue(), NO_VALUE.intValue(),
        NO_VALUE.intValue(), NO_VALUE.intValue(), NO_VALUE.intValue(),
        NO_VALUE.intValue(), NO_VALUE.intValue(), NO_VALUE.intValue(),
        NO_VALUE.intValue(), NO_VALUE.intValue(), NO_VALUE.intValue(),
        NO_VALUE.intValue(), NO_VALUE.intValue(), NO_VALUE.intValue(),
        NO_VALUE.intValue(), NO_VALUE.intValue(), NO_VALUE.intValue(),
        NO_VALUE.intValue(), NO_VALUE.intValue(), NO_VALUE.intValue()
    };

    private int countItems() {
        return DCBake.getLevel(items);
    }

    private static int lastValue;
    private int index;
    private static final int baseWidth = Resources.defaultWidth;
    private int lastIndex;


    public void paint( Graphics g )
    {

    }
    /**
     * Steps by the width of frame 0, or by the sprite's width when that frame is missing or has no
     * positive width. With x 10, clipWidth 100 and a step of 32, it paints at 10, 42, 74 and 106,
     * and the clip cuts off the last one. The clip is then reset to the full screen.
     */
    public static void paintStrip(Graphics g, Sprite s, int x, int y, int clipWidth)
    {
        Frame frame = s.getFrame(0);
        int width = 0;
        if (frame != null)
        {
            width = frame.getWidth();
        }
        if (width <= 0)
        {
            width = s.getWidth();
        }
        g.setClip(x,0,clipWidth, Platform.getScreenHeight());
        for (int i = x; i < x+clipWidth; i += width)
        {
            s.paint(g, i, y);
        }
        g.setClip(0,0,Platform.getScreenWidth(), Platform.getScreenHeight());
    }
    public void updateSoftKeys()
    {
        if (hud != null)
        {
            return;
        }
        Platform.clearSoftKeys();
        if (owner != null)
        {
            // With an owner and a count of 3, keys 23 and 13 show until isAtLimit holds, and then
            // only key 1 shows. Any other count shows key 1.
            if (getCount() == 3)
            {
                if (isAtLimit())
                {
                    Platform.setSoftKey(1,0);
                }
                else
                {
                    Platform.setSoftKey(23,0);
                    Platform.setSoftKey(13,0);
                }
            }
            else
            {
                Platform.setSoftKey(1,0);
            }
        }
        else if (menu != null)
        {
            menu.process();
        }
        else
        {
            // Key 14 is added only when lastIndex is set and countItems is non-zero. Key 9 is
            // always added in this branch.
            if (lastIndex != -1 && owner == null && countItems() != 0)
            {
                Platform.setSoftKey(14,0);
            }
            Platform.setSoftKey(9,0);
        }
    }

    public int update(int value)
    {
        return index;
    }
    public int getResult()
    {
        return lastValue;
    }
    public synchronized boolean onKeyPressed(int key, int action)
    {
        return false;
    }
    public int getCount()
    {
        return count;
    }
    /**
     * Indexes GameTables.stageOneStars by countItems, so that result must be a valid index into
     * the table. The value compared is the static lastValue, shared by all instances.
     */
    public boolean isAtLimit()
    {
        return lastValue >= GameTables.stageOneStars[countItems()];
    }

    public static int frameCount =0;
    public static boolean paused = false;

    public static int tick = 0;
    public static int lastTick = 0;

    public Page menu;

    public TileCost hud;

}

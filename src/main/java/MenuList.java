/*
 * Lays out, animates and paints a menu for MIDP LCDUI made of an optional title and a fixed number
 * of item slots. Layout type 0 is a focusable row list, type 1 pages through word-wrapped text and
 * images, and type 3 holds one child MenuList per slot and shows the focused child between side
 * cursors. Callers fill slots with setItem or setSubItem, call layout or layoutAt, then call
 * update and paint each frame. handleKey queues a result that the next update returns once. Fonts,
 * arrow sprites and the blink timer are static and shared by all instances, so setFonts and
 * setArrows must run before init and show.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * init allocates every per-slot array with the slot count, so calls that touch slots, layout,
 * update or paint assume init has already run on the instance.
 */
public class MenuList implements Menu
{
    /**
     * When not -1, paintItemText fills the background behind wrapped lines of layout type 1 that
     * begin with "A.", "B." or "C." for modes 0, 1 and 2. It is static, so init on any menu resets
     * it to -1 for all of them.
     */
    public static int filterMode;
    /**
     * Set by scrollToItem and consumed by the next resetScroll, which then leaves focusScroll
     * alone instead of zeroing it.
     */
    private boolean jumping;
    private static Sprite upArrow;
    private static Sprite downArrow;
    /**
     * Vertical room reserved above and below the visible area for the scroll arrows when content
     * overflows. setArrows measures each as the tallest animation height plus 2.
     */
    private static int upArrowSpace;
    private static int downArrowSpace;
    /**
     * Page request for layout type 1: 1 asks for the next page, 2 for the previous one and 0 for
     * none. handleKey sets it, and update applies it and clears it.
     */
    private int scrollState;
    /**
     * Pixels of content scrolled above the visible area. Item y values in itemBounds are reduced
     * by this when painting.
     */
    private int scrollOffset;
    /**
     * Content offsets where each page of layout type 1 starts, built at the end of a full layout.
     * visibleCursor indexes the page now on screen.
     */
    private int[] visibleIndexes;
    private int visibleCursor;
    private int stateCounter;
    private static int lastFocused = -1;
    private static boolean debugMode = false;
    /**
     * Bottom of the last item in content coordinates, compared with innerHeight to decide on
     * scroll arrows, scrolling and vertical centering.
     */
    private int contentHeight;
    /**
     * Height of one page in layout type 1: innerHeight rounded down to whole rows of itemHeight
     * plus 5.
     */
    private int rowStep;
    private int upArrowX;
    private int upArrowY;
    private int downArrowY;
    private int pageTicks;
    private static Sprite leftCursor;
    private static Sprite rightCursor;
    /**
     * Width of each side cursor column in layout type 3, measured in setSideArrows as the widest
     * animation plus 2.
     */
    private static int leftCursorWidth;
    private static int rightCursorWidth;
    /**
     * Scratch registers for scrollText holding offset, direction and timer. scrollTitle and
     * scrollSubText copy their own state in, call it, and copy the results back, so both marquees
     * share one routine.
     */
    private int sliderValue;
    private int sliderTicks;
    private int sliderTicksTemp;
    /**
     * Default title, item and sub font descriptors that each init hands to setFontsAndMeasure.
     * Each descriptor has the shape built by initFont.
     */
    private static Object[] fontArray;
    private static Object[] fontArrayAlt;
    protected static Object[] sharedFonts;
    /**
     * Per-instance font descriptors, each with its height cached from fontHeight. titleFont draws
     * the title, itemFont the wrapped lines of layouts other than 0, and subFont the single-line
     * texts of layout 0 and the sub texts.
     */
    private Object[] titleFont;
    private int titleHeight;
    private Object[] itemFont;
    private int itemHeight;
    private Object[] subFont;
    private int subHeight;
    /**
     * Font that splitLines measures with. It is set just before a split, and splitLines clears it
     * when it returns, so it never carries over to the next split.
     */
    private static Font measureFont;
    private static Object[] measureFonts;
    /**
     * Style number last given to setStyle, returned by getStyle.
     */
    private int mode;
    /**
     * Style flags from setStyle. hasBackground fills the body with the gradient. bordered draws a
     * 4-pixel frame and shrinks the layout by 8 in each direction. transparentBackground places
     * the title by titleX, titleY and titleMaxWidth instead of at the menu top. hasClip paints the
     * title on its own dim gradient.
     */
    private boolean hasBackground;
    private boolean bordered;
    private boolean transparentBackground;
    private boolean hasClip;
    private int gradientStart;
    private int gradientEnd;
    private int dimColor;
    private int dimColorAlt;
    private int selectColor;
    /**
     * When true, a full layout whose content already fits still reserves arrow space if at least
     * three rows would remain visible.
     */
    private boolean autoSize;
    private int highlightColor;
    private int paddingX;
    private int paddingY;
    /**
     * Area from setBounds. It gives the title origin and width for transparent styles, and titleY
     * plus maxHeight minus bottomMargin is the lowest y items may reach.
     */
    private int titleX;
    private int titleY;
    private int titleMaxWidth;
    private int maxHeight;
    private int bottomMargin;
    /**
     * 0 for a row list, 1 for paged wrapped text, 3 for a container of child menus. Any other
     * value gets no item painting branch.
     */
    private int layoutType;
    /**
     * Position used by paint(Graphics). layoutItems also adds paintH to its y to bound the visible
     * area.
     */
    private int lastPosX;
    private int lastPosY;
    /**
     * Menu size from the last layout, after the 8-pixel frame allowance is removed for bordered
     * styles.
     */
    private int paintW;
    private int paintH;
    private int itemCount;
    private boolean hasPendingKey;
    /**
     * While hasPendingKey is true, handleKey ignores new keys, and update returns this array once.
     * Element 0 is 1 for an item activation, with the item's action in element 1. Otherwise it is
     * 0, with a key code or command in element 1.
     */
    private final int[] pendingResult = new int[2];
    /**
     * Origin of the last paint. Every full layout resets it to Integer.MAX_VALUE until the next
     * paint.
     */
    private int paintX;
    private int paintY;
    /**
     * Command codes for slots 0 and 1, -1 when unset. Outside layout 0, slot 0 replaces the select
     * key. In layout 0 a command event matching slot 0 activates the focused item, and one
     * matching slot 1 is passed back as a plain key result.
     */
    private final int[] commands = new int[2];
    private boolean hasTitle;
    /**
     * Bit 0x1 centers the title block horizontally within the title band.
     */
    private int titleAlign;
    /**
     * Marquee state of an overlong title: offset, direction (1 forward, 0 back) and countdown
     * timer, advanced through scrollText.
     */
    private int titleScroll;
    private int titleScrollDir;
    private int titleScrollTimer;
    private String titleText;
    private String[] titleLines;
    private Image titleImage;
    private int titleOffsetX;
    /**
     * Title band height (font or image height plus 2), or 0 without a title. titleBlockWidth is
     * the text box width including 10 pixels of padding, and titleImageWidth the image column
     * including 10.
     */
    private int titleHeightPx;
    private int titleBlockWidth;
    private int titleImageWidth;
    /**
     * Visible item area relative to the menu origin, set by layout. Items are positioned and
     * clipped against it.
     */
    private int innerX;
    private int innerY;
    private int innerWidth;
    private int innerHeight;
    /**
     * Flags passed to init: bit 0x1 centers items horizontally, and bit 0x2 centers content that
     * is shorter than the visible area vertically.
     */
    private int flags;
    /**
     * Per-slot kind, -1 for an empty slot. Kinds 0, 3, 4, 5 and 7 can take focus, 4 and 5 cycle
     * through frames, 5 also draws sub images and texts, and 1 keeps its image rows on one page in
     * layout type 1.
     */
    private int[] itemStates;
    /**
     * Four ints per slot: x, y, width and height, with y in content coordinates before scrolling.
     */
    private int[] itemBounds;
    /**
     * Number of text rows an item's image spans in layout type 1. That many wrapped lines are
     * indented by the image width.
     */
    private int[] itemRowCounts;
    /**
     * Text column width per item, including 5 pixels of padding on each side. The marquee box is
     * this width less 10.
     */
    private int[] itemTextWidths;
    private int[] itemImageWidths;
    private Image[][] itemImages;
    /**
     * Raw text waiting to be wrapped. A full layout moves it into itemLines and drops it, so later
     * layouts reuse those lines as they are.
     */
    private String[] itemTexts;
    private String[][] itemLines;
    private int[] itemAligns;
    /**
     * Focused slot, or -1 when none can take focus.
     */
    private int focusIndex;
    /**
     * A value of 1 blocks activation, frame changes and the slot-0 soft key for that item. Any
     * non-zero value selects image index 2.
     */
    private int[] itemEnabled;
    /**
     * Action code per slot, returned in pendingResult[1] when the item is activated.
     */
    private int[] itemActions;
    /**
     * Whole rows that fit in innerHeight for layout type 0, used to keep the focused row near the
     * middle.
     */
    private int pageItemCount;
    /**
     * Height of every row in layout type 0: the taller of the tallest item or sub image plus 2 and
     * the sub font height plus 2.
     */
    private int rowHeight;
    /**
     * Marquee state of the focused item's text: subScroll is the offset, subScrollTicks the
     * direction and focusScroll the timer.
     */
    private int subScroll;
    private int subScrollTicks;
    private int focusScroll;
    /**
     * For kind 5 items, iconWidths holds the widest sub text plus 10 and iconAreas the widest sub
     * image plus 10. paintSubItem places both right-aligned in the row.
     */
    private int[] iconWidths;
    private int[] iconAreas;
    /**
     * Current frame per slot and the number of frames it cycles through. Both are allocated by the
     * first setSubItem.
     */
    private int[] itemFrames;
    private int[] frameCounts;
    private String[][] itemSubTexts;
    private Image[][] itemSubImages;
    /**
     * One child menu per slot for layout type 3. Only slots with a child can take focus.
     */
    private MenuList[] subMenus;
    /**
     * True when more than one child exists, which reserves the side cursor columns and enables
     * sideways switching.
     */
    private boolean hasSideColumns;
    /**
     * Slot that blinks, or -1 for none.
     */
    private int highlightIndex = -1;
    /**
     * Blink timer shared by all instances. It advances only while scrollSubText visits the
     * highlighted slot.
     */
    private static int animTicks;
    /**
     * Focus fill animation time, wrapped by update into the range 0 to 1999.
     */
    private int focusAnimTicks;
    private static boolean staticFlag = true;
    private static int counterA = 0;
    private static int counterB = 0;
    private static int counterC = 0;
    private static int counterD = 0;
    public int selectedKey = -1;
    
    /**
     * Stores the defaults that each later init copies. Menus already initialised keep the fonts
     * they captured.
     */
    public static void setFonts(final Object[] array, final Object[] array2, final Object[] array3) {
        MenuList.fontArray = array;
        MenuList.fontArrayAlt = array2;
        MenuList.sharedFonts = array3;
    }
    
    /**
     * Each animation is selected in turn before its height is read, so the reserved space fits the
     * tallest one. Both sprites are left on their last animation until show rewinds them to 0.
     */
    public static void setArrows(final Sprite upArrow, final Sprite downArrow) {
        MenuList.upArrow = upArrow;
        MenuList.downArrow = downArrow;
        MenuList.upArrowSpace = 0;
        for (int i = 0; i < upArrow.getAnimationCount(); ++i) {
            upArrow.setAnimation(i, -1, true);
            MenuList.upArrowSpace = Math.max(MenuList.upArrowSpace, upArrow.getHeight() + 2);
        }
        MenuList.downArrowSpace = 0;
        for (int j = 0; j < downArrow.getAnimationCount(); ++j) {
            downArrow.setAnimation(j, -1, true);
            MenuList.downArrowSpace = Math.max(MenuList.downArrowSpace, downArrow.getHeight() + 2);
        }
    }
    
    /**
     * Measures the widest animation of each cursor plus 2 the same way setArrows measures heights.
     */
    public static void setSideArrows(final Sprite leftCursor, final Sprite rightCursor) {
        MenuList.leftCursorWidth = 0;
        MenuList.rightCursorWidth = 0;
        for (int i = 0; i < leftCursor.getAnimationCount(); ++i) {
            leftCursor.setAnimation(i, -1, true);
            MenuList.leftCursorWidth = Math.max(MenuList.leftCursorWidth, leftCursor.getWidth() + 2);
        }
        for (int j = 0; j < rightCursor.getAnimationCount(); ++j) {
            rightCursor.setAnimation(j, -1, true);
            MenuList.rightCursorWidth = Math.max(MenuList.rightCursorWidth, rightCursor.getWidth() + 2);
        }
        MenuList.leftCursor = leftCursor;
        MenuList.rightCursor = rightCursor;
    }
    
    /**
     * n is the slot count, and n2 the flags, which also become the initial title alignment. Slots
     * start empty at -1, and focus stays unset until layout picks one. Fonts come from the static
     * defaults, and a null default leaves that font unset. Style 3 is applied, and the bounds
     * default to the full screen less the soft key bar.
     */
    public void init(final int layoutType, final int n, final int n2) {
        this.layoutType = layoutType;
        this.focusIndex = -1;
        this.scrollOffset = 0;
        this.scrollState = 0;
        this.flags = n2;
        this.stateCounter = 0;
        // filterMode is static, so initialising any menu turns line highlighting off for every
        // menu.
        MenuList.filterMode = -1;
        this.titleAlign = n2;
        this.itemStates = new int[n];
        for (int i = 0; i < n; ++i) {
            this.itemStates[i] = -1;
        }
        this.itemTexts = new String[n];
        this.itemLines = new String[n][];
        this.itemActions = new int[n];
        this.itemEnabled = new int[n];
        this.itemImages = new Image[n][];
        this.itemCount = n;
        this.titleScrollDir = 1;
        this.hasTitle = false;
        this.subScrollTicks = 1;
        // Only container layouts allocate child slots. isFocusable and layout read subMenus only
        // for type 3.
        if (layoutType == 3) {
            this.subMenus = new MenuList[n];
        }
        this.commands[0] = -1;
        this.commands[1] = -1;
        this.setFontsAndMeasure(MenuList.fontArray, MenuList.fontArrayAlt, MenuList.sharedFonts);
        this.setStyle(3);
        this.titleMaxWidth = Platform.getScreenWidth();
        this.maxHeight = Platform.getScreenHeight();
        this.bottomMargin = Platform.getSoftKeyBarHeight();
    }
    
    /**
     * slot must be 0 or 1; any other index throws ArrayIndexOutOfBoundsException.
     */
    public void setCommand(final int command, final int slot) {
        this.commands[slot] = command;
    }
    
    /**
     * Applies one of presets 1 to 7. Each preset sets only some fields, so the rest, such as
     * gradient colours and hasClip in style 2, keep the values of an earlier style. Any other
     * number changes no colours but is still stored as the mode and still recomputes padding.
     */
    public void setStyle(final int mode) {
        switch (mode) {
            case 1: {
                this.hasBackground = true;
                this.gradientStart = 16777215;
                this.gradientEnd = 16777215;
                this.transparentBackground = false;
                this.hasClip = false;
                this.highlightColor = 0;
                this.selectColor = 9486550;
                this.bordered = false;
                this.autoSize = true;
                break;
            }
            case 2: {
                this.hasBackground = false;
                this.transparentBackground = true;
                this.highlightColor = 13612104;
                this.selectColor = 16776960;
                this.bordered = false;
                this.autoSize = true;
                break;
            }
            case 3: {
                this.hasBackground = true;
                this.gradientStart = 5050889;
                this.gradientEnd = 6427914;
                this.transparentBackground = false;
                this.hasClip = false;
                this.dimColor = 13421823;
                this.dimColorAlt = 10066431;
                this.highlightColor = 13612104;
                this.selectColor = 16776960;
                this.bordered = false;
                this.autoSize = true;
                break;
            }
            case 4: {
                this.hasBackground = true;
                this.gradientStart = 5050889;
                this.gradientEnd = 6427914;
                this.transparentBackground = true;
                this.hasClip = true;
                this.dimColor = 13421823;
                this.dimColorAlt = 10066431;
                this.highlightColor = 13612104;
                this.selectColor = 16776960;
                this.bordered = true;
                this.autoSize = false;
                break;
            }
            case 5: {
                this.hasBackground = true;
                this.gradientStart = 5050889;
                this.gradientEnd = 6427914;
                this.transparentBackground = false;
                this.hasClip = true;
                this.highlightColor = 13612104;
                this.selectColor = 16776960;
                this.bordered = true;
                this.autoSize = false;
                break;
            }
            case 6: {
                this.hasBackground = false;
                this.transparentBackground = false;
                this.hasClip = true;
                this.dimColor = 13421823;
                this.dimColorAlt = 10066431;
                this.highlightColor = 13612104;
                this.selectColor = 16776960;
                this.bordered = false;
                this.autoSize = false;
                break;
            }
            case 7: {
                this.hasBackground = false;
                this.transparentBackground = false;
                this.hasClip = true;
                this.dimColor = 13421823;
                this.dimColorAlt = 10066431;
                this.highlightColor = 13612104;
                this.selectColor = 16776960;
                this.bordered = true;
                this.autoSize = false;
                break;
            }
            default:
                break;
        }
        // Framed styles pad the inner area by 1 pixel, others by 9 horizontally and 11 vertically.
        // layout reads these when placing innerX and innerY.
        if (this.bordered) {
            this.paddingX = 1;
            this.paddingY = 1;
        }
        else {
            this.paddingX = 9;
            this.paddingY = 11;
        }
        this.mode = mode;
    }
    
    public int getStyle() {
        return this.mode;
    }
    
    /**
     * A title exists when either text or image is given. Clearing titleLines makes the next layout
     * rebuild them from the new text.
     */
    public void setTitle(final String s, final Image image, final int titleAlign) {
        this.hasTitle = (s != null || image != null);
        this.titleText = s;
        this.titleLines = null;
        this.titleImage = image;
        this.titleAlign = titleAlign;
    }
    
    public void setTitleWithArrow(final String s, final Sprite sprite, final int n) {
        this.setTitle(s, null, n);
    }
    
    /**
     * Fills slot n with kind n2, text, per-state images and action n3. An occupied slot is first
     * emptied through removeItem, so its wrapped lines, sub data and child menu do not linger. The
     * new text is not shown until layout runs again, because painting reads only itemLines.
     */
    public void setItem(final int n, final int n2, final String s, final Image[] array, final int n3) {
        if (this.itemStates[n] != -1) {
            this.removeItem(n);
        }
        this.itemStates[n] = n2;
        this.itemActions[n] = n3;
        this.itemImages[n] = array;
        this.itemTexts[n] = s;
    }
    
    public void setItemWithArrow(final int n, final int n2, final String s, final Sprite sprite, final int n3) {
        this.setItem(n, n2, s, null, n3);
    }
    
    public void addItemRaw(final int n, final int n2, final String s, final String s2, final Image[] array, final int n3, final int n4) {
    }
    
    /**
     * Makes slot n a kind 5 item whose frame indexes parallel arrays of sub texts and sub images.
     * The frame count is the longer of the two arrays, or 0 when both are null. The frame arrays
     * are allocated on first use with one entry per slot, and the frame restarts at 0.
     */
    public void setSubItem(final int n, final String s, final Image[] array, final String[] array2, final Image[] array3, final int n2) {
        this.setItem(n, 5, s, array, n2);
        if (this.itemFrames == null) {
            this.itemFrames = new int[this.itemCount];
            this.frameCounts = new int[this.itemCount];
        }
        this.itemFrames[n] = 0;
        this.frameCounts[n] = ((array2 != null) ? array2.length : 0);
        if (this.itemSubTexts == null) {
            this.itemSubTexts = new String[this.itemCount][];
        }
        this.itemSubTexts[n] = array2;
        this.frameCounts[n] = Math.max(this.frameCounts[n], (array3 != null) ? array3.length : 0);
        if (this.itemSubImages == null) {
            this.itemSubImages = new Image[this.itemCount][];
        }
        this.itemSubImages[n] = array3;
    }
    
    public void addSubItemRaw(final int n, final String s, final Image[] array, final int n2, final int n3, final int n4) {
    }
    
    /**
     * When the focused slot is removed, focus moves to the next focusable slot, or to the previous
     * one if that search wrapped to a lower index. For example, with slots 1, 3 and 4 focusable,
     * removing focused slot 4 finds 1, which is lower, so focus goes to 3. A child menu in the
     * slot is cleared and dropped.
     */
    public void removeItem(final int n) {
        if (this.itemStates[n] != -1 && this.focusIndex == n) {
            this.focusIndex = this.nextFocusable(n);
            if (this.focusIndex < n) {
                this.focusIndex = this.prevFocusable(n);
            }
        }
        if (this.itemImages != null) {
            this.itemImages[n] = null;
        }
        if (this.itemSubImages != null) {
            this.itemSubImages[n] = null;
        }
        this.itemTexts[n] = null;
        this.itemLines[n] = null;
        this.itemStates[n] = -1;
        if (this.itemSubTexts != null) {
            this.itemSubTexts[n] = null;
        }
        if (this.subMenus != null && this.subMenus[n] != null) {
            this.subMenus[n].clearItems();
            this.subMenus[n] = null;
        }
    }
    
    public void setBounds(final int titleX, final int titleY, final int titleMaxWidth, final int maxHeight, final int bottomMargin) {
        this.titleX = titleX;
        this.titleY = titleY;
        this.titleMaxWidth = titleMaxWidth;
        this.maxHeight = maxHeight;
        this.bottomMargin = bottomMargin;
    }
    
    /**
     * Null arguments leave the current font and its cached height unchanged.
     */
    public void setFontsAndMeasure(final Object[] titleFont, final Object[] itemFont, final Object[] subFont) {
        if (titleFont != null) {
            this.titleFont = titleFont;
            this.titleHeight = fontHeight(titleFont);
        }
        if (itemFont != null) {
            this.itemFont = itemFont;
            this.itemHeight = fontHeight(itemFont);
        }
        if (subFont != null) {
            this.subFont = subFont;
            this.subHeight = fontHeight(subFont);
        }
    }
    
    /**
     * Runs a measuring layout with unlimited height, which wraps text but keeps raw texts and
     * focus, while replacing the stored layout results. It returns the widest item plus the
     * horizontal padding around the inner area, at least the title width for opaque styles, plus 8
     * for a frame. Layout type 3 instead asks each child for its width and adds padding and cursor
     * columns.
     */
    public int getPreferredWidth(int width) {
        this.layout(width, Integer.MAX_VALUE, true);
        int n = 0;
        if (!this.transparentBackground) {
            n = Math.max(n, this.titleBlockWidth + this.titleImageWidth);
        }
        int n2;
        if (this.layoutType == 3) {
            if (this.bordered) {
                width -= 8;
            }
            // Horizontal space the container uses around a child: both cursor columns when
            // present, plus padding on each side.
            final int n3 = (this.hasSideColumns ? (MenuList.leftCursorWidth + MenuList.rightCursorWidth) : 0) + (this.paddingX << 1);
            int n4 = 0;
            for (int i = 0; i < this.itemCount; ++i) {
                final MenuList list = this.subMenus[i];
                if (list != null) {
                    n4 = Math.max(n4, list.getPreferredWidth(width - n3));
                }
            }
            n2 = Math.max(n, n4 + n3);
        }
        else {
            int max = 0;
            for (int j = 0; j < this.itemCount; ++j) {
                max = Math.max(max, this.itemBounds[j * 4 + 2]);
            }
            // paintW minus innerWidth is the padding around the inner area, so adding it back to
            // the widest item gives the menu width the items need.
            n2 = Math.max(n, this.paintW - (this.innerWidth - max));
        }
        if (this.bordered) {
            n2 += 8;
        }
        return n2;
    }
    
    /**
     * Measuring layout at the given size, then the height needed to show the visible content.
     * Layout type 3 takes the tallest child at the remaining size plus the title band.
     */
    public int getPreferredHeight(int width, int height) {
        this.layout(width, height, true);
        int n;
        if (this.layoutType == 3) {
            if (this.bordered) {
                width -= 8;
                height -= 8;
            }
            final int n2 = (this.hasSideColumns ? (MenuList.leftCursorWidth + MenuList.rightCursorWidth) : 0) + (this.paddingX << 1);
            final int titleHeightPx = this.titleHeightPx;
            int n3 = 0;
            for (int j = 0; j < this.itemCount; ++j) {
                final MenuList list = this.subMenus[j];
                if (list != null) {
                    n3 = Math.max(n3, list.getPreferredHeight(width - n2, height - titleHeightPx));
                }
            }
            n = n3 + titleHeightPx;
        }
        else {
            // Visible height rounded down to whole rows. For example, itemHeight 14 gives a pitch
            // of 19, so 148 visible pixels become 133. The parts of paintH outside the inner area
            // (title, padding, arrow space) are then added back.
            int min = Math.min(this.innerHeight, this.contentHeight);
            if (this.layoutType == 1) {
                final int n4 = this.itemHeight + 5;
                min = min / n4 * n4;
            }
            else if (this.layoutType == 0) {
                final int rowHeight = this.rowHeight;
                min = min / rowHeight * rowHeight;
            }
            n = this.paintH - (this.innerHeight - min);
        }
        if (this.bordered) {
            n += 8;
        }
        return n;
    }
    
    public int getContentHeight() {
        return this.contentHeight;
    }
    
    public void layout(final int n, final int n2) {
        this.layout(n, n2, false);
    }
    
    /**
     * b marks a measuring pass. That pass sizes the title and items but keeps raw texts and skips
     * focus, scrolling and page setup. A full pass also normalises focus, scrolls it into view
     * and, for type 1, builds the page starts.
     */
    private void layout(int width, int height, final boolean b) {
        this.focusAnimTicks = 0;
        if (this.bordered) {
            width -= 8;
            height -= 8;
        }
        this.paintW = width;
        this.paintH = height;
        if (this.layoutType == 3) {
            int count = 0;
            for (int i = 0; i < this.subMenus.length; ++i) {
                count += ((this.subMenus[i] != null) ? 1 : 0);
            }
            // Side columns appear only when at least two children exist, since a single child has
            // nothing to switch to.
            this.hasSideColumns = (count > 1);
        }
        this.innerX = this.paddingX;
        this.innerWidth = width - (this.paddingX << 1);
        if (this.layoutType == 3 && this.hasSideColumns) {
            this.innerWidth -= MenuList.leftCursorWidth + MenuList.rightCursorWidth;
            this.innerX += MenuList.leftCursorWidth;
        }
        this.layoutTitle(b);
        this.layoutItems(b);
        if (b) {
            return;
        }
        if (this.layoutType == 0) {
            this.pageItemCount = this.innerHeight / this.rowHeight;
        }
        // Normalises focus by stepping forward to a focusable slot and then back. A focusable slot
        // stays, while any other slot moves to the focusable slot before it. For example, with
        // kinds [0, -1, 0] and focus 1, next gives 2, previous gives 0, so focus becomes 0.
        if (this.focusIndex == -1) {
            this.focusIndex = 0;
        }
        this.focusIndex = this.nextFocusable(this.focusIndex);
        if (this.focusIndex != -1) {
            this.focusIndex = this.prevFocusable(this.focusIndex);
        }
        this.scrollOffset = 0;
        this.visibleCursor = 0;
        if (this.focusIndex != -1) {
            this.scrollToItem(this.focusIndex);
        }
        if (this.layoutType == 1) {
            // Page start offsets; a page never cuts through an item's image rows.
            final Vector<Integer> vector = new Vector<Integer>();
            int j = 0;
            int n2 = 0;
            while (j < this.contentHeight) {
                vector.addElement(new Integer(j));
                int n3 = j + this.rowStep;
                // Skips items that end before the proposed page end, so the first remaining item
                // straddles it or follows it. If that item is kind 1 and fewer of its image rows
                // fit above the page end than it spans, the page starts at the item instead. For
                // example, rowStep 95, pitch 19 and an item at 76 spanning 2 rows give (95-76)/19
                // = 1, which is less than 2, so the next page starts at 76.
                while (n2 < this.itemCount && this.itemBounds[n2 * 4 + 1] + this.itemBounds[n2 * 4 + 3] < n3) {
                    ++n2;
                }
                if (n2 == this.itemCount) {
                    break;
                }
                final int n4 = this.itemBounds[n2 * 4 + 1];
                if (this.itemStates[n2] == 1 && (n3 - n4) / (this.itemHeight + 5) < this.itemRowCounts[n2]) {
                    n3 = n4;
                }
                // If starting at that item would not move past the current page start, a whole
                // page is taken so the loop always advances.
                if (n3 <= j) {
                    j += this.rowStep;
                }
                else {
                    j = n3;
                }
            }
            this.visibleIndexes = new int[vector.size()];
            for (int k = 0; k < this.visibleIndexes.length; ++k) {
                this.visibleIndexes[k] = vector.elementAt(k);
            }
        }
        this.paintX = Integer.MAX_VALUE;
        this.paintY = Integer.MAX_VALUE;
    }
    
    /**
     * Lays out for a size of n by n2, then records the position that paint(Graphics) draws at.
     */
    public void layoutAt(final int lastPosX, final int lastPosY, final int n, final int n2) {
        this.layout(n, n2);
        this.lastPosX = lastPosX;
        this.lastPosY = lastPosY;
        this.paintX = lastPosX;
        this.paintY = lastPosY;
    }
    
    /**
     * Prepares the menu for display. It refreshes soft keys and, for type 1, returns to the first
     * page through resetScroll. It also drops any pending page move, restarts the title marquee
     * timer and the shared blink timer, and rewinds both arrow sprites.
     */
    public void show() {
        this.resetScroll();
        this.scrollState = 0;
        this.titleScrollTimer = 0;
        MenuList.animTicks = 0;
        MenuList.upArrow.setAnimation(0, -1, true);
        MenuList.downArrow.setAnimation(0, -1, true);
    }
    
    public static void onTick(final int n) {
    }
    
    /**
     * n is elapsed time. Advances the focus fill cycle, applies one pending page move, runs
     * marquees and the blink timer, and animates arrows and cursors. It then returns the queued
     * key result once, or null. A type 3 menu with focus returns its focused child's result
     * instead, and its own queue is not read.
     */
    public int[] update(final int n) {
        this.focusAnimTicks += n;
        if (this.focusAnimTicks >= 2000) {
            this.focusAnimTicks -= 2000;
        }
        // Page moves happen only when content overflows, and they clamp at the first and last
        // page.
        if (this.scrollState != 0 && this.contentHeight > this.innerHeight) {
            if (this.scrollState == 2) {
                this.visibleCursor = Math.max(0, this.visibleCursor - 1);
            }
            else if (this.scrollState == 1) {
                this.visibleCursor = Math.min(this.visibleIndexes.length - 1, this.visibleCursor + 1);
            }
            this.scrollOffset = this.visibleIndexes[this.visibleCursor];
            this.scrollState = 0;
        }
        if (this.hasTitle) {
            this.scrollTitle(n);
        }
        for (int i = 0; i < this.itemCount; ++i) {
            this.scrollSubText(i, n);
        }
        MenuList.upArrow.update(n);
        MenuList.downArrow.update(n);
        if (this.layoutType == 1) {
            final int upAnimation = (this.scrollState == 2) ? 2 : 0;
            if (upAnimation != MenuList.upArrow.getAnimation()) {
                MenuList.upArrow.setAnimation(upAnimation, -1, true);
            }
            final int downAnimation = (this.scrollState == 1) ? 2 : 0;
            if (downAnimation != MenuList.downArrow.getAnimation()) {
                MenuList.downArrow.setAnimation(downAnimation, -1, true);
            }
        }
        else {
            // Once the press animation started by handleKey is done, the arrow returns to
            // animation 0.
            if (MenuList.upArrow.isAnimationDone()) {
                MenuList.upArrow.setAnimation(0, -1, true);
            }
            if (MenuList.downArrow.isAnimationDone()) {
                MenuList.downArrow.setAnimation(0, -1, true);
            }
        }
        if (this.layoutType == 3 && this.hasSideColumns && MenuList.leftCursor != null) {
            MenuList.leftCursor.update(n);
            if (MenuList.leftCursor.isAnimationDone()) {
                MenuList.leftCursor.setAnimation(0, -1, true);
            }
            MenuList.rightCursor.update(n);
            if (MenuList.rightCursor.isAnimationDone()) {
                MenuList.rightCursor.setAnimation(0, -1, true);
            }
        }
        if (this.layoutType == 3 && this.focusIndex != -1) {
            return this.subMenus[this.focusIndex].update(n);
        }
        if (this.hasBackground) {
            onTick(n);
        }
        // The returned array is the shared pendingResult, which the next queued key overwrites, so
        // callers must read it before the next key arrives.
        if (this.hasPendingKey) {
            this.hasPendingKey = false;
            return this.pendingResult;
        }
        return null;
    }
    
    /**
     * x and y give the top-left including any frame. Paints the title band, background, frame,
     * title, visible items or the focused child, and the scroll arrows. It then restores the
     * caller's clip and records the origin.
     */
    public void paint(final Graphics graphics, int x, int y) {
        if (this.bordered) {
            x += 4;
            y += 4;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        int areaX = 0;
        int areaY = 0;
        int areaWidth = 0;
        int areaHeight = 0;
        final int bgX = x;
        int bgY = y;
        final int bgWidth = this.paintW;
        int bgHeight = this.paintH;
        // Transparent styles place the title at their own bounds. Opaque ones put it across the
        // top of the menu.
        if (this.hasTitle) {
            if (this.transparentBackground) {
                areaX = this.titleX;
                areaY = this.titleY;
                areaWidth = this.titleMaxWidth;
            }
            else {
                areaX = x;
                areaY = y;
                areaWidth = this.paintW;
            }
            areaHeight = this.titleHeightPx;
        }
        // With hasClip, the title sits on a dim gradient, and the body background starts below it.
        if (this.hasTitle && this.hasClip) {
            graphics.setClip(areaX, areaY, areaWidth, areaHeight);
            this.paintDimBackground(graphics, areaX, areaY, areaWidth, areaHeight);
            bgY += areaHeight;
            bgHeight -= areaHeight;
        }
        if (this.hasBackground) {
            this.paintBackground(graphics, bgX, bgY, bgWidth, bgHeight);
        }
        if (this.bordered) {
            // Opaque clipped styles move the frame back up so it encloses the title band as well.
            if (!this.transparentBackground && this.hasClip) {
                bgY -= areaHeight;
                bgHeight += areaHeight;
            }
            this.drawFrame(graphics, bgX - 4, bgY - 4, bgWidth + 8, bgHeight + 8);
        }
        int contentY = y;
        if (this.hasTitle) {
            final int titleLeft = areaX + this.titleOffsetX;
            graphics.setClip(titleLeft, areaY, areaWidth, this.titleHeightPx + 0);
            this.paintTitle(graphics, titleLeft, areaY, areaHeight);
            contentY += this.titleHeightPx;
        }
        graphics.setClip(x, contentY, this.paintW, this.paintH - this.titleHeightPx);
        // Flag 0x2 centers short content. For example, an inner height of 100 with 60 pixels of
        // content moves items down by 20.
        if ((this.flags & 0x2) != 0x0 && this.contentHeight < this.innerHeight && this.layoutType != 3) {
            y += this.innerHeight - this.contentHeight >> 1;
        }
        // Rows are drawn only when fully inside the inner area, so layout type 0 never shows a
        // clipped row.
        if (this.layoutType == 0) {
            for (int i = 0; i < this.itemCount; ++i) {
                final int n5 = x + this.innerX + this.itemBounds[i * 4 + 0];
                final int n6 = this.itemBounds[i * 4 + 1] - this.scrollOffset;
                final int itemWidth = this.itemBounds[i * 4 + 2];
                final int itemHeight = this.itemBounds[i * 4 + 3];
                if (n6 >= 0 && n6 + itemHeight <= this.innerHeight + 0) {
                    final int n7 = n6 + (y + this.innerY);
                    graphics.setClip(x + this.innerX, y + this.innerY, this.innerWidth, this.innerHeight);
                    this.paintItemCell(graphics, i, n5, n7, itemWidth, itemHeight, x);
                }
            }
        }
        else if (this.layoutType == 1) {
            // Layout type 1 draws every item that overlaps the inner area, relying on the clip to
            // cut partial rows.
            for (int j = 0; j < this.itemCount; ++j) {
                final int n8 = this.innerX + this.itemBounds[j * 4 + 0];
                final int n9 = this.innerY + this.itemBounds[j * 4 + 1] - this.scrollOffset + 0;
                final int itemWidth = this.itemBounds[j * 4 + 2];
                final int itemHeight = this.itemBounds[j * 4 + 3];
                if (n9 + itemHeight >= this.innerY && n9 < this.innerY + this.innerHeight) {
                    graphics.setClip(x + this.innerX, y + this.innerY + 0, this.innerWidth, this.innerHeight - 0);
                    this.paintItemCell(graphics, j, x + n8, y + n9, itemWidth, itemHeight, x);
                }
            }
        }
        else if (this.layoutType == 3) {
            this.paintSubMenuCursors(graphics, x, y);
        }
        // An arrow shows while content lies beyond that edge, or while its press animation 1 is
        // still playing.
        final boolean b = this.scrollOffset > 0;
        final boolean b2 = this.scrollOffset + this.innerHeight < this.contentHeight;
        final boolean b3 = b | MenuList.upArrow.getAnimation() == 1;
        final boolean b4 = b2 | MenuList.downArrow.getAnimation() == 1;
        if (b3) {
            final int centerX = x + this.upArrowX;
            final int centerY = y + this.upArrowY + 0;
            final int x2 = centerX - (MenuList.upArrow.getWidth() >> 1);
            final int y4 = centerY - (MenuList.upArrow.getHeight() >> 1);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            MenuList.upArrow.paint(graphics, x2 + MenuList.upArrow.getOffsetX(), y4 + 0 + MenuList.upArrow.getOffsetY());
        }
        if (b4) {
            final int centerX = x + this.upArrowX;
            final int centerY = y + this.downArrowY;
            final int x3 = centerX - (MenuList.downArrow.getWidth() >> 1);
            final int y5 = centerY - (MenuList.downArrow.getHeight() >> 1);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            MenuList.downArrow.paint(graphics, x3 + MenuList.downArrow.getOffsetX(), y5 - 0 + MenuList.downArrow.getOffsetY());
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        this.paintX = x;
        this.paintY = y;
    }
    
    public void paint(final Graphics graphics) {
        this.paint(graphics, this.lastPosX, this.lastPosY);
    }
    
    /**
     * n is the event kind. Kind 0 keys are mapped through Platform.mapKey and drive navigation,
     * and kind 3 compares the raw code with the command slots. Other kinds queue nothing. A result
     * is queued only while none is pending.
     */
    public void handleKey(int keyCode, final int n) {
        if (this.layoutType == 3) {
            // In a container, mapped keys 52 and 54 switch to the previous or next child, wrapping
            // around. The same event is then forwarded to whichever child has focus.
            if (this.hasSideColumns && n == 0) {
                final int k = Platform.mapKey(keyCode);
                if (k == 52) {
                    final int prevFocusable = this.prevFocusable(this.focusIndex);
                    if (prevFocusable != -1) {
                        this.scrollToItem(prevFocusable);
                        this.resetScroll();
                    }
                    MenuList.leftCursor.setAnimation(1, 1, true);
                }
                else if (k == 54) {
                    final int nextFocusable = this.nextFocusable(this.focusIndex);
                    if (nextFocusable != -1) {
                        this.scrollToItem(nextFocusable);
                        this.resetScroll();
                    }
                    MenuList.rightCursor.setAnimation(1, 1, true);
                }
            }
            if (this.focusIndex != -1) {
                this.subMenus[this.focusIndex].handleKey(keyCode, n);
                return;
            }
        }
        int n2 = -1;
        if (!this.hasPendingKey) {
            switch (n) {
                case 0: {
                    final int k2 = Platform.mapKey(keyCode);
                    // Mapped keys 52 and 54 step the focused cycling item's frame, wrapping
                    // through frameCounts. For example, with 3 frames, frame 0 minus one gives
                    // (-1+3)%3 = 2. A changed frame queues an activation.
                    if (this.layoutType == 0 && this.focusIndex != -1 && (this.itemStates[this.focusIndex] == 4 || this.itemStates[this.focusIndex] == 5) && this.itemEnabled[this.focusIndex] != 1) {
                        final int n3 = this.itemFrames[this.focusIndex];
                        if (k2 == 52) {
                            --this.itemFrames[this.focusIndex];
                        }
                        else if (k2 == 54) {
                            ++this.itemFrames[this.focusIndex];
                        }
                        this.itemFrames[this.focusIndex] = (this.itemFrames[this.focusIndex] + this.frameCounts[this.focusIndex]) % this.frameCounts[this.focusIndex];
                        if (this.itemFrames[this.focusIndex] != n3) {
                            n2 = 1;
                        }
                    }
                    // Mapped key 53 selects. In layout 0, kind 0 items activate and kinds 4 and 5
                    // advance their frame and activate. Other layouts return commands[0] as a
                    // plain result.
                    if (k2 == 53) {
                        if (this.layoutType == 0) {
                            if (this.focusIndex != -1 && this.itemEnabled[this.focusIndex] != 1) {
                                if (this.itemStates[this.focusIndex] == 0) {
                                    n2 = 1;
                                    break;
                                }
                                if (this.itemStates[this.focusIndex] != 5 && this.itemStates[this.focusIndex] != 4) {
                                    break;
                                }
                                this.itemFrames[this.focusIndex] = (this.itemFrames[this.focusIndex] + 1) % this.frameCounts[this.focusIndex];
                                n2 = 1;
                            }
                            break;
                        }
                        n2 = 0;
                        keyCode = this.commands[0];
                        break;
                    }
                    // Mapped key 50 moves focus to the previous focusable slot in layout 0,
                    // wrapping past the top, and plays the up arrow press when content is above.
                    // In layout 1 it requests the previous page.
                    if (k2 == 50) {
                        if (this.layoutType == 0) {
                            final int prevFocusable2 = this.prevFocusable(this.focusIndex);
                            if (prevFocusable2 != -1) {
                                this.scrollToItem(prevFocusable2);
                                if (this.scrollOffset > 0) {
                                    MenuList.upArrow.setAnimation(1, 1, true);
                                }
                                this.resetScroll();
                            }
                            break;
                        }
                        if (this.layoutType == 1) {
                            this.scrollState = 2;
                            this.pageTicks = 0;
                        }
                        break;
                    }
                    // Mapped key 56 mirrors key 50: next focusable slot in layout 0, next page in
                    // layout 1.
                    if (k2 == 56) {
                        if (this.layoutType == 0) {
                            final int nextFocusable2 = this.nextFocusable(this.focusIndex);
                            if (nextFocusable2 != -1) {
                                this.scrollToItem(nextFocusable2);
                                if (this.scrollOffset + this.innerHeight < this.contentHeight) {
                                    MenuList.downArrow.setAnimation(1, 1, true);
                                }
                                this.resetScroll();
                            }
                            break;
                        }
                        if (this.layoutType == 1) {
                            this.scrollState = 1;
                            this.pageTicks = 0;
                        }
                    }
                    break;
                }
                // Command events. In layout 0, slot 1 returns a plain result, and slot 0 activates
                // an enabled focused item, advancing frames for kinds 4 and 5. A code matching
                // both slots ends as an activation. Other layouts return every command as a plain
                // result.
                case 3: {
                    if (this.layoutType == 0) {
                        if (keyCode == this.commands[1]) {
                            n2 = 0;
                        }
                        if (this.focusIndex != -1 && this.itemEnabled[this.focusIndex] != 1 && keyCode == this.commands[0]) {
                            if (this.itemStates[this.focusIndex] == 4 || this.itemStates[this.focusIndex] == 5) {
                                this.itemFrames[this.focusIndex] = (this.itemFrames[this.focusIndex] + 1) % this.frameCounts[this.focusIndex];
                            }
                            n2 = 1;
                        }
                        break;
                    }
                    n2 = 0;
                    break;
                }
                default:
                    break;
            }
        }
        // Queues the result. An activation carries the focused item's action, and anything else
        // carries the possibly replaced key code.
        if (n2 != -1) {
            this.hasPendingKey = true;
            this.pendingResult[0] = n2;
            if (n2 == 1) {
                this.pendingResult[1] = this.itemActions[this.focusIndex];
            }
            else {
                this.pendingResult[1] = keyCode;
            }
        }
    }
    
    /**
     * Focuses the first focusable slot at or after n, wrapping, and restarts its marquee. The
     * scroll keeps row n near the middle of the page, clamped to the content. For example, with
     * rowHeight 20, 5 rows per page, 10 rows of content and n on row 7, the top row becomes
     * min(max(0, 5), 7-2) = 5, clamped to 0..5, so the offset is 100.
     */
    public void scrollToItem(final int n) {
        this.focusIndex = this.nextFocusable(n - 1);
        if (this.focusIndex == -1) {
            return;
        }
        this.jumping = true;
        this.focusScroll = 0;
        this.subScroll = 0;
        this.subScrollTicks = 0;
        if (this.contentHeight > this.innerHeight) {
            final int n2 = this.scrollOffset / this.rowHeight;
            final int n3 = this.contentHeight / this.rowHeight;
            final int n4 = this.itemBounds[n * 4 + 1] / this.rowHeight;
            // With an odd page size both bounds are equal, so the row lands exactly in the middle.
            // With an even size the current scroll is kept if it lies within one row of centered.
            this.scrollOffset = Math.min(Math.max(Math.min(Math.max(n2, n4 - (this.pageItemCount >> 1)), n4 - (this.pageItemCount - 1 >> 1)), 0), n3 - this.pageItemCount) * this.rowHeight;
        }
        else {
            this.scrollOffset = 0;
        }
        this.subScrollTicks = 0;
        this.subScroll = 0;
    }
    
    public int getFocusIndex() {
        return this.focusIndex;
    }
    
    /**
     * Reads and writes frame indices, which exist only after setSubItem has allocated itemFrames.
     */
    public void setItemState(final int n, final int n2) {
        this.itemFrames[n] = n2;
    }
    
    public int getItemState(final int n) {
        return this.itemFrames[n];
    }
    
    /**
     * Fills the rectangle top to bottom with bands of step rows, interpolating each RGB channel
     * linearly over the height. For example, with height 5, a channel going from 0 to 100 and step
     * 2, bands at rows 0, 2 and 4 get 0, 50 and 100. Equal colours take a single fillRect.
     */
    public static void fillGradient(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, int step) {
        if (n5 == n6) {
            graphics.setColor(n5);
            graphics.fillRect(n, n2, n3, n4);
            return;
        }
        final int n7 = (n5 & 0xFF0000) >> 16;
        final int n8 = (n5 & 0xFF00) >> 8;
        final int n9 = n5 & 0xFF;
        final int n10 = ((n6 & 0xFF0000) >> 16) - n7;
        final int n11 = ((n6 & 0xFF00) >> 8) - n8;
        final int n12 = (n6 & 0xFF) - n9;
        for (int i = 0; i < n4; i += step) {
            // The last band is shortened so the fill never extends past the height.
            if (i + step > n4) {
                step = n4 - i;
            }
            graphics.setColor(n7 + i * n10 / (n4 - 1), n8 + i * n11 / (n4 - 1), n9 + i * n12 / (n4 - 1));
            graphics.fillRect(n, n2 + i, n3, step);
        }
    }
    
    /**
     * Wraps with a plain Font. splitWithFonts uses a descriptor, whose outline padding is
     * subtracted from the width.
     */
    public static String[] splitWithFont(final String s, final Font font, final int n) {
        MenuList.measureFont = font;
        return splitLines(s, n, 0, 0, false);
    }
    
    public static String[] splitWithFonts(final String s, final Object[] array, final int n) {
        MenuList.measureFonts = array;
        return splitLines(s, n, 0, 0, true);
    }
    
    /**
     * Sizes the title band. For example, an opaque menu 176 wide, a 20-pixel image (column 30) and
     * 80 pixels of text give a block of min(80, 136)+10 = 90, and centering offsets it by
     * (176-120)/2 = 28. A full pass drops titleText after copying it into titleLines.
     */
    private void layoutTitle(final boolean b) {
        if (this.hasTitle) {
            int n = 0;
            int imageHeight = 0;
            if (this.titleImage != null) {
                n = this.titleImage.getWidth() + 10;
                imageHeight = this.titleImage.getHeight();
            }
            this.titleImageWidth = n;
            this.titleHeightPx = Math.max(this.titleHeight, imageHeight) + 2;
            int n2 = n;
            int n3;
            if (this.transparentBackground) {
                n3 = this.titleMaxWidth;
            }
            else {
                n3 = this.paintW;
            }
            final int n4 = n3 - 10 - n;
            if (this.titleText != null) {
                this.titleLines = new String[] { this.titleText };
            }
            int max = 0;
            boolean b2 = false;
            if (this.titleLines != null) {
                for (int i = 0; i < this.titleLines.length; ++i) {
                    final String s = this.titleLines[i];
                    max = Math.max(max, stringWidth2(this.titleFont, s));
                }
                b2 = true;
                if (!b) {
                    this.titleText = null;
                }
            }
            if (b2) {
                this.titleBlockWidth = Math.min(max, n3 - n2 - 10) + 10;
                n2 += this.titleBlockWidth;
            }
            else {
                this.titleBlockWidth = 0;
            }
            this.titleOffsetX = 0;
            if ((this.titleAlign & 0x1) != 0x0) {
                this.titleOffsetX = n3 - n2 >> 1;
            }
        }
        else {
            this.titleHeightPx = 0;
        }
    }
    
    /**
     * Places the inner area and stacks items vertically. A first pass lays out without arrows. If
     * content overflows, or autoSize finds room for three rows, a second pass reserves arrow space
     * above and below. Layout type 3 only sizes and lays out its children.
     */
    private void layoutItems(final boolean b) {
        int n;
        if (this.hasTitle) {
            n = this.titleHeightPx;
            if (this.transparentBackground) {
                n += this.paddingY;
            }
        }
        else {
            n = this.paddingY;
        }
        this.innerY = n;
        // n2 is the lowest y allowed by setBounds, and n3 the menu bottom. min is the usable
        // height without arrows, and min2 the height left after reserving both arrow spaces.
        final int n2 = this.titleY + this.maxHeight - this.bottomMargin;
        final int n3 = this.lastPosY + this.paintH;
        final int min = Math.min(n3 - this.innerY - this.paddingY, n2 - this.innerY);
        final int min2 = Math.min(n3 - this.paddingY - MenuList.downArrowSpace, n2) - this.innerY - MenuList.upArrowSpace;
        int a = 0;
        int n4 = 0;
        boolean b2 = false;
        // Layout type 0 gives every row one shared image column, as wide as the widest image plus
        // 10, so text lines up across rows.
        if (this.layoutType == 0) {
            for (int i = 0; i < this.itemCount; ++i) {
                final int n6 = 5;
                final Image[] array = this.itemImages[i];
                if (array != null) {
                    for (int j = 0; j < array.length; ++j) {
                        if (array[j] != null) {
                            a = Math.max(a, array[j].getWidth() + (n6 << 1));
                            n4 = Math.max(n4, array[j].getHeight() + 2);
                        }
                    }
                }
                b2 |= (this.itemStates[i] == 4 || this.itemStates[i] == 5);
                if (this.itemStates[i] == 5) {
                    final Image[] array2 = this.itemSubImages[i];
                    if (array2 != null) {
                        for (int k = 0; k < array2.length; ++k) {
                            if (array2[k] != null) {
                                n4 = Math.max(n4, array2[k].getHeight() + 2);
                            }
                        }
                    }
                }
            }
        }
        this.itemBounds = new int[this.itemCount * 4];
        this.itemImageWidths = new int[this.itemCount];
        this.itemTextWidths = new int[this.itemCount];
        if (this.layoutType == 1) {
            this.itemRowCounts = new int[this.itemCount];
        }
        if (b2) {
            this.iconAreas = new int[this.itemCount];
            this.iconWidths = new int[this.itemCount];
        }
        if (this.layoutType == 0) {
            this.rowHeight = Math.max(n4, this.subHeight + 2);
        }
        // Children are placed below the title, 4 pixels in when framed, and laid out at the inner
        // width. The measuring pass leaves them untouched.
        if (this.layoutType == 3) {
            if (!b) {
                this.innerY = this.titleHeightPx;
                this.innerHeight = this.paintH - this.titleHeightPx;
                int n7 = 0;
                int innerY = this.innerY;
                final int paintW = this.paintW;
                final int innerHeight = this.innerHeight;
                if (this.bordered) {
                    n7 += 4;
                    innerY += 4;
                }
                for (int l = 0; l < this.itemCount; ++l) {
                    final MenuList list = this.subMenus[l];
                    if (list != null) {
                        list.setBounds(n7, innerY, paintW, innerHeight, this.bottomMargin);
                        list.layout(this.innerWidth, innerHeight);
                    }
                }
            }
            return;
        }
        this.measureItems(a, n4, b);
        for (int n8 = 0; n8 < this.itemCount; ++n8) {
            final int customAlign = 0;
            // Flag 0x1 centers each item by placing it at half the spare inner width.
            if ((customAlign != 0 && (this.itemAligns[n8] & 0x1) != 0x0) || (customAlign == 0 && (this.flags & 0x1) != 0x0)) {
                this.itemBounds[n8 * 4 + 0] = this.innerWidth - this.itemBounds[n8 * 4 + 2] >> 1;
            }
        }
        boolean b5 = false;
        do {
            if (b5) {
                this.innerY = n + MenuList.upArrowSpace;
                this.innerHeight = min2;
                this.upArrowX = this.paintW >> 1;
                this.upArrowY = this.innerY - MenuList.upArrowSpace + (MenuList.upArrowSpace >> 1);
                this.downArrowY = this.innerY + this.innerHeight + (MenuList.downArrowSpace >> 1);
            }
            else {
                this.innerHeight = min;
            }
            // Layout type 1 trims a pixel top and bottom and, in a full pass, snaps the height to
            // whole rows, centering the remainder. For example, pitch 19 and 103 pixels give 101,
            // then innerY moves down 3 and the height becomes 95.
            if (this.layoutType == 1) {
                ++this.innerY;
                this.innerHeight -= 2;
                if (!b) {
                    final int n9 = this.itemHeight + 5;
                    this.innerY += this.innerHeight % n9 >> 1;
                    this.innerHeight = this.innerHeight / n9 * n9;
                }
            }
            if (this.layoutType == 1) {
                this.rowStep = this.innerHeight / (this.itemHeight + 5) * (this.itemHeight + 5);
            }
            int n10 = 0;
            // Items stack from 0. In layout type 1 each bottom rounds up to a whole row, so
            // heights 38 and 20 give tops 0 and 38 and content ending at 76.
            for (int n11 = 0; n11 < this.itemCount; ++n11) {
                this.itemBounds[n11 * 4 + 1] = n10;
                n10 += this.itemBounds[n11 * 4 + 3];
                if (this.layoutType == 1 && n10 != 0) {
                    n10 = ((n10 - 1) / (this.itemHeight + 5) + 1) * (this.itemHeight + 5);
                }
            }
            if (this.itemCount > 0) {
                this.contentHeight = this.itemBounds[(this.itemCount - 1) * 4 + 1] + this.itemBounds[(this.itemCount - 1) * 4 + 3];
            }
            // At most two passes run: the arrow pass always ends the loop after it sets
            // innerHeight to min2.
            if (b5) {
                b5 = false;
            }
            else if (this.contentHeight > this.innerHeight) {
                b5 = true;
            }
            else if (!b && this.autoSize) {
                if (this.layoutType == 0 && min2 / this.rowHeight >= 3) {
                    b5 = true;
                }
                else if (this.layoutType == 1 && min2 / (this.itemHeight + 5) >= 3) {
                    b5 = true;
                }
            }
        } while (b5);
    }
    
    /**
     * Computes each item's width and height into itemBounds and wraps its text. n and n2 are the
     * shared image column width and height used by layout type 0. Other layouts size the image
     * from image 0 of the item itself.
     */
    private void measureItems(final int n, final int n2, final boolean b) {
        for (int i = 0; i < this.itemCount; ++i) {
            final int n3 = 5;
            int imageWidth = 0;
            int n4 = 0;
            if (this.layoutType != 0) {
                if (this.itemImages[i] != null) {
                    imageWidth = this.itemImages[i][0].getWidth() + (n3 << 1);
                    n4 = this.itemImages[i][0].getHeight();
                }
            }
            else {
                imageWidth = n;
                n4 = n2;
            }
            this.itemImageWidths[i] = imageWidth;
            int n5 = 0;
            int n6 = n4;
            // Kind 5 items reserve room on the right for the widest sub image and sub text, each
            // with 10 pixels of padding.
            if (this.itemStates[i] == 5) {
                int max = 0;
                final Image[] array = this.itemSubImages[i];
                if (array != null) {
                    for (int j = 0; j < array.length; ++j) {
                        if (array[j] != null) {
                            max = Math.max(max, array[j].getWidth() + (n3 << 1));
                        }
                    }
                }
                this.iconAreas[i] = max;
                int max2 = 0;
                if (this.itemSubTexts[i] != null) {
                    for (int k = 0; k < this.itemSubTexts[i].length; ++k) {
                        final String s = this.itemSubTexts[i][k];
                        if (s != null) {
                            max2 = Math.max(max2, stringWidth2(this.subFont, s));
                        }
                    }
                    max2 += n3 << 1;
                }
                this.iconWidths[i] = max2;
                n5 += max + max2;
            }
            int n7 = 0;
            int n8 = 0;
            // The image spans whole text rows. For example, a 30-pixel image with pitch 19 gives
            // (29/19)+1 = 2 rows, whose lines are narrowed by the image width.
            if (this.layoutType == 1) {
                if (this.itemImages[i] != null) {
                    n7 = this.itemImages[i][0].getWidth() + (n3 << 1);
                    n8 = (this.itemImages[i][0].getHeight() - 1) / (this.itemHeight + 5) + 1;
                }
                this.itemRowCounts[i] = n8;
            }
            if (this.layoutType == 0) {
                n5 += imageWidth;
            }
            // Cached lines are reused when the raw text was already dropped. Layout type 0 keeps
            // its text on one line and scrolls it instead of wrapping.
            String[] splitLines = this.itemLines[i];
            final String s2 = this.itemTexts[i];
            if (s2 != null) {
                if (this.layoutType != 0) {
                    final int n9 = this.innerWidth - (n3 << 1) - n5;
                    MenuList.measureFonts = ((this.layoutType == 0) ? this.subFont : this.itemFont);
                    splitLines = splitLines(s2, n9, n7, n8, true);
                }
                else {
                    splitLines = new String[] { s2 };
                }
            }
            if (splitLines != null) {
                int max3 = 0;
                for (int l = 0; l < splitLines.length; ++l) {
                    final String s3 = splitLines[l];
                    int stringWidth2;
                    if (this.layoutType != 0) {
                        stringWidth2 = stringWidth2(this.itemFont, s3);
                    }
                    else {
                        stringWidth2 = stringWidth2(this.subFont, s3);
                    }
                    if (l < n8) {
                        stringWidth2 += n7;
                    }
                    max3 = Math.max(max3, stringWidth2);
                }
                // The text column is capped at the inner width left after the sub part, so an
                // overlong line is clipped and marquee-scrolled when painted.
                final int n10 = Math.min(max3, this.innerWidth - n5 - (n3 << 1));
                this.itemTextWidths[i] = n10 + (n3 << 1);
                n5 += this.itemTextWidths[i];
                int n11;
                if (this.layoutType != 0) {
                    n11 = this.itemHeight * splitLines.length + 5 * splitLines.length;
                }
                else {
                    n11 = this.subHeight + 2;
                }
                n6 = Math.max(n6, n11);
                // A full pass drops the raw text once wrapped, so a later width change does not
                // rewrap it.
                if (!b) {
                    this.itemTexts[i] = null;
                }
                this.itemLines[i] = splitLines;
            }
            else if (this.itemImages[i] == null) {
                n6 = 0;
            }
            if (this.layoutType == 1 && splitLines == null) {
                n5 += imageWidth;
            }
            // In a full pass cycling items take the whole inner width, which pushes their sub part
            // to the right edge.
            if (!b && (this.itemStates[i] == 5 || this.itemStates[i] == 4)) {
                n5 = this.innerWidth;
            }
            // Every non-empty row in layout type 0 takes the uniform rowHeight, while empty slots
            // keep height 0.
            if (this.layoutType == 0 && n6 > 0) {
                n6 = this.rowHeight;
            }
            this.itemBounds[i * 4 + 2] = n5;
            this.itemBounds[i * 4 + 3] = n6;
        }
    }
    
    /**
     * Scrolls the first title line against the text box. Without lines only the timer advances.
     */
    private void scrollTitle(final int n) {
        String[] titleLines = null;
        if (this.titleLines != null) {
            titleLines = this.titleLines;
        }
        if (titleLines != null) {
            this.sliderTicksTemp = this.titleScrollTimer;
            this.sliderValue = this.titleScroll;
            this.sliderTicks = this.titleScrollDir;
            this.scrollText(n, stringWidth2(this.titleFont, titleLines[0]), this.titleBlockWidth - 10);
            this.titleScroll = this.sliderValue;
            this.titleScrollDir = this.sliderTicks;
            this.titleScrollTimer = this.sliderTicksTemp;
        }
        else {
            this.titleScrollTimer += n;
        }
    }
    
    /**
     * Only the focused item's first line scrolls. The visit to the highlighted slot also advances
     * the shared blink timer, so blinking runs only while update runs.
     */
    private void scrollSubText(final int n, final int n2) {
        if (n == this.focusIndex && this.itemLines[n] != null) {
            this.sliderTicksTemp = this.focusScroll;
            final String[] array = this.itemLines[n];
            if (array != null) {
                this.sliderValue = this.subScroll;
                this.sliderTicks = this.subScrollTicks;
                this.scrollText(n2, stringWidth2(this.subFont, array[0]), this.itemTextWidths[n] - (5 << 1));
                this.subScroll = this.sliderValue;
                this.subScrollTicks = this.sliderTicks;
            }
            this.focusScroll = this.sliderTicksTemp;
        }
        if (n == this.highlightIndex) {
            MenuList.animTicks += n2;
        }
    }
    
    /**
     * n2 is the text width and n3 the box width. The offset moves by one pixel per 40 time units
     * between -25 and overflow+25, reversing at each end. paintItemText shifts text only by
     * min(overflow, offset) when offset is at least 0, so text holds still at both ends. For
     * example, 130 pixels of text in a 100-pixel box swing through -25..55 but shift only 0..30.
     */
    private void scrollText(final int n, final int n2, final int n3) {
        final int n4 = n2 - n3;
        if (n4 <= 0) {
            this.sliderValue = 0;
            return;
        }
        final int n5 = 25;
        final int n6 = -n5;
        final int n7 = n4 + n5;
        this.sliderTicksTemp -= n;
        while (this.sliderTicksTemp < 0) {
            if (this.sliderTicks == 1) {
                ++this.sliderValue;
            }
            else {
                --this.sliderValue;
            }
            if (this.sliderValue > n7) {
                this.sliderValue = n7;
                this.sliderTicks = 0;
            }
            else if (this.sliderValue < n6) {
                this.sliderValue = n6;
                this.sliderTicks = 1;
            }
            this.sliderTicksTemp += 40;
        }
    }
    
    private void paintDimBackground(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        fillGradient(graphics, n, n2, n3, n4, this.dimColor, this.dimColorAlt, 2);
    }
    
    public void paintBackground(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        fillGradient(graphics, n, n2, n3, n4, this.gradientStart, this.gradientEnd, 2);
    }
    
    /**
     * Fills the whole screen with the same gradient colours that styles 3 to 5 use.
     */
    public static void fillBackground(final Graphics graphics) {
        fillGradient(graphics, 0, 0, Platform.getScreenWidth(), Platform.getScreenHeight(), 5050889, 6427914, 2);
    }
    
    /**
     * Draws four nested one-pixel rectangles inside the 4-pixel border, with the ring at inset 2
     * in gradientStart. Clipping to the frame keeps lines within it, and the caller's clip is
     * restored afterwards.
     */
    private void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(n, n2, n3, n4);
        graphics.setColor(255);
        graphics.drawRect(n, n2, n3 - 1, n4 - 1);
        graphics.drawRect(n + 1, n2 + 1, n3 - 3, n4 - 3);
        graphics.drawRect(n + 3, n2 + 3, n3 - 7, n4 - 7);
        graphics.setColor(this.gradientStart);
        graphics.drawRect(n + 2, n2 + 2, n3 - 5, n4 - 5);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * -2 tells the image and text painters to use the title's image, lines, font and scroll state
     * instead of a slot's.
     */
    private void paintTitle(final Graphics graphics, final int n, final int n2, final int n3) {
        final int titleBlockWidth = this.titleBlockWidth;
        final int titleImageWidth = this.titleImageWidth;
        this.paintItemImage(graphics, -2, n, n2, titleImageWidth, n3);
        this.paintItemText(graphics, -2, n + titleImageWidth, n2 + 0, titleBlockWidth, n3);
    }
    
    /**
     * Paints one item cell: a pulsing focus fill in layout type 0, then the image and text (unless
     * blinked off), then the sub part for kind 5.
     */
    private void paintItemCell(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final int n7 = 5;
        if (this.layoutType == 1) {
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            // In layout type 1 the clip ends where the next page starts, so rows belonging to the
            // next page never show at the bottom.
            final int n8 = n3 + this.scrollOffset;
            int contentHeight = this.contentHeight;
            if (this.visibleCursor < this.visibleIndexes.length - 1) {
                contentHeight = this.visibleIndexes[this.visibleCursor + 1];
            }
            graphics.setClip(clipX, clipY, clipWidth, Math.min(clipHeight, contentHeight - (n8 - n3)));
        }
        final int n9 = this.itemTextWidths[n];
        int n10 = this.itemImageWidths[n];
        // When text exists in layout type 1, the image sits behind the first indented lines, so
        // the text column starts at the cell's left edge.
        if (this.layoutType == 1 && n9 > 0) {
            n10 = 0;
        }
        // The fill colour moves linearly from the first RGB triple to the second over the first
        // 1000 units of focusAnimTicks, and back over the next 1000.
        if (n == this.focusIndex && this.layoutType == 0) {
            graphics.setColor(this.selectColor);
            final int[] array = { 254, 114, 0 };
            final int[] array2 = { 255, 255, 0 };
            int i = array[0];
            int j = array[1];
            int k = array[2];
            final int n11 = array2[0] - i;
            final int n12 = array2[1] - j;
            final int n13 = array2[2] - k;
            int color;
            if (this.focusAnimTicks < 1000) {
                i += this.focusAnimTicks * n11 / 1000;
                j += this.focusAnimTicks * n12 / 1000;
                k += this.focusAnimTicks * n13 / 1000;
                color = (i << 16) + (j << 8) + k;
            }
            else {
                final int focusAnimTicks = this.focusAnimTicks - 1000;
                i = array2[0] - focusAnimTicks * n11 / 1000;
                j = array2[1] - focusAnimTicks * n12 / 1000;
                k = array2[2] - focusAnimTicks * n13 / 1000;
                color = (i << 16) + (j << 8) + k;
            }
            graphics.setColor(color);
            graphics.fillRect(n6 + this.innerX, n3, this.innerWidth, n5);
        }
        // The highlighted item blinks during the first 1.5 s of every 3.5 s cycle.
        final int n14 = MenuList.animTicks % 3500;
        // During the blink phase the item is drawn for 300 of every 500 units. Text and image are
        // hidden together, while the sub part still draws.
        final boolean b = !(n14 < 1500) || n14 % 500 < 300;
        if (this.highlightIndex != n || b) {
            this.paintItemImage(graphics, n, n2, n3, this.itemImageWidths[n], n5);
            this.paintItemText(graphics, n, n2 + n10, n3, n9, n5);
        }
        if (this.itemStates[n] == 5) {
            this.paintSubItem(graphics, n, n2, n3, n4, n5);
        }
    }
    
    /**
     * Image index 0 is normal, 1 focused, 2 for a non-zero itemEnabled value, and 3 for a cycling
     * item on frame 0. Title and layout type 1 always use index 0 or the title image. The image is
     * centered in the n4-wide column.
     */
    private void paintItemImage(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        final boolean b = n == -2;
        int n6;
        if (b || this.layoutType == 1) {
            n6 = 0;
        }
        else {
            if (this.itemEnabled[n] == 0) {
                n6 = ((this.focusIndex == n) ? 1 : 0);
            }
            else {
                n6 = 2;
            }
            if ((this.itemStates[n] == 5 || this.itemStates[n] == 4) && this.itemFrames[n] == 0) {
                n6 = 3;
            }
        }
        Image image = null;
        if (b) {
            image = this.titleImage;
        }
        else if (this.itemImages[n] != null) {
            image = this.itemImages[n][n6];
        }
        if (image != null) {
            final int n7 = n2 + (n4 - image.getWidth() >> 1);
            int n8 = n3;
            // In wrapped layouts, when the text runs past the image rows, the image is centered in
            // the rows it spans. For example, 2 rows at pitch 19 give 33 pixels, so a 30-pixel
            // image drops 1. Otherwise a wrapped-layout image stays at the top, and title and row
            // images center in n5.
            if (!b && this.layoutType != 0) {
                if (this.itemLines[n] != null && this.itemLines[n].length > this.itemRowCounts[n]) {
                    int n9 = this.itemRowCounts[n] * (this.itemHeight + 5) - 5;
                    if (image.getHeight() > n9) {
                        n9 += 5;
                    }
                    n8 += n9 - image.getHeight() >> 1;
                }
            }
            else {
                n8 += n5 - image.getHeight() >> 1;
            }
            graphics.drawImage(image, n7, n8, 20);
        }
    }
    
    /**
     * Wrapped item lines in layout type 1 draw one per row. Other text draws only its first line,
     * vertically centered and marquee-clipped when too wide.
     */
    private void paintItemText(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        int n6 = n3 + 0;
        final int n7 = 5;
        String[] array;
        if (n == -2) {
            array = this.titleLines;
        }
        else {
            array = this.itemLines[n];
        }
        if (array != null) {
            int n8 = n2 + n7;
            Object[] array2;
            int n9;
            if (n == -2) {
                array2 = this.titleFont;
                n9 = this.titleHeight;
            }
            else if (this.layoutType != 0) {
                array2 = this.itemFont;
                n9 = this.itemHeight;
            }
            else {
                array2 = this.subFont;
                n9 = this.subHeight;
            }
            if (n != -2 && this.layoutType == 1) {
                // Draw only the lines that intersect the current clip.
                final int n10 = n9 + 5;
                final int n11 = n6;
                final int clipY = graphics.getClipY();
                final int clipHeight = graphics.getClipHeight();
                int n12 = 0;
                if (n11 < clipY) {
                    n12 = (clipY - n11) / n10;
                }
                final int n13 = clipY + clipHeight - (n11 + n12 * n10);
                final int min = Math.min(n12 + ((n13 == 0) ? 0 : ((n13 - 1) / n10 + 1)), this.itemLines[n].length);
                int n14 = 0;
                int n15 = 0;
                if (this.layoutType == 1) {
                    n14 = this.itemImageWidths[n];
                    n15 = this.itemRowCounts[n];
                }
                for (int i = n12; i < min; ++i) {
                    final String s = this.itemLines[n][i];
                    int n16 = n8;
                    final int n17 = n11 + n10 * i;
                    // Lines beside the image are indented by its width. Later lines are centered
                    // when flag 0x1 is set.
                    if (i < n15) {
                        n16 += n14;
                    }
                    else {
                        final int customAlign = 0;
                        if ((customAlign != 0 && (this.itemAligns[n] & 0x1) != 0x0) || (customAlign == 0 && (this.flags & 0x1) != 0x0)) {
                            n16 += (n4 - stringWidth2(array2, s) >> 1) - n7;
                        }
                    }
                    if (MenuList.filterMode != -1) {
                        graphics.setColor(8180202);
                        if (MenuList.filterMode == 0 && s.startsWith("A.")) {
                            graphics.fillRect(n16, n17, n4, n10);
                        }
                        else if (MenuList.filterMode == 1 && s.startsWith("B.")) {
                            graphics.fillRect(n16, n17, n4, n10);
                        }
                        else if (MenuList.filterMode == 2 && s.startsWith("C.")) {
                            graphics.fillRect(n16, n17, n4, n10);
                        }
                    }
                    drawText(array2, graphics, s, n16, n17, 20);
                }
            }
            else {
                n6 += n5 - n9 >> 1;
                final int stringWidth2 = stringWidth2(array2, array[0]);
                final boolean b = stringWidth2 <= n4 - n7 * 2;
                final int clipX = graphics.getClipX();
                final int clipY2 = graphics.getClipY();
                final int clipWidth = graphics.getClipWidth();
                final int clipHeight2 = graphics.getClipHeight();
                // When the line is wider than the box, the clip narrows to the box intersected
                // with the caller's clip. The text then shifts left by its marquee offset, capped
                // at the overflow.
                if (!b) {
                    final int n18 = clipX + clipWidth;
                    final int n19 = clipY2 + clipHeight2;
                    final int max = Math.max(clipX, n8);
                    final int max2 = Math.max(clipY2, n3);
                    graphics.setClip(max, max2, Math.max(max, Math.min(n18, n8 + (n4 - n7 * 2))) - max, Math.max(max2, Math.min(n19, n3 + n5)) - max2);
                    if (n == -2) {
                        if (this.titleScroll >= 0) {
                            n8 -= Math.min(stringWidth2 - (this.titleBlockWidth - (n7 << 1)), this.titleScroll);
                        }
                    }
                    else if (n == this.focusIndex && this.subScroll >= 0) {
                        n8 -= Math.min(stringWidth2 - (this.itemTextWidths[n] - (n7 << 1)), this.subScroll);
                    }
                }
                drawText(array2, graphics, array[0], n8, n6, 20);
                graphics.setClip(clipX, clipY2, clipWidth, clipHeight2);
            }
        }
    }
    
    /**
     * The sub part sits flush right: the current frame's sub image is centered in its area, and
     * the sub text follows 5 pixels after it, centered vertically.
     */
    private void paintSubItem(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = 5;
        final int n7 = this.iconWidths[n];
        final int n8 = this.iconAreas[n];
        final int n9 = n2 + n4 - n7 - n8;
        final int n10 = this.itemFrames[n];
        if (this.itemSubImages[n] != null) {
            final Image image = this.itemSubImages[n][n10];
            if (image != null) {
                graphics.drawImage(image, n9 + (n8 >> 1), n3 + (n5 >> 1), 3);
            }
        }
        if (this.itemSubTexts[n] != null) {
            final String s = this.itemSubTexts[n][n10];
            if (s != null) {
                drawText(this.subFont, graphics, s, n9 + n8 + n6, n3 + (n5 - this.subHeight >> 1), 20);
            }
        }
    }
    
    /**
     * Paints the focused child clipped to the inner area, then both side cursors at mid height in
     * the columns beside it.
     */
    private void paintSubMenuCursors(final Graphics graphics, final int n, final int n2) {
        if (this.focusIndex != -1) {
            final MenuList list = this.subMenus[this.focusIndex];
            graphics.setClip(n + this.innerX, n2 + this.innerY, this.innerWidth, this.innerHeight);
            list.paint(graphics, n + this.innerX, n2 + this.innerY);
        }
        if (this.hasSideColumns) {
            graphics.setClip(n + this.innerX - MenuList.leftCursorWidth, n2 + this.innerY, this.innerWidth + MenuList.leftCursorWidth + MenuList.rightCursorWidth, this.innerHeight);
            final int n3 = n + this.innerX - MenuList.leftCursorWidth + (MenuList.leftCursorWidth >> 1);
            final int n4 = n + this.innerX + this.innerWidth + MenuList.rightCursorWidth - MenuList.leftCursorWidth + (MenuList.leftCursorWidth >> 1);
            final int n5 = n2 + this.innerY + (this.innerHeight >> 1);
            final int x = n3 - (MenuList.leftCursor.getWidth() >> 1);
            final int y = n5 - (MenuList.leftCursor.getHeight() >> 1);
            MenuList.leftCursor.paint(graphics, x + MenuList.leftCursor.getOffsetX(), y + MenuList.leftCursor.getOffsetY());
            final int x2 = n4 - (MenuList.rightCursor.getWidth() >> 1);
            final int y2 = n5 - (MenuList.rightCursor.getHeight() >> 1);
            MenuList.rightCursor.paint(graphics, x2 + MenuList.rightCursor.getOffsetX(), y2 + MenuList.rightCursor.getOffsetY());
        }
    }
    
    /**
     * Refreshes soft keys from the command slots, offering slot 0 only when the focused item is
     * not blocked. Layout type 1 returns to the first page. A container instead shows its focused
     * child.
     */
    private void resetScroll() {
        Platform.clearSoftKeys();
        if (this.layoutType == 3) {
            if (this.focusIndex != -1) {
                this.subMenus[this.focusIndex].show();
            }
        }
        else {
            if (this.itemStates != null && this.focusIndex < this.itemStates.length && this.focusIndex != -1) {
                final int n = this.itemStates[this.focusIndex];
            }
            int n2 = 0;
            if (this.itemEnabled != null && this.focusIndex < this.itemEnabled.length && this.focusIndex != -1) {
                n2 = this.itemEnabled[this.focusIndex];
            }
            if (this.commands[0] != -1 && n2 != 1) {
                Platform.setSoftKey(this.commands[0], 0);
            }
            if (this.commands[1] != -1) {
                Platform.setSoftKey(this.commands[1], 0);
            }
            if (this.layoutType == 1) {
                this.scrollOffset = 0;
                this.visibleCursor = 0;
            }
            if (this.jumping) {
                this.jumping = false;
            }
            else {
                this.focusScroll = 0;
            }
        }
        if (this.layoutType == 3 && this.hasSideColumns) {
            MenuList.leftCursor.setAnimation(0, -1, true);
            MenuList.rightCursor.setAnimation(0, -1, true);
        }
    }
    
    /**
     * Tests itemCount candidates starting just after n and ending at n itself, wrapping around. It
     * returns -1 when none can take focus. Passing -1 starts the search at 0.
     */
    private int nextFocusable(int n) {
        if (this.itemCount == 0) {
            return -1;
        }
        int remaining = this.itemCount;
        do {
            n = (n + 1) % this.itemCount;
            if (remaining-- <= 0) {
                return -1;
            }
        } while (!this.isFocusable(n));
        return n;
    }
    
    /**
     * Mirror of nextFocusable going backwards. -1 is treated as 0, so the search starts at the
     * last slot.
     */
    private int prevFocusable(int n) {
        if (this.itemCount == 0) {
            return -1;
        }
        if (n == -1) {
            n = 0;
        }
        int remaining = this.itemCount;
        do {
            n = (n + this.itemCount - 1) % this.itemCount;
            if (remaining-- <= 0) {
                return -1;
            }
        } while (!this.isFocusable(n));
        return n;
    }
    
    private boolean isFocusable(final int n) {
        if (this.layoutType == 3 && this.subMenus[n] == null) {
            return false;
        }
        return this.itemStates[n] == 0 || this.itemStates[n] == 3 || this.itemStates[n] == 4 || this.itemStates[n] == 5 || this.itemStates[n] == 7;
    }
    
    /**
     * Word-wraps s to width n, narrowing the first n3 lines by n2. The two-character sequence
     * backslash-n forces a break, and an empty string gives one empty line. For example, with
     * 1-pixel characters and width 10, "hello world again" becomes "hello", "world", "again".
     */
    private static String[] splitLines(final String s, int n, final int n2, final int n3, final boolean b) {
        final char[] array = { '.', '/' };
        if (b) {
            n -= fontPadding(MenuList.measureFonts);
        }
        int n4 = 0;
        int n5 = 0;
        final int length = s.length();
        final Vector<String> vector = new Vector<String>();
        int n6 = 0;
        if (s.length() == 0) {
            vector.addElement(s);
        }
        while (n5 < length) {
            n5 = s.indexOf("\\n", n4);
            if (n5 == -1) {
                n5 = length;
            }
            boolean b2 = false;
            while (!b2) {
                int n7 = n4;
                int n8 = 0;
                int n9 = -1;
                int n10 = n;
                // Lines beside an image lose the image width.
                if (n6 < n3) {
                    n10 -= n2;
                }
                while (n8 <= n10 && n7 < n5) {
                    final char char1 = s.charAt(n7);
                    if (b) {
                        n8 += charWidth2(MenuList.measureFonts, char1);
                    }
                    else {
                        n8 += MenuList.measureFont.charWidth(char1);
                    }
                    ++n7;
                    if (char1 == ' ') {
                        n9 = n7;
                    }
                }
                // A segment that fits ends the line. Otherwise the line breaks before the last
                // space, which is then skipped. Without a space, it breaks after the last '.' or
                // '/', or else just before the character that overflowed.
                if (n7 == n5 && n8 <= n10) {
                    b2 = true;
                }
                else if (n9 != -1) {
                    n7 = n9 - 1;
                }
                else {
                    --n7;
                    boolean b3 = false;
                    for (int n11 = n7; n11 > n4 && !b3; --n11) {
                        final char char2 = s.charAt(n11);
                        int n12 = array.length;
                        while (--n12 >= 0 && !b3) {
                            if (char2 == array[n12]) {
                                n7 = n11 + 1;
                                b3 = true;
                            }
                        }
                    }
                }
                vector.addElement(s.substring(n4, n7));
                ++n6;
                // Skips the two-character break marker after a whole segment, or the space at a
                // word break.
                if (b2 && n7 < length) {
                    n7 += 2;
                }
                else if (n9 != -1) {
                    ++n7;
                }
                n4 = n7;
            }
        }
        final String[] array2 = new String[vector.size()];
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = vector.elementAt(i);
        }
        if (b) {
            MenuList.measureFonts = null;
        }
        else {
            MenuList.measureFont = null;
        }
        return array2;
    }
    
    /**
     * Empties every slot through removeItem, which also clears child menus recursively.
     */
    public void clearItems() {
        if (this.itemStates != null) {
            for (int i = 0; i < this.itemCount; ++i) {
                this.removeItem(i);
            }
        }
    }
    
    /**
     * Pass -1 to stop blinking. The blink phase depends on the shared animTicks.
     */
    public void setHighlight(final int highlightIndex) {
        this.highlightIndex = highlightIndex;
    }
    
    public static void noop() {
    }
    
    /**
     * Builds a font descriptor: element 0 is the Font, element 1 holds the text colour n and the
     * outline colour n2, and element 2 records whether n2 is not -1, which means the text is
     * outlined.
     */
    public static void initFont(final Object[] array, final Image image, final DataInputStream dataInputStream, final Font font, final int n, final int n2) throws IOException {
        array[1] = new int[2];
        array[2] = new boolean[1];
        array[0] = font;
        ((int[])array[1])[0] = n;
        ((int[])array[1])[1] = n2;
        ((boolean[])array[2])[0] = n2 != -1;
    }
    
    /**
     * Outlined text is 2 pixels wider and taller, because drawText adds a 1-pixel outline on each
     * side.
     */
    public static final int stringWidth2(final Object[] array, final String s) {
        return ((Font)array[0]).stringWidth(s) + (((boolean[])array[2])[0] ? 2 : 0);
    }
    
    public static int charWidth2(final Object[] array, final char c) {
        return ((Font)array[0]).charWidth(c);
    }
    
    public static int fontPadding(final Object[] array) {
        return ((boolean[])array[2])[0] ? 2 : 0;
    }
    
    public static final int fontHeight(final Object[] array) {
        return ((Font)array[0]).getHeight() + (((boolean[])array[2])[0] ? 2 : 0);
    }
    
    /**
     * Draws the text in the descriptor's colour and restores the previous colour. Outlined fonts
     * first draw four copies offset by one pixel in the outline colour.
     */
    public static void drawText(final Object[] array, final Graphics graphics, final String s, int n, int n2, final int n3) {
        graphics.setFont((Font)array[0]);
        final int color = graphics.getColor();
        if (((boolean[])array[2])[0]) {
            // For outlined text the anchor moves 1 pixel inward for LEFT, RIGHT, TOP and BOTTOM
            // anchors, so the outline stays inside the extra 2 pixels reported by stringWidth2 and
            // fontHeight.
            if ((n3 & 0x4) != 0x0) {
                ++n;
            }
            else if ((n3 & 0x8) != 0x0) {
                --n;
            }
            if ((n3 & 0x10) != 0x0) {
                ++n2;
            }
            else if ((n3 & 0x20) != 0x0) {
                --n2;
            }
            graphics.setColor(((int[])array[1])[1]);
            graphics.drawString(s, n, n2 - 1, n3);
            graphics.drawString(s, n - 1, n2, n3);
            graphics.drawString(s, n + 1, n2, n3);
            graphics.drawString(s, n, n2 + 1, n3);
        }
        graphics.setColor(((int[])array[1])[0]);
        graphics.drawString(s, n, n2, n3);
        graphics.setColor(color);
    }
    
    /**
     * Text that fits in n4 is drawn in place, shifted by half the box when the anchor has HCENTER.
     * Wider text runs a 4000-unit cycle of n5: hold at the start, slide left over 1000 units, hold
     * at the end, slide back. For example, with an overflow of 60, time 5500 is 1500 into the
     * cycle and gives a shift of 30.
     */
    public static void drawScrollingText(final Object[] array, final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final int n5) {
        final int stringWidth2 = stringWidth2(array, s);
        if (stringWidth2 <= n4) {
            int n6 = n;
            if ((n3 & 0x1) != 0x0) {
                n6 += n4 >> 1;
            }
            drawText(array, graphics, s, n6, n2, n3);
        }
        else {
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            graphics.setClip(n, clipY, n4, clipHeight);
            final int n7 = n5 % 4000;
            final int n8 = stringWidth2 - n4;
            int n9 = 0;
            if (n7 > 1000 && n7 <= 2000) {
                n9 = n8 * (n7 - 1000) / 1000;
            }
            else if (n7 > 2000 && n7 <= 3000) {
                n9 = n7 - 2000;
                n9 = n8;
            }
            else if (n7 > 3000) {
                n9 = n8 - n8 * (n7 - 3000) / 1000;
            }
            // The anchor is forced to LEFT, clearing HCENTER and RIGHT, because the shift is
            // measured from the left edge of the box.
            drawText(array, graphics, s, n - n9, n2, (n3 & ~0x9) | 0x4);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
}

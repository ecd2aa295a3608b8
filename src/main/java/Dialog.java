import javax.microedition.lcdui.Graphics;

/**
 * A dialog on the screen. It has a frame and a body;
 * the body holds a menu control with text and images.
 */
public class Dialog {


    /**
     * width of the component
     */
    private int width;


    /**
     * height of the component
     */
    private int height;


    /**
     * distance where the dialog starts to be drawn from
     * the top side of the screen (not from the top boundary
     * of the rect, which is the dialog's upper graphical
     * boundary, including frame's top tile)
     */
    private int topY;


    /**
     * indicates the state of the dialog and if it's on
     * the screen
     */
    private int state;


    /**
     * the offset used for intro and outro animations,
     * between 0 and 20. The frame is drawn scaled by it
     */
    private int offset;


    /**
     * the scroll offset used for scrolling text
     */
    private int scrollOffset;


    /**
     * the mode of the dialog
     */
    private int mode;


    /**
     * the style of the dialog, determines what kind of
     * frame is used; style 5 has no frame
     */
    private int style;


    /**
     * true if the dialog has a title
     */
    private boolean hasTitle;


    /**
     * the icon of the dialog header
     */
    private Sprite leftIcon;


    /**
     * top bar string of the dialog
     */
    private String caption;


    /**
     * image shown as the first menu item when not shown as header icon
     */
    private Sprite image;


    /**
     * the menu control of the dialog
     */
    private MenuList content;


    /**
     * colors used to draw the background of the dialog
     */
    private static final int[] fillColors =
            {
                    0xffffff,
                    0xffffff,
                    0xffffff,
                    0xffffff,
                    0xffffff,
            };

    /**
     * the frame tiles that are used for drawing the
     * frame in each possible dialog style
     */
    private static final int[][] frameTiles =
            {
                    {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
                    {0x70007, 0x70009, 0x70006, 0x70004, 0x70002, 0x70003, 0x70005, 0x70008},
                    {0x7000a, 0x7000c, 0x70006, 0x70004, 0x70002, 0x70003, 0x70005, 0x7000b},
                    {0x70012, 0x70016, 0x70011, 0x7000f, 0x7000d, 0x7000e, 0x70010, 0x70014},
                    {0x70013, 0x70017, 0x70011, 0x7000f, 0x7000d, 0x7000e, 0x70010, 0x70015},
            };

    /**
     * sprites used by the dialog
     */
    Sprite slotA, slotB, slotC, slotD, slotE, shadow,
            selectedArrow, arrow;


    /**
     * the current layout style of the dialog
     */
    private int layout;


    /**
     * the frame tile sprites that are used for
     * drawing the frame
     */
    private Sprite[] frames;


    /**
     * Creates the dialog frame without content.
     *
     * @param width  - width of the dialog
     * @param height - height of the dialog
     * @param style  - style of the dialog (frame)
     * @param backlessPartiallyVisible - not used
     */
    Dialog(int width, int height, int style, boolean backlessPartiallyVisible) {

        this.width = width;
        this.height = height;
        this.style = style;
        // Centers the body vertically: half the screen height minus half the dialog height, so
        // screen 320 and height 100 give 110. The content constructors may replace this value.
        topY = (Platform.getScreenHeight() >> 1) - (height >> 1);
        offset = 0;
        this.state = 1;
        content = null;
        this.mode = 0;
        hasTitle = false;
        this.layout = -1;

        // Style 5 leaves frames null, so the size getters return their frameless values and
        // paintFrame returns early. frameTiles only has rows for styles 0 to 4.
        if (this.style != 5) {

            // Tile order in each row is 0 top, 1 top-right, 2 right, 3 bottom-right, 4 bottom, 5
            // bottom-left, 6 left, 7 top-left, as paintFrame expects.
            frames = new Sprite[frameTiles[style].length];

            for (int i = 0; i < frames.length; i++) {

                frames[i] = AnimationCache.get(frameTiles[style][i]);
            }
        }

        shadow = AnimationCache.get(-1);
        selectedArrow = AnimationCache.get(-1);
        arrow = AnimationCache.get(-1);
    }


    /**
     * Creates a new dialog that contains a menu control
     * with a text and without title or header.
     *
     * @param width  - width of the dialog
     * @param height - height of the dialog, -1 to fit the content
     * @param style  - style of the dialog (frame)
     * @param topY   - Y position of the dialog, -1 for centered
     * @param text   - string index of the text
     * @param mode   - mode of the dialog
     */
    Dialog(int width, int height, int style, int topY, int text, int mode) {

        this(width, height, style, topY, -1, -1, text, -1, mode, false);
    }


    /**
     * Creates a new dialog that contains a menu control
     * with a text and an image
     *
     * @param width  - width of the dialog
     * @param height - height of the dialog, -1 to fit the content
     * @param style  - style of the dialog (frame)
     * @param topY   - Y position of the dialog, -1 for centered
     * @param text   - string index of the text
     * @param icon   - image shown as first menu item
     * @param mode   - mode of the dialog
     */
    Dialog(int width, int height, int style, int topY, int text, int icon, int mode) {

        this(width, height, style, topY, -1, -1, text, icon, mode, false);
    }


    /**
     * Creates a new dialog that contains a menu control and a
     * header
     *
     * @param width              - width of the dialog
     * @param height             - height of the dialog, -1 to fit the content
     * @param style              - style of the dialog (frame)
     * @param topY               - Y position of the dialog, -1 for centered
     * @param title              - string index of the menu title
     * @param caption            - string index of the header caption
     * @param text               - string index of the text
     * @param icon               - image of the header if a caption is given,
     *                           otherwise image of the first menu item
     * @param mode               - mode of the dialog
     * @param backlessPartialVisible - not used
     */
    Dialog(int width, int height, int style, int topY, int title, int caption, int text, int icon, int mode, boolean backlessPartialVisible) {

        // This must run first so frames and the centered topY exist before getTopY and
        // getFrameHeight are used for the title bounds.
        this(width, height, style, backlessPartialVisible);

        if (topY != -1) {
            this.topY = topY;
        }

        // create menu component
        content = new MenuList();

        content.init(1, 4, 3);
        content.setStyle(2);
        content.setFontsAndMeasure(DCBake.layoutState, DCBake.cursorState, null);

        int headerIndex = 0;
        if (title != -1) {

            hasTitle = true;

            // if the menu has an icon, make sure
            // the menu description is vertically aligned
            // with the icon
            if (hasTitle) {

                // Puts the middle of the font at the middle of the top frame tile, then 5 pixels
                // higher. Without a frame, getTopY and getFrameHeight are both 0.
                content.setBounds(0, getTopY() + (getFrameHeight() >> 1) - (MenuList.fontHeight(DCBake.layoutState) >> 1) - 5, Platform.getScreenWidth(), Platform.getScreenHeight(), 30);
            }

            content.setTitleWithArrow(Platform.getString(title), null, 1);
        }

        // with a caption the image is the header icon,
        // otherwise it is the first menu item
        if (caption != -1 && icon != -1) {

            leftIcon = AnimationCache.get(icon);

        } else {
            image = AnimationCache.get(icon);
        }

        if (caption != -1) {

            this.caption = Platform.getString(caption);
        }

        if (image != null) {

            // The image takes item 0, which pushes the text to item 1.
            content.setItemWithArrow(headerIndex, 1, null, image, -1);
            headerIndex++;
        }


        // text 111 is shown together with the title
        if (text == 111) {

            // Strings 98 and 131 surround the current result text, joined by a backslash-n
            // sequence.
            content.setItem(headerIndex, 1, Platform.getString(98) + "\\n" + Match3Game.getResultText() + "\\n" + Platform.getString(131), null, -1);
        } else if (text != -1) {

            content.setItem(headerIndex, 1, Platform.getString(text) + Platform.getString(131), null, -1);
        } else {
            content.setItem(headerIndex, 1, Platform.getString(text), null, -1);
        }


        // get the preferred height of the menu
        if (height == -1) {

            // Measures with half the screen height as the second argument. The dialog height then
            // becomes whatever height the laid-out content reports.
            int menuHeight = content.getPreferredHeight(width, Platform.getScreenHeight() / 2);

            content.layout(width, menuHeight);
            this.height = content.getContentHeight();
            // This tests the argument, not the field, so only a dialog asked to be centered is
            // re-centered on its new height.
            if (topY == -1) {
                this.topY = (Platform.getScreenHeight() >> 1) - (this.height >> 1);
            }

        } else {

            // With a fixed height, the menu is laid out 20 pixels taller than the dialog body.
            content.layout(width, height + 20);
        }

        // show the component
        content.show();

        loadImages(mode);
    }


    /**
     * Sets the mode and loads the dialog images.
     *
     * @param mode - the mode of the dialog
     */
    public void loadImages(int mode) {

        this.mode = mode;

        slotA = AnimationCache.get(-1);
        slotB = AnimationCache.get(-1);
        slotC = AnimationCache.get(-1);
        slotD = AnimationCache.get(-1);
        slotE = AnimationCache.get(-1);
    }


    /**
     * returns the current offset of the dialog
     */
    public int getOffset() {

        return offset;
    }


    /**
     * Paints the dialog on the screen
     */
    public void paintPanel(Graphics g) {

        int screenWidth = Platform.getScreenWidth();
        int screenHeight = Platform.getScreenHeight();

        // Offset runs from 0 to 20, so the first four steps of the intro and the last of the outro
        // draw nothing.
        if (offset < 5) {
            return;
        }

        paintFrame(g);

        int headerOffset = 0;

        // Content is only drawn while the dialog is fully shown, never during the intro or outro.
        // With a header icon, paintIcon draws the content.
        if (content != null && getState() == 2) {

            if (leftIcon != null) {

                paintIcon(g);
            } else {

                content.paint(g, (screenWidth / 2 - width / 2), (topY - 10));
            }
        }

        // the arrow positions are computed but not drawn
        if (this.mode != 0) {

            Sprite arrowLeft = null;

            if (this.mode == 1 || this.mode == 2 || this.mode == 4 || this.mode == 5) {
            }

            int x1;
            if (this.mode == 1) {

                x1 = (arrowLeft != null ? ((arrowLeft.getWidth() * Math.abs(offset) / 20) - arrowLeft.getWidth()) : (Math.abs(offset) / 20));
            } else {

                x1 = (arrowLeft != null ? (screenWidth + arrowLeft.getWidth() - (arrowLeft.getWidth() * Math.abs(offset) / 20)) : (screenWidth - Math.abs(offset) / 20));
            }
        }
    }


    /**
     * paint the icon of the dialog header
     *
     * @param g - the Graphics to use for drawing
     */
    public void paintIcon(Graphics g) {

        int screenWidth = Platform.getScreenWidth();
        Platform.getScreenHeight();

        // draw the icon of the dialog
        int h = topY;
        // The header line sits below the top frame tile in layout 1, otherwise one icon height
        // below topY. Layout 1 needs a frame, and every layout needs leftIcon.
        h = h + (layout == 1 ? frames[0].getHeight() : leftIcon.getHeight());

        // The shadow strip spans the inner width and is centered on the icon's vertical middle.
        Counter.paintStrip(g, shadow, getInnerX(), h - (leftIcon.getHeight() / 2), getInnerWidth());

        int addX = 0, addY = 0;

        if (layout == 1) {

            // Layout 1 moves the icon up and left by a quarter of its size, for example 8 pixels
            // for a 32 by 32 icon.
            addY = (leftIcon.getHeight() >> 2);
            addX = (leftIcon.getWidth() >> 2);
        }

        if (layout == 1) {

            selectedArrow.paint(g, screenWidth / 2 - width / 3 - addX - 0, h - 5 - addY);
            leftIcon.paint(g, screenWidth / 2 - width / 3 - addX - 0, h - 5 - addY);
        } else {

            arrow.paint(g, screenWidth / 2 - width / 3, h - 5 - addY);
            leftIcon.paint(g, screenWidth / 2 - width / 3 - addX, h - 5 - addY);
        }

        // layouts 0 and 1 draw the caption as scrolling text beside the icon
        if (layout == 1 || layout == 0) {
            // The text starts right of the icon and runs to the dialog's right edge. With screen
            // 240, width 180 and icon 24, startX is 84 and stringWidth is 126.
            int startX = screenWidth / 2 - width / 3 + leftIcon.getWidth();
            int stringWidth = (screenWidth >> 1) + (width >> 1) - startX;

            if (layout == 1) {
                // scrollOffset only advances in update while the state is 2.
                MenuList.drawScrollingText(DCBake.layoutState, g, caption, startX + 0, h - (leftIcon.getHeight() / 2) + (MenuList.fontHeight(DCBake.layoutState) >> 1), 36, stringWidth, scrollOffset);
            } else {
                MenuList.drawScrollingText(DCBake.layoutState, g, caption, startX, h - (leftIcon.getHeight() / 2) + (MenuList.fontHeight(DCBake.layoutState) >> 1), 36, stringWidth, scrollOffset);
            }

        } else {

            // Any other layout, including the default -1, centers the caption on the screen
            // without scrolling.
            MenuList.drawText(DCBake.layoutState, g, caption, screenWidth / 2, h - (leftIcon.getHeight() / 2) + (MenuList.fontHeight(DCBake.layoutState) >> 1), 36);
        }

        // paint the content menu below the header
        content.paint(g, (screenWidth / 2 - width / 2), (topY - 10) + (layout == 1 ? 0 : leftIcon.getHeight() / 2));
    }


    /**
     * Paints the frame (with background)
     */
    public final void paintFrame(Graphics g) {

        if (this.style == 5) {
            return;
        }

        int screenWidth = Platform.getScreenWidth();
        // The frame grows with offset: width 200 at offset 10 draws 100 wide, capped at the full
        // size at 20.
        int fw = Math.min(width, (width * Math.abs(offset) / 20));

        int fh = Math.min(height, ((height * Math.abs(offset) / 20)));
        // Only the width is centered. The top stays at topY, so the frame opens downward.
        int fx = (screenWidth >> 1) - (fw >> 1);
        int fy = topY;

        // Paint the background of the dialog
        g.setColor(fillColors[this.style]);
        g.fillRect(fx, fy, fw, fh);

        // Set clip for only the upper/lower area.
        g.setClip(fx, 0, fw, Platform.getScreenHeight());

        // draw the top and bottom side
        for (int i = fx; i < fx + fw; i += frames[0].getWidth()) {

            frames[0].paint(g, i, fy);
            frames[4].paint(g, i, fy + fh);
        }

        // Set clip for only the sides
        g.setClip(0, fy, Platform.getScreenWidth(), fh);

        // draw the left and right side
        for (int j = fy; j < fy + fh; j += frames[2].getHeight()) {

            frames[2].paint(g, fx + fw, j);
            frames[6].paint(g, fx, j);
        }

        // Reset clip
        g.setClip(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());

        frames[1].paint(g, fx + fw, fy);
        frames[3].paint(g, fx + fw, fy + fh);
        frames[5].paint(g, fx, fy + fh);
        frames[7].paint(g, fx, fy);
    }


    /**
     * updates the dialog
     *
     * @param ticks
     */
    public void update(int ticks) {

        int stateValue = getState();

        switch (stateValue) {

            case 1:

                // the dialog is appearing on the screen -
                // run the intro animation and add until
                // the dialog is fully visible
                offset = Math.min(offset + ticks, 20);

                if (offset == 20) {

                    setState(2);
                }
                break;

            case 2:

                // Grows for as long as the dialog is shown and drives the caption scroll.
                scrollOffset += ticks;

                if (content != null) {

                    content.update(ticks);
                }

                if (leftIcon != null) {
                    leftIcon.update(ticks);
                }

                break;

            case 3:

                // the dialog is moving away no longer
                // on the screen - make the offset smaller
                // until the dialog is fully gone
                offset = Math.max(offset - ticks, 0);

                if (offset == 0) {

                    setState(0);
                }
                break;

            default:
                break;
        }
    }


    /**
     * processes the key presses
     */
    public void handleKey(int charp, int is) {

        int stateValue = getState();

        if (stateValue == 2) {

            if (is == 0 || is == 1) {

                int key = Platform.mapKey(charp);

                // Switches on the mapped key but forwards the raw code to the menu.
                switch (key) {

                    case 53:

                        // Key 53 dismisses only when is is 0. With is 1 the key is consumed and
                        // the menu never sees it.
                        if (is == 0) {

                            dismiss();
                        }
                        break;

                    default:

                        if (content != null) {

                            content.handleKey(charp, is);
                        }
                        break;
                }
            }
        }
    }


    /**
     * starts closing the dialog if it is shown
     */
    public void dismiss() {

        // Only a fully shown dialog can start closing, so calls during the intro are ignored.
        if (getState() == 2) {

            setState(3);
        }
    }


    /**
     * sets the state of the dialog
     *
     * @param s the new state of the dialog: 1 intro, 2 shown, 3 outro, 0 ended
     */
    public void setState(int s) {

        if (s == 2) {
            // Setting state 2 directly draws the frame at full size without playing the intro.
            offset = 20;
        }
        state = s;
    }


    /**
     * returns the state of the dialog: 1 intro, 2 shown, 3 outro, 0 ended
     */
    public int getState() {

        return this.state;
    }


    /**
     * Returns the leftX position of the frame, 0 without frame
     */
    public int getLeftX() {

        int leftX = (Platform.getScreenWidth() >> 1) - (width >> 1);
        // Without a frame this returns 0, not the centered x.
        return (frames != null && frames[6] != null) ? leftX - frames[6].getWidth() : 0;
    }


    /**
     * returns the topY position of the frame, 0 without frame
     */
    public int getTopY() {

        return (frames != null && frames[0] != null) ? topY - frames[0].getHeight() : 0;
    }


    /**
     * returns the width of the dialog
     */
    public int getWidth() {

        return width + ((frames != null && frames[6] != null) ? (frames[6].getWidth() << 1) : 0);
    }


    /**
     * returns the X position of the inner content
     * of the component
     */
    public int getInnerX() {

        return getLeftX() + ((frames != null && frames[6] != null) ? frames[6].getFrame(0).getWidth() : 0);
    }


    /**
     * returns the width of the inner content of
     * the component
     */
    public int getInnerWidth() {

        return getWidth() - ((frames != null && frames[6] != null) ? (frames[6].getFrame(0).getWidth() << 1) : 0);
    }


    /**
     * returns the height of the frame
     */
    public int getFrameHeight() {

        return (frames != null && frames[0] != null) ? frames[0].getHeight() : 0;
    }


    /**
     * puts a command on a soft key of the content menu and shows it again
     *
     * @param command the command code
     * @param slot the soft-key slot
     */
    public void setCommand(int command, int slot) {
        // Needs a dialog built with content, because the frame-only constructor leaves content
        // null.
        this.content.setCommand(command, slot);
        content.show();
    }


    /**
     * resets the offset of the dialog
     */
    public void resetOffset() {

        // Leaves the state unchanged. If the state is still 1, update replays the intro from zero.
        offset = 0;
    }


    /**
     * Sets the layout of the header
     *
     * @param layout - the layout of the header
     */
    public void setHeaderLayout(int layout) {

        this.layout = layout; // set the layout
        // Each call with layout 0 adds another half icon height, and leftIcon must be set.
        if (this.layout == 0) {
            height += leftIcon.getHeight() / 2;
        }
    }
}

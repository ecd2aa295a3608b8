/*
 * Wraps an MIDP Graphics target behind the Surface interface and offsets every draw by a settable
 * origin. Call setGraphics or setTarget before setColor, fillRect, drawLine or drawImage, because
 * the constructor leaves graphics unset and those methods call it directly. drawImage holds the
 * real logic: it applies anchor shifts, can draw just a clipped part of the source image, and puts
 * the caller's clip back afterwards. Most other Surface methods are empty or return fixed values.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BaseCanvas implements Surface {
    private Graphics graphics;
    private int originX;
    private int originY;

    public BaseCanvas() {
        clear();
    }

    public void setMode(int mode) {
    }

    /**
     * Anchor flags shift the point before the origin is added. TOP and LEFT leave it unchanged.
     */
    public void drawImage(ImageCanvas canvas, int x, int y, int transform, int anchor) {
        Image image = canvas.getImage();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= canvas.getHeight() >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= canvas.getHeight();
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= canvas.getWidth() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= canvas.getWidth();
        }
        x += getOriginX();
        y += getOriginY();
        // When the canvas has a clip, only its clip rectangle of the source image is drawn. The
        // device clip is saved here so it can be put back at the end.
        boolean clipped = canvas.hasClip();
        int clipX = 0, clipY = 0, clipWidth = 0, clipHeight = 0;
        if (clipped) {
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipWidth = graphics.getClipWidth();
            clipHeight = graphics.getClipHeight();
            int left = x;
            int top = y;
            int partHeight = 0, partWidth = 0;
            // transforms with bit 4 or 16 set swap the part's width and height
            if ((transform & 4) != 0 || (transform & 0x10) != 0) {
                partWidth = canvas.getClipHeight();
                partHeight = canvas.getClipWidth();
            } else {
                partWidth = canvas.getClipWidth();
                partHeight = canvas.getClipHeight();
            }
            // The method returns early when the part lies wholly outside the current clip. This
            // check comes before clipRect, so there is nothing to restore.
            if (left + partWidth <= clipX || top + partHeight <= clipY || left >= clipX + clipWidth || top >= clipY + clipHeight) {
                return;
            }
            // clipRect intersects with the existing clip rather than replacing it.
            graphics.clipRect(left, top, partWidth, partHeight);
        }
        if (transform != 0) {
            graphics.drawRegion(image, canvas.getClipX(), canvas.getClipY(), canvas.getWidth(), canvas.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            if (clipped) {
                // Shifting back by the source clip origin makes that point of the image land at
                // (x, y). With getClipX 16 and x 100, the image is drawn from 84, so its column 16
                // falls at 100.
                x -= canvas.getClipX();
                y -= canvas.getClipY();
            }
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
        if (clipped) {
            // Putting back the saved clip keeps later drawing from being confined to this part.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public int getLimit() {
        return 0;
    }

    public void clear() {
    }

    public void setColor(int color) {
        graphics.setColor(color);
    }

    public void setState(int state) {
    }

    public void setBounds(int width, int height) {
    }

    public void restart() {
    }

    /**
     * Later drawing goes into the canvas's own Graphics instead of the previous target.
     */
    public void setTarget(ImageCanvas canvas) {
        setGraphics(canvas.getGraphics());
    }

    public void setGraphics(Graphics g) {
        graphics = g;
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public int getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }

    public boolean contains(ImageCanvas canvas) {
        return true;
    }

    public void flush() {
    }

    public int getScore() {
        return 0;
    }

    public void setLevel(int level) {
    }

    public int getTick() {
        return -8355712;
    }

    public int getIndex() {
        return 1024;
    }

    public int getCount() {
        return 1024;
    }

    public void placeAt(ImageCanvas canvas, int x, int y) {
    }

    public void fillRect(int x, int y, int width, int height) {
        // Only the position is translated by the origin. Width and height pass through unchanged.
        x += getOriginX();
        y += getOriginY();
        graphics.fillRect(x, y, width, height);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        x1 += getOriginX();
        x2 += getOriginX();
        y1 += getOriginY();
        y2 += getOriginY();
        graphics.drawLine(x1, y1, x2, y2);
    }
}

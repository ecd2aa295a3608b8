import javax.microedition.lcdui.Graphics;

// Drawing helpers: sine table, pseudo random numbers, color blending, banners and gradients
public class DrawUtil {

    // state of the pseudo random number generator
    public static long randomSeed;
    public static short[] sineTable = null;
    public static Sprite altSprite;
    public static Sprite lowSprite;
    public static Sprite highSprite;

    public static void initSineTable() {
        // Values are in 10-bit fixed point, where 1024 means 1.0.
        int sin = 0;
        int cos = 1024;
        // Reseeds on every call, even when the table already exists.
        setSeed(System.currentTimeMillis());
        // Create the table if needed
        if (sineTable == null) {
            sineTable = new short[256];
            for (int idx = 0; idx < 256; idx++) {
                sineTable[idx] = (short) sin;
                // Each step turns 25/1024 radians. Using the new cos for sin keeps the amplitude
                // steady, and 256 steps cover about 6.25 radians, close to one full turn.
                cos -= (sin * 25) >> 10;
                sin += (cos * 25) >> 10;
            }
        }
    }

    public static final int lookupSine(int angle) {
        // Masking wraps any angle, negatives included, into 0 to 255: -1 reads entry 255.
        return sineTable[angle & 255];
    }

    public static final void setSeed(long seed) {
        // Same constants as java.util.Random.
        randomSeed = (seed ^ 25214903917L) & 281474976710655L;
    }

    public static final int nextRandom() {
        randomSeed = ((randomSeed * 25214903917L) + 11) & 281474976710655L;
        // nextBits(24)
        return ((int) (randomSeed >>> 16)) & 16777215;
    }

    public static final int blendColor(int from, int to, int alpha) {
        // Alpha runs from 0 to 255. Red and blue share one multiply because they sit 16 bits
        // apart. The weights sum to 255, so white blended with white gives 0xFEFEFE, and the top
        // byte is dropped.
        return (((((to >> 8) & 255) * alpha) + (((from >> 8) & 255) * (255 - alpha))) & 65280) + (((((to & 16711935) * alpha) + ((from & 16711935) * (255 - alpha))) >> 8) & 16711935);
    }

    // Draws a banner sprite with a line of text near the given position
    public static final void drawHint(Graphics graphics, int x, int y, int time) {
        Sprite sprite;
        int posX = x;
        // Bobs up to 5 pixels up or down, one period per 1000 time units.
        int posY = y + ((lookupSine((time * 256) / 1000) * 5) >> 10);
        Sprite defaultSprite = lowSprite;
        if (posX > 250) {
            sprite = highSprite;
        } else {
            sprite = defaultSprite;
        }
        int textY = posY - sprite.getHeight();
        // not enough room above: show the banner below the position
        if (textY - MenuList.fontHeight(DCBake.layoutState) <= 0) {
            sprite = altSprite;
            posY += Match3Game.getTileSize();
            textY = posY + sprite.getHeight() + MenuList.fontHeight(DCBake.layoutState);
        }
        int spriteX;
        if (posX > 130) {
            spriteX = Math.max(0, posX - (sprite.getWidth() >> 1));
            if (spriteX + sprite.getWidth() >= DCBake.screenWidth) {
                spriteX = DCBake.screenWidth - sprite.getWidth();
            }
        } else {
            spriteX = posX;
        }
        sprite.paint(graphics, spriteX, posY);
        int textWidth = MenuList.stringWidth2(DCBake.layoutState, GameScreen.hintText);
        int textX = Math.max(0, posX - (textWidth >> 1));
        if (textX + textWidth >= DCBake.screenWidth) {
            textX = DCBake.screenWidth - textWidth;
        }
        MenuList.drawText(DCBake.layoutState, graphics, GameScreen.hintText, textX, textY, 36);
    }

    // Fills a rectangle with a horizontal color gradient
    // g - graphics to draw with
    // x - x position
    // y - y position
    // width - width of the gradient
    // height - height of the gradient
    // color1, color2 - the gradient blends from color1 to color2
    // step - width of each color band, the smaller the number,
    // the smoother the gradient
    public static void fillGradientRect(Graphics g, int x, int y, int width, int height, int color1, int color2, int step) {
        int top = y;
        if (color1 == color2) {
            g.setColor(color1);
            g.fillRect(x, top, width, height);
            return;
        }
        // This also avoids dividing by width - 1 when it is 0.
        if (width <= 1) {
            g.setColor(color1);
            g.fillRect(x, top, width, height);
            return;
        }
        int stepWidth = step;
        int r1 = (color1 & 16711680) >> 16;
        int g1 = (color1 & 65280) >> 8;
        int b1 = color1 & 255;
        int dr = ((color2 & 16711680) >> 16) - r1;
        int dg = ((color2 & 65280) >> 8) - g1;
        int db = (color2 & 255) - b1;
        int offset = 0;
        // step must be positive, and the last band is trimmed to fit. Width 11, step 5 and red 0
        // to 100 give bands at 0, 5 and 10 colored 0, 50 and 100.
        while (offset < width) {
            if (offset + stepWidth > width) {
                stepWidth = width - offset;
            }
            g.setColor(r1 + ((dr * offset) / (width - 1)), g1 + ((dg * offset) / (width - 1)), b1 + ((db * offset) / (width - 1)));
            g.fillRect(x + offset, top, stepWidth, height);
            offset += stepWidth;
        }
    }
}

/*
 * Drawing target with an adjustable origin: setGraphics or setTarget picks the output, and
 * drawImage, fillRect and drawLine use the color and origin set before them. It also declares
 * state, counter, score and level accessors.
 */
import javax.microedition.lcdui.Graphics;

public interface Surface {
   void setGraphics(Graphics graphics);

   void setTarget(ImageCanvas canvas);

   void drawImage(ImageCanvas canvas, int x, int y, int transform, int anchor);

   void setOrigin(int x, int y);

   int getOriginX();

   int getOriginY();

   void setState(int state);

   void setMode(int mode);

   void setBounds(int width, int height);

   void clear();

   void fillRect(int x, int y, int width, int height);

   void drawLine(int x1, int y1, int x2, int y2);

   void setColor(int color);

   int getTick();

   int getCount();

   int getIndex();

   int getLimit();

   boolean contains(ImageCanvas canvas);

   int getScore();

   void setLevel(int level);

   void restart();

   void flush();

   void placeAt(ImageCanvas canvas, int x, int y);
}

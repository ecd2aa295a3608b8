import javax.microedition.lcdui.Graphics;

public interface Surface {
   void draw(Graphics graphics);

   void setTarget(ImageCanvas canvas);

   void addSprite(ImageCanvas canvas, int x, int y, int transform, int anchor);

   void setOrigin(int x, int y);

   int getWidth();

   int getHeight();

   void setState(int state);

   void setMode(int mode);

   void setBounds(int width, int height);

   void clear();

   void addRect(int x, int y, int width, int height);

   void addBorder(int x, int y, int width, int height);

   void setSpeed(int speed);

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

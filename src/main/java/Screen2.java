/*
 * Contract for a screen: reset, state change, key and pointer input, painting, and queries for a
 * result, title and status.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen2 {
    public abstract void reset();
    public abstract void setState(int i);
    public abstract boolean handleKey(int i);
    public abstract void paint(Graphics g);
    public abstract void pointerEvent(int i, int j);
    public abstract int getResult(int i);
    public abstract String getTitle();
    public abstract int getStatus();
}

/*
 * Defines the calls a screen must answer: frame updates, drawing and key input, plus score and
 * view operations.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen
{  
  /**
   * Takes a table number, an entry array and a name, and returns an int.
   */
  public abstract int submitScore(int table, int[] entry, String name);

  public abstract boolean isSelectable(int index);

  public abstract int update(int delta);

  public abstract void draw(Graphics graphics);

  public abstract void handleKey(int keyCode, int type);

  public abstract void clearScores();

  public abstract void buildViews();

  public abstract String getTitle();
}

import javax.microedition.lcdui.Graphics;

public interface Screen
{  
  public abstract int chooseOption(int index, int[] indices, String menuText);

  public abstract boolean isSelectable(int index);

  public abstract int getAction(int menuId);

  public abstract void draw(Graphics graphics);

  public abstract void handleKey(int keyCode, int type);

  public abstract void enter();

  public abstract void leave();

  public abstract String getTitle();
}

/*
 * Holds a font together with its line metrics and an italic flag.
 */
import javax.microedition.lcdui.Font;

public class FontInfo
{
  public Font font;
  public int lineHeight;
  public int baseline;
  public boolean italic;
}

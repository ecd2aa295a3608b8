import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Simple interface defining common methods for Menu classes.
 */
public interface Menu
{
	public void		setOption( int o, int m, int w );

	public void		setColor( int w, int h );

	public void		show();

	public void		setItem( int m, int slot );

	public void		setTitle( String text, Image bg, int align );

	public void		setItems( int m, int list, String title, Image[] thumbnails, int w );

	public void		paint( Graphics g, int x, int y );

	public int[]	getOptions( int m );

	public void		moveCursor( int dx, int dy );
}

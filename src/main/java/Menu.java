/*
 * Contract for a menu widget. TrialController calls init, setTitle, setItem, setCommand and
 * layout, then show, paint and update, and reads element 1 of update's result as a command code.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Simple interface defining common methods for Menu classes.
 */
public interface Menu
{
	public void		init( int layout, int itemCount, int align );

	public void		layout( int width, int height );

	public void		show();

	public void		setCommand( int command, int slot );

	public void		setTitle( String text, Image image, int align );

	public void		setItem( int index, int type, String text, Image[] images, int action );

	public void		paint( Graphics g, int x, int y );

	public int[]	update( int delta );

	public void		handleKey( int keyCode, int type );
}

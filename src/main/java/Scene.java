import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface Scene
{
	public int				getCell( int i, int j );

	public void				setCellFrame( int a, int b, MenuList watcherMenu );

	public boolean			isVisible( int i );

	public void				setPosition( int x, int y );

	public void				paintLayer( int i, Graphics g );

	public void				paintFrame( int i, Graphics g, MenuList watcherMenu );

	public void				setCell( int a, int b, int c );

	public String			getLabel( int a, int b, int c );

	public boolean			isBlocked( int a, int b );

	public int				getWidthOf( int o );

	public int				getHeightOf( int o );

	public int				getOffsetOf( final int pos );

	public void				setVisible( int pos, boolean visible );

	public void				moveBy( int dx, int dy );

	public void				scaleBy( int dx, int dy );

	public void				setOrigin( int x, int y );

	public void				setSize( int w, int h );

	public boolean			isActive( int id );

	public void				reset();

	public void				update();

	public void				setFrameIndex( int index, MenuList watcherMenu, int frameIndex );

	public boolean			isLocked( int idx );

	public void				drawSprite( int i, MenuList watcherMenu, int a, int b, int c );
	
	public void				drawLabel( int i, MenuList watcherMenu, String text, Image bg, int align );
	
	public void				drawRect( int i, MenuList watcherMenu, int w, int h );
	
	public void				drawAnimation( int i, MenuList watcherMenu, int a, int b, String c, Sprite ani, Image[] i2, int j );
	
	public void				drawMenu( int i, MenuList watcherMenu, int a, String text, Sprite ani2, Image[] i2, String[] items, Sprite ani3, Image[] i3, int k );
	
	public void				drawButton( int i, MenuList watcherMenu, int id, String text, Sprite ani2, Image[] i2, int k, int w, int h );

	public void				drawDialog( int a, MenuList watcherMenu, int c, int d, String title, String text, Sprite hackAni, Image hackImgs[], int w, int h );

	public void				setItem( int orient, MenuList watcherMenu, int idx );

	public void				attach( int i, MenuList watcherMenu );
	
	public void				paint( Graphics g, int i, int j );

	public void				setEnabled( boolean enabled );
}

/*
 * Callback contract for a page-based host. It updates, paints and passes keys and commands per
 * page, and moves between pages with enter and leave hooks and a history flag. Groups and pages
 * load in counted steps: the step count comes first, then each step is loaded, and unloading is
 * told which group comes next. It also supplies menu contents, labels, fade range and a loading
 * screen that takes a percentage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface Scene
{
	public int				updatePage( int page, int delta );

	public void				onEnterPage( int previous, int page, MenuList menu );

	public boolean			isConditionMet( int condition );

	public void				handleCommand( int page, int code );

	public void				paintPage( int page, Graphics g );

	public void				paintMenu( int page, Graphics g, MenuList menu );

	public void				handleKey( int page, int keyCode, int type );

	public String			getLabel( int page, int textId, int item );

	public boolean			sharesResources( int group, int otherGroup );

	/**
	 * Returns how many loadGroupStep calls the group needs.
	 */
	public int				getGroupLoadSteps( int group );

	/**
	 * Returns how many loadPageStep calls the page needs.
	 */
	public int				getPageLoadSteps( int page );

	public int				getFadeRange( final int page );

	public void				setLoading( int page, boolean loading );

	public void				loadGroupStep( int group, int step );

	public void				loadPageStep( int page, int step );

	public void				unloadGroup( int group, int nextGroup );

	public void				onLeavePage( int page, int nextPage );

	public boolean			addsToHistory( int page );

	public void				pause();

	public void				resume();

	public void				onMenuEvent( int page, MenuList menu, int event );

	public boolean			isMenuNeeded( int page );

	public void				initMenu( int page, MenuList menu, int layout, int itemCount, int align );
	
	public void				setMenuTitle( int page, MenuList menu, String text, Image image, int align );
	
	public void				setMenuCommand( int page, MenuList menu, int command, int slot );
	
	public void				addMenuItem( int page, MenuList menu, int index, int type, String text, Sprite icon, Image[] images, int action );
	
	public void				addMenuSubItem( int page, MenuList menu, int index, String text, Sprite icon, Image[] images, String[] values, Sprite valueIcon, Image[] valueImages, int action );
	
	public void				addMenuButton( int page, MenuList menu, int index, String text, Sprite icon, Image[] images, int a, int b, int c );

	public void				addMenuDialog( int page, MenuList menu, int index, int flag, String title, String text, Sprite icon, Image images[], int a, int b );

	public void				setMenuStyle( int page, MenuList menu, int style );

	public void				layoutMenu( int page, MenuList menu );
	
	public void				paintLoading( Graphics g, int percent, int group );

	public void				setAnimating( boolean animating );
}

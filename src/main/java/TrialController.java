/*
 * Trial gate driven by three app properties: a link code that turns it on, a time limit in seconds
 * and a maximum launch count. The constructor bumps a one-byte launch counter in record "pc" and
 * picks the starting screen. getResult builds three menu screens lazily through reset and updates
 * the current one. Its return tells the caller whether to continue (4), stay (0) or skip the gate
 * (2). setState adds ticks while play runs and switches to the expired screen once the limit
 * passes.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Limits trial play by time and by number of launches.
 */
public class TrialController implements Runnable, Screen2
{
	private Menu				screen;
	private Menu[]				screens;

	private String				code;

	private int					current		= 0;

	private int					elapsed;
	private int					limit;
	private boolean				running;

	private int					uses;
	private int					maxUses;

	private boolean				linked;
	private boolean				enabled;
	private boolean				finished;

	public TrialController()
	{
		code = Platform.getAppProperty( 10 );
		enabled = ( code != null );
		// With no code set, linked is still true, but enabled is false, so every method returns
		// early.
		linked = ( !"nolink".equals( code ) );

		final String limitText = Platform.getAppProperty( 11 );

		if( limitText != null )
			limit = Integer.parseInt( limitText ) * 1000;

		final String usesText = Platform.getAppProperty( 12 );

		if( usesText != null )
		{
			maxUses = Integer.parseInt( usesText );
			
			if( maxUses != 0 )
			{
				byte[] data = Platform.loadRecord( "pc" );
				
				if( data != null )
				{
					// Masked so the stored byte reads as 0..255.
					uses = data[0] & 0xFF;
				}
				else
				{
					data = new byte[1];
				}
				
				// past the count it stays past: the byte never wraps back under it
				if( uses <= maxUses )
					uses++;
				data[0] = (byte)uses;
				
				Platform.saveRecord( "pc", data );

				// With a maximum of 3 and a stored 3, uses becomes 4, so this launch opens the
				// exhausted screen 1.
				if( uses > maxUses )
					current = 1;
			}
		}
	}

	public boolean handleKey( final int key )
	{
		if( !( enabled ) )
			return false;

		if( key == 2 )
		{
			Platform.setMuted( false );
			
			// Returns to screen 0, or to screen 1 once launches are used up.
			current = ( uses > maxUses ) ? 1 : 0;
			return true;
		}
		else
		if( key == 4 )
		{
			// Stops the play timer and shows screen 2.
			running = false;
			current = 2;
			return true;
		}

		return false;
	}

	/**
	 * Get Screen2 result.
	 */
	public int getResult( final int operation )
	{
		if( !( enabled ) )
			return 2;
			
		if( finished )
			return 0;

		int state = 0;

		// Screens are rebuilt after each teardown below, so reset runs again on the next call.
		if( screens == null )
			reset();

		// The first call after a screen change only shows the new screen and returns 0; later
		// calls update it.
		if( screen != null && screen == screens[current] )
		{
			final int[] o = screen.update( operation );

			if( o != null )
			{
				// Commands 1 and 5 resume play, 24 opens the link and quits, and 6 quits.
				if( o[1] == 1 )
				{
					state = 4;
					running = true;
				}
				else if( o[1] == 24 )
				{
					GameMidlet.openLink( code );
					finished = true;
				}
				else if( o[1] == 5 )
				{
					state = 4;
					running = true;
				}
				else if( o[1] == 6 )
				{
					finished = true;
				}
			}
		}
		else
		{
			this.screen = screens[current];
			this.screen.show();
		}

		// Continuing clears the screens and soft keys and resets current to 0.
		if( state != 0 )
		{
			current = 0;
			Platform.clearSoftKeys();
			
			screen = null;
			screens = null;
		}

		if( finished )
		{
			try
			{
				// Any exception from shutdown is ignored, and the result is still returned.
				GameMidlet.getInstance().destroyApp( false );
			}
			catch( Exception e )
			{
			}
		}

		return ( state );
	}

	public void paint( final Graphics g )
	{
		if( !( enabled ) )
			return;

		if( screen != null )
			screen.paint( g, 0, 0 );
	}

	public void pointerEvent( final int x, final int y )
	{
		if( !( enabled ) || finished )
			return;

		if( screen != null )
			screen.handleKey( x, y );
	}

	public void run()
	{
	}

	public void reset()
	{
		String result;
		String text = Platform.getString( 141 );

		if( maxUses > 0 )
		{
			// Shows the launches left: with a maximum of 3 and uses at 1, it shows 3.
			text += "\\n" + Platform.formatMessage( Platform.getString( 142 ), new String[] { ( maxUses - uses + 1 ) + "" } );

			if( uses > maxUses )
				result = Platform.getString( 143 );
			else
				result = Platform.getString( 144 );
		}
		else
		{
			result = Platform.getString( 144 );
		}

		String more;
		String exit;

		if( linked )
		{
			// Command 24 opens the link and appears only when linked.
			Platform.defineCommand( 24, 145, null, 0 );
			
			more = result + "\\n" + Platform.getString( 39 );
			exit = Platform.getString( 52 );
		}
		else
		{
			exit = Platform.getString( 146 );
			more = result + "\\n" + exit;
		}

		screens = new Menu[3];

		final int style = 0;

		String title = Platform.getString( 147 );
		
		screens[0] = GameMidlet.getInstance().createMenu();
		screens[0].init( 1, 2, style );
		screens[0].setTitle( title, null, 1 );
		screens[0].setItem( 1, 1, text, null, 0 );
		screens[0].setCommand( 1, 0 );
		screens[0].layout( Platform.getScreenWidth(), Platform.getScreenHeight() );

		screens[1] = GameMidlet.getInstance().createMenu();
		screens[1].init( 1, 2, style );
		screens[1].setTitle( title, null, 1 );
		screens[1].setItem( 1, 1, more, null, 0 );
		
		if( linked )
			screens[1].setCommand( 24, 0 );
		
		screens[1].setCommand( 6, 1 );
		screens[1].layout( Platform.getScreenWidth(), Platform.getScreenHeight() );

		screens[2] = GameMidlet.getInstance().createMenu();
		screens[2].init( 1, 2, style );
		screens[2].setTitle( title, null, 1 );
		screens[2].setItem( 1, 1, exit, null, 0 );
		
		if( linked )
			screens[2].setCommand( 24, 0 );

		// An exhausted trial offers only quitting (6); otherwise command 5 resumes play.
		if( uses > maxUses )
			screens[2].setCommand( 6, 1 );
		else
			screens[2].setCommand( 5, 1 );

		screens[2].layout( Platform.getScreenWidth(), Platform.getScreenHeight() );
	}

	public void setState( final int ticks )
	{
		if( running )
		{
			// A limit of 0 disables the time check.
			if( limit != 0 )
			{
				elapsed += ticks;

				// Time counts only while running, which getResult sets on resume and handleKey
				// clears.
				if( elapsed > limit )
				{
					current = 1;
					running = false;
					
					GameMidlet.getInstance().onState( 5 );
				}
			}
		}
	}

	public String getTitle()
	{
		if( enabled )
			return ( Platform.getString( 51 ) );
			
		return null;
	}

	public int getStatus()
	{
		// 4 while the trial gate is enabled, 2 when it is off, matching getResult's disabled
		// value.
		if( enabled )
			return 4;
		else
			return 2;
	}
}

/**
 * Base page whose process assigns 0 to Platform soft key 5.
 */
public abstract class Page
{
	public void process()
	{
		Platform.setSoftKey( 5, 0 );
	}
}

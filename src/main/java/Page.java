public abstract class Page
{
	public void process()
	{
		Platform.post( 5, 0 );
	}
}

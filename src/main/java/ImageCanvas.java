/*
 * Wraps an Image together with its Graphics and a stored clip rectangle. Graphics exists only for
 * mutable images, so the clip is applied only to those. A zero clip width or height means no clip:
 * the full image is set as the clip, and getWidth and getHeight report the image size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps an image and its graphics with an optional clip rectangle.
 */
public class ImageCanvas
{
	private Image image;
	private Graphics graphics;
	private int clipX, clipY, clipWidth, clipHeight;
	
	public ImageCanvas( Image i )
	{
		image = i;
		
		// Immutable images leave graphics null, so getGraphics returns null for them.
		if( image.isMutable() )
			graphics = image.getGraphics();
	}
	
	public ImageCanvas( int resourceId )
	{
		this( Platform.loadImage( resourceId ) );
	}
	
	public ImageCanvas( int width, int height )
	{
		image = Image.createImage( width, height );
		graphics = image.getGraphics();
	}
	
	public void setClip( int i, int j, int w, int h )
	{
		// The values are kept even for immutable images, so the getters still report them.
		clipX = i;
		clipY = j;
		clipWidth = w;
		clipHeight = h;
		
		if( isMutable() )
		{
			if( hasClip() )
				graphics.setClip( i, j, w, h );
			else
				graphics.setClip( 0, 0, image.getWidth(), image.getHeight() );
		}
	}
	
	public void resetClip()
	{
		setClip( 0, 0, 0, 0 );
	}
	
	public boolean hasClip()
	{
		return ( clipWidth != 0 && clipHeight != 0 );
	}
	
	public int getClipX()
	{
		return clipX;
	}
	
	public int getClipY()
	{
		return clipY;
	}
	
	public int getClipWidth()
	{
		return clipWidth;
	}
	
	public int getClipHeight()
	{
		return clipHeight;
	}
	
	public Image getImage()
	{
		return image;
	}
	
	public Graphics getGraphics()
	{
		return graphics;
	}
	
	public int getHeight()
	{
		// Each dimension checks only its own clip value, so a clip of width 0 and height 20 still
		// reports a height of 20.
		if( clipHeight != 0 )
			return clipHeight;
		else
			return image.getHeight();
	}
	
	public int getWidth()
	{
		if( clipWidth != 0 )
			return clipWidth;
		else
			return image.getWidth();
	}
	
	public boolean isMutable()
	{
		return image.isMutable();
	}
}

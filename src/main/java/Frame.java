/**
 * A segment of an animation frame: a rectangle relative to the animation's anchor, with an id.
 */
public class Frame
{
    private int left;
    private int top;
    private int width;
    private int height;
    private int id;

    public Frame(int left, int top, int width, int height, int id)
    {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public int getOffsetX()
    {
        return left;
    }

    public int getOffsetY()
    {
        return top;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }
}

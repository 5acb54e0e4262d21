/*
 * Holds an image with its size, cell sizes, padding and timing flags, and opens classpath
 * resources.
 */
package dalleto.com;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class Sprite
{

    public int cellWidth;
    public int cellHeight;
    public int padding;
    Image image;
    int imageWidth;
    int imageHeight;
    long startTime;
    long lastTime;
    public boolean paused;
    public boolean finished;

    /**
     * The field initializers are overwritten here, leaving cell width 25, padding 4 and cell
     * height 4; the int arguments are unused.
     */
    public Sprite(Image image1, int i, int j, int k)
    {
        cellWidth = 7;
        cellHeight = 4;
        padding = 8;
        image = null;
        imageWidth = 0;
        imageHeight = 0;
        startTime = 0L;
        lastTime = 0L;
        paused = false;
        finished = false;
        cellWidth = 25;
        padding = 4;
        cellHeight = 4;
        image = image1;
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
    }

    public Sprite()
    {
    }

    /**
     * Returns a resource stream looked up through Object's class, or null if the lookup throws.
     */
    public static InputStream openResource(String s)
    {
        try
        {
            return (new Object()).getClass().getResourceAsStream(s);
        }
        catch(Exception exception)
        {
            return null;
        }
    }
}

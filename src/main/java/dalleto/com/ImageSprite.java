/*
 * Holds an image, its measured size and animation settings (frame range, speed, flip, visibility);
 * the constructor takes the size from the image and sets the frame range to 0 through 10.
 */
package dalleto.com;

import javax.microedition.lcdui.Image;

public final class ImageSprite {
    Image image = null;
    int width = 0;
    int height = 0;
    int flags = 0;
    public int startIndex = 1;
    public int endIndex = 4;
    long timestamp = 0;
    public int speed = 2;
    public boolean flipped = false;
    public boolean visible = false;

    public ImageSprite(Image image, int nColumns, int nFrames) {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
        startIndex = 0;
        endIndex = 10;
    }
}

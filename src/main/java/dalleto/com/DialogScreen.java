/*
 * Number-entry dialog drawn at the top-left screen borders. It shows a bar of end and middle caps
 * with tiled fill between them, then a row of skin glyphs. Below that it shows a total (the book
 * page count or the reader's row count) and the digits typed so far, held in screen.keypad. The
 * constructor loads the images, lays out two tiled layers and prepares the keypad, which must
 * exist before paint and handleKey run. handleKey collects up to five digits and deletes the last
 * one on some keys. On -7 it decodes the digits and jumps the book page, or scrolls the reader, to
 * that number.
 */
package dalleto.com;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public final class DialogScreen {
    private BookCanvas screen;
    private boolean active;
    /**
     * Chooses between bookPage and reader, both for the number shown and for where -7 jumps.
     */
    private boolean useProfile;
    private int originX;
    private int originY;
    private int barWidth;
    private LayerManager layers;
    private Image tile;
    private Image separator;
    private TiledLayer leftLayer;
    private TiledLayer rightLayer;
    private int tileCount;
    private Image leftCap;
    private Image middleCap;
    private Image rightCap;
    private Image atlas;

    public DialogScreen( BookCanvas view, boolean includeProfile ) {
        screen = view;
        useProfile = includeProfile;
        try {
            atlas = Image.createImage( "/gfx/37.png" );
            tile = Image.createImage( "/gfx/39.png" );
            separator = Image.createImage( "/gfx/114.png" );
            // The three caps are cut side by side from the atlas, 23, 39 and 23 pixels wide and 70
            // tall; the atlas reference is then dropped. If any load throws, the exception is
            // swallowed, and the width calls below then fail on a null image.
            leftCap = Image.createImage( atlas, 0, 0, 23, 70, 0 );
            middleCap = Image.createImage( atlas, 23, 0, 39, 70, 0 );
            rightCap = Image.createImage( atlas, 62, 0, 23, 70, 0 );
        }
        catch ( IOException e ) {
        }
        atlas = null;
        if (BookCanvas.touchEnabled) {
            screen.virtualKeypad.setState( 2 );
            BookCanvas.inputMode = (byte)2;
        }
        
        active = true;
        originX = MBook.BORDER_LEFT;
        originY = MBook.BORDER_UP;
        barWidth = BookCanvas.screenWidth - MBook.BORDER_LEFT - MBook.BORDER_RIGHT;
        layers = new LayerManager();
        // Width left after both end caps and the middle cap, split over two layers. For example, a
        // barWidth of 200 gives 200-46-39 = 115, so 115/2+1 = 58 cells per layer, with the +1
        // covering the odd remainder.
        tileCount = barWidth - (leftCap.getWidth() << 1) - (middleCap.getWidth());
        tileCount = tileCount / 2 + 1;
        leftLayer = new TiledLayer( tileCount, 1, tile, tile.getWidth(), tile.getHeight() );
        leftLayer.fillCells( 0, 0, tileCount, 1, 1 );
        layers.append( leftLayer );
        rightLayer = new TiledLayer( tileCount, 1, tile, tile.getWidth(), tile.getHeight() );
        rightLayer.fillCells( 0, 0, tileCount, 1, 1 );
        layers.append( rightLayer );
        
        leftLayer.setPosition( originX + leftCap.getWidth(), originY );
        // The right layer starts past the left cap, tileCount pixels and the middle cap.
        rightLayer.setPosition( originX + leftCap.getWidth() + tileCount + middleCap.getWidth(), originY );
        if (screen.keypad == null) {
            screen.keypad = new PersianKeypad( screen );
        }
        // The shared keypad is created once and then cleared on each new dialog, so earlier
        // entries never carry over.
        screen.keypad.clear();
        if (!BookCanvas.touchEnabled)
            screen.keypad.setMode( 3 );
    }

    public final void paint( Graphics g ) {
        layers.paint( g, 0, 0 );
        g.drawImage( leftCap, originX, originY, Graphics.TOP | Graphics.LEFT );
        g.drawImage( middleCap, originX + (barWidth / 2), originY, Graphics.TOP | Graphics.HCENTER );
        g.drawImage( rightCap, originX + (barWidth), originY, Graphics.TOP | Graphics.RIGHT );
        // Skin glyphs are drawn right to left from 15 px inside the bar's right edge, and each
        // glyph moves x left by its width.
        int x = originX + barWidth - 15;
        short[] arr = screen.skinCodes;
        for (int order = 0; order < arr.length; order++ ) {
            MBook.fonts.drawAlt( g, x, originY + 12, arr[order] );
            x -= BitmapFont.altWidth( arr[order] );
        }
        x = BookCanvas.screenWidth / 2 - 15;
        Vector numValues = new Vector();
        int val;
        if (useProfile) {
            val = screen.bookPage.pageCount;
        }
        else {
            val = screen.reader.rowCount;
        }
        // Each element of the Vector is parsed as an int glyph code. They are drawn from last to
        // first, moving left from 15 px before the screen centre.
        numValues = BookCanvas.numberToWords( val );
        for (int i = numValues.size() - 1; i >= 0; i-- ) {
            MBook.fonts.drawAlt( g, x, originY + 30, Integer.parseInt( numValues.elementAt( i ) + "" ) );
            x -= BitmapFont.altWidth( Integer.parseInt( numValues.elementAt( i ) + "" ) );
        }
        g.drawImage( separator, BookCanvas.screenWidth / 2, originY + 40, Graphics.TOP | Graphics.HCENTER );
        int start = 0;
        int totalWidth = 0;
        x = BookCanvas.screenWidth / 2 + 15;
        // Sums entry widths from the newest entry backwards. When the sum passes 30 px, start
        // becomes the entry after that one, so only the latest entries that fit are shown. With
        // five entries 8 px wide the sums are 8, 16, 24, 32, so start = 2 and entries 2 to 4 are
        // drawn.
        for (int n = screen.keypad.getEntryCount() - 1; n >= 0; n-- ) {
            totalWidth = totalWidth + BitmapFont.altWidth( screen.keypad.getEntry( n ) );
            if (totalWidth > 30) {
                start = n + 1;
                break;
            }
        }
        for (int i = start; i < screen.keypad.getEntryCount(); i++ ) {
            // x is advanced by the glyph's width before each draw, so the digits run left to right
            // from 15 px past the centre.
            x = x + BitmapFont.altWidth( screen.keypad.getEntry( i ) );
            MBook.fonts.drawAlt( g, x, originY + 30, screen.keypad.getEntry( i ) );
        }
    }

    public final void handleKey( int keyCode ) {
        switch (keyCode) {
            case -16:
            case -8:
            case 35:
                // Delete keys remove the newest digit, and do so only when there is one.
                if (screen.keypad.getEntryCount() > 0) {
                    screen.keypad.removeLast();
                    screen.repaint();
                }
                break;
            case -7:
                // The jump happens only when keypad.needsRedraw is set. The typed digits are
                // turned into strings and decoded into a single number.
                if (screen.keypad.needsRedraw) {
                    Vector<String> numbers = new Vector<String>();
                    for (int s = 0; s < screen.keypad.getEntryCount(); s++ ) {
                        numbers.addElement( screen.keypad.getEntry( s ) + "" );
                    }
                    if (useProfile) {
                        screen.bookPage.jumpToPage( (int)BookCanvas.decodeNumber( numbers ) );
                    }
                    else {
                        screen.reader.scrollToPage( (int)BookCanvas.decodeNumber( numbers ) );
                        return;
                    }
                }
                break;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // Digit keys are accepted only while fewer than five entries exist; extra presses
                // are ignored.
                if (screen.keypad.getEntryCount() < 5) {
                    screen.keypad.setLocked( true );
                    screen.keypad.onKey( keyCode );
                    break;
                }
                break;
            default:

                break;
        }
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * val is ignored, and the flag can only be cleared here, never set again.
     */
    public final void deactivate( boolean val ) {
        active = false;
    }

}

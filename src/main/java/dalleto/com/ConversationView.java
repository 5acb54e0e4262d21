/*
 * Shows a modal entry screen: a fixed title drawn right to left from the given codes, and a
 * one-line field showing the newest entries of the shared keypad, framed by icons, tile strips and
 * a bottom bar. The constructor switches BookCanvas to screen mode 13 and turns global keys off.
 * handleKey passes digits, star and delete to owner.keypad, and on a soft key it restores
 * returnState, turns keys back on and sets finished. In input mode the field runs right to left
 * and any non-empty entry list can be confirmed; otherwise it runs left to right and needs exactly
 * 11 entries. Confirming does not clear the keypad, so the owner can read getEntryStrings after
 * isFinished.
 */
package dalleto.com;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public final class ConversationView {
    private BookCanvas owner;
    private boolean active;
    private Vector history;
    private int textX;
    /**
     * Index of the oldest keypad entry drawn in the field; paint recomputes it so that only the
     * newest entries that fit are shown.
     */
    private int firstVisible;
    private int leftX;
    private int topY;
    private int contentWidth;
    /**
     * Written back into BookCanvas.screenMode both by the -6 key and by a successful confirm.
     */
    private byte returnState;
    private boolean finished;
    /**
     * Private copy of the title codes, drawn in order from the right edge.
     */
    private short[] codes;
    private Image backIcon;
    private Image centerIcon;
    private TiledLayer leftTileLayer;
    private TiledLayer rightTileLayer;
    private TiledLayer bottomLeftLayer;
    private TiledLayer bottomRightLayer;
    private TiledLayer bgLayer;
    private Image rightIcon;
    private Image cellImage;
    private LayerManager layers;
    private int tileCount;
    /**
     * One third of the screen width left over after the two soft-key images; both bottom bar
     * strips use it as their cell count, and the key labels are centred by it.
     */
    private int sideWidth;
    /**
     * Sets the field direction, whether star is accepted, and the confirm rule (at least one
     * entry, or exactly 11).
     */
    private boolean showingInput;
    
    public ConversationView(BookCanvas parent, short[] conversation, int state,boolean isInput) {  
        this.owner = parent;
        this.returnState = (byte)state;
        this.codes = new short[conversation.length];
        // The title is copied, so later changes to the caller's array do not alter it.
        System.arraycopy(conversation,0,this.codes,0,this.codes.length);
        this.showingInput = isInput;
        // Global key handling stays off until this view finishes through -6 or a confirm.
        BookCanvas.keysEnabled = false;
        if (BookCanvas.touchEnabled)
            this.owner.virtualKeypad.setState(2);

        try {
            this.backIcon = Image.createImage("/gfx/56.png");
            this.centerIcon = Image.createImage("/gfx/57.png");
            this.rightIcon = Image.createImage("/gfx/59.png");
            this.cellImage = Image.createImage("/gfx/58.png");
        } catch (IOException e) {}
        
        this.active = true;
        BookCanvas.screenMode = 13;
        
        this.finished = false;
        this.leftX = MBook.BORDER_LEFT;
        this.topY = MBook.BORDER_UP;
        this.contentWidth = BookCanvas.screenWidth - MBook.BORDER_LEFT - MBook.BORDER_RIGHT;
        this.layers = new LayerManager();
        // Background grid of screenWidth / 30 + 1 by screenHeight / 30 + 1 cells, all set to tile
        // 1; a 240 by 320 screen gives 9 by 11 cells.
        this.bgLayer = new TiledLayer(BookCanvas.screenWidth / 30 + 1,
            BookCanvas.screenHeight / 30 + 1,owner.tileImage,owner.tileImage.getWidth(),owner.tileImage.getHeight());
        this.bgLayer.fillCells(0, 0, BookCanvas.screenWidth / 30 + 1,
                BookCanvas.screenHeight / 30 + 1, 1); 
        // The width left after two back-icon widths and the centre icon is halved, plus one:
        // contentWidth 200, backIcon 20 and centerIcon 40 give (200 - 40 - 40) / 2 + 1 = 61 cells
        // per strip.
        this.tileCount = this.contentWidth - (this.backIcon.getWidth() << 1) - this.centerIcon.getWidth();
        this.tileCount = this.tileCount / 2 + 1;
        this.leftTileLayer = new TiledLayer(tileCount,1,cellImage,cellImage.getWidth(),cellImage.getHeight());
        leftTileLayer.fillCells(0,0,tileCount,1,1);
        this.layers.append(leftTileLayer);
        this.rightTileLayer = new TiledLayer(tileCount,1,cellImage,cellImage.getWidth(),cellImage.getHeight());
        rightTileLayer.fillCells(0,0,tileCount,1,1);
        this.layers.append(rightTileLayer);
        // The left strip starts right after the back icon; the right strip starts tileCount pixels
        // further on, plus the centre icon's width.
        this.leftTileLayer.setPosition(this.leftX + this.backIcon.getWidth(), this.topY);
        this.rightTileLayer.setPosition(this.leftX + this.backIcon.getWidth() + tileCount + this.centerIcon.getWidth(), this.topY);
        
        // For example, a 240-wide screen with two 30-wide key images gives (240 - 30 - 30) / 3 =
        // 60.
        sideWidth = BookCanvas.screenWidth - owner.leftKeyImage.getWidth() - owner.rightKeyImage.getWidth();
        sideWidth /= 3;
        bottomLeftLayer = new TiledLayer(sideWidth,1,owner.barImage,owner.barImage.getWidth(),owner.barImage.getHeight());
        bottomLeftLayer.fillCells(0,0,sideWidth,1,1);
        bottomLeftLayer.setPosition(0,BookCanvas.screenHeight - owner.barImage.getHeight());
        layers.append(bottomLeftLayer);
        
        bottomRightLayer = new TiledLayer(sideWidth,1,owner.barImage,owner.barImage.getWidth(),owner.barImage.getHeight()); 
        bottomRightLayer.fillCells(0,0,sideWidth,1,1);
        bottomRightLayer.setPosition(BookCanvas.screenWidth - sideWidth,BookCanvas.screenHeight - owner.barImage.getHeight());
        layers.append(bottomRightLayer);
        // LayerManager draws lower indices on top, so appending the background last keeps it
        // behind the strips and bars.
        layers.append(this.bgLayer);
        
        this.firstVisible = 0;
        this.history = new Vector();
        // The keypad lives on the owner and is created only when absent, so an existing one keeps
        // its entries.
        if (owner.keypad == null)
            owner.keypad = new PersianKeypad(owner);
        
        // Without touch, the keypad is put in mode 3 for the plain view and mode 0 for input; on
        // touch devices the keypad mode is left as it is.
        if (!this.showingInput) 
        {
        	if(!BookCanvas.touchEnabled)
        		owner.keypad.setMode(3);
        } 
        else 
        {
        	if(!BookCanvas.touchEnabled)
        		owner.keypad.setMode(0);
        }
        
    }
    
    public final void paint(Graphics g) {  
        // The layers are painted first so that the icons, title and labels drawn after them land
        // on top.
        this.layers.paint(g,0,0);
        g.drawImage(this.backIcon,this.leftX,this.topY,Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.centerIcon,this.leftX + this.contentWidth / 2,this.topY,Graphics.TOP | Graphics.HCENTER);
        g.drawImage(this.rightIcon,this.leftX + this.contentWidth,this.topY,Graphics.TOP | Graphics.RIGHT);
        
        g.drawImage(owner.leftKeyImage,sideWidth,BookCanvas.screenHeight - owner.leftKeyImage.getHeight(),Graphics.TOP | Graphics.LEFT);
        g.drawImage(owner.rightKeyImage,BookCanvas.screenWidth - sideWidth,BookCanvas.screenHeight - owner.rightKeyImage.getHeight(),Graphics.TOP | Graphics.RIGHT);
        
        // The title starts 15 pixels in from the content's right edge, and each glyph moves x left
        // by its own width.
        int x = this.leftX + this.contentWidth - 15;
        int y = this.topY + 12;
        // title is drawn right to left
        for (int i = 0; i < this.codes.length; ++i) {
            MBook.fonts.drawAlt(g, x, y, this.codes[i]);
            x -= BitmapFont.altWidth(this.codes[i]);
        }  
        // On touch the two labels go to the virtual keypad; otherwise they are drawn centred in
        // the left and right bar strips, 2 pixels lower than flush with the bottom.
        if (BookCanvas.touchEnabled)
        {
        	this.owner.virtualKeypad.setIcons(owner.labelFive, null, owner.labelFour);
        }
        else
        {
        	g.drawImage(owner.labelFive, sideWidth/2, 
                	(BookCanvas.screenHeight - owner.labelFive.getHeight()) + 2, Graphics.TOP | Graphics.HCENTER);
        	g.drawImage(owner.labelFour, BookCanvas.screenWidth - sideWidth/2,
                	(BookCanvas.screenHeight - owner.labelFour.getHeight()) + 2, Graphics.TOP | Graphics.HCENTER);
        }
           
        
        if (this.showingInput) {       	
            int availWidth = 0;
            this.textX = this.leftX + this.contentWidth - this.rightIcon.getWidth();
            final int count = this.owner.keypad.getEntryCount();
            // A trailing entry with code 246 is removed from the keypad itself, not just skipped,
            // before the widths are measured.
            if (count > 0 && this.owner.keypad.getEntry(count-1) == 246) this.owner.keypad.removeLast();        
            // Walk back from the newest entry, summing widths. The first entry that pushes the
            // total past the field width (centre icon plus both tile layers) puts firstVisible
            // just after it, so only the tail that fits is drawn. If every entry fits,
            // firstVisible is 0 and all entries are drawn.
            this.firstVisible = 0;
            for (int i = this.owner.keypad.getEntryCount() - 1; i >= 0; --i) {
                if ((availWidth += BitmapFont.altWidth(this.owner.keypad.getEntry(i))) 
                        > this.centerIcon.getWidth() + this.leftTileLayer.getWidth() + this.rightTileLayer.getWidth()) {
                    // For example, with entries 8, 8 and 8 wide and a 20-pixel field, the sums are
                    // 8, 16, then 24 at i = 0, so firstVisible becomes 1 and two entries are
                    // drawn.
                    this.firstVisible = i + 1;
                    break;
                }
            }
            this.textX = this.leftX + this.contentWidth - this.rightIcon.getWidth();
            for (int k = this.firstVisible, end = this.owner.keypad.getEntryCount(); k < end; ++k) {
            	// A diacritic is drawn at the current x without moving it, so it shares its place
            	// with the glyph drawn next.
            	if (!BookCanvas.isDiacritic(this.owner.keypad.getEntry(k))) {
                    MBook.fonts.drawAlt(g,this.textX,this.topY + 35, this.owner.keypad.getEntry(k) );
                    this.textX -= BitmapFont.altWidth(this.owner.keypad.getEntry(k));
                }
                else {
                    MBook.fonts.drawAlt(g,this.textX,this.topY + 35, this.owner.keypad.getEntry(k) );
                }
                
            }
        }
        else
        {
            int availWidth = 0;
            // The left-to-right field starts 5 pixels left of the back icon's right edge.
            this.textX = this.leftX + this.backIcon.getWidth() - 5;
            final int count = this.owner.keypad.getEntryCount();
            if (count > 0 && this.owner.keypad.getEntry(count-1) == 246) this.owner.keypad.removeLast();        
            for (int i = this.owner.keypad.getEntryCount() - 1; i >= 0; --i) {
                if ((availWidth += BitmapFont.altWidth(this.owner.keypad.getEntry(i))) 
                        > this.centerIcon.getWidth() + this.leftTileLayer.getWidth() + this.rightTileLayer.getWidth()) {
                    this.firstVisible = i + 1;
                    break;
                }
            }
            
            for (int k = this.firstVisible, end = this.owner.keypad.getEntryCount(); k < end; ++k) {
                // x is advanced before drawing, so the first glyph is placed one width to the
                // right of the start.
                this.textX += BitmapFont.altWidth(this.owner.keypad.getEntry(k));
                MBook.fonts.drawAlt(g,this.textX,this.topY + 36, this.owner.keypad.getEntry(k) );
            }
        }
    }
    
    /**
     * 48-57, 42 and 35 are the Canvas key codes for the digits, star and pound.
     */
    public final void handleKey(int key) {
        switch (key) {       
            // Pound, -8 and -16 each remove only the newest entry, and they do nothing when the
            // keypad is empty.
            case 35:
            case -8:
            case -16:
                if (this.owner.keypad.getEntryCount() > 0) {
                    this.owner.keypad.removeLast();
                    this.owner.repaint();
                }
            break;
            case -6:
                
                // The -6 key acts only while keypad.needsRedraw is set; otherwise it is ignored.
                if (!this.owner.keypad.needsRedraw) {
                    break;
                }

                if (BookCanvas.touchEnabled){
                	this.owner.virtualKeypad.setState(0);
                	BookCanvas.inputMode = 1;
                }
                else
                	this.owner.keypad.setMode(0);
                // This clears both history and the keypad entries, unlike confirm, so this exit
                // leaves nothing for getEntryStrings.
                this.history.removeAllElements();
                this.owner.keypad.clear();
                this.active = false;
                // A running cursor or banner on the owner is stopped before the saved screen mode
                // comes back.
                if (this.owner.cursor != null && this.owner.cursor.isActive())
                    this.owner.cursor.stop();  
                if (this.owner.banner != null && this.owner.banner.isRunning())
                    this.owner.banner.stop();
                BookCanvas.screenMode = this.returnState;
                BookCanvas.keysEnabled = true;
                this.finished = true;
                this.owner.repaint();
            break;
            case -7:
            case -5:
            {
                // While needsRedraw is clear, the key goes to the locked keypad instead of
                // confirming.
                if (!this.owner.keypad.needsRedraw) {
                    this.owner.keypad.setLocked(true);
                    this.owner.keypad.onKey(key);
                    break;
                }
                if (this.showingInput) {
                    // In input mode, confirm needs at least one entry.
                    if (this.owner.keypad.getEntryCount() <= 0) break;
                    if (BookCanvas.touchEnabled){
                    	this.owner.virtualKeypad.setState(0);
                    	BookCanvas.inputMode = 1;
                    }
                    else
                    	this.owner.keypad.setMode(0);
                    BookCanvas.keysEnabled = true;
                    this.active = false;
                    this.finished = true;
                    BookCanvas.screenMode = this.returnState;
                }
                else {
                    // In the other mode, confirm needs exactly 11 entries.
                    if (this.owner.keypad.getEntryCount() != 11) break;
                    if (BookCanvas.touchEnabled){
                    	this.owner.virtualKeypad.setState(0);
                    	BookCanvas.inputMode = 1;
                    }
                    BookCanvas.keysEnabled = true;
                    this.active = false;
                    this.finished = true;
                    BookCanvas.screenMode = this.returnState;
                    if (!BookCanvas.touchEnabled)
                    	this.owner.keypad.setMode(0);
                }
                this.owner.repaint();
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
                if (this.showingInput) {
                    this.owner.keypad.setLocked(true);
                    this.owner.keypad.onKey(key);
                }
                else if (this.owner.keypad.getEntryCount() < 11) {
                    this.owner.keypad.setLocked(true);
                    this.owner.keypad.onKey(key);
                }
            break;
            case 42:
            		// Star is passed to the keypad only in input mode.
            		if (this.showingInput) {
            			this.owner.keypad.setLocked(true);
            			this.owner.keypad.onKey(key);
            		}
            break;
        }
    }

    public final boolean isActive() {
        return this.active;
    }
    
    public final void deactivate(boolean condition) {
        this.active = false;
    }
    
    public final Vector getEntryStrings() {
        final Vector vector = new Vector();
        // Each keypad entry becomes a String through concatenation with "", in entry order; the
        // keypad is read at call time.
        for (int i = 0; i < owner.keypad.getEntryCount(); ++i) {
            vector.addElement(owner.keypad.getEntry(i) + "");
        }
        return vector;
    }

    public final boolean isFinished() {
        return this.finished;
    }
    
    public final void clearFinished(boolean condition) {
        this.finished = false;
    }
}

/*
 * Temporary reader state on the host canvas. It draws only one footer label and forwards
 * navigation, as reader key codes -1 to -4, to host.reader. setPendingPage stores a page target,
 * and command -6 opens it. That command builds a BookPage, positions the reader and scroll bar,
 * restores key input, and clears host.readerState to detach this object. loadData instead builds a
 * page from raw bytes, switches to screen mode 24 and sets ready.
 */
package dalleto.com;

import javax.microedition.lcdui.Graphics;

public final class ReaderState {
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean ready;
    private BookCanvas host;
    
    /**
     * When set, opening the pending page also unpauses BookCanvas and toggles the reader's
     * fullscreen.
     */
    public boolean dirty;
    
    private ItemInfo2 pending;
    
    public ReaderState(BookCanvas host,int x,int y,int width,int height) {
        this.dirty = false;
        this.host = host;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
    
    public final void paint(Graphics g) {
        if(BookCanvas.touchEnabled)
            this.host.virtualKeypad.setIcons(this.host.labelFive, null, null);
        else
            this.host.gameBoard.drawFooter(g, this.host.labelFive, null, null, true);
    }
    
    public final void handleKey(int code) {
        // Codes 3, 4, 5 and 6 map to the reader's -2, -1, -3 and -4; any other code is ignored.
        if (code == 3)
            navigateDown();
        else if (code == 4)
            navigateUp();
        else if (code == 5)
            navigateLeft();
        else if (code == 6)
            navigateRight();
    }
    
    public final void handleCommand(int id) {
        switch (id) {
            // setPendingPage must have run first, because pending is read here without a check.
            case -6:
                this.host.bookPage = null;
                // Replaces the current page with one for pending.name, shown at the stored index
                // and offset.
                this.host.bookPage = new BookPage(this.host,this.x,this.y,this.width,this.height,this.pending.name);
                this.host.bookPage.showPage(this.pending.index,this.pending.offset,this.pending.visible);
                this.host.bookmarkList = null;
                this.host.reader.setPageIndex(this.pending.offset);
                // The selection is entered with the start and pos values given to setPendingPage.
                this.host.reader.enterSelectionAt(this.pending.length,this.pending.count);

                this.host.reader.scrollLocked = false;
                this.host.bookPage.frozen = false;
                this.host.reader.marking = false;
                // The scroll bar restarts at the pending offset.
                this.host.scrollBar.reset();
                this.host.scrollBar.scrollBy(this.pending.offset);

                if (BookCanvas.touchEnabled) {
                    this.host.virtualKeypad.stopAnimation();
                    this.host.virtualKeypad.setEnabled(true);
                    this.host.virtualKeypad.setState(1);
                    BookCanvas.inputMode = 1;
                } else {
                    this.host.gameBoard.stopAnimation();
                    this.host.gameBoard.setInverted(true);
                }

                if (this.dirty) {
                    BookCanvas.paused = false;
                    this.host.reader.toggleFullscreen();
                }

                this.host.repaint();
                // Clearing host.readerState as the last step detaches this object from the host.
                this.host.readerState = null;
            break;
            case -4:
                navigateRight();
            break;
            case -3:
                navigateLeft();
            break;
            case -2:
                navigateDown();
            break;
            case -1:
                navigateUp();
            break;
        }
    }
    
    private void navigateUp() {
        this.host.reader.handleKey(-1);
    }
    
    private void navigateDown() {
        this.host.reader.handleKey(-2);
    }
    
    private void navigateLeft() {
        this.host.reader.handleKey(-3);
    }
    
    private void navigateRight() {
        this.host.reader.handleKey(-4);
    }
    
    /**
     * The arguments land in fields with different names: pendTotal becomes offset, pos becomes
     * count, and start becomes length.
     */
    public final void setPendingPage(String pageName,int pendIndex,int pendTotal,int pos,int start,boolean visible) {
        this.pending = new ItemInfo2(this);
        this.pending.name = pageName;
        this.pending.index = pendIndex;
        this.pending.offset = pendTotal;
        this.pending.count = pos;
        this.pending.length = start;
        this.pending.visible = visible;
    }
    
    public final boolean isReady() {
        return this.ready;
    }
    
    public final void resetReady(boolean readyFlag) {
        this.ready = false;
    }
    
    public final void loadData(byte[] imageData) {
        // All other screens are hidden before a page built from the raw bytes replaces the current
        // one.
        this.host.hideAllScreens();
        this.host.bookPage = new BookPage(this.host,this.x,this.y,this.width,this.height,imageData);
        this.host.bookmarkList = null;
        this.host.reader.scrollLocked = false;
        BookCanvas.screenMode = 24;
        this.ready = true;
        if (BookCanvas.touchEnabled) {
            this.host.virtualKeypad.setState(1);
            BookCanvas.inputMode = 1;
        }
    }
}

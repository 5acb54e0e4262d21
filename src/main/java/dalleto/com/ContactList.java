/*
 * Holds the contact rows read from the record store and draws a scrollable, selectable window of
 * them with a highlight bar and a bottom bar. The constructor loads images and calls initLayout,
 * which loads the records and derives the row height, the visible row count and the tiled bars.
 * paint then draws rows firstVisible through firstVisible+visibleCount-1 via
 * ContactItem.paintItem, and handleKey moves the selection and the window. ContactItem reads and
 * writes the layout and scroll fields through the package-level static accessors. A MarqueeTask3
 * timer is started in paint when the selected row's text overflows, and it is cancelled on
 * selection moves and on deactivation.
 */
package dalleto.com;

import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ContactList
{

    private BookCanvas canvas;
    private boolean active;
    private int left;
    private int top;
    private int width;
    private int height;
    private int rowHeight;
    private int rightX;
    /**
     * y of the row being painted, set per row by ContactItem.
     */
    private int scrollY;
    public Vector records;
    private Image arrowImage;
    private Image leftCapImage;
    private Image rightCapImage;
    private Image barTileImage;
    public int recordCount;
    public int selectedIndex;
    /**
     * Index of the first record shown; the window is firstVisible..firstVisible+visibleCount-1.
     */
    private int firstVisible;
    /**
     * Number of rows shown, clamped to recordCount when all records fit.
     */
    private int visibleCount;
    private int paintY;
    private MarqueeTask3 scrollTask;
    private Timer scrollTimer;
    /**
     * x where the selected row's text starts; reset to rightX minus the arrow width whenever the
     * selection changes.
     */
    private short scrollX;
    /**
     * Distance the selected text has run past the left edge, set by ContactItem.drawParts.
     */
    private short cursorX;
    /**
     * Count of true entries in the flags passed to the constructor.
     */
    private short selectedCount;
    /**
     * Set by ContactItem when the selected text overflows and no marquee task exists; paint
     * consumes it and clears it.
     */
    public boolean scrollPending;
    /**
     * Own copy of the caller's flags, so later changes to the caller's array do not reach it.
     */
    private boolean checkedFlags[];
    /**
     * True when there are more records than rows that fit.
     */
    public boolean hasOverflow;
    /**
     * Highlight bar drawn at topY from the canvas's tile set.
     */
    private TiledLayer contentBar;
    /**
     * Bar along the list's bottom, built from barTileImage.
     */
    private TiledLayer scrollBar;
    private RecordStore recordStore;
    /**
     * Last item touched by paint, loadRecords or getSelectedItems; a shared scratch reference.
     */
    public ContactItem currentItem;
    /**
     * y of the selected row, recorded while that row is painted.
     */
    private short topY;

    public ContactList(BookCanvas canvas, int x, int y, int w, int h, boolean flags[])
    {
        scrollTask = null;
        this.canvas = canvas;
        left = x;
        top = y;
        width = w;
        height = h;
        checkedFlags = new boolean[flags.length];
        for(int i = 0; i < flags.length; i++)
            checkedFlags[i] = flags[i];

        try
        {
            arrowImage = Image.createImage("/gfx/129.png");
            leftCapImage = Image.createImage("/gfx/121.png");
            barTileImage = Image.createImage("/gfx/122.png");
            rightCapImage = Image.createImage("/gfx/123.png");
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        // initLayout needs the images loaded above and the canvas's images.
        initLayout();
    }

    public final void paint(Graphics g)
    {
        // Rows are stacked downwards from the list's top.
        paintY = top;
        if(recordCount > 0)
        {
            // The bar's top lies height minus tile height below the list's top; e.g. top 40,
            // height 200 and tile 20 give 220.
            int i = top + height - barTileImage.getHeight();
            // Anchor 24 (RIGHT|TOP) puts the right cap's right edge at left+width-1; 20 is
            // LEFT|TOP.
            g.drawImage(rightCapImage, left + width - 1, i, 24);
            g.drawImage(leftCapImage, left, i, 20);
            scrollBar.setPosition(left + rightCapImage.getWidth(), i);
            scrollBar.paint(g);
        }
        // With no records visibleCount is 0 and the loop draws nothing.
        for(int j = firstVisible; j < firstVisible + visibleCount; j++)
        {
            currentItem = (ContactItem)records.elementAt(j);
            if(j == selectedIndex)
                currentItem.paintItem(g, paintY, true);
            else
                currentItem.paintItem(g, paintY, false);
            paintY += rowHeight;
        }

        // Drop the row clip set by ContactItem before drawing outside the rows.
        g.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
        // Start the marquee with its first tick after 2 s and then every 250 ms; clearing the flag
        // means one timer per request.
        if(scrollPending)
        {
            scrollX = (short)(rightX - arrowImage.getWidth());
            scrollTimer = new Timer();
            scrollTask = new MarqueeTask3(this);
            scrollTimer.scheduleAtFixedRate(scrollTask, 2000L, 250L);
            scrollPending = false;
        }
        // Anchors RIGHT|VCENTER and VCENTER|LEFT center the caps on the selected row's midline;
        // the bar is painted after the rows, over them.
        g.drawImage(canvas.rightCapImage, left + width - 1, topY + rowHeight / 2, 8 | 2);
        g.drawImage(canvas.leftCapImage, left, topY + rowHeight / 2, 2 | 4);
        contentBar.setPosition(left + canvas.leftCapImage.getWidth(), topY + rowHeight / 2 - canvas.tileSet.getHeight() / 2);
        contentBar.paint(g);
    }

    public final void handleKey(int i)
    {
        // Only three key codes are handled; any other is ignored.
        switch(i)
        {
        // Cancel any marquee and deactivate the list.
        case -6: 
            if(scrollTimer != null)
            {
                scrollTimer.cancel();
                scrollTimer = null;
                scrollTask = null;
            }
            active = false;
            canvas.repaint();
            break;

        // Moves the selection down one row, wrapping to the first record.
        case -2: 
            if(recordCount > 1)
            {
                if(scrollTimer != null)
                {
                    scrollTimer.cancel();
                    scrollTimer = null;
                    scrollTask = null;
                }
                scrollY = top;
                scrollX = (short)(rightX - arrowImage.getWidth());
                // Scroll the window when the selection is on its last row and records remain
                // below; e.g. 10 records, 4 visible, firstVisible 2 and selected 5 give
                // firstVisible 3 and selected 6.
                if(firstVisible + visibleCount < recordCount && (selectedIndex - firstVisible) == visibleCount - 1)
                {
                    firstVisible++;
                    selectedIndex++;
                    canvas.scrollBar.scrollBy(1);
                } else
                if(selectedIndex == recordCount - 1)
                {
                    // At the last record the window is already at the end, so both wrap to the
                    // start.
                    firstVisible = 0;
                    selectedIndex = 0;
                    canvas.scrollBar.reset();
                } else
                {
                    selectedIndex++;
                }
                canvas.repaint();
            }
            break;

        // Moves the selection up one row, wrapping to the last record.
        case -1: 
            if(recordCount > 1)
            {
                if(scrollTimer != null)
                {
                    scrollTimer.cancel();
                    scrollTimer = null;
                    scrollTask = null;
                }
                if(selectedIndex == firstVisible)
                {
                    if(firstVisible == 0)
                    {
                        selectedIndex = recordCount - 1;
                        // Show the last full window; e.g. 10 records with 4 visible give
                        // firstVisible 6.
                        firstVisible = recordCount - visibleCount;
                        canvas.scrollBar.scrollToEnd();
                    } else
                    {
                        firstVisible--;
                        selectedIndex--;
                        canvas.scrollBar.scrollBy(-1);
                    }
                } else
                {
                    selectedIndex--;
                }
                // Restart the marquee position for the new selection.
                scrollX = (short)(rightX - arrowImage.getWidth());
                scrollY = top;
                canvas.repaint();
            }
            break;
        }
    }

    private void initLayout()
    {
        active = false;
        loadRecords();
        // Rows are at least 25 pixels high, or the main font height if that is taller.
        rowHeight = Math.max(25, BitmapFont.mainHeight);
        // rightX is the list's right edge minus the canvas's right cap width.
        rightX = left + width - canvas.rightCapImage.getWidth();
        scrollY = top;
        selectedIndex = 0;
        firstVisible = 0;
        scrollX = (short)(rightX - arrowImage.getWidth());
        selectedCount = 0;
        for(int i = 0; i < checkedFlags.length; i++)
            if(checkedFlags[i])
                selectedCount++;

        // Whole rows that fit above the bottom bar; e.g. height 200, bar 20 and row 25 give 7.
        visibleCount = (height - barTileImage.getHeight()) / rowHeight;
        // Paging gets recordCount minus the unclamped count, which is negative when all records
        // fit.
        canvas.scrollBar.setPaging(recordCount - visibleCount, rowHeight);
        hasOverflow = true;
        // When everything fits, show exactly recordCount rows and flag no overflow.
        if(recordCount <= visibleCount)
        {
            visibleCount = recordCount;
            hasOverflow = false;
        }
        // The column count equals the pixel width between the canvas's caps, and every cell uses
        // tile 1.
        contentBar = new TiledLayer(width - canvas.leftCapImage.getWidth() - canvas.rightCapImage.getWidth(), 1, canvas.tileSet, canvas.tileSet.getWidth(), canvas.tileSet.getHeight());
        contentBar.fillCells(0, 0, width - canvas.leftCapImage.getWidth() - canvas.rightCapImage.getWidth(), 1, 1);
        scrollBar = new TiledLayer(width - leftCapImage.getWidth() - rightCapImage.getWidth(), 1, barTileImage, barTileImage.getWidth(), barTileImage.getHeight());
        scrollBar.fillCells(0, 0, width - leftCapImage.getWidth() - rightCapImage.getWidth(), 1, 1);
    }

    public final void resetSelection()
    {
        // Activates the list held by the canvas and returns the selection to the top.
        canvas.contactList.active = true;
        selectedIndex = 0;
        firstVisible = 0;
    }

    private void loadRecords()
    {
        // A fresh Vector replaces the old records, so earlier item references stay in the old one.
        records = new Vector();
        try
        {
            // Opened with create set to true, so a missing store is created empty.
            recordStore = RecordStore.openRecordStore("contactRS", true);
            // Records are ordered by RecordKeyComparator, and the enumeration is not kept updated.
            RecordEnumeration recordenumeration = recordStore.enumerateRecords(null, new RecordKeyComparator(this), false);
            recordCount = recordenumeration.numRecords();
            if(recordCount > 0)
            {
                // Each record holds three colon-separated groups, each prefixed by its element count
                for(; recordenumeration.hasNextElement(); records.addElement(currentItem))
                {
                    // Worked example: "2:10:11:0:1:12:" yields prefix parts 10 and 11, no suffix
                    // parts and value 12; every element needs a trailing colon.
                    currentItem = new ContactItem(this);
                    // The bytes are decoded with the platform default encoding.
                    String s = new String(recordenumeration.nextRecord());
                    int i = s.indexOf(":");
                    int prefixCount = Integer.parseInt(s.substring(0, i));
                    s = s.substring(i + 1);
                    for(int n = 0; n < prefixCount; n++)
                    {
                        int end = s.indexOf(":");
                        currentItem.prefixParts.addElement(s.substring(0, end));
                        s = s.substring(end + 1);
                    }

                    i = s.indexOf(":");
                    int suffixCount = Integer.parseInt(s.substring(0, i));
                    s = s.substring(i + 1);
                    for(int n = 0; n < suffixCount; n++)
                    {
                        int end = s.indexOf(":");
                        currentItem.suffixParts.addElement(s.substring(0, end));
                        s = s.substring(end + 1);
                    }

                    i = s.indexOf(":");
                    int valueCount = Integer.parseInt(s.substring(0, i));
                    s = s.substring(i + 1);
                    for(int n = 0; n < valueCount; n++)
                    {
                        int end = s.indexOf(":");
                        currentItem.values.addElement(s.substring(0, end));
                        s = s.substring(end + 1);
                    }

                }

                // A second pass walks the same order again to give each item its record id, so ids
                // and items pair up by position.
                recordenumeration.reset();
                for(int j = 0; recordenumeration.hasNextElement(); j++)
                {
                    currentItem = (ContactItem)records.elementAt(j);
                    currentItem.recordId = recordenumeration.nextRecordId();
                }

            }
            // Exceptions are only printed, which leaves records holding whatever was read before
            // the failure.
            recordStore.closeRecordStore();
        }
        catch(RecordStoreFullException recordstorefullexception)
        {
            recordstorefullexception.printStackTrace();
        }
        catch(RecordStoreNotFoundException recordstorenotfoundexception)
        {
            recordstorenotfoundexception.printStackTrace();
        }
        catch(RecordStoreException recordstoreexception)
        {
            recordstoreexception.printStackTrace();
        }
    }

    public final void reload()
    {
        // Re-reads the store and recomputes the window as initLayout does, but keeps rowHeight and
        // the bars.
        loadRecords();
        selectedIndex = 0;
        firstVisible = 0;
        visibleCount = (height - barTileImage.getHeight()) / rowHeight;
        canvas.scrollBar.setPaging(recordCount - visibleCount, rowHeight);
        hasOverflow = true;
        if(recordCount <= visibleCount)
        {
            visibleCount = recordCount;
            hasOverflow = false;
        }
    }

    public final Vector getSelectedItems()
    {
        // Clamps selectedIndex into range and then returns the selected item's values Vector
        // itself; returns null when there are no records.
        if(records.size() > 0)
        {
            if(selectedIndex < 0)
                selectedIndex = 0;
            if(selectedIndex > records.size() - 1)
                selectedIndex = records.size() - 1;
            currentItem = (ContactItem)records.elementAt(selectedIndex);
            return currentItem.values;
        } else
        {
            return null;
        }
    }

    public final boolean isActive()
    {
        return active;
    }

    public final void setActive(boolean flag)
    {
        active = flag;
    }

    /**
     * Static accessors let other classes in the package read and change this list's private state.
     */
    static short getScrollX(ContactList l)
    {
        return l.scrollX;
    }

    static int getRightX(ContactList l)
    {
        return l.rightX;
    }

    static Image getArrowImage(ContactList l)
    {
        return l.arrowImage;
    }

    /**
     * Setters return the value stored.
     */
    static short setScrollX(ContactList l, short w)
    {
        return l.scrollX = w;
    }

    /**
     * decScrollX and advanceScrollX shift the marquee position and return the new value, truncated
     * to short.
     */
    static short decScrollX(ContactList l, int i)
    {
        return l.scrollX -= i;
    }

    static int setScrollY(ContactList l, int i)
    {
        return l.scrollY = i;
    }

    static int getTop(ContactList l)
    {
        return l.top;
    }

    static BookCanvas getCanvas(ContactList l)
    {
        return l.canvas;
    }

    static short advanceScrollX(ContactList l, int j)
    {
        return l.scrollX += j;
    }

    static int getScrollY(ContactList l)
    {
        return l.scrollY;
    }

    static int getRowHeight(ContactList l)
    {
        return l.rowHeight;
    }

    static int getHeight(ContactList l)
    {
        return l.height;
    }

    static int getLeft(ContactList l)
    {
        return l.left;
    }

    static int getWidth(ContactList l)
    {
        return l.width;
    }

    static short setCursorX(ContactList l, short w)
    {
        return l.cursorX = w;
    }

    static short getCursorX(ContactList l)
    {
        return l.cursorX;
    }

    static Image getBarImage(ContactList l)
    {
        return l.barTileImage;
    }

    static MarqueeTask3 getScrollTask(ContactList l)
    {
        return l.scrollTask;
    }

    static short setTopY(ContactList l, short w)
    {
        return l.topY = w;
    }
}

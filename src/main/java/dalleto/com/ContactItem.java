/*
 * Paints one contact row of the owning ContactList, reading and writing that list's layout and
 * scroll state through its static accessors. paintItem builds the row's glyph sequence (prefix
 * parts, one fixed glyph, then suffix parts) and hands it to drawParts, which draws it right to
 * left with the font's alternate glyphs. The selected row also gets its values drawn along the bar
 * at the bottom of the list. Every part and value is a decimal string that must parse as a short
 * glyph code.
 */
package dalleto.com;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ContactItem
{

    /**
     * Glyph code strings parsed from one record by ContactList.loadRecords.
     */
    Vector suffixParts;
    Vector prefixParts;
    /**
     * Glyph codes drawn only for the selected row, and returned by ContactList.getSelectedItems.
     */
    Vector values;
    /**
     * Scratch sequence rebuilt on each paint and reused across paints rather than allocated per
     * row.
     */
    private Vector drawList;
    private int spacing;
    /**
     * Record store id, set in the second pass of loadRecords.
     */
    int recordId;
    private short glyphCode;
    /**
     * Pen position in pixels; it moves leftwards as glyphs are drawn.
     */
    private short cursorX;
    private final ContactList owner;

    public ContactItem(ContactList contactlist)
    {
        owner = contactlist;
        glyphCode = 0;
        suffixParts = new Vector();
        prefixParts = new Vector();
        values = new Vector();
        drawList = new Vector();
        spacing = 0;
    }

    public final void paintItem(Graphics g, int i, boolean flag)
    {
        // Store this row's y in the list so that drawParts and the accessors see it.
        ContactList.setScrollY(owner, i);
        // Skip any row whose bottom would reach into the bar at the list's bottom; e.g. top 0,
        // height 200, bar 20, row 25: a row at y 175 ends at 200 > 180 and is not drawn.
        if(ContactList.getScrollY(owner) + ContactList.getRowHeight(owner) > ContactList.getTop(owner) + (ContactList.getHeight(owner) - ContactList.getBarImage(owner).getHeight()))
            return;
        drawList.removeAllElements();
        for(int j = 0; j < prefixParts.size(); j++)
            drawList.addElement(prefixParts.elementAt(j));

        // A fixed glyph code sits between the prefix and suffix parts.
        drawList.addElement("245");
        for(int k = 0; k < suffixParts.size(); k++)
            drawList.addElement(suffixParts.elementAt(k));

        if(flag)
        {
            drawParts(g, drawList, true);
            // Anchor 24 is RIGHT|TOP, so the arrow's right edge sits at rightX.
            g.drawImage(ContactList.getArrowImage(owner), ContactList.getRightX(owner), ContactList.getScrollY(owner), 24);
            // The clip is widened back to the full screen because the values are drawn outside
            // this row's rectangle.
            g.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
            cursorX = (short)ContactList.getRightX(owner);
            for(int l = 0; l < values.size(); l++)
            {
                // Appending to a StringBuffer turns the element into its string form before
                // parsing; a non-numeric element throws NumberFormatException.
                glyphCode = Short.parseShort((new StringBuffer()).append(values.elementAt(l)).append("").toString());
                MBook.fonts.drawAlt(g, cursorX, ContactList.getTop(owner) + (ContactList.getHeight(owner) - ContactList.getBarImage(owner).getHeight()), glyphCode);
                // Diacritic glyphs do not advance the pen, so they overlay the previous glyph.
                if(!BookCanvas.isDiacritic(glyphCode))
                    cursorX -= BitmapFont.altWidth(glyphCode);
                // Stop once the pen passes the list's left edge.
                if(cursorX < ContactList.getLeft(owner))
                    break;
            }

        } else
        {
            drawParts(g, drawList, false);
            g.drawImage(ContactList.getArrowImage(owner), ContactList.getRightX(owner), ContactList.getScrollY(owner), 24);
        }
    }

    private void drawParts(Graphics g, Vector vector, boolean flag)
    {
        // Clip to this row, narrowed by the width of the canvas's right cap image.
        g.setClip(ContactList.getLeft(owner), ContactList.getScrollY(owner), ContactList.getWidth(owner) - ContactList.getCanvas(owner).rightCapImage.getWidth(), ContactList.getRowHeight(owner));
        if(flag)
        {
            // Selected rows start at the marquee offset scrollX, which ContactList resets to
            // rightX minus the arrow width.
            cursorX = ContactList.getScrollX(owner);
            for(int i = 0; i < vector.size(); i++)
            {
                glyphCode = Short.parseShort((new StringBuffer()).append(vector.elementAt(i)).append("").toString());
                MBook.fonts.drawAlt(g, cursorX, ContactList.getScrollY(owner), glyphCode);
                if(!BookCanvas.isDiacritic(glyphCode))
                    cursorX -= BitmapFont.altWidth(glyphCode);
                // Publish how far the pen has run past the left edge; the value is positive once
                // the text overflows.
                ContactList.setCursorX(owner, (short)(ContactList.getLeft(owner) - cursorX));
                if(cursorX < ContactList.getLeft(owner))
                {
                    // Text wider than the row asks paint to start the marquee timer, but only when
                    // no task exists yet.
                    if(ContactList.getScrollTask(owner) == null)
                        owner.scrollPending = true;
                    break;
                }
            }

            // Record this row's y so that ContactList.paint places the highlight bar on it.
            ContactList.setTopY(owner, (short)ContactList.getScrollY(owner));
        } else
        {
            // Unselected rows are right-aligned just left of the arrow.
            cursorX = (short)(ContactList.getRightX(owner) - ContactList.getArrowImage(owner).getWidth());
            for(int j = 0; j < vector.size(); j++)
            {
                glyphCode = Short.parseShort((new StringBuffer()).append(vector.elementAt(j)).append("").toString());
                MBook.fonts.drawAlt(g, cursorX, ContactList.getScrollY(owner), glyphCode);
                if(!BookCanvas.isDiacritic(glyphCode))
                    cursorX -= BitmapFont.altWidth(glyphCode);
                if(cursorX < ContactList.getLeft(owner))
                    break;
            }

        }
    }
}

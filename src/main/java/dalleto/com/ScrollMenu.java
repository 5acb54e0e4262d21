/*
 * Draws a vertical menu of glyph-coded labels with an arrow in each row, optional per-row flag
 * icons and a highlight on the selected row, and keeps a window of visibleCount rows starting at
 * firstIndex. All labels are held as one flat list of glyph codes. itemIds holds each row's end
 * index into that list, so row i runs from the previous row's end (or 0) up to its own end. Glyphs
 * are laid from right to left, starting just left of the arrow. When the selected label runs past
 * the left edge, paint starts a timer with a ScrollTask, and the static helpers at the end expose
 * textX and other layout values to other classes. moveUp and moveDown move the selection, wrap at
 * both ends, and keep the shared scroll bar in step.
 */
package dalleto.com;

import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class ScrollMenu 
{
	private BookCanvas canvas;
	
	private boolean active;	
	private int left;
	private int top;
	private int width;
	private int height;
	/**
	 * Row height is at least 25 pixels, or the main font height if that is larger.
	 */
	private int rowHeight;	
	private int arrowX;
	private int currentY;
	/**
	 * labels and itemIds are copied into new Vectors by the constructor and setItems.
	 */
	private Vector labels;
	private Vector itemIds;
	/**
	 * Per-row state: 1 draws flagOnImage, 0 or -1 draws flagOffImage, and -1 also swaps the row's
	 * arrow for arrowAltImage; null disables both.
	 */
	public Vector itemFlags;
	private Image arrowImage;
	private Image flagOnImage;
	private Image flagOffImage;
	private Image arrowAltImage;
	private Image softKeyRight;
	private Image softKeyMiddle;
	private Image softKeyLeft; 
	private int selectedIndex;
	private int firstIndex;
	private int visibleCount;
	/**
	 * Glyph index where the next drawn row starts; drawLabel advances it to each row's end index
	 * in turn.
	 */
	private int firstTextIndex;
	private ScrollTask scrollTask = null;
	private Timer scrollTimer;
	/**
	 * Right edge where the selected label's first glyph is drawn; it is reset to just left of the
	 * arrow whenever the selection changes.
	 */
	private short textX;	
	/**
	 * After drawing the selected label, holds how far its last drawn glyph reaches to the left of
	 * the left edge.
	 */
	private short textOffset;
	/**
	 * Set by drawLabel when the selected label overflows and no scroll task exists; paint then
	 * starts the timer and clears the flag.
	 */
	private boolean scrollPending;
	public boolean scrollable;
	private TiledLayer separatorLayer;
	/**
	 * Y of the selected row, recorded by drawLabel; paint draws the highlight caps and separator
	 * there.
	 */
	private short rowY;
	
	private final Object lock = new Object();
	
	public ScrollMenu(BookCanvas canvas, Vector labels, Vector itemIds, Vector itemFlags, int left, int top, int width, int height)
	{
		this.canvas = canvas;
		
		this.labels = new Vector();
		this.itemIds = new Vector();
		this.itemFlags = new Vector();

		// New Vectors are filled so that later additions or removals in the caller's Vectors do
		// not change this menu.
		for(int i=0; i<labels.size(); i++)
			this.labels.addElement(labels.elementAt(i));
		for(int i=0; i<itemIds.size(); i++)	
			this.itemIds.addElement(itemIds.elementAt(i));

		if(itemFlags != null)		
			for(int i=0; i<itemFlags.size(); i++)	
				this.itemFlags.addElement(itemFlags.elementAt(i));
		else
			this.itemFlags = null;
				
		this.left = (short) left;
		this.top = (short) top;
		this.width = (short) width;
		this.height = (short) height;
				
		softKeyLeft = null;
		softKeyRight = null;
		softKeyMiddle = null;
		
		try
		{						
			arrowImage = Image.createImage("/gfx/53.png");			
			arrowAltImage = Image.createImage("/gfx/54.png");
			flagOnImage = Image.createImage("/gfx/61.png");
			flagOffImage = Image.createImage("/gfx/62.png");
		}
		catch(IOException e)
		{
		}
						
		active = true;
		rowHeight = Math.max(25, BitmapFont.mainHeight);		        
		arrowX = this.left + this.width - this.canvas.rightCapImage.getWidth();
		currentY = this.top;
		selectedIndex = 0;
		firstIndex = 0;
		textX = (short) (arrowX - arrowImage.getWidth());
		// Rows that fit in the menu height: height 200 with rowHeight 25 gives 8.
		visibleCount = this.height / rowHeight;		
		canvas.scrollBar.setBounds(MBook.BORDER_LEFT, 3 + MBook.BORDER_UP, BookCanvas.screenHeight - MBook.BORDER_DOWN - 3);
		// The scroll bar receives the number of rows beyond one window: 12 items with 8 visible
		// gives 4.
		canvas.scrollBar.setPaging(this.itemIds.size() - visibleCount, rowHeight);
		canvas.scrollBar.setActive(true);
		scrollable = true;

		// When all items fit, the window shrinks to the item count so the paint loops never read
		// past the last row, and the scroll bar is hidden.
		if(this.itemIds.size() <= visibleCount)
		{
			visibleCount = this.itemIds.size();		
			canvas.scrollBar.setActive(false);
			scrollable = false;
		}			
			
 		firstTextIndex = 0;
		
		// One-row layer with as many columns as the pixel width between the two caps, every cell
		// set to tile 1; paint draws it between the caps on the selected row.
		separatorLayer = new TiledLayer(this.width - this.canvas.leftCapImage.getWidth() - this.canvas.rightCapImage.getWidth(), 1, this.canvas.tileSet, this.canvas.tileSet.getWidth(), this.canvas.tileSet.getHeight());
		separatorLayer.fillCells(0,0, this.width - this.canvas.leftCapImage.getWidth() - this.canvas.rightCapImage.getWidth(), 1, 1);
	}
	
	public final void paint(Graphics g)
	{
		synchronized(lock)
		{		
			canvas.unusedFlag = true;
		
			currentY = top;
			
			// The flag pass runs before the clip is set, because the icons sit to the right of the
			// menu width.
			if(itemFlags != null)
			{
				for(int i = firstIndex; i < firstIndex + visibleCount; i++)
				{
					if(Integer.parseInt("" + itemFlags.elementAt(i)) == 1)
					{
						g.drawImage(flagOnImage, left + width + 2, currentY + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
					}
					else if(Integer.parseInt("" + itemFlags.elementAt(i)) == 0 || Integer.parseInt("" + itemFlags.elementAt(i)) == -1)
					{
						g.drawImage(flagOffImage, left + width + 2, currentY + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
					}						
					
					currentY = currentY + rowHeight;
				}
			}		
			
			currentY = top;
			// Clip keeps label glyphs inside the menu, short of the right cap's width.
			g.setClip(left, top, width-canvas.rightCapImage.getWidth(), height);
			
			if(firstIndex == 0)
			{
				firstTextIndex = 0;
			}
			else
			{
				// Because itemIds hold end indices, the first visible row starts where the row
				// above it ends: with firstIndex 3 and itemIds[2] = 40, drawing starts at glyph
				// 40.
				firstTextIndex = Integer.parseInt("" + itemIds.elementAt(firstIndex-1));
			}						

			for(int i = firstIndex; i < firstIndex + visibleCount; i++)
			{
				if(i == selectedIndex)
					drawLabel(g, Integer.parseInt("" + itemIds.elementAt(i)), true);
				else
					drawLabel(g, Integer.parseInt("" + itemIds.elementAt(i)), false);
			
				if(itemFlags != null)
				{
					if(Integer.parseInt("" + itemFlags.elementAt(i)) == -1)				
						g.drawImage(arrowAltImage, arrowX, currentY +rowHeight / 2, Graphics.VCENTER | Graphics.RIGHT);	
					else
						g.drawImage(arrowImage, arrowX, currentY +rowHeight / 2, Graphics.VCENTER | Graphics.RIGHT);	
				}
				else
				{
					g.drawImage(arrowImage, arrowX, currentY +rowHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
				}
				
				currentY = currentY + rowHeight;
			}
			
			// The scroll timer waits 2 seconds, then fires every 250 ms; the selected label
			// restarts from the arrow's edge.
			if(scrollPending)
			{
				textX = (short) (arrowX - arrowImage.getWidth());
				scrollTimer = new Timer();
				scrollTask = new ScrollTask(this);
				scrollTimer.scheduleAtFixedRate(scrollTask, 2000L, 250L);			
				scrollPending = false;
			}
			
			// The clip is reset first, because the highlight caps and the soft keys are drawn
			// outside the menu area.
			g.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
			
			if(itemIds.size() > 0)
			{
				g.drawImage(canvas.rightCapImage, left+width-1, rowY +rowHeight / 2, Graphics.VCENTER | Graphics.RIGHT);			
				g.drawImage(canvas.leftCapImage, left, rowY +rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
				separatorLayer.setPosition(left + canvas.leftCapImage.getWidth(), rowY + rowHeight / 2 - canvas.tileSet.getHeight() / 2);				
				separatorLayer.paint(g);
			}
			
			// Touch devices get the soft key icons on the virtual keypad; other devices get them
			// drawn in the footer.
			if(BookCanvas.touchEnabled)
			{
				canvas.virtualKeypad.setIcons(softKeyLeft, softKeyMiddle, softKeyRight);
			}
			else
			{
				canvas.gameBoard.drawFooter(g, softKeyLeft, softKeyMiddle, softKeyRight, false);
			}
		}
	}
	
	/**
	 * rowEnd is the glyph end index of the row. The selected row starts at textX, which can
	 * move; other rows start at a fixed offset from the arrow.
	 */
	private void drawLabel(Graphics g, int rowEnd, boolean selected)
	{
		short drawX;		
		if(selected)
		{
			drawX = textX;
			
			for(int i = firstTextIndex; i < rowEnd; i++)
			{
				// Diacritic glyphs are drawn without advancing drawX, so they land on the
				// preceding glyph.
				short currentChar = Short.parseShort("" + labels.elementAt(i));
				MBook.fonts.drawMain(g, drawX, currentY, currentChar);
				
				if(!BookCanvas.isDiacritic(currentChar))
				{
					drawX = (short) (drawX - BitmapFont.mainWidth(currentChar));
				}
				
				// Updated after each glyph, so after the loop it holds the overflow of the last
				// glyph drawn.
				textOffset = (short) (left-drawX);
				
				// text wider than the row: start scrolling it
				if(drawX < left)
				{
					// Drawing stops at the first glyph past the left edge; scrolling is requested
					// only when no task is running, so an ongoing scroll is not restarted.
					if(scrollTask == null)
					{						
						scrollPending = true;						
					}
					
					break;
				}
			}
		
			// firstTextIndex jumps to rowEnd even when the loop stopped early, so the next row
			// always starts at its own first glyph.
			firstTextIndex = rowEnd;
			rowY = (short) currentY;			
		}
		else
		{
			drawX = (short) (arrowX - arrowImage.getWidth()); // created an offset from the arrow
			for(int i = firstTextIndex; i < rowEnd; i++)
			{
				short currentChar = Short.parseShort("" + labels.elementAt(i));
				MBook.fonts.drawMain(g, drawX, currentY, currentChar);
				
				if(!BookCanvas.isDiacritic(currentChar))
				{
					drawX = (short) (drawX - BitmapFont.mainWidth(currentChar));
				}
				
				if(drawX < left)
				{
					break;
				}
			}
			
			firstTextIndex = rowEnd;
		}				
	}

	public final void moveUp()
	{
		// Any running scroll is cancelled so the new selection starts unscrolled.
		if(scrollTimer != null)
		{
			scrollTimer.cancel();
			scrollTimer = null;
			scrollTask = null;
		}
			
		if( selectedIndex == firstIndex)
		{
			// From the first row, the selection wraps to the last row and the window to the last
			// page: 12 items with 8 visible gives firstIndex 4.
			if(firstIndex == 0)
			{
				selectedIndex = itemIds.size() - 1;
				firstIndex = itemIds.size() - visibleCount;
				
				canvas.scrollBar.scrollToEnd();
			}
			else
			{
				firstIndex--;
				selectedIndex--;				
				canvas.scrollBar.scrollBy(-1);
			}
		}
		else
		{
			selectedIndex--;
		}
		
		textX = (short) (arrowX - arrowImage.getWidth());
		currentY = top;
		canvas.repaint();
	}

	public final void moveDown()
	{
		if(scrollTimer != null)
		{
			scrollTimer.cancel();
			scrollTimer = null;
			scrollTask = null;			
		}
			
		currentY = top;
		textX = (short) (arrowX - arrowImage.getWidth());
		
		// The window moves down one row only when the selection is on its last visible row and
		// more rows follow; from the last item the selection wraps to 0.
		if(firstIndex+visibleCount < itemIds.size() && selectedIndex-firstIndex == visibleCount-1)
		{
			firstIndex++;
			selectedIndex++;
			canvas.scrollBar.scrollBy(1);
		}
		else if(selectedIndex == itemIds.size()-1)
		{
			firstIndex = 0;
			selectedIndex = 0;
			canvas.scrollBar.reset();
		}
		else
		{
			selectedIndex++;
		}
		
		canvas.repaint();
	}
	
	public final void stopScroll()
	{		
		if(scrollTimer != null)
		{
			scrollTimer.cancel();
			scrollTimer = null;
			scrollTask = null;	
		}
	}

	/**
	 * Replaces only the data; updateScrollbar recomputes the window and scroll bar. itemFlags must
	 * be non-null here, unlike in the constructor.
	 */
	public final void setItems(Vector labels, Vector itemIds, Vector itemFlags)
	{
		this.labels = new Vector();
		this.itemIds = new Vector();
		this.itemFlags = new Vector();

		for(int i=0; i<labels.size(); i++)
			this.labels.addElement(labels.elementAt(i));
		for(int i=0; i<itemIds.size(); i++)	
			this.itemIds.addElement(itemIds.elementAt(i));
		for(int i=0; i<itemFlags.size(); i++)	
			this.itemFlags.addElement(itemFlags.elementAt(i));
	}
	
	public final void setSoftKeys(Image left, Image middle, Image right)
	{
		softKeyMiddle = middle;
		softKeyRight = right;
		softKeyLeft = left;
	}
	
	public final void updateScrollbar()
	{
		visibleCount = height / rowHeight;
		canvas.scrollBar.setPaging(itemIds.size() - visibleCount, rowHeight);
		canvas.scrollBar.setActive(true);
		scrollable = true;
		
		// visibleCount is recomputed from height above, then clamped to the item count.
		if(itemIds.size() <= visibleCount)
		{
			visibleCount = itemIds.size();
			canvas.scrollBar.setActive(false);
			scrollable = false;
		}
	}
	
	public final void reset()
	{
		selectedIndex = 0;
		firstIndex = 0;
		canvas.scrollBar.reset();
	}
	
	public final void selectLast()
	{
		selectedIndex = this.itemIds.size()-1;
		// The window ends on the last row and is clamped to 0 when all rows fit: 5 items with
		// visibleCount 5 gives 0.
		firstIndex = selectedIndex-visibleCount+1;
		if(firstIndex < 0)
		{
			firstIndex = 0;
		}
		
		canvas.scrollBar.scrollToEnd();
	}
	
	public final boolean isActive() 
	{
		return active;
	}
	
	public final void setActive(boolean active) 
	{
		this.active = active;
	}
	
	public final int getSelectedIndex()
	{
		return selectedIndex;
	}

	public final void resetSelection(int selectedRow)
	{
		selectedIndex = 0;
	}

	public final void setArrowImage(Image image)
	{
		arrowImage = image;
	}

	/**
	 * Static helpers that read or change layout state; shiftTextX moves the selected label left by
	 * step and advanceTextX moves it right.
	 */
	static short getTextX(ScrollMenu menu)
	{
		return menu.textX;
	}

	static short setTextX(ScrollMenu menu, short x)
	{
		return menu.textX = x;
	}

	static short shiftTextX(ScrollMenu menu, int step)
	{
		return menu.textX -= step;
	}

	static short advanceTextX(ScrollMenu menu, int step)
	{
		return menu.textX += step;
	}

	static short getTextOffset(ScrollMenu menu)
	{
		return menu.textOffset;
	}

	static int getArrowX(ScrollMenu menu)
	{
		return menu.arrowX;
	}

	static Image getArrowImage(ScrollMenu menu)
	{
		return menu.arrowImage;
	}

	static int getTop(ScrollMenu menu)
	{
		return menu.top;
	}

	static int setCurrentY(ScrollMenu menu, int y)
	{
		return menu.currentY = y;
	}

	static BookCanvas getCanvas(ScrollMenu menu)
	{
		return menu.canvas;
	}
}

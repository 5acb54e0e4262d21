/*
 * Draws a modal list over a tiled background, with a selection cursor, up to five visible rows and
 * soft-key labels. setItems must run before paint. It copies the rows, measures them and picks the
 * layout: arrow strips and a row background for fewer than five items, otherwise the full list
 * sheet with a five-row window. Key commands and taps change selectedIndex and scrollIndex through
 * moveUp and moveDown, which wrap and repaint. paintItems stores each visible row's position in
 * itemBounds, which handlePointerEvent reads to map a tap to a row.
 */
package dalleto.com;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public final class ItemListMenu {

	private BookCanvas canvas;

	private boolean active;

	private int scrollStart;
	private int originX;

	/**
	 * Index of the first visible row; with five or more items, moveUp and moveDown keep
	 * selectedIndex within the five rows starting here.
	 */
	private int scrollIndex = 0;

	private int screenWidth;
	private int screenHeight;

	private Image topArrowImage;
	private Image bottomArrowImage;
	private Image itemBackground;

	private TiledLayer backgroundLayer;
	private TiledLayer leftBorderLayer;
	private TiledLayer rightBorderLayer;
	private TiledLayer itemListLayer;

	private LayerManager layerManager;

	/**
	 * One row per entry, each a sequence of codes passed to the alt font; a private copy made by
	 * setItems.
	 */
	private short items[][];
	private short itemWidths[];
	/**
	 * Left and top pixel of each row, rebuilt by every paintItems call and read by
	 * handlePointerEvent for hit testing.
	 */
	private short itemBounds[][];

	private int centerX;

	private int listTop;

	/**
	 * A third of the width left after the two soft-key images; used as the border layers' column
	 * count and as the inset of the key images and labels.
	 */
	private int borderWidth;

	/**
	 * -1 means no selection; reset sets it to 0 and the close commands set it back to -1.
	 */
	private int selectedIndex;

	public ItemListMenu(BookCanvas parent) {
		canvas = parent;

		if (BookCanvas.touchEnabled) {
			BookCanvas.inputMode = 1;
			parent.virtualKeypad.setState(1);
		}

		scrollStart = 0;
		originX = 0;
		screenWidth = BookCanvas.screenWidth;
		screenHeight = BookCanvas.screenHeight;

		selectedIndex = -1;

		// Cell counts assume 30-pixel cells plus one to cover any remainder, e.g. a 240x320 screen
		// gives 9 by 11 cells.
		backgroundLayer = new TiledLayer(
				(screenWidth / 30) + 1,
				(screenHeight / 30) + 1,
				parent.tileImage, parent.tileImage.getWidth(),
				parent.tileImage.getHeight());
		backgroundLayer.fillCells(0, 0,
				(screenWidth / 30) + 1,
				(screenHeight / 30) + 1, 1);

		centerX = screenWidth / 2;

		layerManager = new LayerManager();

		// Example: a 240-pixel screen with 40-pixel key images leaves 160, so borderWidth becomes
		// 53.
		borderWidth = screenWidth -
		parent.leftKeyImage.getWidth() * 1 -
		parent.rightKeyImage.getWidth() * 1;

		borderWidth /= 3;

		leftBorderLayer = new TiledLayer(
			borderWidth, 1, parent.barImage, parent.barImage.getWidth(),
			parent.barImage.getHeight());
		leftBorderLayer.fillCells(0, 0, borderWidth, 1, 1);
		leftBorderLayer.setPosition(0, 0 + screenHeight -
				parent.barImage.getHeight());
		layerManager.append(leftBorderLayer);

		rightBorderLayer = new TiledLayer(
			borderWidth, 1, parent.barImage,
			parent.barImage.getWidth(),
			parent.barImage.getHeight());
		rightBorderLayer.fillCells(0, 0, borderWidth, 1, 1);
		rightBorderLayer.setPosition(0 + screenWidth - borderWidth,
				0 + screenHeight -
				parent.barImage.getHeight());
		layerManager.append(rightBorderLayer);
	}

	public final void paint(Graphics g) {
		// Global key handling stays off while the menu is drawn and is turned back on only by a
		// close command in handleCommand.
		BookCanvas.keysEnabled = false;
		backgroundLayer.paint(g);

		layerManager.paint(g, 0, 0);

		if (items.length < 5) {
			// The layer has one row more than it fills, leaving the last row empty; x is centerX -
			// 80 because the row tiles cut in setItems are 160 px wide.
			itemListLayer = new TiledLayer(1, items.length + 1, itemBackground,
					itemBackground.getWidth(), itemBackground.getHeight());

			itemListLayer.fillCells(0, 0, 1, items.length, 1);
	
			itemListLayer.setPosition(centerX - 80,
					listTop);
			itemListLayer.paint(g);

			g.drawImage(topArrowImage, centerX,
					listTop - 18,
					Graphics.HCENTER | Graphics.TOP);

			g.drawImage(bottomArrowImage, centerX,
					listTop + (items.length * BitmapFont.altHeight),
					Graphics.HCENTER | Graphics.TOP);
		} else {
			g.drawImage(canvas.listSheet, centerX, listTop - 13,
					Graphics.HCENTER | Graphics.TOP);
		}

      // With touch, the labels go to the virtual keypad instead of being drawn over the bottom
      // bar.
      if (!BookCanvas.touchEnabled) {
		g.drawImage(canvas.leftKeyImage, (0 + borderWidth),
				(0 + screenHeight -
				canvas.leftKeyImage.getHeight()),
				Graphics.TOP | Graphics.LEFT);
		
		g.drawImage(canvas.rightKeyImage, (0 + (screenWidth -
				(borderWidth))),
				(0 + screenHeight -
				canvas.leftKeyImage.getHeight()),
				Graphics.TOP | Graphics.RIGHT);
			
      }
		
		paintItems(g);
		
		if (BookCanvas.touchEnabled) {
			canvas.virtualKeypad.setIcons(canvas.labelFive, null, canvas.labelFour);
		} else {
			g.drawImage(canvas.labelFive, (0 + (borderWidth / 2)),
				(0 + screenHeight -
				canvas.labelFive.getHeight()) + 2,
				Graphics.HCENTER | Graphics.TOP);
		
			g.drawImage(canvas.labelFour, (0 + (screenWidth -
					(borderWidth / 2))),
					(0 + screenHeight -
					canvas.labelFour.getHeight()) + 2,
					Graphics.HCENTER | Graphics.TOP);
		}
	}
	
   /**
    * Type 3 moves down, type 4 moves up, type 1 is a tap. A tap on a visible row steps the
    * selection there with moveUp or moveDown, so wrap and scroll rules apply, then sends -7 to the
    * container as if that key were pressed.
    */
   public final void handlePointerEvent(int type, int x, int y, Object container) {
	   if (type == 3) {
		   moveDown();
	   } else if (type == 4) {
		   moveUp();
	   } else if (type == 1) {
				// The hit box spans the list sheet width by the cursor height, from the row's
				// stored left and top.
				int itemWidth = canvas.listSheet.getWidth();
				int itemHeight = canvas.cursorImage.getHeight();

				if (itemBounds != null) {
					for (int i = 0; i < itemBounds.length; i++) {
						// Only the bounds of the visible rows are filled by paintItems, so other
						// entries are skipped.
						if ((i >= scrollIndex) && ((i - scrollIndex) < 5)) {
							if ((x >= itemBounds[i][0]) && (y >=
									itemBounds[i][1]) && (x <= (itemBounds[i][0] +
									itemWidth)) && (y <= (itemBounds[i][1] +
									itemHeight))) {
								// move the selection step by step to the touched row
								if (i < selectedIndex) {
									int stepCount = selectedIndex - i;

									for (int step = 0; step < stepCount; step++) {
										moveUp();
									}
								} else if (i > selectedIndex) {
									int stepCount = i - selectedIndex;

									for (int step = 0; step < stepCount; step++) {
										moveDown();
									}
								}

								if (container instanceof MmsComposer) {
									((MmsComposer)container).handleKeyPress(-7);
								} else if (container instanceof SignListScreen) {
									((SignListScreen)container).handleCommand(-7);
								} else if (container instanceof NoteScreen) {
									((NoteScreen)container).handleKey(-7);
								} else if (container instanceof SmsViewer) {
									((SmsViewer)container).handleCommand(-7);
								} else if (container instanceof ReadingScreen) {
									((ReadingScreen)container).onKeyPressed(-7);
									// For a reading screen the loop stops here; for the other
									// containers it goes on over the remaining rows.
									return;
								} else if (container instanceof ContactPanel) {
									((ContactPanel)container).keyPressed(-7);
								} else if (container instanceof CalendarScreen) {
									((CalendarScreen)container).handleKey(-7);
								}
							}
						}
					}
				}
			}
	}
	
	/**
	 * All three close codes clear the selection, so a caller needing the chosen row must read
	 * getSelectedIndex first; -2 moves down, -1 moves up, other codes are ignored.
	 */
	public final void handleCommand(int c) {
		switch (c) {
		    case -7:
		    case -5:
		    	selectedIndex = -1;
		    	active = false;
		    	BookCanvas.keysEnabled = true;
		    	break;
		    case -6:
		    	selectedIndex = -1;
		    	active = false;
		    	BookCanvas.keysEnabled = true;
		    	return;
		    case -2:
		    	moveDown();
		    	return;
		    case -1:
		    	moveUp();
		    	return;
		}
	}
	
	private void moveUp() {
		selectedIndex--;
		
		// Short lists only wrap. A long list wrapping from the first row jumps the window to the
		// last five, e.g. 8 items gives selectedIndex 7 and scrollIndex 3; otherwise the window
		// moves up one row when the selection leaves its top.
		if (items.length < 5) {
			if (selectedIndex == -1) {
				selectedIndex = items.length - 1;
			}
		} else if (selectedIndex == -1) {
			selectedIndex = items.length - 1;
			scrollIndex = items.length - 5;
		} else if (selectedIndex < scrollIndex) {
			scrollIndex--;
		}
		
		canvas.repaint();
	}
	
	private void moveDown() {
		selectedIndex = selectedIndex + 1;
		
		// With the window at 0, reaching selectedIndex 5 is the sixth slot, so scrollIndex becomes
		// 1; wrapping to row 0 also resets the window.
		if (items.length < 5) {
			if (selectedIndex == items.length) {
				selectedIndex = 0;
			}
		} else if (selectedIndex == items.length) {
			selectedIndex = 0;
			scrollIndex = 0;
		} else if ((selectedIndex - scrollIndex) == 5) {
			scrollIndex++;
		}
		
		canvas.repaint();
	}
	
	public final void reset() {
		active = true;
		
		selectedIndex = 0;
		scrollIndex = 0;
		
		if (BookCanvas.touchEnabled) {
			BookCanvas.inputMode = 1;
			canvas.virtualKeypad.setState(1);
		}
	}
	
	private void paintItems(Graphics g) {
		// rows are drawn with a taller line height, restored at the end
		int itemHeight = BitmapFont.altHeight;
		// altHeight is a shared static, so the 5 px increase affects every alt-font use until it
		// is restored at the end.
		BitmapFont.altHeight += 5;
		if (items.length < 5) {
			// Short lists clip to the arrow width by the rows' height; long ones to the sheet
			// width by 118 px, which hides rows past the fifth visible one.
			g.setClip(centerX - (topArrowImage.getWidth() / 2),
					listTop, topArrowImage.getWidth(), (items.length * BitmapFont.altHeight));
		} else {
			g.setClip(centerX - (canvas.listSheet.getWidth() / 2),
					listTop, canvas.listSheet.getWidth(), 118);
		}

		// Rebuilt on each paint. Only the up to 5 rows visible from scrollIndex get a position;
		// other entries stay 0.
		itemBounds = new short[items.length][2];

		for (int i = scrollIndex; i < items.length; i++) {
			if ((i - scrollIndex) < 5) {
				itemBounds[i][0] = (short)(centerX - (canvas.listSheet.getWidth() / 2));
				// Matches the text y below, e.g. listTop 95, altHeight 25, third visible row: 95 +
				// 50 - 2 = 143.
				itemBounds[i][1] = (short)(listTop + (((i - scrollIndex) *
						BitmapFont.altHeight) - 2));
			}

			short item[] = items[i];

			// text is drawn right to left, starting at the right edge of the centered row
			int x = centerX + (itemWidths[i] / 2);
			int y = listTop + (((i - scrollIndex) * BitmapFont.altHeight) - 2);

			// Example: a row 60 px wide with centerX 120 starts at x 150 and ends at 90 after each
			// glyph width is subtracted.
			for (int j = 0; j < item.length; j++) {
				MBook.fonts.drawAlt(g, x, y, item[j]);
				x -= BitmapFont.altWidth(item[j]);
			}

			if (selectedIndex == i) {
				g.drawImage(canvas.cursorImage, centerX,
						listTop + 7 + ((i - scrollIndex) * BitmapFont.altHeight),
						Graphics.TOP | Graphics.HCENTER);
			}

			// A separator goes under each row except the last of a short list, and under the first
			// four visible rows of a long one.
			if (items.length < 5) {
				if (i < (items.length - 1)) {
					g.drawImage(canvas.separatorImage, centerX,
							listTop + ((i - scrollIndex + 1) * BitmapFont.altHeight) - 3,
							Graphics.HCENTER | Graphics.TOP);
				}
			} else if ((i - scrollIndex) < 4) {
				g.drawImage(canvas.separatorImage, centerX,
						listTop + ((i - scrollIndex + 1) * BitmapFont.altHeight) - 3,
						Graphics.HCENTER | Graphics.TOP);
			}
		}

		g.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
		BitmapFont.altHeight = itemHeight;
	}

	/**
	 * Deep copies the rows, so later changes to the caller's arrays do not reach the menu.
	 */
	public final void setItems(short items[][]) {
		this.items = null;
		itemWidths = null;

		this.items = new short[items.length][];
		itemWidths = new short[items.length];

		for (int i = 0; i < items.length; i++) {
			this.items[i] = new short[items[i].length];

			int itemWidth = 0;

			for (int i2 = 0; i2 < items[i].length; i2++) {
				this.items[i][i2] = items[i][i2];
				itemWidth += BitmapFont.altWidth(items[i][i2]);
			}

			itemWidths[i] = (short)itemWidth;
		}

		if (items.length < 5) {
			topArrowImage = Image.createImage(canvas.listSheet, 0, 0, 160, 18, 0);
			bottomArrowImage = Image.createImage(canvas.listSheet, 0, 135, 160, 18, 0);
			
			// Centers the rows in the screen height less 30 px using the unenlarged altHeight,
			// e.g. height 320, altHeight 20, 3 items: 145 - 30 = 115; long lists use five rows:
			// 145 - 50 = 95.
			listTop = ((screenHeight - 30) / 2) -
			((items.length * BitmapFont.altHeight) / 2);
			itemBackground = Image.createImage(canvas.listSheet, 0, 18, 160,
					BitmapFont.altHeight, 0);
		} else {
			listTop = ((screenHeight - 30) / 2) -
			((5 * BitmapFont.altHeight) / 2);
		}
	}

	public final boolean isActive() {
		return active;
	}

	/**
	 * The argument is ignored; unlike the close commands, the selection and global key flag are
	 * kept.
	 */
	public final void deactivate(boolean forcedOnOff) {
		active = false;
	}
	
	/**
	 * No range check is made; moveUp and moveDown start from whatever value is set here.
	 */
	public final void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}
	}

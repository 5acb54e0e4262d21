/*
 * Draws a framed screen: a tiled background, four border strips, corner images, a row of glyph
 * codes across the top, and a footer bar that slides by changing footerY. The constructor chooses
 * a tile size from the screen width and builds the layers and row widths once. Each paint draws
 * the tag row when the drawer panel is active, otherwise the note row. It then checks that row's
 * width against the free space, flagging overflow so startTimer can schedule a ScrollTask2 that
 * moves textX. A separate AnimationThread2 moves the footer. The static helpers at the end give
 * such helpers access to textX, footerY, dirty and the timing fields.
 */
package dalleto.com;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public final class GameBoard {
    BookCanvas parent;

	boolean inverted;
	private int cursorX;
	private int cursorY;
	int width;
	int height;
	private TiledLayer background;
	private TiledLayer rightBorder;
	private TiledLayer leftBorder;
	private TiledLayer topBorder;
	private TiledLayer bottomBorder;
	TiledLayer footerBar;
	private LayerManager layers;
	/**
	 * Right-hand start of the glyph row: drawTexts draws each glyph at the current x and then
	 * steps left by its width.
	 */
	int textX;
	int textWidth;
	/**
	 * Top edge of the footer; it starts at height, which is just below the visible screen.
	 */
	int footerY;
	int lastValue;
	/**
	 * Sums of glyph widths for tagList and noteList, built once in initLayers from zero.
	 */
	private int firstRowWidth;
	private int secondRowWidth;
	private boolean pendingStart;
	private boolean overflowing;
	boolean ended;
    boolean dirty;

	private ScrollTask2 tickTask = null;
	private Timer timer;

	private AnimationThread2 animator;
	long frameTime;
	long elapsedTime;
	boolean compact;
    private boolean simpleMode;

    private int tileSize;

    public GameBoard(BookCanvas _parent) {
        parent = _parent;
        // Screens narrower than 360 px use 45-pixel steps, wider ones 90. The border cell counts,
        // the text margins and the text clip height all follow this choice.
        if (BookCanvas.screenWidth < 360) {
         tileSize = 45;
        } else {
         tileSize = 90;
        }
        initLayers();
    }

    public final void paint(Graphics g) {
        // Simple mode paints only the background, but the overflow check below still runs and can
        // still set pendingStart.
        if(simpleMode){
         background.setPosition(0,0);
         background.paint(g);
        } else{
          layers.paint(g, 0, 0);
          g.drawImage(parent.topLeft, 0, 0, Graphics.TOP | Graphics.LEFT);
          g.drawImage(parent.bottomLeft, 0, (0 + height) - parent.bottomLeft.getHeight(), Graphics.TOP | Graphics.LEFT);
          g.drawImage(parent.topRight, 0 + width- parent.topRight.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
          g.drawImage(parent.bottomRight, 0 + width - parent.bottomRight.getWidth(), (0 + height) - parent.bottomRight.getHeight(), Graphics.TOP | Graphics.LEFT);
          if (parent.drawerPanel.isActive()) {
            drawTexts(g, parent.tagList);
          } else {
            drawTexts(g, parent.noteList);
          }
        }

        int rowWidth;
        if (parent.drawerPanel.isActive()) {
            rowWidth = firstRowWidth;
        } else {
            rowWidth = secondRowWidth;
        }

        // The free width is width minus twice the tile size. For example, with width 320 the limit
        // is 230. A 200-wide row fits, so textX = 160 + 100 = 260, and drawing leftwards from 260
        // centres it. A 250-wide row overflows, textX is left alone, and startTimer will scroll
        // it.
        if (BookCanvas.screenWidth < 360) {
            if (rowWidth > ((width - 90))) {
                pendingStart = true;
                overflowing = true;
            } else {
                pendingStart = false;
                overflowing = false;
                textX = (0 + (width / 2)) + (rowWidth / 2);
            }
        } else {
            if (rowWidth > ((width - 180))) {
                pendingStart = true;
                overflowing = true;
            } else {
                pendingStart = false;
                overflowing = false;
                textX = (0 + (width / 2)) + (rowWidth / 2);
            }
        }
    }

	/**
	 * LayerManager paints earlier-appended layers on top, so the background is appended last to
	 * sit under the borders.
	 */
	private void initLayers() {
		inverted = false;
		cursorX = 0;
		cursorY = 0;
		width = BookCanvas.screenWidth;
		height = BookCanvas.screenHeight;

		layers = new LayerManager();
		layers.setViewWindow(0, 0, width, height);
        
		// One column and row more than the whole-tile count covers a partial tile at the right and
		// bottom edges; with width 320 and 64-pixel tiles that is 6 columns.
		background = new TiledLayer((width/parent.backTile.getWidth())+1, (height/parent.backTile.getHeight())+1, parent.backTile, parent.backTile.getWidth(), parent.backTile.getHeight());
		background.fillCells(0, 0, (width/parent.backTile.getWidth())+1, (height/parent.backTile.getHeight())+1, 1);

		// Each side strip has height/tileSize cells, but only one fewer than that is filled,
		// starting one tile down. With height 480 and tileSize 45 that is 10 cells with 9 filled.
		// Unfilled cells stay transparent, leaving room for the corner images.
		rightBorder = new TiledLayer(1, (height/tileSize), parent.rightTile, parent.rightTile.getWidth(), parent.rightTile.getHeight());
		leftBorder = new TiledLayer(1, (height/tileSize), parent.leftTile, parent.leftTile.getWidth(), parent.leftTile.getHeight());
		rightBorder.fillCells(0, 0, 1,((height - tileSize)/tileSize),1);
		leftBorder.fillCells(0, 0, 1,((height - tileSize)/tileSize),1);
		layers.append(leftBorder);
		layers.append(rightBorder);
		leftBorder.setPosition(0, 0 + tileSize);
		rightBorder.setPosition(((0 + width) - parent.rightTile.getWidth()), 0 + tileSize);

		topBorder = new TiledLayer((width/tileSize), 1, parent.topTile, parent.topTile.getWidth(), parent.topTile.getHeight());
		topBorder.fillCells(0, 0, ((width - tileSize)/tileSize), 1, 1);
		layers.append(topBorder);
		topBorder.setPosition(0 + tileSize, 0);

		bottomBorder = new TiledLayer((width/tileSize), 1, parent.bottomTile, parent.bottomTile.getWidth(), parent.bottomTile.getHeight());
		bottomBorder.fillCells(0, 0, ((width - tileSize)/tileSize), 1, 1);
		layers.append(bottomBorder);
		bottomBorder.setPosition(0 + tileSize, (0 + height) - parent.bottomTile.getHeight());

		layers.append(background);

		// The footer bar is not added to the layer manager; drawFooter paints it itself at
		// footerY.
		footerBar = new TiledLayer(width - 26, 1, parent.footerTile, parent.footerTile.getWidth(), parent.footerTile.getHeight());
		footerBar.fillCells(0, 0, (width - 26), 1, 1);

        ended = false;
		footerY = 0 + height;

		// Every list element is parsed as an integer glyph code, so a non-numeric entry throws
		// NumberFormatException here and again in drawTexts.
		for (int i = 0; i < parent.tagList.size(); i++) {
			firstRowWidth += BitmapFont.altWidth(Integer.parseInt((parent.tagList.elementAt(i) + "")));
		}

		// An empty note list is replaced by a copy of the tags, so the non-drawer view still shows
		// a row and secondRowWidth matches it.
		if (parent.noteList.size()<=0) {
			parent.noteList = new Vector();
			for (int i = 0; i < parent.tagList.size(); i++) {
				parent.noteList.addElement(parent.tagList.elementAt(i));
			}
		}

		for (int i = 0; i < parent.noteList.size(); i++) {
			secondRowWidth += BitmapFont.altWidth(Integer.parseInt((parent.noteList.elementAt(i) + "")));
		}
	}

	/**
	 * Stores the compact flag that startAnimation later reads. All buttons sit 2 px below footerY,
	 * so they slide with the bar.
	 */
	public final void drawFooter(Graphics g, Image leftButton, Image buttonImage, Image actionImage, boolean _compact) {
		compact = _compact;
		g.drawImage(parent.footerLeft, 0, footerY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(parent.footerRight, 0 + width - parent.footerLeft.getWidth(), footerY, Graphics.TOP | Graphics.LEFT);
		footerBar.setPosition(0 + parent.footerLeft.getWidth(), footerY);
		footerBar.paint(g);

		if (leftButton != null) {
			g.drawImage(leftButton, 8, footerY + 2, Graphics.TOP | Graphics.LEFT);
		}

		if (actionImage != null) {
			g.drawImage(actionImage, 0 + width - actionImage.getWidth() - 8, footerY + 2, Graphics.TOP | Graphics.LEFT);
		}

		if (buttonImage != null) {
			g.drawImage(buttonImage, 0 + (width / 2), footerY + 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Clips to the top strip just right of the top-left corner, as tall as one tile. Each glyph is
	 * drawn, then x steps left by its width, and the total becomes textWidth. The clip is reset to
	 * the full screen afterwards so later drawing is not cut.
	 */
	private void drawTexts(Graphics g, Vector _texts) {
		if (BookCanvas.screenWidth < 360) {
			g.setClip(0 + parent.topLeft.getWidth() + 2, 0, (width - 94), tileSize);
			int mWidth = 0;
			int mCurrX = textX;
			int mCurrY = 8;
			for (int i = 0; i < _texts.size(); i++) {
				int code = (Integer.parseInt((_texts.elementAt(i) + "")));
				MBook.fonts.drawAlt(g, mCurrX, mCurrY, code);
				mCurrX -= BitmapFont.altWidth(code);
				mWidth += BitmapFont.altWidth(code);
			}
			textWidth = mWidth;
			g.setClip(0, 0, width, height);
		} else {
			g.setClip(0 + parent.topLeft.getWidth() + 2, 0, (width - 188), tileSize);
			int mWidth = 0;
			int mCurrX = textX;
			int mCurrY = 22;
			for (int i = 0; i < _texts.size(); i++) {
				int code = (Integer.parseInt((_texts.elementAt(i) + "")));
				MBook.fonts.drawAlt(g, mCurrX, mCurrY, code);
				mCurrX -= BitmapFont.altWidth(code);
				mWidth += BitmapFont.altWidth(code);
			}
			textWidth = mWidth;
			g.setClip(0, 0, width, height);
		}
	}

	/**
	 * Runs only when paint or requestStart armed it. Any earlier timer is cancelled first, so only
	 * one ScrollTask2 runs. The first tick comes after 2000 ms, then one every 250 ms. textX is
	 * put back near the right border so scrolling begins from the start of the row.
	 */
	public final void startTimer() {
        if (pendingStart) {
          stopTimer();
          timer = new Timer();
          tickTask = new ScrollTask2(this);
          timer.scheduleAtFixedRate(tickTask, 2000, 250);
          if (BookCanvas.screenWidth < 360) {
              textX = (0 + width) - 47;
          } else {
              textX = (0 + width) - 94;
          }
          pendingStart = false;
        }
	}

	public final void stopTimer() {
		if (timer != null) {
			timer.cancel();
			tickTask = null;
			timer = null;
		}
	}

	/**
	 * Synchronized with stopAnimation so animator swaps cannot interleave. Outside compact mode
	 * the footer restarts from off-screen; in compact mode it keeps its position. A new thread is
	 * started on every call.
	 */
	public final synchronized void startAnimation() {
		if(!compact){
            stopAnimation();
		footerY = 0 + height;
        dirty = true;
		}
		if (animator != null) {
			// In compact mode too the old thread ends, else it runs on untracked and can leave
			// the footer shown (inverted false) with no animator, so no soft key gets through.
			AnimationThread2.setRunning(animator, false);
		}
        animator = new AnimationThread2(this);
        animator.start();
        ended = false;
	}

	/**
	 * Does nothing when no animator exists. Otherwise it snaps the footer off-screen and marks it
	 * for redraw.
	 */
	public final synchronized void stopAnimation() {
		if (animator != null) {
			AnimationThread2.setRunning(animator, false);
            footerY = 0 + height;
            dirty = true;
			animator = null;
			// Hidden again, so armed to slide up on the next soft key (BookCanvas.keyPressed, paint).
			inverted = true;
		}
	}

	public final boolean isInverted() {
		return inverted;
	}

	public final void setInverted(boolean _inverted) {
		inverted = _inverted;
	}

	public final boolean isOverflowing() {
		return overflowing;
	}

	public final AnimationThread2 getAnimator() {
		return animator;
	}

	public final boolean isFinished() {
		return ended;
	}

	public final void markFinished(boolean _ended) {
		ended = true;
	}

	public final void clearOverflow(boolean _overflowing) {
		overflowing = false;
	}

	public final void requestStart(boolean _pendingStart) {
		pendingStart = true;
	}

    public final void setSimpleMode(boolean _simpleMode) {
            simpleMode = _simpleMode;
    }

	static int getTextX(GameBoard board) {
		return board.textX;
	}

	static int getWidth(GameBoard board) {
		return board.width;
	}

	/**
	 * Lowering textX shifts the whole row left.
	 */
	static int decreaseTextX(GameBoard board, int amount) {
		return board.textX -= amount;
	}

	static BookCanvas getParent(GameBoard board) {
		return board.parent;
	}

	static int getTextWidth(GameBoard board) {
		return board.textWidth;
	}

	// always moves by 10; the amount is not used
	static int advanceTextX(GameBoard board, int amount) {
		return board.textX += 10;
	}

	/**
	 * Each setter returns the value it stored.
	 */
	static long setFrameTime(GameBoard board, long _frameTime) {
		board.frameTime = _frameTime;
		return _frameTime;
	}

	static long setElapsedTime(GameBoard board, long _elapsedTime) {
		board.elapsedTime = _elapsedTime;
		return _elapsedTime;
	}

	static long getFrameTime(GameBoard board) {
		return board.frameTime;
	}

	static int setLastValue(GameBoard board, int _lastValue) {
		board.lastValue = _lastValue;
		return _lastValue;
	}

	static long getElapsedTime(GameBoard board) {
		return board.elapsedTime;
	}

	static boolean isDirty(GameBoard board) {
		return board.dirty;
	}

	/**
	 * A smaller footerY raises the footer on screen; moveFooterDown lowers it.
	 */
	static int moveFooterUp(GameBoard board, int amount) {
		return board.footerY -= amount;
	}

	static int getLastValue(GameBoard board) {
		return board.lastValue;
	}

	static int getFooterY(GameBoard board) {
		return board.footerY;
	}

	static int getHeight(GameBoard board) {
		return board.height;
	}

	static int setFooterY(GameBoard board, int _footerY) {
		board.footerY = _footerY;
		return _footerY;
	}

	static boolean clearDirty(GameBoard board, boolean _dirty) {
		board.dirty = false;
		return false;
	}

	static boolean isCompact(GameBoard board) {
		return board.compact;
	}

	static int moveFooterDown(GameBoard board, int amount) {
		return board.footerY += amount;
	}
}

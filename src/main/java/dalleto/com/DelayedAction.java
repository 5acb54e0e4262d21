/*
 * Draws a framed banner holding one or two lines of bitmap-font text, and can schedule a one-shot
 * RepaintTimerTask after a delay. The constructor copies the texts, measures them, loads the frame
 * images and builds two tiled fill layers. paint draws the fill, the caps and the centred text.
 * start cancels any earlier timer before scheduling a new one, and stop sets BookCanvas.started
 * back to true. update swaps the texts and delay without rescheduling, so start must be called
 * again. The static helpers let other package classes read and reset its timer and running state.
 */
package dalleto.com;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class DelayedAction {

	private BookCanvas canvas;
	
	/**
	 * Private copies of the caller's glyph arrays; a null secondaryText means a single-line
	 * banner.
	 */
	private short[] primaryText, secondaryText;
	/**
	 * Pixel sums of BitmapFont.altWidth over each glyph, refreshed by computeWidths whenever the
	 * texts change.
	 */
	private int primaryWidth, secondaryWidth;
	
	/**
	 * Milliseconds before the task fires; zero or less means start schedules nothing.
	 */
	private long delay;
	private boolean running;
	
	private Timer timer;
	private RepaintTimerTask refreshTask;
	
	private Image leftImage;
	private Image middleImage;
	private Image rightImage;
	private Image sheetImage;
	private Image tileImage;
	
	private LayerManager layers;
	private TiledLayer leftLayer;
	private TiledLayer rightLayer;
	
	private int cellCount;
	
	private int borderLeft;
	private int borderTop;
	private int width;
	
	
	public DelayedAction(BookCanvas canvas, short[] primary, short[] secondary, long delay) {
		
		this.canvas = canvas;
		
		primaryText = null;
		this.primaryText = new short[primary.length];
		for (int i = 0; i < primary.length; ++i) this.primaryText[i] = primary[i];
		
		secondaryText = null;
		if (secondary != null) {
			this.secondaryText = new short[secondary.length];
			for (int i = 0; i < secondary.length; ++i) this.secondaryText[i] = secondary[i];
		}
		
		computeWidths();
		
		this.delay = delay;
		
		// Reset to false here and in update; only stop sets it to true, and only when it cancels a
		// live timer.
		BookCanvas.started = false;
		
		try {
			sheetImage = Image.createImage("/gfx/37.png");
			tileImage = Image.createImage("/gfx/39.png");
			
			// Slices the sheet into a 23 px left cap, a 39 px middle piece and a 23 px right cap,
			// each 70 px high.
			leftImage = Image.createImage(sheetImage, 0, 0, 23, 70, Sprite.TRANS_NONE);
			middleImage = Image.createImage(sheetImage, 23, 0, 39, 70, Sprite.TRANS_NONE);
			rightImage = Image.createImage(sheetImage, 62, 0, 23, 70, Sprite.TRANS_NONE);
		}
		catch (IOException ex) {
			// If loading fails, leftImage stays null and the getHeight call below throws.
			ex.printStackTrace();
		}
		
		sheetImage = null;
		
		this.running = true;
		
		this.borderLeft = MBook.BORDER_LEFT;
		this.borderTop = MBook.BORDER_UP;
		this.width = BookCanvas.screenWidth - MBook.BORDER_LEFT - MBook.BORDER_RIGHT;
		
		int height = leftImage.getHeight();
		
		layers = new LayerManager();
		
		// Example: with an inner width of 200 this gives 200 - 46 - 39 = 115, then 115 / 2 + 1 =
		// 58 cells for each side.
		cellCount = width - (leftImage.getWidth() << 1) - middleImage.getWidth();
		cellCount = (cellCount / 2) + 1;
		
		leftLayer = new TiledLayer(cellCount, 1, tileImage, tileImage.getWidth(), tileImage.getHeight());
		leftLayer.fillCells(0, 0, cellCount, 1, 1);
		layers.append(leftLayer);
		
		rightLayer = new TiledLayer(cellCount, 1, tileImage, tileImage.getWidth(), tileImage.getHeight());
		rightLayer.fillCells(0, 0, cellCount, 1, 1);
		layers.append(rightLayer);
		
		leftLayer.setPosition(borderLeft + leftImage.getWidth(), borderTop);
		rightLayer.setPosition(borderLeft + leftImage.getWidth() + cellCount + middleImage.getWidth(), borderTop);
	}
	
	
	public final void paint(Graphics g) {
		layers.paint(g, 0, 0);
		g.drawImage(leftImage, borderLeft, borderTop, Graphics.TOP | Graphics.LEFT);
		g.drawImage(middleImage, borderLeft + (width / 2), borderTop, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(rightImage, borderLeft + width, borderTop, Graphics.TOP | Graphics.RIGHT);
		
		if (secondaryText == null) {
			// drawText moves leftward, so starting at centre plus half the width centres the line.
			// Example: screen 240 and width 60 start at 150 and end at 90.
			drawText(g, primaryText, (BookCanvas.screenWidth / 2) + (primaryWidth / 2), borderTop + 22);
		}
		else {
			drawText(g, primaryText, (BookCanvas.screenWidth / 2) + (primaryWidth / 2), borderTop + 12);
			drawText(g, secondaryText, (BookCanvas.screenWidth / 2) + (secondaryWidth / 2), borderTop + 30);
		}
	}
	
	
	public final void update(short[] newPrimary, short[] newSecondary, long newDelay) {

		this.running = true;
		
		this.primaryText = null;
		this.primaryText = new short[newPrimary.length];
		for (int i = 0; i < newPrimary.length; ++i) this.primaryText[i] = newPrimary[i];
		
		this.secondaryText = null;
		if (newSecondary != null) {
			this.secondaryText = new short[newSecondary.length];
			for (int i = 0; i < newSecondary.length; ++i) this.secondaryText[i] = newSecondary[i];
		}
		
		computeWidths();
		
		this.delay = newDelay;
		
		BookCanvas.started = false;
	}
	
	
	public final void start() {
		
		// Cancelling first keeps at most one timer pending for this instance.
		stop();
		
		if (delay > 0) {
			timer = new Timer();
			refreshTask = new RepaintTimerTask(this);
			timer.schedule(refreshTask, delay);
		}
	}
	
	
	public final void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			refreshTask= null;
			BookCanvas.started = true;
		}
	}
	
	
	private void computeWidths() {
		
		primaryWidth = 0;
		secondaryWidth = 0;
		
		for (int i = 0; i < primaryText.length; ++i) primaryWidth += BitmapFont.altWidth(primaryText[i]);
		if (secondaryText != null) for (int i = 0; i < secondaryText.length; ++i) secondaryWidth += BitmapFont.altWidth(secondaryText[i]);
	}
	
	
	// draws right to left, starting at x
	private static int drawText(Graphics g, short[] text, int x, int y) {
		
		int px = x;
		
		for (int i = 0; i < text.length; ++i) {
			MBook.fonts.drawAlt(g, px, y, text[i]);
			px -= BitmapFont.altWidth(text[i]);
		}
		
		return x - px;
	}
	
	
	public final boolean isRunning() {
		return running;
	}


	public final void setRunning(boolean newRunning) {
		this.running = newRunning;
	}


	static boolean clearRunning(DelayedAction d, boolean b) {
		// Assigns and returns the new value, so the call can sit inside an expression.
		return d.running = b;
	}


	static BookCanvas getCanvas(DelayedAction d) {
		return d.canvas;
	}


	static Timer getTimer(DelayedAction d) {
		return d.timer;
	}


	static Timer clearTimer(DelayedAction d, Timer t) {
		return d.timer = t;
	}


	static RepaintTimerTask clearTimerTask(DelayedAction d, RepaintTimerTask t) {
		return d.refreshTask = t;
	}
}

/*
 * Keeps a position, a visibility flag, an active flag and a blink timer; paint draws the
 * /gfx/55.png image, or its quarter-turned copy while paused, and the static accessors let other
 * package code read the canvas and read or set visibility.
 */
package dalleto.com;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A marker image drawn at a position on a BookCanvas. A timer task can
 * blink it, and it is drawn rotated while BookCanvas.paused is set.
 */
public final class BlinkIndicator {

	private BookCanvas canvas;
	private Image image;
	private Image flippedImage;
	private int posX, posY;
	private boolean visible;
	private boolean active;
	private Timer blinkTimer;
	private BlinkTask blinkTask;

	public BlinkIndicator(BookCanvas canvas, int width, int height) {
		this.canvas = canvas;
		this.posX = 0;
		this.posY = 0;
		try {
			this.image = Image.createImage("/gfx/55.png");
			// Transform 5 rotates a quarter turn; a load failure is ignored and leaves both images
			// null.
			this.flippedImage = Image.createImage(this.image, 0, 0,
					this.image.getWidth(), this.image.getHeight(),
					5);
		} catch (Exception ex) {
		}
		this.visible = true;
		this.active = false;
	}

	public final void paint(Graphics g) {
		if (visible) {
			if (BookCanvas.paused) {
				// The rotated copy is anchored by its right edge and vertical centre, the upright
				// one by horizontal centre and top.
				g.drawImage(flippedImage, posX, posY, Graphics.VCENTER
						| Graphics.RIGHT);
			} else {
				g.drawImage(this.image, posX, posY, Graphics.HCENTER
						| Graphics.TOP);
			}
		}
	}

	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	public final void start() {
		// Stopping first keeps at most one timer per indicator; the new task runs at once, then
		// every 500 ms.
		stop();
		this.blinkTimer = new Timer();
		this.blinkTask = new BlinkTask(this);
		this.blinkTimer.schedule(blinkTask, 0, 500);
	}

	public final void stop() {
		if (blinkTimer != null) {
			blinkTask.cancel();
			blinkTimer.cancel();
			blinkTask = null;
			blinkTimer = null;
		}
	}

	public final boolean isActive() {
		return active;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	static boolean isVisible(BlinkIndicator indicator) {
		return indicator.visible;
	}

	/**
	 * Returns the value it just stored.
	 */
	static boolean assignVisible(BlinkIndicator indicator, boolean visible) {
		indicator.visible = visible;
		return visible;
	}

	static BookCanvas getCanvas(BlinkIndicator indicator) {
		return indicator.canvas;
	}
}

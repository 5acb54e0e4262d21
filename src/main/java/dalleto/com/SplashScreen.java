package dalleto.com;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the splash logo with a short countdown.
 */
public final class SplashScreen {
	
	private BookCanvas canvas;
	private Image logo;

	private boolean active;
	
	private int countdown;
	private RepaintThread timer;
	private boolean started;

	/**
	 * Hides the other screens, loads the logo and prepares the repaint timer.
	 */
	public SplashScreen(BookCanvas c) {
		this.canvas = c;
		
		this.canvas.hideAllScreens();
		this.canvas.gameBoard.setInverted(false);
		if(BookCanvas.touchEnabled)
			this.canvas.virtualKeypad.setEnabled(false);
		BookCanvas.screenMode = 27;
		
		this.active = true;
		try {
			logo = Image.createImage("/gfx/s3.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Five paints show the logo, counting 5 down to 1. The sixth paint closes the splash.
		countdown = 5;
		timer = new RepaintThread(this);
		started = true;
	}

	// Internal methods.

	/**
	 * Paints the logo and the countdown; closes the splash when it ends.
	 */
	public final void paint(Graphics g) {
		if(countdown > 0) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
	    	g.drawImage(logo, BookCanvas.screenWidth/2, BookCanvas.screenHeight/2, Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(0);
	    	g.drawString(""+countdown, 5, 5, Graphics.TOP |Graphics.LEFT);
	    	countdown--;
		}
		else {
	        // The repaint timer is stopped before the canvas shuts down the splash.
	        timer.running = false;
			timer = null;
			
			this.canvas.splashScreen = null;
			this.canvas.shutdown();
	    }
		// The timer starts on the first paint only, after the first frame is drawn.
		if (started) {
            timer.start();
            started = false;
        }
	}

	/**
	 * Closes the splash when action 1 is given.
	 */
	public final void handleAction(int keyCode) {
			// Only action 1 closes the splash, and all other codes are ignored.
			switch (keyCode) {
			case 1:
		        timer.running = false;
				timer = null;
				
				this.canvas.splashScreen = null;
				this.canvas.shutdown();
				break;
			}
			return;
	}

    /**
     * This clears the timer, so it must run at most once, while the timer is still set.
     */
    public final void dismiss() {
        timer.running = false;
		timer = null;
		
		this.canvas.splashScreen = null;
		this.canvas.shutdown();
    }

    public final boolean isActive() {
		return active;
	}
    public final void setActive(boolean active) {
		this.active = active;
	}

    static BookCanvas getCanvas(SplashScreen s) {
		return s.canvas;
	}
}

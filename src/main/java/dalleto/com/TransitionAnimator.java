/*
 * Animates a 300 ms screen transition on its own thread, which the constructor starts. Each frame
 * turns elapsed time into a whole-number percentage, writes panel or slide offsets onto the
 * canvas, repaints, then waits about 50 ms; mode picks which offsets move and from which side.
 * BookCanvas.started stays false for the whole animation. When the animation ends, and only if the
 * midlet has started, the copied flags drive follow-ups for the keypad and footer, and pending
 * banners are shown.
 */
package dalleto.com;

public final class TransitionAnimator extends Thread {
	private boolean running;
	private long startTime;
	private long elapsed;
	private long duration;
	private int mode;
	private int stepX;
	private int stepY;
	private BookCanvas canvas;
	private boolean[] flags;

	public TransitionAnimator(BookCanvas canvas, int mode, boolean[] flagValues) {
		this.canvas = canvas;
		this.mode = mode;
		flags = new boolean[flagValues.length];
		// The flags are copied, so later changes to the caller's array do not affect the
		// follow-up.
		System.arraycopy(flagValues, 0, flags, 0, flagValues.length);
		// Timing starts at construction, just before the thread is started.
		startTime = System.currentTimeMillis();
		running = true;
		duration = 300L;
		start();
	}

	public final void run() {
		BookCanvas.started = false;

		while (running) {
			elapsed = System.currentTimeMillis() - startTime;
			// Clamping makes the last frame use exactly 100 percent. At 320 ms, elapsed is set to
			// 300, so every mode reaches its end offsets before the loop exits.
			if (elapsed > duration) {
				running = false;
				elapsed = duration;
			}

			switch (mode) {
				case 0:
					// The panel is rebuilt from the screen centre on each frame. On a 240-wide
					// screen at 150 ms, stepX is 50 percent, which is 60 px, giving panelX 60 and
					// panelW 120.
					canvas.panelX = BookCanvas.screenWidth / 2;
					canvas.panelY = BookCanvas.screenHeight / 2;
					canvas.panelW = 0;
					canvas.panelH = 0;
					stepX = (int) (100L * elapsed / duration);
					stepX = BookCanvas.screenWidth / 2 * stepX / 100;
					stepY = (int) (100L * elapsed / duration);
					stepY = BookCanvas.screenHeight / 2 * stepY / 100;
					canvas.panelX -= stepX;
					canvas.panelY -= stepY;
					canvas.panelW += stepX << 1;
					canvas.panelH += stepY << 1;
					canvas.repaint();
					// At 100 percent, panelX is screenWidth/2 minus itself, which is 0. The panel
					// then snaps to the full screen, which also restores the odd pixel lost to
					// halving on odd widths.
					if (canvas.panelX <= 0) {
						running = false;
						canvas.panelX = 0;
						canvas.panelY = 0;
						canvas.panelW = BookCanvas.screenWidth;
						canvas.panelH = BookCanvas.screenHeight;
						break;
					}
					waitFrame(50L);
					break;

				case 1:
					// slideOffset falls from screenWidth to 0 while slideH rises from
					// -screenHeight to 0, so the frame arrives diagonally. At 150 ms on a 240x320
					// screen, both are at 50 percent, giving 120 and -160.
					stepX = (int) (100L * (duration - elapsed) / duration);
					stepY = (int) (100L * elapsed / duration);
					canvas.slideOffset = BookCanvas.screenWidth * stepX / 100;
					canvas.slideH = BookCanvas.screenHeight * stepY / 100 - BookCanvas.screenHeight;
					canvas.repaint();
					if (canvas.slideOffset <= 0) {
						running = false;
						canvas.slideOffset = 0;
						canvas.slideH = 0;
						break;
					}
					waitFrame(50L);
					break;

				case 2:
					// Horizontal only: slideOffset falls from screenWidth to 0, and slideH keeps
					// its current value until the end.
					stepX = (int) (100L * (duration - elapsed) / duration);
					canvas.slideOffset = BookCanvas.screenWidth * stepX / 100;
					canvas.repaint();
					if (canvas.slideOffset <= 0) {
						running = false;
						canvas.slideOffset = 0;
						canvas.slideH = 0;
						break;
					}
					waitFrame(50L);
					break;

				case 3:
					// Both offsets fall together from the full screen size to 0.
					stepX = (int) (100L * (duration - elapsed) / duration);
					stepY = stepX;
					canvas.slideOffset = BookCanvas.screenWidth * stepX / 100;
					canvas.slideH = BookCanvas.screenHeight * stepY / 100;
					canvas.repaint();
					if (canvas.slideOffset <= 0) {
						running = false;
						canvas.slideOffset = 0;
						canvas.slideH = 0;
						break;
					}
					waitFrame(50L);
					break;

				case 4:
					// Vertical only: slideH falls from screenHeight to 0.
					stepY = (int) (100L * (duration - elapsed) / duration);
					canvas.slideH = BookCanvas.screenHeight * stepY / 100;
					canvas.repaint();
					if (canvas.slideH <= 0) {
						running = false;
						canvas.slideOffset = 0;
						canvas.slideH = 0;
						break;
					}
					waitFrame(50L);
					break;

				case 5:
					// slideOffset rises from -screenWidth to 0 while slideH falls from
					// screenHeight to 0; the end test uses slideH.
					stepX = (int) (100L * elapsed / duration);
					stepY = (int) (100L * (duration - elapsed) / duration);
					canvas.slideOffset = BookCanvas.screenWidth * stepX / 100 - BookCanvas.screenWidth;
					canvas.slideH = BookCanvas.screenHeight * stepY / 100;
					canvas.repaint();
					if (canvas.slideH <= 0) {
						running = false;
						canvas.slideOffset = 0;
						canvas.slideH = 0;
						break;
					}
					waitFrame(50L);
					break;

				case 6:
					stepX = (int) (100L * elapsed / duration);
					canvas.slideOffset = BookCanvas.screenWidth * stepX / 100 - BookCanvas.screenWidth;
					canvas.repaint();
					// Slides in from the left: slideOffset starts at -screenWidth and ends at 0.
					if (canvas.slideOffset >= 0) {
						running = false;
						canvas.slideOffset = 0;
						canvas.slideH = 0;
						break;
					}
					waitFrame(50L);
					break;

				case 7:
					// Both offsets rise together from minus the screen size to 0.
					stepX = (int) (100L * elapsed / duration);
					stepY = (int) (100L * elapsed / duration);
					canvas.slideOffset = BookCanvas.screenWidth * stepX / 100 - BookCanvas.screenWidth;
					canvas.slideH = BookCanvas.screenHeight * stepY / 100 - BookCanvas.screenHeight;
					canvas.repaint();
					if (canvas.slideOffset >= 0) {
						running = false;
						canvas.slideOffset = 0;
						canvas.slideH = 0;
						break;
					}
					waitFrame(50L);
					break;

				case 8:
					// Vertical only: slideH rises from -screenHeight to 0.
					stepY = (int) (100L * elapsed / duration);
					canvas.slideH = BookCanvas.screenHeight * stepY / 100 - BookCanvas.screenHeight;
					canvas.repaint();
					if (canvas.slideH >= 0) {
						running = false;
						canvas.slideOffset = 0;
						canvas.slideH = 0;
						break;
					}
					waitFrame(50L);
			}
		}

		// Restored on every exit from the loop, before the start check below.
		BookCanvas.started = true;
		// Follow-up actions run only after the midlet has started. flags[0] re-enables the touch
		// keypad or arms the soft-key footer, and flags[1] stops the title strip's scroll timer.
		if (canvas.midlet.start) {
			if (flags[0]) {
				if (BookCanvas.touchEnabled)
					canvas.virtualKeypad.setEnabled(true);
				else
					canvas.gameBoard.setInverted(true);
			}

			if (flags[1]) canvas.gameBoard.stopTimer();

			// With no overlay pending, an armed soft-key footer slides in.
			if (canvas.gameBoard.isInverted() && canvas.pendingOverlay == null) {
				canvas.gameBoard.markFinished(true);
				canvas.gameBoard.startAnimation();
			}

			canvas.repaint();

			if (canvas.topBanner != null) {
				canvas.topBanner.setRunning(true);
				// While busyCount is above zero, the top banner keeps running; otherwise
				// messageText is shown for 1000 ms instead.
				if (canvas.busyCount > 0)
					canvas.topBanner.start();
				else {
					if (canvas.banner == null) {
						canvas.banner = new DelayedAction(canvas, canvas.messageText, null, 1000L);
						canvas.banner.start();
					} else {
						canvas.banner.update(canvas.messageText, null, 1000L);
						canvas.banner.start();
					}
					canvas.repaint();
				}
			}

			// The second and third banners are checked separately, so each one whose remaining
			// count has run out shows messageText again.
			if (canvas.secondBanner != null && canvas.secondBanner.remaining <= 0) {
				if (canvas.banner == null) {
					canvas.banner = new DelayedAction(canvas, canvas.messageText, null, 1000L);
					canvas.banner.start();
				} else {
					canvas.banner.update(canvas.messageText, null, 1000L);
					canvas.banner.start();
				}
				canvas.repaint();
			}

			if (canvas.thirdBanner != null && canvas.thirdBanner.remaining <= 0) {
				if (canvas.banner == null) {
					canvas.banner = new DelayedAction(canvas, canvas.messageText, null, 1000L);
					canvas.banner.start();
				} else {
					canvas.banner.update(canvas.messageText, null, 1000L);
					canvas.banner.start();
				}
				canvas.repaint();
			}
		}
	}

	/**
	 * Busy-waits by yielding until 50 ms have passed, keeping frames at about 20 per second.
	 */
	private void waitFrame(long interval) {
		long stop = System.currentTimeMillis() + 50L;
		while (System.currentTimeMillis() < stop)
			try {
				Thread.yield();
			} catch (Exception e) {
			}
	}
}

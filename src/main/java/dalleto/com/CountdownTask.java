package dalleto.com;

import java.util.TimerTask;

/**
 * Steps the splash stage once a second until start-up is over, then sets stage -1 (which turns
 * pointer input on) and cancels its timer.
 */
final class CountdownTask extends TimerTask {

	private final BookCanvas canvas;
	private boolean shown;

	CountdownTask(BookCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		if (canvas.midlet.start) {
			canvas.stage = -1;
			BookCanvas.getRefreshTimer(canvas).cancel();
			BookCanvas.clearRefreshTimer(canvas, null);
		} else if (shown) {
			canvas.stage++;
		}
		// The first run comes at once (delay 0) and only paints stage 0, the paint that decides
		// largeScreen; the stages advance from the second run on.
		shown = true;
		canvas.repaint();
	}
}

/*
 * Animates one auto-scroll step on its own thread, started by the constructor. Over 1000 ms
 * owner.scrollOffset rises from 0 to mainHeight times the auto step; then the page index advances,
 * a bar moves and auto scrolling restarts. BookCanvas.started stays false until then.
 */
package dalleto.com;

final class ProgressAnimator extends Thread {

	private final BookReader owner;

	public boolean running;
	private long startTime;
	private long duration, elapsed;
	private int percent;

	public ProgressAnimator(BookReader mainContainer) {
		owner = mainContainer;
		BookCanvas.started = false;
		startTime = System.currentTimeMillis();
		running = true;
		duration = 1000L;
		owner.scrollOffset = 0;
		
		start();
	}

	public final void run() {
		while (running) {
			elapsed = System.currentTimeMillis() - startTime;

			if (elapsed > duration) {
				running = false;
				elapsed = duration;
			}

			// Example: 500 ms elapsed, mainHeight 20 and step 2 give percent 50 and an offset of
			// 20 of 40.
			percent = (int)((100 * elapsed) / duration);

			owner.scrollOffset = ((percent * (BitmapFont.mainHeight *
					BookReader.getAutoStep(owner))) / 100);

			if (owner.scrollOffset >=
					((BitmapFont.mainHeight *
							BookReader.getAutoStep(owner)))) {
				running = false;
				owner.scrollOffset = 0;
				owner.pageIndex += BookReader.getAutoStep(owner);
				
				// A paused canvas moves the progress bar, otherwise the scroll bar.
				if (BookCanvas.paused) {
					BookReader.getCanvas(owner).progressBar.advance(BookReader.getAutoStep(owner));
				} else {
					BookReader.getCanvas(owner).scrollBar.scrollBy(BookReader.getAutoStep(owner));
				}
			}
			
			BookReader.getCanvas(owner).repaint();

			if (!running) {
				BookCanvas.started = true;
				owner.startAutoScroll();
				BookReader.clearPendingTask(owner);
			} else {
				// busy-wait about 30 ms between frames
				long timePoint = System.currentTimeMillis() + 30;

				while (System.currentTimeMillis() < timePoint) {
					try {
						yield();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}
}

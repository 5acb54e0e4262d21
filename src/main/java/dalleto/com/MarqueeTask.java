/*
 * Slides MarqueeText's text up to 10 pixels per run in two phases chosen by its redrawPending
 * flag: while clear, textX grows until getOffsetX reaches 0; while set, textX shrinks back to the
 * right edge minus the pointer image width. Each phase ends with a one-second sleep on the timer
 * thread, delaying later runs.
 */
package dalleto.com;

import java.util.TimerTask;

final class MarqueeTask extends TimerTask {

	private final MarqueeText owner;
	private int offset;

	public MarqueeTask(MarqueeText owner) {
		this.owner = owner;
		// Clearing the flag starts the task in the growing phase.
		MarqueeText.setRedrawPending(owner, false);
	}

	@Override
	public final void run() {
		if (MarqueeText.getRedrawPending(owner)) {
			offset = MarqueeText.getTextX(owner) - MarqueeText.getRightEdge(owner)
					+ MarqueeText.getPointerImage(owner).getWidth();

			if (offset <= 0) {
				MarqueeText.setTextX(owner, (short) (MarqueeText.getRightEdge(owner)
						- MarqueeText.getPointerImage(owner).getWidth() ));
				MarqueeText.setRedrawPending(owner, false);
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				// An offset of 23 moves 10, 10, then 3.
				if (offset < 10) {
					MarqueeText.decrementTextX(owner, offset);
				} else {
					MarqueeText.decrementTextX(owner, 10);
				}

				// After each step the row y is reset to the top.
				MarqueeText.setLineY(owner, MarqueeText.getTop(owner));
				MarqueeText.getCanvas(owner).repaint();
			}

			return;
		}

		if (MarqueeText.getOffsetX(owner) <= 0) {
			MarqueeText.setRedrawPending(owner, true);
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {

			if (MarqueeText.getOffsetX(owner) < 10) {
				MarqueeText.incrementTextX(owner, (int)MarqueeText.getOffsetX(owner));
			} else {
				MarqueeText.incrementTextX(owner, 10);
			}

			MarqueeText.setLineY(owner, MarqueeText.getTop(owner));
			MarqueeText.getCanvas(owner).repaint();
		}

		return;
	}
}

package dalleto.com;

import java.util.TimerTask;

final class MarqueeTask extends TimerTask {

	private final PageReader owner;
	private int offset;

	public MarqueeTask(PageReader owner) {
		this.owner = owner;
		// Every new task begins in the forward phase.
		PageReader.setRedrawPending(owner, false);
	}

	@Override
	public final void run() {
		if (PageReader.getRedrawPending(owner)) {
			// This is how far the text lies past its start, which is the right edge minus the
			// pointer width.
			offset = PageReader.getTextX(owner) - PageReader.getRightEdge(owner)
					+ PageReader.getPointerImage(owner).getWidth();

			if (offset <= 0) {
				PageReader.setTextX(owner, (short) (PageReader.getRightEdge(owner)
						- PageReader.getPointerImage(owner).getWidth() ));
				PageReader.setRedrawPending(owner, false);
				try {
					// The sleep holds this timer's thread for one second before the next tick.
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				if (offset < 10) {
					PageReader.decrementTextX(owner, offset);
				} else {
					PageReader.decrementTextX(owner, 10);
				}

				// After each step, getTop(owner) is also added to the text X.
				PageReader.incrementTextX(owner, PageReader.getTop(owner));
				PageReader.getCanvas(owner).repaint();
			}

			return;
		}

		if (PageReader.getOffsetX(owner) <= 0) {
			// The forward pass has ended, so the task switches to the return phase after a
			// one-second pause.
			PageReader.setRedrawPending(owner, true);
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {

			if (PageReader.getOffsetX(owner) < 10) {
				PageReader.incrementTextX(owner, (int)PageReader.getOffsetX(owner));
			} else {
				PageReader.incrementTextX(owner, 10);
			}

			PageReader.incrementTextX(owner, PageReader.getTop(owner));
			PageReader.getCanvas(owner).repaint();
		}

		return;
	}
}

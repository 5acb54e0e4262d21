/*
 * Swaps the reader's pending task for a new ProgressAnimator, then stops the scroll timer.
 */
package dalleto.com;

import java.util.TimerTask;

final class ResetTask extends TimerTask {

	private final BookReader reader;
	
	
	ResetTask(BookReader br) {
		reader = br;
	}
	
	
	public final void run() {
		BookReader.setPendingTask(reader, null);
		BookReader.setPendingTask(reader, new ProgressAnimator(reader));
		reader.stopScrollTimer();
	}
}

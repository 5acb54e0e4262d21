/*
 * Drives startup one step per timer tick. Steps 4, 8, 12 and 16 load the data file, settings,
 * background data and fonts. Step 60 loads resources once fonts and content exist, and step 80
 * starts reading once owner.start is set. A wait drops step by 10, so the check repeats ten ticks
 * later. After reading starts, the next tick cancels the timer.
 */
package dalleto.com;

import java.util.TimerTask;

public final class StartupTask extends TimerTask {
	private final MBook owner;
	private boolean running;
	private int step;

	public StartupTask(MBook midlet) {
		owner = midlet;
		running = true;
		step = 1;
	}

	public final void run() {
		if (running) {
			switch (step) {
				case 4:
					owner.mainCanvas.loadDataFile();
					break;
				case 8:
					MBook.loadSettings(owner);
					break;
				case 12:
					MBook.startBackgroundLoad(owner);
					break;
				case 16:
					new Thread(new FontLoader(this)).start();
					break;
				case 60:
					if (MBook.fonts == null || owner.mainCanvas.contentBytes == null) {
						step -= 10;
						break;
					}
					owner.mainCanvas.loadResources();
					break;
				case 80:
					if (!owner.start) {
						step -= 10;
					} else {
						owner.mainCanvas.startReading();
						running = false;
					}
			}
			step++;
			if (!owner.start) owner.mainCanvas.repaint();
		} else {
			owner.loadTimer.cancel();
			owner.loadTask = null;
			owner.loadTimer = null;
		}
	}
}

package dalleto.com;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A TimerTask that repeatedly forwards a key code to a screen, firing less
 * often as time goes on, and cancels its timer when done.
 * 
 */
public final class AnimationTask extends TimerTask {

	/**
	 * The Timer that runs this task; cancelled when the task is done.
	 */
	private Timer timer;

	/**
	 * Ticks since the last time the key code was fired.
	 */
	private int frameCount;
	/**
	 * Counts only ticks that did not fire. It selects the firing gap and ends the task after 60.
	 */
	private int totalFrames;
	private int kind;

	/**
	 * The screen that receives the key code.
	 */
	private Object listener;

	/**
	 * Constructs an AnimationTask for the given screen.
	 * 
	 * @param timer
	 *            The Timer that manages this AnimationTask.
	 * @param target
	 *            The screen that receives the key code.
	 * @param r
	 *            The kind of key to send.
	 */
	public AnimationTask(Timer timer, Object target, int r) {
		this.kind = r;
		this.timer = timer;
		this.listener = target;
		this.frameCount = 0;
		this.totalFrames = 0;

	}

	/**
	 * Only the first matching type receives the code. Any other listener type gets nothing.
	 */
	public final void fire() {
		if (listener instanceof MarqueeText) {
			((MarqueeText) listener).handleCommand(mapCode(kind));
		} else if (listener instanceof DrawerPanel) {
			((DrawerPanel) listener).handleKey(mapCode(kind));
		} else if (listener instanceof BookPageView) {
			((BookPageView) listener).handleSoftKey(mapCode(kind));
		} else if (listener instanceof BookPage) {
			((BookPage) listener).handleKey(mapCode(kind));
		} else if (listener instanceof ReadingScreen) {
			((ReadingScreen) listener).onKeyPressed(mapCode(kind));
		} else if (listener instanceof EventListener) {
			((EventListener) listener).onKeyPressed(mapCode(kind));
		}
	}

	/**
	 * Kinds 3, 4, 5 and 6 map to -2, -1, -3 and -4. Any other kind yields 0.
	 */
	private static int mapCode(int r) {
		int code = 0;
		switch (r) {
			case 3:
				code = -2;
				break;
			case 4:
				code = -1;
				break;
			case 5:
				code = -3;
				break;
			case 6:
				code = -4;
				break;
		}
		return code;
	}

	@Override
	public final void run() {
		// Fire every few ticks, with longer gaps as more ticks pass
		if (totalFrames <= 25) {
			if (frameCount == 2) {
				frameCount = 0;
				fire();
			} else {
				totalFrames++;
				frameCount++;
			}
		} else if (totalFrames <= 40) {
			if (frameCount == 6) {
				frameCount = 0;
				fire();
			} else {
				totalFrames++;
				frameCount++;
			}
		} else if (totalFrames <= 60) {
			if (frameCount == 8) {
				frameCount = 0;
				fire();
			} else {
				totalFrames++;
				frameCount++;
			}
		} else if (timer != null) {
			// Once timer is null, later calls do nothing.
			timer.cancel();
			timer = null;
			frameCount = 0;
			totalFrames = 0;
		}
	}

}

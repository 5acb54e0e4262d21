/*
 * Until running is cleared, waits about one second by yielding and then repaints the splash
 * screen's canvas.
 */
package dalleto.com;

public final class RepaintThread extends Thread {

	private final SplashScreen demo;
	public boolean running;
	
	
	public RepaintThread(SplashScreen d) {
		this.demo = d;
		this.running = true;
	}
	
	
	public final void run() {
		while (this.running) {
			
			// wait 1000 ms
			final long delay = 1000;
			final long stopTime = System.currentTimeMillis() + delay;
			// Spins on yield rather than sleeping, so a stop takes effect only after the current
			// second.
			while (System.currentTimeMillis() < stopTime) {
				try {
					Thread.yield();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			// repaint
			SplashScreen.getCanvas(demo).repaint();
		}
	}
}

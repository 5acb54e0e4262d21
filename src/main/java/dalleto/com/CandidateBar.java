package dalleto.com;

import javax.microedition.lcdui.Graphics;

/**
 * The SECURITY 2 screen (screenMode 20), opened from the main menu. It stays until it is left;
 * it holds no code and changes no SECURITY level. Also holds the gradient fill other screens use.
 */
final class CandidateBar {

	private final BookCanvas canvas;

	private final int x;

	private final int y;

	private final int width;

	private final int height;

	private boolean ready;

	CandidateBar(BookCanvas canvas, int x, int y, int width, int height) {
		this.canvas = canvas;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		canvas.hideAllScreens();
		ready = true;
		BookCanvas.screenMode = 20;
	}

	public final void paint(Graphics g) {
		drawGradient(g, 13232120, 4038613, x, y, width, height, 0);
	}

	public final void keyPressed(int keyCode) {
		if (keyCode == -6 || keyCode == -7) {
			handleAction(keyCode == -6 ? 5 : 6);
		}
	}

	/** Actions 5 and 6 (the soft keys or a sideways drag) leave for the main menu. */
	public final void handleAction(int action) {
		if (action == 5 || action == 6) {
			canvas.hideAllScreens();
			canvas.drawerPanel.setActive(true);
			BookCanvas.screenMode = 1;
			canvas.repaint();
		}
	}

	public final boolean getReady() {
		return ready;
	}

	public final void setReady(boolean value) {
		ready = value;
	}

	/**
	 * Fills the rectangle with a gradient from rgbFrom at the top to rgbTo at the bottom (mode 0),
	 * or from left to right for any other mode.
	 */
	static void drawGradient(Graphics g, int rgbFrom, int rgbTo, int x, int y, int w, int h, int mode) {
		int steps = mode == 0 ? h : w;
		for (int i = 0; i < steps; i++) {
			int r = ((rgbFrom >> 16) & 0xff) + (((rgbTo >> 16) & 0xff) - ((rgbFrom >> 16) & 0xff)) * i / Math.max(1, steps - 1);
			int gr = ((rgbFrom >> 8) & 0xff) + (((rgbTo >> 8) & 0xff) - ((rgbFrom >> 8) & 0xff)) * i / Math.max(1, steps - 1);
			int b = (rgbFrom & 0xff) + ((rgbTo & 0xff) - (rgbFrom & 0xff)) * i / Math.max(1, steps - 1);
			g.setColor(r, gr, b);
			if (mode == 0) {
				g.drawLine(x, y + i, x + w - 1, y + i);
			} else {
				g.drawLine(x + i, y, x + i, y + h - 1);
			}
		}
	}
}

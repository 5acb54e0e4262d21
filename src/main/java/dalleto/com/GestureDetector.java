package dalleto.com;

/**
 * Tracks one pointer gesture from its start point and classifies it: 1 tap, 3 up, 4 down,
 * 5 left, 6 right.
 */
final class GestureDetector {

	/** Movements up to this many pixels on both axes count as a tap, like pointerDragged's dead zone. */
	private static final int TAP_SLOP = 10;

	private int startX;

	private int startY;

	private int lastX;

	private int lastY;

	GestureDetector(int x, int y) {
		startX = lastX = x;
		startY = lastY = y;
	}

	public final void track(int x, int y) {
		lastX = x;
		lastY = y;
	}

	/** Moves the start to the last point. */
	public final void reset() {
		startX = lastX;
		startY = lastY;
	}

	public final void endDrag(int x, int y) {
		track(x, y);
	}

	public final int getDeltaX() {
		return lastX - startX;
	}

	public final int getDeltaY() {
		return lastY - startY;
	}

	public final int getResult() {
		int dx = getDeltaX();
		int dy = getDeltaY();
		if (Math.abs(dx) <= TAP_SLOP && Math.abs(dy) <= TAP_SLOP) {
			return 1;
		}
		if (Math.abs(dy) >= Math.abs(dx)) {
			return dy < 0 ? 3 : 4;
		}
		return dx < 0 ? 5 : 6;
	}
}

/*
 * Thread that slides a DrawerPanel by one font line height, altHeight, in the direction the panel
 * reports, then hands control back. BookCanvas.started stays false while it runs. Each pass turns
 * elapsed time into percent of 500 ms, moves the panel, repaints and busy-waits about 30 ms with
 * yield, until the offset equals the step in either direction.
 */
package dalleto.com;

final class ScrollAnimator extends Thread {
    private final DrawerPanel owner;
    private int                progress;
    private int                speed;
    private boolean            running;

    public ScrollAnimator(DrawerPanel panel) {
        owner = panel;
        BookCanvas.started = false;
        panel.setStartTime(System.currentTimeMillis());
        running = true;
        speed = BitmapFont.altHeight;
    }

    public final void run() {
        while (running) {
            owner.setElapsed(System.currentTimeMillis() - owner.getStartTime());
            progress = (int) ((100L * owner.getElapsed()) / 500L);
            if (owner.getDirection() == 1) {
                owner.moveBy(-((progress * speed) / 100));
                // Once the offset is beyond a full step, moveBy is given exactly one step so the
                // stop test below can match.
                if (-owner.getOffset() > speed) {
                    owner.moveBy(-speed);
                }
            } else if (owner.getDirection() == 2) {
                owner.moveBy((progress * speed) / 100);
                if (owner.getOffset() > speed) {
                    owner.moveBy(speed);
                }
            }
            owner.getCanvas().repaint();
            if (owner.getOffset() == speed || -owner.getOffset() == speed) {
                running = false;
            } else {
                long deadline = System.currentTimeMillis() + 30L;
                while (System.currentTimeMillis() < deadline) {
                    try {
                        Thread.yield();
                    } catch (Exception exception) {
                    }
                }
            }
        }
        // After the loop, the offset is passed 0, the panel stops animating, input is re-enabled
        // and the panel forgets this thread.
        owner.moveBy(0);
        owner.stopAnimation();
        BookCanvas.started = true;
        owner.setAnimator(null);
    }

    /**
     * Clears running so the loop ends after its current pass; always returns false.
     */
    static boolean setRunning(ScrollAnimator animator, boolean state) {
        animator.running = false;
        return false;
    }
}

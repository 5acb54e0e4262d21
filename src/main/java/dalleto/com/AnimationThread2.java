/*
 * Runs a thread that slides the owner GameBoard's footer bar up to rest at the bottom edge and
 * later back down out of view. It repaints the parent after each step. Each pass turns the time
 * since owner.frameTime into a share of 500 ms and moves footerY by that share of the bar height,
 * sleeping 100 ms between passes. At the resting row a compact board stops; otherwise the bar
 * holds for 5 seconds, then slides down until footerY passes owner.height and stopAnimation is
 * called.
 */
package dalleto.com;

final class AnimationThread2 extends Thread {
    private final GameBoard owner;
    private long delay = 100;
    private boolean running;

    public AnimationThread2(GameBoard owner) {
        this.owner = owner;
        owner.frameTime = System.currentTimeMillis();
        running = true;
    }

    public final void run() {
        while (running) {
            owner.elapsedTime = System.currentTimeMillis() - owner.frameTime;
            // This is the elapsed time as a percentage of 500 ms: 250 ms gives 50, so this pass
            // moves footerY by half the bar height, and steps grow as the elapsed time builds.
            owner.lastValue = (int) ((owner.elapsedTime * 100) / 500);
            if (owner.inverted) {
                owner.footerY -= (owner.lastValue * owner.footerBar.getHeight()) / 100;
                if (owner.footerY <= 0 + owner.height - owner.footerBar.getHeight()) {
                    owner.footerY = 0 + owner.height - owner.footerBar.getHeight();
                    owner.inverted = false;
                    if (owner.compact) {
                        owner.parent.repaint();
                        running = false;
                        break;
                    } else {
                        // hold the bar in place before sliding back
                        delay = 5000;
                    }
                }
                owner.parent.repaint();
                try {
                    synchronized (this) {
                        Thread.sleep(delay);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The clock restarts only after the bar reaches its resting row, so the descent is
                // timed from the end of the hold.
                if (!owner.inverted) {
                    owner.frameTime = System.currentTimeMillis();
                }
            } else {
                delay = 100;
                owner.footerY += (owner.lastValue * owner.footerBar.getHeight()) / 100;
                owner.parent.repaint();
                if (owner.footerY > 0 + owner.height) {
                    owner.stopAnimation();
                    break;
                }
                try {
                    synchronized (this) {
                        Thread.sleep(delay);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    static boolean setRunning(AnimationThread2 thread, boolean running) {
        thread.running = false;
        return false;
    }

}

/*
 * Thread that moves MediaPanel.barY between panel.y and one bar height plus 5 pixels below it:
 * upward when the panel is active, downward otherwise. BookCanvas.started is false from
 * construction until the bar arrives, when the panel's refreshTask is also cleared.
 */
package dalleto.com;

/** Animation thread that slides the panel bar in or out. */
public final class SlideAnimator extends Thread {
    private long           sleepMs;
    private int            progress;
    private long           duration;
    private boolean        running;
    private final MediaPanel panel;
    private long           elapsed;
    private long           startTime;

    public SlideAnimator(MediaPanel panel) {
        this.panel = panel;
        sleepMs = 100L;
        duration = 500L;
        BookCanvas.started = false;
        startTime = System.currentTimeMillis();
        running = true;
        if (panel.active) {
            panel.barY = panel.y + MediaPanel.getBarImage(panel).getHeight() + 5;
        } else {
            panel.barY = panel.y;
        }
    }

    public final void run() {
        while (running) {
            elapsed = System.currentTimeMillis() - startTime;
            // Progress is elapsed time in percent of the 500 ms duration and keeps growing, so
            // each 100 ms tick moves further: with a 20-pixel bar, 200 ms in gives 40 percent and
            // an 8-pixel step.
            progress = (int) ((100L * elapsed) / duration);

            if (panel.active) {
                panel.barY -= (progress * MediaPanel.getBarImage(panel).getHeight()) / 100;
                // Clamped at panel.y so the equality test below ends the upward slide.
                if (panel.barY <= panel.y) {
                    panel.barY = panel.y;
                }
                panel.canvas.repaint();
                if (panel.barY == panel.y) {
                    running = false;
                    BookCanvas.started = true;
                    panel.refreshTask = null;
                    break;
                }
                try {
                    synchronized (this) {
                        Thread.sleep(sleepMs);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                panel.barY += (progress * MediaPanel.getBarImage(panel).getHeight()) / 100;
                panel.canvas.repaint();
                // The downward slide ends once the bar passes the offset the upward slide starts
                // from, with no clamp.
                if (panel.barY > panel.y + MediaPanel.getBarImage(panel).getHeight() + 5) {
                    running = false;
                    BookCanvas.started = true;
                    panel.refreshTask = null;
                    break;
                }
                try {
                    synchronized (this) {
                        Thread.sleep(sleepMs);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}

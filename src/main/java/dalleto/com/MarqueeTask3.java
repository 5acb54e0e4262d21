package dalleto.com;

import java.util.TimerTask;

final class MarqueeTask3 extends TimerTask {
    private final MarqueeText owner;
    private boolean scrolling = false;
    private int offset;

    public MarqueeTask3(MarqueeText owner) {
        this.owner = owner;
    }

    /**
     * Each tick runs one of two phases. In the forward phase, while cursorX is positive, scrolling
     * moves by 10 pixels or by the remainder (7 gives 7). At zero, the phase switches.
     */
    public final void run() {
        if (scrolling) {
            // In the back phase, this is the distance still to go back. While it is positive,
            // scrolling steps back 10 pixels; otherwise it snaps to rightX minus the arrow width
            // and switches phase.
            offset = MarqueeText.getScrollX(owner) - MarqueeText.getRightX(owner)
                    + MarqueeText.getArrowImage(owner).getWidth();
            if (offset > 0) {
                if (offset < 0) {
                    MarqueeText.decScrollX(owner, offset);
                } else {
                    MarqueeText.decScrollX(owner, 10);
                }
                MarqueeText.setScrollY(owner, MarqueeText.getTop(owner));
                MarqueeText.getCanvas(owner).repaint();
            } else {
                MarqueeText.setScrollX(owner, (short) (MarqueeText.getRightX(owner)
                        - MarqueeText.getArrowImage(owner).getWidth()));

                scrolling = false;
                try {
                    // Sleeping holds the timer thread, so the next tick and any other task on the
                    // same Timer wait one second.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (MarqueeText.getCursorX(owner) > 0) {
                if (MarqueeText.getCursorX(owner) < 10) {
                    MarqueeText.advanceScrollX(owner, (int) MarqueeText.getCursorX(owner));
                } else {
                    MarqueeText.advanceScrollX(owner, 10);
                }
                MarqueeText.setScrollY(owner, MarqueeText.getTop(owner));
                MarqueeText.getCanvas(owner).repaint();
            } else {
                scrolling = true;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

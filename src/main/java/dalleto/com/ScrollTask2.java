/*
 * A timer task that pans the owner GameBoard's textX back and forth so long footer text scrolls,
 * repainting after each step. The back phase moves left up to 10 pixels per run toward an end
 * marker, 47 or 188 pixels in from the right edge depending on whether screenWidth is under 360.
 * The forward phase moves the text right. Each phase change snaps to its target and sleeps one
 * second on the timer thread.
 */
package dalleto.com;

import java.util.TimerTask;

final class ScrollTask2 extends TimerTask {
    private final GameBoard owner;
    private boolean scrolling = false;
    private int offset;

    public ScrollTask2(GameBoard owner) {
        this.owner = owner;
    }

    public final void run() {
        if (scrolling) {
            int endMarker;
            if (BookCanvas.screenWidth < 360) {
                endMarker = 0 + owner.width - 47;
            } else {
                endMarker = 0 + owner.width - 188;
            }
            // For example, width 240 on a narrow screen puts the marker at 193; textX 200 gives an
            // offset of 7, so the text moves 7 and the phase switches.
            offset = owner.textX - endMarker;
            if (offset > 10) {
                owner.textX -= 10;
                owner.parent.repaint();
            } else {
                owner.textX -= offset;
                owner.parent.repaint();
                scrolling = false;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            int startMarker = owner.textX - owner.textWidth;
            // The start target is the topLeft image width plus 2. Within 10 pixels the text snaps
            // there and switches phase; otherwise it moves right 10, as with an offset of -25.
            offset = startMarker - (0 + owner.parent.topLeft.getWidth() + 2);
            if (offset > -10) {
                owner.textX -= offset;
                owner.parent.repaint();
                scrolling = true;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                owner.textX += 10;
                owner.parent.repaint();
            }
        }
    }
}

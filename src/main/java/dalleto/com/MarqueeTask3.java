/*
 * A timer task that pans the owner ContactList's horizontal scroll in two alternating phases,
 * stepping at most 10 pixels per run and repainting the list's canvas. The forward phase advances
 * while getCursorX is positive. The back phase returns until scrollX reaches rightX minus the
 * arrow width. Each phase change sleeps one second on the timer thread, which delays the next run,
 * and the scrolling flag is the only state kept between runs.
 */
package dalleto.com;

import java.util.TimerTask;

final class MarqueeTask3 extends TimerTask {
    private final ContactList owner;
    private boolean scrolling = false;
    private int offset;

    public MarqueeTask3(ContactList owner) {
        this.owner = owner;
    }

    public final void run() {
        if (scrolling) {
            // In the back phase, this is the distance still to go back. While it is positive,
            // scrolling steps back 10 pixels or by the remainder; otherwise it snaps to rightX
            // minus the arrow width and switches phase.
            offset = ContactList.getScrollX(owner) - ContactList.getRightX(owner)
                    + ContactList.getArrowImage(owner).getWidth();
            if (offset > 0) {
                if (offset < 10) {
                    ContactList.decScrollX(owner, offset);
                } else {
                    ContactList.decScrollX(owner, 10);
                }
                // The vertical scroll stays pinned to the list's top on every step.
                ContactList.setScrollY(owner, ContactList.getTop(owner));
                ContactList.getCanvas(owner).repaint();
            } else {
                ContactList.setScrollX(owner, (short) (ContactList.getRightX(owner)
                        - ContactList.getArrowImage(owner).getWidth()));

                scrolling = false;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (ContactList.getCursorX(owner) > 0) {
                // Near the end the step is the remaining cursorX, for example 7 instead of 10.
                if (ContactList.getCursorX(owner) < 10) {
                    ContactList.advanceScrollX(owner, (int) ContactList.getCursorX(owner));
                } else {
                    ContactList.advanceScrollX(owner, 10);
                }
                ContactList.setScrollY(owner, ContactList.getTop(owner));
                ContactList.getCanvas(owner).repaint();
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

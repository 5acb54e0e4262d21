/*
 * Timer task that marquee-scrolls a ScrollMenu's text back and forth in steps of at most 10 pixels
 * per tick, putting it back at the top line each time. The paused flag marks the return phase:
 * forward steps run until the menu's text offset reaches zero, then the flag flips and the task
 * sleeps 1 s. Return steps use textX minus arrowX plus the arrow width as the distance left, and
 * at zero textX is pinned before flipping back. Sleeping inside run holds up the Timer's other
 * tasks.
 */
package dalleto.com;

import java.util.TimerTask;

final class ScrollTask extends TimerTask {
  private boolean paused;
  private int offset;
  private final ScrollMenu owner;

  public ScrollTask(ScrollMenu menu) {
    this.owner = menu;
    paused = false;
  }

  @Override
  public final void run() {
    if (paused) {
      offset = ScrollMenu.getTextX(owner) - ScrollMenu.getArrowX(owner)
          + ScrollMenu.getArrowImage(owner).getWidth();
      if (offset <= 0) {
        ScrollMenu.setTextX(
            owner,
            (short) (ScrollMenu.getArrowX(owner)
                - ScrollMenu.getArrowImage(owner).getWidth()));
        paused = false;
        try {
          Thread.sleep(1000L);
        } catch (InterruptedException ignored) {
        }
        return;
      }
      if (offset < 10) {
        ScrollMenu.shiftTextX(owner, offset);
      } else {
        ScrollMenu.shiftTextX(owner, 10);
      }
      ScrollMenu.setCurrentY(owner, ScrollMenu.getTop(owner));
      ScrollMenu.getCanvas(owner).repaint();
      return;
    }
    if (ScrollMenu.getTextOffset(owner) <= 0) {
      paused = true;
      try {
        Thread.sleep(1000L);
      } catch (InterruptedException ignored) {
      }
      return;
    }
    if (ScrollMenu.getTextOffset(owner) < 10) {
      ScrollMenu.advanceTextX(owner, ScrollMenu.getTextOffset(owner));
    } else {
      ScrollMenu.advanceTextX(owner, 10);
    }
    ScrollMenu.setCurrentY(owner, ScrollMenu.getTop(owner));
    ScrollMenu.getCanvas(owner).repaint();
  }
}

/*
 * Timer task that scrolls a DrawerPanel's strip back and forth in steps of at most 10, with a 1 s
 * sleep on the timer thread at each end. The forward phase steps by the panel's remaining distance
 * until that reaches zero, then paused is set; the return phase runs until the target below is
 * reached.
 */
package dalleto.com;

import java.util.TimerTask;

final class ScrollTaskAlt extends TimerTask {
  private boolean paused;
  private int offset;
  private final DrawerPanel owner;

  public ScrollTaskAlt(DrawerPanel panel) {
    this.owner = panel;
    paused = false;
  }

  public final void run() {
    if (paused) {
      // The return target is startX plus totalWidth, less the second arrow image's width, the
      // canvas's right cap width and 2; offset is how far maxScroll lies past it, and at zero or
      // below scrollX is pinned to the target. A distance of 23 is covered as 10, 10, then 3.
      offset = DrawerPanel.getMaxScroll(owner)
          - (DrawerPanel.getStartX(owner)
              + DrawerPanel.getTotalWidth(owner)
              - DrawerPanel.getArrowImages(owner)[1].getWidth()
              - DrawerPanel.getCanvas(owner).rightCapImage.getWidth() - 2);
      if (offset <= 0) {
        DrawerPanel.setScrollX(
            owner,
            (short) (DrawerPanel.getStartX(owner)
                + DrawerPanel.getTotalWidth(owner)
                - DrawerPanel.getArrowImages(owner)[1].getWidth()
                - DrawerPanel.getCanvas(owner).rightCapImage.getWidth() - 2));
        paused = false;
        try {
          Thread.sleep(1000L);
        } catch (InterruptedException ignored) {
        }
        return;
      }
      if (offset < 10) {
        DrawerPanel.moveBy(owner, offset);
      } else {
        DrawerPanel.moveBy(owner, 10);
      }
      DrawerPanel.setOffset(owner, DrawerPanel.getTop(owner));
      DrawerPanel.getCanvas(owner).repaint();
      return;
    }
    if (DrawerPanel.getRemaining(owner) <= 0) {
      paused = true;
      try {
        Thread.sleep(1000L);
      } catch (InterruptedException ignored) {
      }
      return;
    }
    if (DrawerPanel.getRemaining(owner) < 10) {
      DrawerPanel.setStep(owner, DrawerPanel.getRemaining(owner));
    } else {
      DrawerPanel.setStep(owner, 10);
    }
    DrawerPanel.setOffset(owner, DrawerPanel.getTop(owner));
    DrawerPanel.getCanvas(owner).repaint();
  }
}

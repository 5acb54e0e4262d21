/*
 * Animates one step of a DrawerPanel over about 500 ms on its own thread, either by shifting the
 * strip's startX or by changing its slide offset. Each pass turns elapsed time into a percentage
 * and then into a distance up to maxStep, repaints and busy-waits 30 ms. The loop ends only once
 * the panel's delta or position reaches plus or minus maxStep. started is cleared for the whole
 * run and set again at the end, where the panel's animator is also cleared.
 */
package dalleto.com;

final class SlideWorker extends Thread {
  private boolean running;
  private int progress;
  private int maxStep;
  private final DrawerPanel owner;

  public SlideWorker(DrawerPanel panel) {
    this.owner = panel;
    BookCanvas.started = false;
    DrawerPanel.setStartTime(panel, System.currentTimeMillis());
    running = true;
    // maxStep is the first cursor image's width plus 5, e.g. 25 for a 20-pixel cursor.
    maxStep = DrawerPanel.getCursorImages(panel)[0].getWidth() + 5;
  }

  public final void run() {
    while (running) {
      DrawerPanel.setElapsed(owner, System.currentTimeMillis() - DrawerPanel.getStartTime(owner));
      // progress keeps growing past 100: with maxStep 25, 200 ms gives 40 and a distance of 10,
      // while 600 ms gives 120 and 30, which is why each branch clamps to maxStep.
      progress = (int) (100L * DrawerPanel.getElapsed(owner) / 500L);
      boolean horizontal = false;
      // The startX path is taken while position lies strictly between minus and plus width; at
      // exactly minus width only direction 3 takes it, at plus width only direction 4, and every
      // other case moves the slide offset instead.
      if (DrawerPanel.getPosition(owner) > -DrawerPanel.getWidth(owner)
          && DrawerPanel.getPosition(owner) < DrawerPanel.getWidth(owner)) {
        horizontal = true;
      } else if (DrawerPanel.getPosition(owner) == -DrawerPanel.getWidth(owner)) {
        if (DrawerPanel.getDirection(owner) == 3) horizontal = true;
      } else if (DrawerPanel.getPosition(owner) == DrawerPanel.getWidth(owner)) {
        if (DrawerPanel.getDirection(owner) == 4) horizontal = true;
      }
      if (horizontal) {
        // Direction 4 moves startX negative and direction 3 positive; on the slide-offset path
        // below the signs are reversed.
        if (DrawerPanel.getDirection(owner) == 4) {
          DrawerPanel.setStartX(owner, -(progress * maxStep / 100));
          if (-DrawerPanel.getDelta(owner) > maxStep) {
            DrawerPanel.setStartX(owner, -maxStep);
          }
        } else if (DrawerPanel.getDirection(owner) == 3) {
          DrawerPanel.setStartX(owner, progress * maxStep / 100);
          if (DrawerPanel.getDelta(owner) > maxStep) {
            DrawerPanel.setStartX(owner, maxStep);
          }
        }
        DrawerPanel.getCanvas(owner).repaint();
        // Only a full step ends the loop. startX is then reset, so the frame is back at the
        // centre, and the panel snaps: the selection moves on and the strip follows it.
        if (DrawerPanel.getDelta(owner) == maxStep
            || -DrawerPanel.getDelta(owner) == maxStep) {
          running = false;
          DrawerPanel.setStartX(owner, 0);
          if (DrawerPanel.getDirection(owner) == 4) {
            DrawerPanel.stepIndex(owner);
          } else if (DrawerPanel.getDirection(owner) == 3) {
            DrawerPanel.stepIndex(owner);
          }
          DrawerPanel.stopMotion(owner);
        } else {
          spinWait();
        }
      } else {
        if (DrawerPanel.getDirection(owner) == 3) {
          DrawerPanel.setSlideOffset(owner, -(progress * maxStep / 100));
          if (-DrawerPanel.getPosition(owner) > maxStep) {
            DrawerPanel.setSlideOffset(owner, -maxStep);
          }
        } else if (DrawerPanel.getDirection(owner) == 4) {
          DrawerPanel.setSlideOffset(owner, progress * maxStep / 100);
          if (DrawerPanel.getPosition(owner) > maxStep) {
            DrawerPanel.setSlideOffset(owner, maxStep);
          }
        }
        DrawerPanel.getCanvas(owner).repaint();
        if (DrawerPanel.getPosition(owner) == maxStep
            || -DrawerPanel.getPosition(owner) == maxStep) {
          running = false;
          DrawerPanel.setSlideOffset(owner, 0);
          DrawerPanel.stopMotion(owner);
        } else {
          spinWait();
        }
      }
    }
    DrawerPanel.getCanvas(owner).repaint();
    BookCanvas.started = true;
    // The null is cast to pick the ScrollAnimator overload of setAnimator.
    DrawerPanel.setAnimator(owner, (ScrollAnimator) null);
  }

  /**
   * Busy-waits about 30 ms, yielding on each pass.
   */
  private static void spinWait() {
    long target = System.currentTimeMillis() + 30L;
    while (System.currentTimeMillis() < target) {
      try {
        Thread.yield();
      } catch (Exception ignored) {
      }
    }
  }
}

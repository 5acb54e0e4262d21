/*
 * Drives one timed animation of a DrawerPanel on its own thread. The constructor clears the
 * panel's moving and settled flags and moves its x and y on by half its width. run then repaints
 * the canvas about every 30 ms until the panel's sprite reports finished. Afterwards it pulls x
 * and y back by 2, marks the panel settled, and re-enables the virtual keypad under touch input or
 * inverts the game board otherwise. Last, it repaints and detaches itself from the panel.
 */
package dalleto.com;

final class AnimationThread extends Thread {
  private boolean running;
  private final DrawerPanel owner;

  public AnimationThread(DrawerPanel panel) {
    this.owner = panel;
    DrawerPanel.setMoving(panel, false);
    DrawerPanel.setSettled(panel, false);
    running = true;
    DrawerPanel.setX(panel, DrawerPanel.getX(panel) + DrawerPanel.getWidth(panel) / 2);
    DrawerPanel.setY(panel, DrawerPanel.getY(panel) + DrawerPanel.getWidth(panel) / 2);
  }

  public final void run() {
    DrawerPanel.setMoving(owner, true);
    Sprite sprite = DrawerPanel.getSprite(owner);
    long duration = 500L;
    // The sprite is primed before the loop: 500 ms goes into startTime and the clock into
    // lastTime, and finished is cleared so the loop cannot exit on a stale flag.
    sprite.startTime = duration;
    sprite.lastTime = System.currentTimeMillis();
    sprite.finished = false;
    sprite.paused = true;
    // The loop ends only on the sprite's finished flag or through clearRunning; repaints are
    // skipped while the panel is being dragged.
    while (running) {
      if (!DrawerPanel.isDragging(owner)) {
        DrawerPanel.getCanvas(owner).repaint();
      }
      if (DrawerPanel.getSprite(owner).finished) {
        running = false;
        break;
      }
      long until = System.currentTimeMillis() + 30L;
      while (System.currentTimeMillis() < until) {
        try {
          Thread.yield();
        } catch (Exception ignored) {
        }
      }
    }
    DrawerPanel.setMoving(owner, false);
    DrawerPanel.setX(owner, DrawerPanel.getX(owner) - 2);
    DrawerPanel.setY(owner, DrawerPanel.getY(owner) - 2);
    DrawerPanel.setSettled(owner, true);
    if (DrawerPanel.isSettled(owner)) {
      DrawerPanel.setDragging(owner, false);
      if (BookCanvas.touchEnabled) {
        DrawerPanel.getCanvas(owner).virtualKeypad.setEnabled(true);
      } else {
        DrawerPanel.getCanvas(owner).gameBoard.setInverted(true);
      }
    }
    DrawerPanel.getCanvas(owner).repaint();
    DrawerPanel.setFinished(owner, true);
    DrawerPanel.setAnimator(owner, (AnimationThread) null);
    BookCanvas.started = true;
  }

  static boolean clearRunning(AnimationThread thread, boolean value) {
    thread.running = false;
    return false;
  }
}

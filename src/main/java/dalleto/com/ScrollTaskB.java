/*
 * Timer task that scrolls a VideoPage's text back and forth in steps of at most 10, sleeping 1 s
 * on the timer thread at each end. The phase flag lives on the page: the constructor clears it,
 * and the forward phase sets it once the scroll offset reaches zero. The return phase clears it
 * again after pinning scrollX to rightX minus the cursor image's width.
 */
package dalleto.com;

import java.util.TimerTask;

final class ScrollTaskB extends TimerTask {
  private int offset;
  private final VideoPage owner;

  public ScrollTaskB(VideoPage page) {
    this.owner = page;
    VideoPage.setFinished(page, false);
  }

  public final void run() {
    if (VideoPage.isFinished(owner)) {
      // Distance left in the return phase; each tick moves by it or 10, whichever is smaller, and
      // resets the text to the top line.
      offset = VideoPage.getScrollX(owner)
          - VideoPage.getRightX(owner) + VideoPage.getCursorImage(owner).getWidth();
      if (offset <= 0) {
        VideoPage.setScrollX(
            owner,
            (short) (VideoPage.getRightX(owner)
                - VideoPage.getCursorImage(owner).getWidth()));
        VideoPage.setFinished(owner, false);
        try {
          Thread.sleep(1000L);
        } catch (InterruptedException ignored) {
        }
        return;
      }
      if (offset < 10) {
        VideoPage.decreaseScrollX(owner, offset);
      } else {
        VideoPage.decreaseScrollX(owner, 10);
      }
      VideoPage.setTextY(owner, VideoPage.getTop(owner));
      VideoPage.getCanvas(owner).repaint();
      return;
    }
    if (VideoPage.getScrollOffset(owner) <= 0) {
      VideoPage.setFinished(owner, true);
      try {
        Thread.sleep(1000L);
      } catch (InterruptedException ignored) {
      }
      return;
    }
    if (VideoPage.getScrollOffset(owner) < 10) {
      VideoPage.increaseScrollX(owner, (int) VideoPage.getScrollOffset(owner));
    } else {
      VideoPage.increaseScrollX(owner, 10);
    }
    VideoPage.setTextY(owner, VideoPage.getTop(owner));
    VideoPage.getCanvas(owner).repaint();
  }
}

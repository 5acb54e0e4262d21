/*
 * Timer task that scrolls a BookPageView's text back and forth in steps of at most 10, with a 1 s
 * sleep on the timer thread at each end. The view's scrollEnabled flag serves as the phase flag:
 * the constructor clears it, and it is set once the view's scroll offset reaches zero.
 */
package dalleto.com;

import java.util.TimerTask;

final class TextScrollTask2 extends TimerTask {
  private int offset;
  private final BookPageView owner;

  public TextScrollTask2(BookPageView view) {
    this.owner = view;
    BookPageView.setScrollEnabled(view, false);
  }

  public final void run() {
    if (BookPageView.isScrollEnabled(owner)) {
      // In the return phase the distance left is scrollX minus the right edge plus the marker
      // image's width. At zero scrollX is pinned to the right edge minus that width and the flag
      // is cleared; otherwise the text moves left by that distance or 10, whichever is smaller.
      offset = BookPageView.getScrollX(owner)
          - BookPageView.getRightEdge(owner) + BookPageView.getMarkerImage(owner).getWidth();
      if (offset <= 0) {
        BookPageView.setScrollX(
            owner,
            (short) (BookPageView.getRightEdge(owner)
                - BookPageView.getMarkerImage(owner).getWidth()));
        BookPageView.setScrollEnabled(owner, false);
        try {
          Thread.sleep(1000L);
        } catch (InterruptedException ignored) {
        }
        return;
      }
      if (offset < 10) {
        BookPageView.shiftScrollLeft(owner, offset);
      } else {
        BookPageView.shiftScrollLeft(owner, 10);
      }
      BookPageView.setLineY(owner, BookPageView.getOriginY(owner));
      BookPageView.getOwner(owner).repaint();
      return;
    }
    if (BookPageView.getScrollOffset(owner) <= 0) {
      BookPageView.setScrollEnabled(owner, true);
      try {
        Thread.sleep(1000L);
      } catch (InterruptedException ignored) {
      }
      return;
    }
    if (BookPageView.getScrollOffset(owner) < 10) {
      BookPageView.shiftScrollRight(owner, (int) BookPageView.getScrollOffset(owner));
    } else {
      BookPageView.shiftScrollRight(owner, 10);
    }
    BookPageView.setLineY(owner, BookPageView.getOriginY(owner));
    BookPageView.getOwner(owner).repaint();
  }
}

package dalleto.com;

import java.util.TimerTask;

/**
 * Animation task for horizontal scrolling of text in {@link ListScroller}. Once
 * the text reaches its end, it starts blinking when there are several markers;
 * otherwise it waits and scrolls again.
 */
final class ListScrollTask extends TimerTask {

    private final ListScroller owner;

    public ListScrollTask(ListScroller owner) {
        this.owner = owner;
        // Creating a scroll task stops any blinking already running on the owner.
        ListScroller.stopBlinkTimerOf(owner);
    }

    @Override
    public final void run() {
        if (ListScroller.getScrollX(owner) <= 0) {
            // Reached end of scrolling
            if (ListScroller.getNoteMarkers(owner).size() > 1) {
                // If there are multiple notes, stop scrolling and start blinking
                ListScroller.getScrollTimer(owner).cancel();
                ListScroller.startBlinkOf(owner);
                return;
            } else {
                // Wait a full second before resetting to start
                try {
                    // The sleep blocks this timer's thread for one second.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                // Scrolling restarts from the owner's width minus 10.
                ListScroller.setScrollOffset(owner,
                        ListScroller.getWidth(owner) - 10);
            }
        } else {
            // Continue scrolling
            if (ListScroller.getScrollX(owner) < 10) {
                // The final step is the remaining distance, so the offset never overshoots the
                // end.
                ListScroller.addScrollOffset(owner, ListScroller.getScrollX(owner));
            } else {
                ListScroller.addScrollOffset(owner, 10);
            }
        }

        // Repaint the canvas host
        ListScroller.getHost(owner).repaint();
    }
}

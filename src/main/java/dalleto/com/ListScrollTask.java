package dalleto.com;

import java.util.TimerTask;

/**
 * Animation task for horizontal scrolling of text in {@link CalendarScreen}. Once
 * the text reaches its end, it starts blinking when there are several markers;
 * otherwise it waits and scrolls again.
 */
final class ListScrollTask extends TimerTask {

    private final CalendarScreen owner;

    public ListScrollTask(CalendarScreen owner) {
        this.owner = owner;
        // Creating a scroll task stops any blinking already running on the owner.
        CalendarScreen.stopBlinkTimerOf(owner);
    }

    @Override
    public final void run() {
        if (CalendarScreen.getScrollX(owner) <= 0) {
            // Reached end of scrolling
            if (CalendarScreen.getNoteMarkers(owner).size() > 1) {
                // If there are multiple notes, stop scrolling and start blinking
                CalendarScreen.getScrollTimer(owner).cancel();
                CalendarScreen.startBlinkOf(owner);
                return;
            } else {
                // Wait a full second before resetting to start
                try {
                    // The sleep blocks this timer's thread for one second.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                // Scrolling restarts from the owner's width minus 10.
                CalendarScreen.setScrollOffset(owner,
                        CalendarScreen.getWidth(owner) - 10);
            }
        } else {
            // Continue scrolling
            if (CalendarScreen.getScrollX(owner) < 10) {
                // The final step is the remaining distance, so the offset never overshoots the
                // end.
                CalendarScreen.addScrollOffset(owner, CalendarScreen.getScrollX(owner));
            } else {
                CalendarScreen.addScrollOffset(owner, 10);
            }
        }

        // Repaint the canvas host
        CalendarScreen.getHost(owner).repaint();
    }
}

package dalleto.com;

import java.util.TimerTask;

/**
 * Shows the next segment of the focused day's notes in {@link CalendarScreen}'s bottom bar on each
 * run, and the first one again after the last. A segment starts from the right edge, so a wide one
 * can scroll.
 */
final class AutoPageTask extends TimerTask {

    private final CalendarScreen owner;

    public AutoPageTask(CalendarScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        CalendarScreen.stopScrollOf(owner);
        if (CalendarScreen.getNoteIndex(owner) < CalendarScreen.getNoteMarkers(owner).size() - 1) {
            CalendarScreen.nextNoteIndex(owner);
        } else {
            CalendarScreen.resetNoteIndex(owner, 0);
        }
        CalendarScreen.getHost(owner).repaint();
    }
}

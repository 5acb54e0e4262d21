package dalleto.com;

import java.util.TimerTask;

import javax.microedition.lcdui.Display;

final class RedrawTask extends TimerTask {
    private final PersianKeypad owner;
    private boolean queued;

    RedrawTask(PersianKeypad owner) {
        this.owner = owner;
    }

    /**
     * Runs once when the key timeout fires, then cancels its timer. The timer's thread only hands
     * the task to the display's event thread, where the commit and the reset of groupIndex run in
     * order with paint, which reads groupIndex.
     */
    public final void run() {
        if (!queued) {
            queued = true;
            Display.getDisplay(PersianKeypad.getHost(owner).midlet).callSerially(this);
            return;
        }
        PersianKeypad.resetLocked(owner, false);
        // With no cell under the cursor, the group index must be a valid array index, since -1
        // would throw.
        if (PersianKeypad.getCursorCell(owner) != -1) {
            PersianKeypad.loadModeOf(owner, PersianKeypad.getCursorCell(owner));
        } else {
            // no cell under the cursor: commit the key of the current group
            PersianKeypad.setPendingKey(owner, PersianKeypad.getCurrentOffsets(owner)[PersianKeypad.getGroupIndex(owner)]
                    + PersianKeypad.getSelectedIndex(owner));
            PersianKeypad.commitKeyOf(owner);
            if (PersianKeypad.getHost(owner).reader != null && PersianKeypad.getHost(owner).reader.scrollLocked) {
                PersianKeypad.getHost(owner).reader.needsRedraw = true;
            }
        }
        // Both indexes go to -1 so the next press starts a new key group.
        PersianKeypad.resetGroupIndex(owner, -1);
        PersianKeypad.resetSelectedIndex(owner, -1);
        // started is cleared only around this repaint.
        BookCanvas.started = false;
        PersianKeypad.getHost(owner).repaint();
        BookCanvas.started = true;
        owner.needsRedraw = true;
        owner.cancelTimer();
    }

}

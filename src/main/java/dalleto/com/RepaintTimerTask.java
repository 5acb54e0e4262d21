/*
 * One-shot timer task for a DelayedAction. When it fires it sets BookCanvas.started, clears the
 * owner's running flag, marks a game board that has not ended as dirty and repaints. It then
 * cancels its own timer and clears the owner's timer and task references so that a new one can be
 * scheduled.
 */
package dalleto.com;

import java.util.TimerTask;

final class RepaintTimerTask extends TimerTask
{

    private final DelayedAction owner;

    private RepaintTimerTask(DelayedAction textbanner, byte byte0)
    {
        owner = textbanner;
    }

    public final void run()
    {
        BookCanvas.started = true;
        DelayedAction.clearRunning(owner, false);
        if(DelayedAction.getCanvas(owner).gameBoard != null && !DelayedAction.getCanvas(owner).gameBoard.ended)
            DelayedAction.getCanvas(owner).gameBoard.dirty = true;
        DelayedAction.getCanvas(owner).repaint();
        DelayedAction.getTimer(owner).cancel();
        DelayedAction.clearTimer(owner, null);
        DelayedAction.clearTimerTask(owner, null);
    }

    RepaintTimerTask(DelayedAction textbanner)
    {
        this(textbanner, (byte)0);
    }
}

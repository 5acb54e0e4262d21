package dalleto.com;

import java.util.TimerTask;

final class RepaintTimerTask extends TimerTask
{

    private final TextBanner owner;

    private RepaintTimerTask(TextBanner textbanner, byte byte0)
    {
        owner = textbanner;
    }

    /**
     * One-shot task: marks an unfinished pending screen dirty and repaints. It then cancels and
     * clears the owner's timer and task.
     */
    public final void run()
    {
        BookCanvas.started = true;
        TextBanner.clearRunning(owner, false);
        if(TextBanner.getCanvas(owner).pendingScreen != null && !TextBanner.getCanvas(owner).pendingScreen.ended)
            TextBanner.getCanvas(owner).pendingScreen.dirty = true;
        TextBanner.getCanvas(owner).repaint();
        TextBanner.getTimer(owner).cancel();
        TextBanner.clearTimer(owner, null);
        TextBanner.clearTimerTask(owner, null);
    }

    RepaintTimerTask(TextBanner textbanner)
    {
        this(textbanner, (byte)0);
    }
}

package dalleto.com;

import java.util.TimerTask;

/**
 * Handles the animation logic for scrolling text in {@link ReadingScreen2}.
 * Oscillates the text back and forth horizontally based on overflow.
 */
final class TextScrollTask extends TimerTask {

    private final ReadingScreen2 owner;
    private boolean holding;
    private int offset;

    public TextScrollTask(ReadingScreen2 owner) {
        this.owner = owner;
        this.holding = false;
    }

    @Override
    public final void run() {
        if (holding) {
            // Returning phase: move the text back toward its start position
            offset = ReadingScreen2.getTextX(owner) - (BookCanvas.screenWidth - 12);

            if (offset <= 0) {
                // Back at the start position: pause before the next pass
                ReadingScreen2.setTextX(owner, (short) (BookCanvas.screenWidth - 12));
                holding = false;
                try {
                    // java.util.Timer runs its tasks on one thread, so this sleep also delays
                    // every other task on the same timer.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                return;
            } else {
                // Steps back at most 10 px per tick. For example, an offset of 23 moves 10, 10,
                // then 3.
                if (offset < 10) {
                    ReadingScreen2.decreaseTextX(owner, offset);
                } else {
                    ReadingScreen2.decreaseTextX(owner, 10);
                }
            }
            ReadingScreen2.getHost(owner).repaint();
            return;
        }

        // Scrolling phase
        if (ReadingScreen2.getOverflow(owner) <= 0) {
            // Nothing left to scroll: switch to the returning phase after a pause
            holding = true;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            return;
        }

        // Moves forward at most 10 px per tick. The last step is whatever overflow remains.
        if (ReadingScreen2.getOverflow(owner) < 10) {
            ReadingScreen2.increaseTextX(owner, ReadingScreen2.getOverflow(owner));
        } else {
            ReadingScreen2.increaseTextX(owner, 10);
        }

        ReadingScreen2.getHost(owner).repaint();
    }
}

/*
 * Timer task that flips a BlinkIndicator's visibility on each run and repaints its canvas, so
 * running it on a repeating schedule makes the indicator blink.
 */
package dalleto.com;

import java.util.TimerTask;

final class BlinkTask extends TimerTask {
    private final BlinkIndicator owner;

    BlinkTask( BlinkIndicator bi ) {
        owner = bi;
    }

    public final void run() {
        if ( BlinkIndicator.isVisible( owner ) ) {
            BlinkIndicator.assignVisible( owner, false );
        }
        else {
            BlinkIndicator.assignVisible( owner, true );
        }
        BlinkIndicator.getCanvas( owner ).repaint();
    }

}

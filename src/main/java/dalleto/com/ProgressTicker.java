/*
 * Thread that slides the virtual keypad. About every 10 ms it works out the time since
 * construction, stores it as a percentage of 500 ms, and decreases slideY by that percentage times
 * keyHeight / 1000. It stops once slideY is at or below screenHeight, clamping it there and
 * clearing the shared animator. Both state branches apply the same step.
 */
package dalleto.com;

final class ProgressTicker extends Thread {
    private final VirtualKeypad view;
    private volatile boolean running;
    private long delayMs;

    public ProgressTicker( VirtualKeypad vk ) {
        view = vk;
        delayMs = 10;
        VirtualKeypad.setStartTime( view, System.currentTimeMillis() );
        running = true;
    }

    public final void run() {
        while (running) {
            VirtualKeypad.setLastTime( view, System.currentTimeMillis() - VirtualKeypad.getStartTime( view ) );
            VirtualKeypad.setSavedValue( view, (int)( VirtualKeypad.getLastTime( view ) * 100 / 500 ) );
            if ( VirtualKeypad.getState( view ) == 1 ) {
                // The step grows with elapsed time. At 250 ms the saved value is 50, so with a 40
                // px key height this tick subtracts 50*40/1000 = 2.
                VirtualKeypad.decreaseSlideY( view, VirtualKeypad.getSavedValue( view ) * VirtualKeypad.getKeyHeight( view ) / 1000 );
            }
            else {
                VirtualKeypad.decreaseSlideY( view, VirtualKeypad.getSavedValue( view ) * VirtualKeypad.getKeyHeight( view ) / 1000 );
            }
            if ( VirtualKeypad.getSlideY( view ) <= BookCanvas.screenHeight ) {
                VirtualKeypad.setSlideY( view, BookCanvas.screenHeight );
                running = false;
                VirtualKeypad.clearAnimator( null );
            }
            VirtualKeypad.getCanvas( view ).repaint();
            try {
                synchronized (this) {
                    Thread.sleep( delayMs );
                }
            }
            catch ( Exception e ) {
            }
        }
    }

    /**
     * Only stops the loop: b is ignored and the result is always false.
     */
    static boolean setRunning( ProgressTicker pt, boolean b ) {
        pt.running = false;
        return false;
    }

}

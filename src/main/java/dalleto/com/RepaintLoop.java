/*
 * Runnable that repaints the host view about every 10 ms while the flip's flipped flag is true,
 * and returns as soon as a check finds it false.
 */
package dalleto.com;

final class RepaintLoop implements Runnable {
    private final ReadingScreen2 host;

    RepaintLoop( ReadingScreen2 viewer ) {
        host = viewer;
    }

    public final void run() {
        while (ReadingScreen2.getFlip( host ).flipped) {
            ReadingScreen2.getHost( host ).repaint();
            try {
                synchronized (this) {
                    wait( 10 );
                }
            }
            catch ( Exception e ) {
            }
        }
    }
    
}

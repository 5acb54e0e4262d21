/*
 * Runs a slide animation for a DrawerPanel on its own thread. The constructor resets the panel's
 * flags and records the start time. run then recomputes the slide offset from elapsed time about
 * every 30 ms, repainting unless a drag is in progress, until the panel's position equals target.
 * Afterwards, with MBook.EFFECT equal to 1, it hands over to a new AnimationThread; otherwise it
 * settles the panel and closes it if open. stop lets another thread end the loop.
 */
package dalleto.com;

final class AnimationThread3 extends Thread {
    private final DrawerPanel screen;
    private int target;
    private int progress;
    private boolean running;

    public AnimationThread3( DrawerPanel view ) {
        screen = view;
        // The clock starts at construction, not at start(), so any delay before start() counts as
        // elapsed time.
        DrawerPanel.setStartTime( screen, System.currentTimeMillis() );
        running = true;
        DrawerPanel.setFinished( screen, false );
        target = 7;
        DrawerPanel.setMoving( screen, false );
        DrawerPanel.setSettled( screen, false );
    }

    public final void run() {
        while (running) {
            DrawerPanel.setMoving( screen, false );
            DrawerPanel.setSettled( screen, false );
            DrawerPanel.setFinished( screen, false );
            DrawerPanel.setElapsed( screen, System.currentTimeMillis() - DrawerPanel.getStartTime( screen ) );
            // progress is the percentage of a 500 ms run. At 250 ms it is 50 and the offset is
            // 50*7/100 = 3 (integer division); at 500 ms it reaches 7.
            progress = (int) (100 * DrawerPanel.getElapsed( screen ) / 500);
            DrawerPanel.setSlideOffset( screen, (progress * target / 100) );
            // Once the position passes target, the offset is pinned back to target.
            if (DrawerPanel.getPosition( screen ) > target) {
                DrawerPanel.setSlideOffset( screen, target );
            }
            if (!DrawerPanel.isDragging( screen )) {
                DrawerPanel.getCanvas( screen ).repaint();
            }
            // The loop ends only when the position equals target exactly.
            if ( DrawerPanel.getPosition( screen ) == target ) {
                DrawerPanel.setSlideOffset( screen, target );
                running = false;
                DrawerPanel.setFinished( screen, true );
            }
            else {
                // Waits about 30 ms by yielding in a busy loop rather than sleeping.
                long waitUntil = System.currentTimeMillis() + 30;
                while (System.currentTimeMillis() < waitUntil) {
                    try {
                        yield();
                    }
                    catch ( Exception e ) {
                    }
                }
            }
        }   
        // With EFFECT 1, a follow-on AnimationThread starts only if the panel is ready; if it is
        // not, nothing else happens here.
        if (MBook.EFFECT == 1) {
            if (DrawerPanel.isReady( screen )) {
                BookCanvas.started = false;
                DrawerPanel.setAnimator( screen, new AnimationThread( screen ) );
                DrawerPanel.getAnimator( screen ).start();
                DrawerPanel.setFinished( screen, false );
            }
        }
        else {
            DrawerPanel.setFinished( screen, false );
            DrawerPanel.setMoving( screen, false );
            DrawerPanel.setX( screen, DrawerPanel.getX( screen ) - 2 );
            DrawerPanel.setY( screen, DrawerPanel.getY( screen ) - 2 );
            DrawerPanel.setSettled( screen, true );
            if (DrawerPanel.isOpen( screen )) {
                DrawerPanel.setOpen( screen, false );
                if (BookCanvas.touchEnabled) {
                    DrawerPanel.getCanvas( screen ).virtualKeypad.setEnabled( true );
                }
                else 
                    DrawerPanel.getCanvas( screen ).gameBoard.setInverted( true );
            }
            DrawerPanel.getCanvas( screen ).repaint();
            DrawerPanel.setFinished( screen, true );
            // The animator reference is dropped and BookCanvas.started is set back to true only on
            // this branch.
            DrawerPanel.setAnimator( screen, (AnimationThread)null );
            BookCanvas.started = true;
        }
        DrawerPanel.clearWorker( screen, null );
    }
  
    /**
     * Sets running to false, so the loop exits after its current pass. val is ignored and the
     * result is always false.
     */
    static boolean stop( AnimationThread3 a3, boolean val ) {
        a3.running = false;
        return false;
    }

}

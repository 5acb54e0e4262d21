package dalleto.com;

/**
 * Turns the MSHOW 3 wheel by one row (EFFECT 1): slides pixelOffset over about 500 ms, then
 * commits the step.
 */
final class ScrollThread extends Thread {
    private final DrawerPanel owner;
    private boolean running;

    public ScrollThread(DrawerPanel panel) {
        owner = panel;
        // Cleared for the whole animation and set back only after the loop ends, like the siblings.
        BookCanvas.started = false;
        running = true;
    }

    public final void run() {
        long start = System.currentTimeMillis();
        int direction = DrawerPanel.getDirection(owner);
        int pitch = BitmapFont.altHeight + DrawerPanel.getGap(owner);
        // Direction 1 (previous) moves the wheel down, direction 2 moves it up.
        int sign = direction == 1 ? 1 : -1;
        while (running) {
            int progress = (int) ((100L * (System.currentTimeMillis() - start)) / 500L);
            if (progress >= 100) {
                break;
            }
            DrawerPanel.setSlideOffset(owner, sign * progress * pitch / 100);
            DrawerPanel.getCanvas(owner).repaint();
            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
            }
        }
        if (running) {
            DrawerPanel.stepSelection(owner, direction);
        } else {
            DrawerPanel.setSlideOffset(owner, 0);
        }
        BookCanvas.started = true;
        DrawerPanel.getCanvas(owner).repaint();
    }

    static boolean setRunning(ScrollThread thread, boolean value) {
        thread.running = value;
        return value;
    }
}

package dalleto.com;

/**
 * Runs VideoPage's player calls on its own thread: start opens and starts the clip, wake starts it
 * again, renderLocked stops it, stop ends the worker.
 */
final class RenderThread implements Runnable {
    private final VideoPage page;
    private Thread thread;
    private boolean running;
    private int request; // 1 start the player, 2 stop it

    RenderThread(VideoPage page) {
        this.page = page;
    }

    final void start() {
        running = true;
        request = 1;
        thread = new Thread(this);
        thread.start();
    }

    final synchronized void wake() {
        request = 1;
        notify();
    }

    final synchronized void renderLocked() {
        request = 2;
        notify();
    }

    final synchronized void stop() {
        running = false;
        notify();
    }

    public final void run() {
        while (true) {
            int action;
            synchronized (this) {
                while (running && request == 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (!running) {
                    return;
                }
                action = request;
                request = 0;
            }
            if (action == 1) {
                page.startPlayer();
            } else {
                page.stopPlayer();
            }
        }
    }
}

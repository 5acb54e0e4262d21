/*
 * One-shot task for a BookReader: it advances the page once, then cancels the reader's scroll
 * timer from within its own run, which lets this run finish but stops later ones, and clears the
 * task and timer references.
 */
package dalleto.com;

import java.util.TimerTask;

final class TimerCancelTask extends TimerTask {
  private final BookReader owner;

  private TimerCancelTask(BookReader reader, byte marker) {
    this.owner = reader;
  }

  public final void run() {
    owner.advancePage();
    BookReader.getScrollTimer(owner).cancel();
    BookReader.clearAutoTask(owner, null);
    BookReader.clearScrollTimer(owner, null);
  }

  TimerCancelTask(BookReader reader) {
    this(reader, (byte) 0);
  }
}

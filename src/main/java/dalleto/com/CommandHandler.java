/*
 * Runs a temporary editing session on the canvas's book page and ends it either by saving or by
 * discarding. newGame swaps in an empty BookPage and sets up the reader, keypad and screen mode
 * for input. prepareSave stores the page state to return to in a SignRecord, which restoreGame
 * reads later, so prepareSave must run before command -6 or -7 is handled. While
 * canvas.keypad.needsRedraw is set, keys and commands go to canvas.reader: command -7 writes the
 * edited bytes to the "annotateRS" record store, and -6 restores without writing. Both paths clear
 * canvas.commandHandler, which detaches this handler.
 */
package dalleto.com;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class CommandHandler {
	private boolean active;
	/**
	 * Holds the state captured by prepareSave. restoreGame dereferences it, so it must be set
	 * before either closing command arrives.
	 */
	private SignRecord pending;
	public boolean resetState = false;
	private BookCanvas canvas;
	/**
	 * Bounds passed to every BookPage this handler builds: the empty one in newGame and the
	 * rebuilt one in restoreGame.
	 */
	private int x;
	private int y;
	private int w;
	private int h;
	/**
	 * Written into each saved record right after the text field.
	 */
	private int slot;
	/**
	 * Held only while saveRecord runs; its finally block closes it and sets it back to null.
	 */
	private RecordStore store;

	public CommandHandler(BookCanvas canvas, int x, int y, int w, int h, int slot) {
		this.canvas = canvas;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.slot = slot;
		// The keypad is shared on the canvas and created only once, so later handlers reuse it.
		if (canvas.keypad == null) canvas.keypad = new PersianKeypad(canvas);
	}

	public final void paint(Graphics g) {
		// In touch mode the labels go to the on-screen keypad and nothing is drawn with g.
		// Otherwise the footer is drawn with the middle label left empty.
		if (BookCanvas.touchEnabled)
			canvas.virtualKeypad.setIcons(canvas.labelFive, null, canvas.labelNine);
		else
			canvas.gameBoard.drawFooter(g, canvas.labelFive, null, canvas.labelNine, true);
	}

	public final void handleKey(int key) {
		// Keys 3 to 6 map to reader keys -2, -1, -3 and -4; for example, key 4 calls pressNavA,
		// which sends -1. Without needsRedraw these keys are ignored.
		if (key == 3) {
			if (canvas.keypad.needsRedraw) pressNavB();
		} else if (key == 4) {
			if (canvas.keypad.needsRedraw) pressNavA();
		} else if (key == 5) {
			if (canvas.keypad.needsRedraw) pressNavC();
		} else if (key == 6) {
			if (canvas.keypad.needsRedraw) pressNavD();
		}
	}

	public final void handleCommand(int cmd) {
		switch (cmd) {
			case -5:
				// When needsRedraw is set, -5 is swallowed. Otherwise it falls through and goes to
				// the reader like the digit, star and pound codes below.
				if (canvas.keypad.needsRedraw) return;

			case -16:
			case -8:
			case 35:
			case 42:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
				canvas.reader.handleKey(cmd);
				break;

			case -7:
				if (canvas.keypad.needsRedraw) {
					if (canvas.reader.dirty) canvas.bookPage.commitEdits();
					// Edits are committed first so the copy reflects them. If the page data is a
					// single byte or empty, nothing is saved and the handler stays in place.
					if (canvas.bookPage.getPageDataCopy().length - 1 > 0) saveRecord();
				}
				break;

			case -6:
				if (canvas.keypad.needsRedraw) {
					restoreGame();
					canvas.repaint();
					// Detaching the handler ends the session without touching the record store.
					canvas.commandHandler = null;
				}
				break;

			case -4:
				if (canvas.keypad.needsRedraw) pressNavD();
				break;

			case -3:
				if (canvas.keypad.needsRedraw) pressNavC();
				break;

			case -2:
				if (canvas.keypad.needsRedraw) pressNavB();
				break;

			case -1:
				if (canvas.keypad.needsRedraw) pressNavA();
		}
	}

	private void pressNavA() {
		canvas.reader.handleKey(-1);
	}

	private void pressNavB() {
		canvas.reader.handleKey(-2);
	}

	private void pressNavC() {
		canvas.reader.handleKey(-3);
	}

	private void pressNavD() {
		canvas.reader.handleKey(-4);
	}

	/**
	 * The old page is dropped before the screens are hidden. Animations and the timer are stopped,
	 * and the reader enters selection with marking off and scrolling locked; restoreGame later
	 * unlocks scrolling.
	 */
	public final void newGame() {
		canvas.bookPage = null;
		canvas.hideAllScreens();
		canvas.bookPage = new BookPage(canvas, x, y, w, h, new byte[0]);
		canvas.bookmarkList = null;
		canvas.gameBoard.stopTimer();
		if (BookCanvas.touchEnabled) {
			canvas.virtualKeypad.stopAnimation();
			canvas.virtualKeypad.setState(2);
			BookCanvas.inputMode = 2;
		} else {
			canvas.gameBoard.stopAnimation();
			canvas.gameBoard.setInverted(true);
		}
		canvas.reader.enterSelection();
		canvas.reader.setMarking(false);
		canvas.bookPage.frozen = false;
		canvas.reader.scrollLocked = true;
		BookCanvas.screenMode = 23;
		active = true;
	}

	public final void prepareSave(String bookHint, int readerMode, int pageNum, int lineIdx, int readerIndent, boolean readerPage) {
		pending = new SignRecord(this);
		pending.text = bookHint;
		pending.index = readerMode;
		pending.posX = pageNum;
		pending.count = lineIdx;
		pending.posY = readerIndent;
		pending.selected = readerPage;
	}

	/**
	 * Reverses newGame using pending: index, posX and selected pick the page to show, posX also
	 * sets the reader page and the scroll bar, and posY and count place the selection.
	 */
	private void restoreGame() {
		canvas.bookPage = null;
		// The page is rebuilt from the saved text and reopened at the saved page. The reader,
		// scroll bar and soft keys are then moved to match.
		canvas.bookPage = new BookPage(canvas, x, y, w, h, pending.text);
		canvas.bookPage.showPage(pending.index, pending.posX, pending.selected);
		canvas.bookmarkList = null;
		canvas.reader.setPageIndex(pending.posX);
		canvas.reader.enterSelectionAt(pending.posY, pending.count);
		canvas.reader.scrollLocked = false;
		canvas.bookPage.frozen = false;
		canvas.reader.marking = false;
		canvas.scrollBar.reset();
		canvas.scrollBar.scrollBy(pending.posX);
		if (BookCanvas.touchEnabled) {
			canvas.virtualKeypad.stopAnimation();
			canvas.virtualKeypad.setEnabled(true);
			canvas.virtualKeypad.setState(1);
			BookCanvas.inputMode = 1;
		} else {
			canvas.gameBoard.stopAnimation();
			canvas.gameBoard.setInverted(true);
		}
		// When resetState is set, the session also clears the pause and toggles the reader's
		// fullscreen state.
		if (resetState) {
			BookCanvas.paused = false;
			canvas.reader.toggleFullscreen();
		}
	}

	// Nothing was written: the page is restored and the fallback message shown.
	private void restoreWithFallback() {
		restoreGame();
		canvas.repaint();
		if (canvas.banner == null) {
			canvas.banner = new DelayedAction(canvas, canvas.fallbackMessage, null, 1000L);
			canvas.banner.start();
		} else {
			canvas.banner.update(canvas.fallbackMessage, null, 1000L);
			canvas.banner.start();
		}

		canvas.commandHandler = null;
	}

	private void saveRecord() {
		// The last byte of the page data is left out, so a 5-byte copy yields 4 saved bytes.
		byte[] pageData = new byte[canvas.bookPage.getPageDataCopy().length - 1];
		for (int i = 0; i < pageData.length; i++)
			pageData[i] = canvas.bookPage.getPageDataCopy()[i];
		if (pageData.length > 0) {
			StringBuffer sb = new StringBuffer();
			try {
				store = RecordStore.openRecordStore("annotateRS", true);
				// The record is written only while the store reports free space; otherwise the
				// fallback path restores without writing.
				if (store.getSizeAvailable() > 0) {
					// Record layout: text:slot:length:byte:byte:...:
					sb.append(pending.text);
					sb.append(":");
					sb.append(slot + "");
					sb.append(":");
					sb.append(pageData.length + "");
					sb.append(":");
					// Each byte is written as a signed decimal. For example, text "a", slot 2 and
					// bytes {7, -3} give "a:2:2:7:-3:".
					for (int i = 0; i < pageData.length; i++) {
						sb.append(pageData[i]);
						sb.append(":");
					}
					// getBytes uses the platform default encoding, so the text field is stored in
					// that encoding.
					byte[] record = sb.toString().getBytes();
					store.addRecord(record, 0, record.length);
					sb.delete(0, sb.length());
					restoreGame();
					canvas.repaint();
					if (canvas.banner == null) {
						canvas.banner = new DelayedAction(canvas, canvas.savedMessage, canvas.savedHint, 1000L);
						canvas.banner.start();
					} else {
						canvas.banner.update(canvas.savedMessage, canvas.savedHint, 1000L);
						canvas.banner.start();
					}

					canvas.commandHandler = null;
				} else {
					restoreWithFallback();
				}
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
				// A full store is handled the same way as no free space: the page is restored and
				// the fallback message is shown.
				restoreWithFallback();
			} catch (RecordStoreNotFoundException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
				return;
			} finally {
				// Runs on every outcome, including the early return above, so any store that was
				// opened gets a close attempt and the field is cleared.
				if (store != null) {
					try {
						store.closeRecordStore();
					} catch (RecordStoreException e) {
						e.printStackTrace();
					}
					store = null;
				}
			}
		} else {
			restoreGame();
			canvas.repaint();
			canvas.commandHandler = null;
		}
	}

	public final boolean isActive() {
		return active;
	}

	/**
	 * isActive reports true from newGame until this is called.
	 */
	public final void deactivate(boolean fromSkipHit) {
		active = false;
	}
}

/*
 * Drives choosing recipients for a book page and sending its codes. Recipients come either from
 * the page's pending signs, which render picks up, or from a contact list. The page's byte codes
 * then go to an SmsSender, or into an MMS message of text and image parts sent on its own thread.
 * The previewing and selecting flags route navigation to the item-list menu, the contact list or
 * the book page. The last branch of confirm needs setPending to have run first, and it ends by
 * dropping the canvas's reference to this composer.
 */
package dalleto.com;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessagePart;

public final class MmsComposer {
	private int partCounter;
	private BookCanvas canvas;
	private boolean selecting;
	private String address;
	private short[][] codes;
	private boolean previewing;
	private short width;
	private short height;
	private short top;
	private short left;
	/**
	 * When true, confirm unpauses the canvas and toggles the reader's fullscreen after restoring
	 * the page.
	 */
	public boolean autoSend;
	/**
	 * Set by startSend, read through isSent and cleared by resetSent.
	 */
	private boolean sent;
	/**
	 * Number codes as decimal strings, one per element, later given to decodeNumber or SmsSender.
	 */
	private Vector recipients;
	/**
	 * Page position saved by setPending; confirm rebuilds the book page from it.
	 */
	private ItemInfo3 pendingSend;
	private MmsMessage mmsMessage;

	/**
	 * Position and size are narrowed to short, so values outside the short range wrap. The two
	 * code arrays are handed to the shared item-list menu, and a keypad is created only if the
	 * canvas lacks one.
	 */
	public MmsComposer(BookCanvas canvas, int x, int y, int width, int height) {
		autoSend = false;
		partCounter = 0;
		codes = new short[2][];
		this.canvas = canvas;
		left = (short) x;
		top = (short) y;
		this.width = (short) width;
		this.height = (short) height;
		selecting = false;
		previewing = false;
		codes[1] = new short[] { 97, 121, 8, 29, 69, 87, 26, 129, 26 };
		codes[0] = new short[] { 25, 111, 84, 30, 89, 70, 83, 120, 112, 64 };
		this.canvas.itemListMenu.setItems(codes);
		recipients = new Vector<String>();
		if (this.canvas.keypad == null) {
			this.canvas.keypad = new PersianKeypad(this.canvas);
		}
		this.canvas.conversationView = null;
	}

	/**
	 * Draws nothing while previewing. Outside the contact list, any pending signs on the page are
	 * taken as typed recipient codes and the page is sent at once.
	 */
	public final void render(Graphics g) {
		if (previewing) {
			return;
		}
		if (BookCanvas.touchEnabled) {
			canvas.virtualKeypad.setIcons(canvas.labelFive, null, canvas.labelFour);
		} else {
			canvas.gameBoard.drawFooter(g, canvas.labelFive, null, canvas.labelFour, true);
		}
		if (!selecting && canvas.bookPage.pendingSigns.size() > 0) {
			canvas.gameBoard.stopAnimation();
			recipients.removeAllElements();
			for (int n2 = 0; n2 < canvas.bookPage.pendingSigns.size(); ++n2) {
				// Parsing through Short normalises each entry, so "007" is stored as "7"; an entry
				// that is not a number throws out of render.
				recipients.addElement(String.valueOf(Short.parseShort(String.valueOf(canvas.bookPage.pendingSigns
						.elementAt(n2)))) + "");
			}
			// Cleared before sending, so the next render does not send the page again.
			canvas.bookPage.pendingSigns.removeAllElements();
			canvas.keypad.clear();
			// SEND equal to 1 takes the SMS path; any other value builds an MMS.
			if (MBook.SEND == 1) {
				showReview();
			} else {
				sendAsMms();
			}
			canvas.conversationView = null;
			canvas.bookPage.started = true;
			// Both flags are false here, so confirm takes its last branch and restores the page
			// saved in pendingSend.
			confirm();
		}
	}

	/**
	 * Pointer events go to the active menu first. Indexes 3 to 6 then map to next, back, up and
	 * down; other indexes reach only the menu.
	 */
	public final void onCommand(int index, int id, int itemId, int menuItem,
			int state) {
		if (canvas.itemListMenu != null && canvas.itemListMenu.isActive()) {
			canvas.itemListMenu.handlePointerEvent(index, menuItem, state, this);
		}
		if (index == 3) {
			goNext();
			return;
		}
		if (index == 4) {
			goBack();
			return;
		}
		if (index == 5) {
			scrollUp();
			return;
		}
		if (index == 6) {
			scrollDown();
		}
	}

	/**
	 * Digits 48 to 57, '*' (42), '#' (35), -8 and -16 go to the reader as text entry, and only
	 * when neither flag is set. The other negative codes act only while keypad.needsRedraw is set.
	 */
	public final void handleKeyPress(int keyCode) {
		switch (keyCode) {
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
			if (!selecting && !previewing) {
				canvas.reader.handleKey(keyCode);
			}
			break;
		case -7:
			if (canvas.keypad.needsRedraw) {
				pickRecipient();
				return;
			}
			break;
		case -6:
			if (canvas.keypad.needsRedraw) {
				confirm();
				return;
			}
			break;
		// Unlike the other negative codes, -5 falls through to the reader when needsRedraw is
		// false.
		case -5:
			if (canvas.keypad.needsRedraw) {
				pickRecipient();
				return;
			}
			canvas.reader.handleKey(keyCode);
			return;
		case -4:
			if (canvas.keypad.needsRedraw) {
				scrollDown();
				return;
			}
			break;
		case -3:
			if (canvas.keypad.needsRedraw) {
				scrollUp();
				return;
			}
			break;
		case -2:
			if (canvas.keypad.needsRedraw) {
				goNext();
				return;
			}
			break;
		case -1:
			if (canvas.keypad.needsRedraw) {
				goBack();
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sends -1 to whichever view owns input: the menu when previewing, the contact list when
	 * selecting, else the page.
	 */
	private void goBack() {
		if (previewing) {
			canvas.itemListMenu.handleCommand(-1);
		} else if (selecting) {
			canvas.contactList.handleKey(-1);
		} else {
			canvas.bookPage.handleKey(-1);
		}
	}

	private void goNext() {
		if (previewing) {
			canvas.itemListMenu.handleCommand(-2);
		} else if (selecting) {
			canvas.contactList.handleKey(-2);
		} else {
			canvas.bookPage.handleKey(-2);
		}
	}

	/**
	 * Only the page scrolls; in menu or contact-list mode the key is ignored.
	 */
	private void scrollUp() {
		if (!previewing && !selecting) {
			canvas.bookPage.handleKey(-3);
		}
	}

	private void scrollDown() {
		if (!previewing && !selecting) {
			canvas.bookPage.handleKey(-4);
		}
	}

	/**
	 * Checks three cases in order. Previewing closes the menu with -6 and returns to the page.
	 * Selecting closes and drops the contact list and frees the reader. Otherwise the composer is
	 * left.
	 */
	private void confirm() {
		if (previewing) {
			canvas.itemListMenu.handleCommand(-6);
			previewing = false;
			if (BookCanvas.touchEnabled) {
				BookCanvas.inputMode = 1;
				canvas.virtualKeypad.setState(1);
			}
			canvas.repaint();
			return;
		}
		if (selecting) {
			if (BookCanvas.touchEnabled) {
				canvas.virtualKeypad.setState(1);
				BookCanvas.inputMode = 1;
			}
			selecting = false;
			canvas.scrollBar.setActive(false);
			canvas.contactList.handleKey(-6);
			canvas.contactList = null;
			canvas.reader.scrollLocked = false;
			canvas.reader.setBusy(true);
			canvas.bookPage.started = true;
			canvas.gameBoard.stopAnimation();
			canvas.repaint();
			return;
		}
		// pendingSend is dereferenced below, so setPending must have been called before this
		// point.
		canvas.reader.cancelSelection();
		canvas.hideAllScreens();
		canvas.bookPage = null;
		canvas.bookPage = new BookPage(canvas, left,
				top, width, height,
				pendingSend.label);
		canvas.bookPage.showPage(pendingSend.index,
				pendingSend.rowStart, pendingSend.selected);
		canvas.bookmarkList = null;
		canvas.reader
				.setPageIndex(pendingSend.rowStart);
		// setPending stores its scroll argument in rowEnd and its end argument in count, so this
		// call receives scroll, then end.
		canvas.reader.enterSelectionAt(
				pendingSend.rowEnd, pendingSend.count);
		canvas.reader.scrollLocked = false;
		canvas.bookPage.frozen = false;
		canvas.reader.marking = false;
		canvas.scrollBar.reset();
		// The scroll bar starts from zero and is moved by rowStart to match the page index set
		// above.
		canvas.scrollBar
				.scrollBy(pendingSend.rowStart);
		if (BookCanvas.touchEnabled) {
			canvas.virtualKeypad.stopAnimation();
			canvas.virtualKeypad.setEnabled(true);
			canvas.virtualKeypad.setState(1);
			BookCanvas.inputMode = 1;
		} else {
			canvas.gameBoard.stopTimer();
			canvas.gameBoard.setInverted(true);
		}
		if (autoSend) {
			BookCanvas.paused = false;
			canvas.reader.toggleFullscreen();
		}
		if (BookCanvas.touchEnabled) {
			canvas.virtualKeypad.setState(1);
			BookCanvas.inputMode = 1;
		}
		if (BookCanvas.touchEnabled) {
			canvas.virtualKeypad.setEnabled(true);
		} else {
			canvas.gameBoard.setInverted(true);
		}
		canvas.contactList = null;
		// Detaches this composer from the canvas; further input needs a new instance.
		canvas.mmsComposer = null;
	}

	/**
	 * In preview, menu entry 0 opens the contact list and entry 1 opens a ConversationView. While
	 * selecting, it sends to the chosen contacts; otherwise it opens the menu.
	 */
	private void pickRecipient() {
		if (previewing) {
			switch (canvas.itemListMenu.getSelectedIndex()) {
			case 0:
				canvas.contactList = new ContactList(canvas, left, top, width, height,
						new boolean[] { true, true, false });
				canvas.itemListMenu.handleCommand(-6);
				previewing = false;
				// Selecting mode is entered only when the list has records; the scroll bar is
				// shown only if the list overflows.
				if (canvas.contactList.records.size() > 0) {
					if (BookCanvas.touchEnabled) {
						canvas.virtualKeypad.setState(1);
						BookCanvas.inputMode = 1;
					}
					canvas.scrollBar.setActive(false);
					if (canvas.contactList.hasOverflow) {
						canvas.scrollBar.setActive(true);
					}
					canvas.contactList.setActive(true);
					canvas.gameBoard.startAnimation();
					canvas.gameBoard.setSimpleMode(false);
					canvas.reader.scrollLocked = false;
					canvas.reader.setBusy(false);
					canvas.bookPage.started = false;
					selecting = true;
					canvas.repaint();
					return;
				}
				if (BookCanvas.touchEnabled) {
					BookCanvas.inputMode = 1;
					canvas.virtualKeypad.setState(1);
				}
				canvas.contactList = null;
				// With no contacts, a single DelayedAction is reused and shows canvas.delayedKey
				// for 1000 ms.
				if (canvas.banner == null) {
					canvas.banner = new DelayedAction(canvas,
							canvas.delayedKey, null, 1000L);
					canvas.banner.start();
				} else {
					canvas.banner.update(canvas.delayedKey, null, 1000L);
					canvas.banner.start();
				}
				canvas.repaint();
				return;
			case 1:
				canvas.itemListMenu.handleCommand(-6);
				previewing = false;
				if (BookCanvas.touchEnabled) {
					canvas.virtualKeypad.setState(1);
					BookCanvas.inputMode = 1;
				}
				canvas.gameBoard.startAnimation();
				canvas.gameBoard.setSimpleMode(false);
				canvas.gameBoard.stopTimer();
				canvas.reader.scrollLocked = false;
				canvas.conversationView = new ConversationView(canvas,
						canvas.skinCodes, 4, false);
				canvas.repaint();
				break;
			default:
				break;
			}
			return;
		}
		if (selecting) {
			recipients.removeAllElements();
			// Inserting at 0 reverses the order: selected a, b, c become recipients c, b, a.
			for (int n2 = 0; n2 < canvas.contactList.getSelectedItems().size(); ++n2) {
				recipients.insertElementAt(
						canvas.contactList.getSelectedItems().elementAt(n2), 0);
			}
			if (MBook.SEND == 1) {
				showReview();
			} else {
				sendAsMms();
			}
			// Cleared before confirm, so confirm restores the page rather than taking its
			// selecting branch.
			selecting = false;
			canvas.contactList.handleKey(-6);
			confirm();
		} else {
			// With neither flag set, the menu restarts from its first state and preview mode
			// begins.
			canvas.itemListMenu.reset();
			previewing = true;
			if (BookCanvas.touchEnabled) {
				BookCanvas.inputMode = 1;
				canvas.virtualKeypad.setState(1);
			}
		}
		canvas.repaint();
	}

	/**
	 * Replaces the page with one built from the given bytes, sets screen mode 4 and marks the
	 * composer as sent.
	 */
	public final void startSend(byte[] nums) {
		canvas.hideAllScreens();
		canvas.bookPage = new BookPage(canvas, left, top, width, height, nums);
		canvas.bookmarkList = null;
		canvas.reader.enterSelection();
		canvas.reader.scrollLocked = false;
		canvas.bookPage.frozen = false;
		canvas.reader.setMarking(false);
		BookCanvas.screenMode = 4;
		sent = true;
		if (BookCanvas.touchEnabled) {
			canvas.virtualKeypad.setState(1);
			BookCanvas.inputMode = 1;
		}
	}

	/**
	 * Arguments are stored out of order: end goes to count, scroll to rowEnd and wrap to selected.
	 */
	public final void setPending(String nums, int page, int start, int end,
			int scroll, boolean wrap) {
		pendingSend = new ItemInfo3(this);
		pendingSend.label = nums;
		pendingSend.index = page;
		pendingSend.rowStart = start;
		pendingSend.count = end;
		pendingSend.rowEnd = scroll;
		pendingSend.selected = wrap;
	}

	/**
	 * Each signed page byte becomes its unsigned decimal string, so -9 becomes "247". The strings
	 * and recipients go to an SmsSender in mode 1.
	 */
	private void showReview() {
		canvas.bookPage.commitEdits();
		Vector<String> codeVec = new Vector<String>();
		for (int n2 = 0; n2 < canvas.bookPage.getPageDataCopy().length; ++n2) {
			if (canvas.bookPage.getPageDataCopy()[n2] < 0) {
				codeVec.addElement(String.valueOf(canvas.bookPage.getPageDataCopy()[n2] + 256) + "");
			} else {
				codeVec.addElement(String.valueOf(canvas.bookPage.getPageDataCopy()[n2]) + "");
			}
		}
		SmsSender smsSender = new SmsSender(canvas, recipients, codeVec, 1);
		smsSender.start2();
	}

	/**
	 * With no recipients, elementAt(0) throws and the outer catch sends nothing and shows
	 * errorText, as a failed send does.
	 */
	private void sendAsMms() {
		// Any exception in building or starting the send ends in the errorText banner below.
		try {
			mmsMessage = new MmsMessage();
			address = "";
			int n2 = 0;
			Vector<String> textParts = new Vector<String>();
			// each leading 216 code stands for a leading zero of the number
			while (Integer.parseInt(String.valueOf(recipients.elementAt(n2)) + "") == 216) {
				address = String.valueOf(address) + "0";
				if (++n2 == recipients.size()) {
					break;
				}
			}
			address = String.valueOf(address)
					+ String.valueOf(BookCanvas.decodeNumber(recipients));
			mmsMessage.setSubject(".: MMS Message :.");
			mmsMessage.setAddress("mms://" + address);
			canvas.bookPage.commitEdits();
			final Vector<String> codeVec = new Vector<String>();
			for (int n4 = 0; n4 < canvas.bookPage.getPageDataCopy().length; ++n4) {
				if (canvas.bookPage.getPageDataCopy()[n4] < 0) {
					codeVec.addElement(String.valueOf(canvas.bookPage
							.getPageDataCopy()[n4] + 256) + "");
				} else {
					codeVec.addElement(String.valueOf(canvas.bookPage
							.getPageDataCopy()[n4]) + "");
				}
			}
			// Text codes collect until a 247 marker; each marker flushes them as one text part.
			for (int codeIndex = 0; codeIndex < codeVec.size(); ++codeIndex) {
				final short code;
				if ((code = Short.parseShort(String.valueOf(codeVec
						.elementAt(codeIndex)) + "")) != 247) {
					textParts.addElement(String.valueOf(code) + "");
				} else {
					// 247 opens and closes an embedded image reference
					if (textParts.size() > 0) {
						addTextPart(BookCanvas.decodeText(textParts));
					}
					textParts.removeAllElements();
					// Steps past the opening 247. The loop stops with codeIndex on the closing
					// 247, so the outer ++ moves past it. Without a closing marker, elementAt
					// throws and the outer catch shows errorText.
					++codeIndex;
					short nameCode = Short.parseShort(String.valueOf(codeVec
							.elementAt(codeIndex)) + "");
					Vector<String> imgRef = new Vector<String>();
					while (nameCode != 247) {
						imgRef.addElement(String.valueOf(canvas.reader.originalTokens
								.elementAt(codeIndex)) + "");
						nameCode = Short.parseShort(String.valueOf(codeVec
								.elementAt(++codeIndex)) + "");
					}
					String path;
					if ((path = "/2/" + BookCanvas.decodeText(imgRef)) != null) {
						final String contentType = "image/png";
						// A failure to load one image skips only that image; the rest of the
						// message is still built.
						try {
							final InputStream sprite = Sprite
									.openResource(path);
							try {
							final byte[] data = new byte[sprite.available()];
							sprite.read(data);
							mmsMessage.addPart(new MessagePart(data, 0,
									data.length, contentType, "id" + partCounter,
									"contentLocation", null));
							// The counter is shared with text parts, so ids run id0, id1 and so on
							// in message order.
							++partCounter;
							} finally {
								sprite.close();
							}
						} catch (Exception e1) {
						}
					}
				}
			}
			// Flushes text that follows the last image, or the whole page if it held no image.
			if (textParts.size() > 0) {
				addTextPart(BookCanvas.decodeText(textParts));
			}
			textParts.removeAllElements();
			new SmsSenderThread(canvas, mmsMessage, MBook.appID)
					.start();
		} catch (Exception ex) {
			// One DelayedAction is reused and shows errorText for 1000 ms.
			if (canvas.banner == null) {
				canvas.banner = new DelayedAction(canvas, canvas.errorText, null, 1000L);
				canvas.banner.start();
			} else {
				canvas.banner.update(canvas.errorText, null, 1000L);
				canvas.banner.start();
			}
		}
	}

	/**
	 * Encodes the text as UTF-8. On failure the part is dropped and the counter is left unchanged,
	 * so ids stay consecutive.
	 */
	private void addTextPart(String text) {
		final String contentType = "text/plain";
		final String encoding = "UTF-8";
		try {
			final byte[] data = text.getBytes(encoding);
			mmsMessage.addPart(new MessagePart(data, 0, data.length, contentType,
					"id" + partCounter, "contentLocation", encoding));
			++partCounter;
		} catch (Exception ex) {
		}
	}

	/**
	 * Clearing the pending signs keeps the next render from sending.
	 */
	public final void reset() {
		if (BookCanvas.touchEnabled) {
			canvas.virtualKeypad.setState(1);
			BookCanvas.inputMode = 1;
		}
		canvas.bookPage.pendingSigns.removeAllElements();
		canvas.reader.scrollLocked = false;
		canvas.keypad.clear();
		canvas.conversationView = null;
	}

	public final boolean isSent() {
		return sent;
	}

	/**
	 * Clears the flag whatever the argument.
	 */
	public final void resetSent(boolean b) {
		sent = false;
	}
}

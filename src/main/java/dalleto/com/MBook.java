/*
 * Acts as the MIDlet: the constructor builds the main BookCanvas and runs a StartupTask every 50
 * ms, and startApp shows the canvas and starts its music. The public static settings hold the
 * user's choices for other classes; loadSettings fills them from the first record of the "mainRS"
 * record store, or stores a default record when the store is empty. startBackgroundLoad runs an
 * ImageLoader on its own thread.
 */
package dalleto.com;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class MBook extends MIDlet {
	// --- UI ---
	public Display display;
	public BookCanvas mainCanvas;

	// --- Loading ---
	public StartupTask loadTask;
	public Timer loadTimer;

	// --- UI Layout Constants ---
	public static int BORDER_UP = 45;
	public static int BORDER_DOWN = 45;
	public static int BORDER_LEFT = 15;
	public static int BORDER_RIGHT = 15;

	// --- Settings (configurable) ---
	public static int FONT;
	public static int SKIN;
	public static int LOAD;
	public static int KEYBOARD;
	public static int KSHOW;
	public static int FSIZE;
	public static int EFFECT;
	public static int FULLSCR;
	public static int HREAD;
	public static int MREAD;
	public static int SREAD;
	public static int SSPEED;
	public static int SHOWTIME;
	public static int SEND;
	public static int MSHOW;
	public static int CALCAL;
	public static int SECURITY;
	public static int CITY;

	// --- Misc ---
	public static BitmapFont fonts;
	public static MIDlet midlet;
	public boolean start;
	public static String appID;
	public static String vendor;

	public MBook() {
		// Assigned first so the static field already points at this MIDlet while the canvas and
		// startup task below are built.
		midlet = this;
		start = false;
		display = Display.getDisplay(this);
		mainCanvas = new BookCanvas(this);
		loadTimer = new Timer();
		loadTask = new StartupTask(this);
		// Fixed-rate scheduling repeats every 50 ms from time 0 until the task or timer is
		// cancelled.
		loadTimer.scheduleAtFixedRate(loadTask, 0, 50);
		// getAppProperty returns null when the key is absent; appID gets no fallback, unlike
		// vendor below.
		appID = getAppProperty("MMS-ApplicationID");

		vendor = getAppProperty("MIDlet-Name");
		if (vendor == null) {
			vendor = "AFTAB";
		}
	}

	public void startApp() {
		display.setCurrent(mainCanvas);
		// startApp runs at launch and after each resume, so startMusic is called each time.
		mainCanvas.startMusic();
	}

	public void pauseApp() {
		// no-op
	}

	public void destroyApp(boolean unconditional) {
		// Only signals the platform that the MIDlet is finished; no settings are saved here.
		notifyDestroyed();
	}

	public void Exit() {
		destroyApp(true);
	}

	static void loadSettings(MBook app) {
		try {
			// true creates the store when absent, so a first run reaches the default branch below.
			RecordStore rs = RecordStore.openRecordStore("mainRS", true);
			// With no filter or comparator the order is unspecified; only the first record
			// returned is read.
			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			if (re.hasNextElement()) {
				String data = new String(re.nextRecord());
				// Each field is parsed up to the next colon and the rest kept; when no colon is
				// left the default is used and data is not shortened, so every later field also
				// falls back. "0:5110:" sets KEYBOARD 0 and LOAD 5110, then FONT 10, FSIZE 10 and
				// onward.
				int separatorIndex = data.indexOf(":");
				if (separatorIndex != -1) {
					// A non-numeric field makes parseInt throw NumberFormatException into the last
					// catch, leaving it and all later fields unchanged.
					KEYBOARD = Integer.parseInt(data.substring(0, separatorIndex));
					data = data.substring(separatorIndex + 1);
				} else {
					KEYBOARD = 0;
				}

				separatorIndex = data.indexOf(":");
				if (separatorIndex != -1) {
					LOAD = Integer.parseInt(data.substring(0, separatorIndex));
					data = data.substring(separatorIndex + 1);
				} else {
					LOAD = 5110;
				}

				separatorIndex = data.indexOf(":");
				if (separatorIndex != -1) {
					FONT = Integer.parseInt(data.substring(0, separatorIndex));
					data = data.substring(separatorIndex + 1);
				} else {
					FONT = 10;
				}

				separatorIndex = data.indexOf(":");
				if (separatorIndex != -1) {
					FSIZE = Integer.parseInt(data.substring(0, separatorIndex));
					data = data.substring(separatorIndex + 1);
				} else {
					FSIZE = 10;
				}

				separatorIndex = data.indexOf(":");
				if (separatorIndex != -1) {
					// SKIN has no default branch and keeps its current value when missing; MSHOW
					// and SECURITY below behave the same.
					SKIN = Integer.parseInt(data.substring(0, separatorIndex));
					data = data.substring(separatorIndex + 1);
				}

				separatorIndex = data.indexOf(":");
				if (separatorIndex != -1) {
					KSHOW = Integer.parseInt(data.substring(0, separatorIndex));
					data = data.substring(separatorIndex + 1);
				} else {
					KSHOW = 1;
				}

				separatorIndex = data.indexOf(":");
				if (separatorIndex != -1) {
					EFFECT = Integer.parseInt(data.substring(0, separatorIndex));
					data = data.substring(separatorIndex + 1);
				} else {
					EFFECT = 0;
				}

				separatorIndex = data.indexOf(":");
				if (separatorIndex != -1) {
					FULLSCR = Integer.parseInt(data.substring(0, separatorIndex));
					data = data.substring(separatorIndex + 1);
				} else {
					FULLSCR = 0;
				}

				separatorIndex = data.indexOf(":");
				if (separatorIndex != -1) {
					SHOWTIME = Integer.parseInt(data.substring(0, separatorIndex));
					data = data.substring(separatorIndex + 1);
				} else {
					SHOWTIME = 0;
				}

				separatorIndex = data.indexOf(":");
				if (separatorIndex != -1) {
					SSPEED = Integer.parseInt(data.substring(0, separatorIndex));
					data = data.substring(separatorIndex + 1);
				} else {
					SSPEED = 2;
				}

				separatorIndex = data.indexOf(":");
				if (separatorIndex != -1) {
					HREAD = Integer.parseInt(data.substring(0, separatorIndex));
					data = data.substring(separatorIndex + 1);
				} else {
					HREAD = 0;
				}

				separatorIndex = data.indexOf(":");
				if (separatorIndex != -1) {
					MREAD = Integer.parseInt(data.substring(0, separatorIndex));
					data = data.substring(separatorIndex + 1);
				} else {
					MREAD = 0;
				}

				separatorIndex = data.indexOf(":");
				if (separatorIndex != -1) {
					SREAD = Integer.parseInt(data.substring(0, separatorIndex));
					data = data.substring(separatorIndex + 1);
				} else {
					SREAD = 0;
				}

				separatorIndex = data.indexOf(":");
				if (separatorIndex != -1) {
					SEND = Integer.parseInt(data.substring(0, separatorIndex));
					data = data.substring(separatorIndex + 1);
				} else {
					SEND = 1;
				}

				separatorIndex = data.indexOf(":");
				if (separatorIndex != -1) {
					MSHOW = Integer.parseInt(data.substring(0, separatorIndex));
					data = data.substring(separatorIndex + 1);
				}

				separatorIndex = data.indexOf(":");
				if (separatorIndex != -1) {
					CALCAL = Integer.parseInt(data.substring(0, separatorIndex));
					data = data.substring(separatorIndex + 1);
				} else {
					CALCAL = 0;
				}

				separatorIndex = data.indexOf(":");
				if (separatorIndex != -1) {
					SECURITY = Integer.parseInt(data.substring(0, separatorIndex));
					data = data.substring(separatorIndex + 1);
				}

				separatorIndex = data.indexOf(":");
				if (separatorIndex != -1) {
					// CITY is the last field, so data is not trimmed; the writer's trailing colon
					// is what lets it parse.
					CITY = Integer.parseInt(data.substring(0, separatorIndex));
				} else {
					CITY = 26;
				}

			} else {
				// FONT, SKIN, MSHOW and SECURITY are not reset here and are written with whatever
				// values they already hold.
				KEYBOARD = 0;
				LOAD = 5110;
				FSIZE = 10;
				KSHOW = 1;
				EFFECT = 0;
				FULLSCR = 0;
				SHOWTIME = 0;
				SSPEED = 2;
				HREAD = 0;
				MREAD = 0;
				SREAD = 0;
				SEND = 1;
				CALCAL = 0;
				CITY = 26;
				// Fields are written in the order the reader expects, each followed by a colon, so
				// reading this record back yields the same values.
				StringBuffer sb = new StringBuffer();
				sb.append(KEYBOARD);
				sb.append(":");
				sb.append(LOAD);
				sb.append(":");
				sb.append(FONT);
				sb.append(":");
				sb.append(FSIZE);
				sb.append(":");
				sb.append(SKIN);
				sb.append(":");
				sb.append(KSHOW);
				sb.append(":");
				sb.append(EFFECT);
				sb.append(":");
				sb.append(FULLSCR);
				sb.append(":");
				sb.append(SHOWTIME);
				sb.append(":");
				sb.append(SSPEED);
				sb.append(":");
				sb.append(HREAD);
				sb.append(":");
				sb.append(MREAD);
				sb.append(":");
				sb.append(SREAD);
				sb.append(":");
				sb.append(SEND);
				sb.append(":");
				sb.append(MSHOW);
				sb.append(":");
				sb.append(CALCAL);
				sb.append(":");
				sb.append(SECURITY);
				sb.append(":");
				sb.append(CITY);
				sb.append(":");
				// Every character is a digit, minus sign or colon, one byte each in common
				// encodings, so sb.length() matches the byte count.
				rs.addRecord(sb.toString().getBytes(), 0, sb.length());
			}
			rs.closeRecordStore();
		} catch (RecordStoreFullException e) {
			String ex = "*** 2 ***" + e.toString();
		} catch (RecordStoreNotFoundException e) {
			String ex = "*** 3 ***" + e.toString();
		} catch (RecordStoreException e) {
			String ex = "*****" + e.toString();
		} catch (Exception e) {
			String ex = "*** 5 ***" + e.toString();
		}
	}

	static void startBackgroundLoad(MBook app) {
		// Nothing here waits for the loader or keeps a reference to its thread.
		Thread imageLoaderThread = new Thread(new ImageLoader(app));
		imageLoaderThread.start();
	}
}

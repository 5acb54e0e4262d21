/*
 * Loads a PNG glyph sheet chosen from MBook.FONT and MBook.FSIZE, plus a second "alt" sheet always
 * taken from /font/11.png, and reads each glyph's column range from digits stored after each
 * image's data into two static 246-entry tables. Drawing clips the graphics to one glyph's box,
 * draws the whole sheet shifted so that glyph's columns land in that box with its right edge at x,
 * then restores the clip. While BookCanvas.paused is set, drawMain uses a quarter-turned copy of
 * the main sheet and lays the glyph out vertically. The tables, heights and slices are static, so
 * each new instance overwrites what earlier ones loaded.
 */
package dalleto.com;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	public static int mainHeight;
	public static int altHeight;
	public static Image altSlice;
	public static Image mainSlice;
	public Image altSheet;
	public static Image rotatedSlice = null;
	private Image mirroredSheet;
	private Image mainSheet;
	/**
	 * Row i holds glyph i's first column [0] and end column [1] on the main sheet; its drawn width
	 * is [1] minus [0].
	 */
	private static short[][] mainWidths = new short[246][2];
	private static short[][] altWidths = new short[246][2];
	private String sheetFile;

	public static short[][] getAltWidths() {
		return altWidths;
	}

	/**
	 * Only FONT 1 or 2 with FSIZE 1 to 4 names a file here, for example FONT 2 with FSIZE 3 gives
	 * "23.png"; any other pair leaves sheetFile empty.
	 */
	public BitmapFont() {
		sheetFile = "";
		switch (MBook.FONT) {
			case 1:
				switch (MBook.FSIZE) {
					case 1:
						sheetFile = "11.png";
						break;
					case 2:
						sheetFile = "12.png";
						break;
					case 3:
						sheetFile = "13.png";
						break;
					case 4:
						sheetFile = "14.png";
						break;
				}
				break;
			case 2:
				switch (MBook.FSIZE) {
					case 1:
						sheetFile = "21.png";
						break;
					case 2:
						sheetFile = "22.png";
						break;
					case 3:
						sheetFile = "23.png";
						break;
					case 4:
						sheetFile = "24.png";
						break;
				}
				break;
		}
		loadGlyphs();
	}

	private void loadGlyphs() {
		try {
			DataInputStream metricsStream = null, font1Stream = null;
			// Both settings at 10 choose a sheet by screen width and rewrite both settings; a
			// 360-pixel-wide screen takes the <= 480 branch, becoming FONT 1, FSIZE 2, and loads
			// /font/12.png.
			if (MBook.FONT == 10 && MBook.FSIZE == 10) {
				if (BookCanvas.screenWidth <= 240) {
					MBook.FONT = 1;
					MBook.FSIZE = 1;
					metricsStream = new DataInputStream(
							Sprite.openResource("/font/11.png"));
				} else if (BookCanvas.screenWidth <= 480) {
					MBook.FONT = 1;
					MBook.FSIZE = 2;
					metricsStream = new DataInputStream(
						Sprite.openResource("/font/12.png"));
				} else if (BookCanvas.screenWidth <= 800) {
					MBook.FONT = 1;
					MBook.FSIZE = 3;
					metricsStream = new DataInputStream(
						Sprite.openResource("/font/13.png"));
				} else {
					MBook.FONT = 1;
					MBook.FSIZE = 4;
					metricsStream = new DataInputStream(
						Sprite.openResource("/font/14.png"));
				}
			} else {
				metricsStream = new DataInputStream(
					Sprite.openResource("/font/" + sheetFile));
			}
			font1Stream = new DataInputStream(
				Sprite.openResource("/font/11.png"));
			// Each resource is read whole; the image is decoded from everything before its
			// trailing 2952-byte metrics block.
			byte[] metricsBuffer = new byte[metricsStream.available()];
			byte[] metricsFallback = new byte[font1Stream.available()];
			metricsStream.read(metricsBuffer);
			font1Stream.read(metricsFallback);
			try {
				this.mainSheet = Image.createImage(metricsBuffer, 0,
						metricsBuffer.length - 2952);
				this.altSheet = Image.createImage(metricsFallback, 0,
						metricsFallback.length - 2952);
				// Transform 5 is javax.microedition.lcdui.game.Sprite.TRANS_ROT90, so glyph
				// columns of the main sheet become rows in this copy.
				this.mirroredSheet = Image.createImage(this.mainSheet, 0, 0,
					this.mainSheet.getWidth(), this.mainSheet.getHeight(),
					5);
			} catch (Exception e1) {
				System.out.println("error : " + e1);
			}
			// The last 2952 bytes hold glyph metrics as 4-digit numbers
			int offset = 0;
			int fontNumber = 0;
			int startPos1 = 0, width1 = 0, startPos2 = 0, width2 = 0;
			int i = 0;
			// 738 groups of four bytes fill the 2952 bytes; each byte minus 48 (the character '0')
			// is one decimal digit, so "0123" reads as 123. Groups come in threes, giving 246
			// entries, one per table row.
			for (i = 0; i < 390 + 348; ++i) { 
				int a2 = (metricsBuffer[metricsBuffer.length - 2952 + (i << 2)] - 48)
						* 10 * 100
						+ (metricsBuffer[metricsBuffer.length - 2952 + (i << 2)
								+ 1] - 48)
						* 10
						* 10
						+ (metricsBuffer[metricsBuffer.length - 2952 + (i << 2)
								+ 2] - 48)
						* 10
						+ (metricsBuffer[metricsBuffer.length - 2952 + (i << 2)
								+ 3] - 48);
				int a3 = (metricsFallback[metricsFallback.length - 2952 + (i << 2)]
						- 48)
						* 10
						* 100
						+ (metricsFallback[metricsFallback.length - 2952 + (i << 2)
								+ 1] - 48)
						* 10
						* 10
						+ (metricsFallback[metricsFallback.length - 2952
								+ (i << 2) + 2] - 48)
						* 10
						+ (metricsFallback[metricsFallback.length - 2952
								+ (i << 2) + 3] - 48);
				// In each triple the first value, less a fixed offset, picks the row, the second
				// fills column [0] and the third column [1]; main and alt values are read in step
				// but may pick different rows.
				switch (offset) {
					case 0:
						startPos1 = a2 - 1894;
						fontNumber = a3 - 1894;
						break;
					case 1:
						width1 = a2 - 1363;
						width2 = a3 - 1363;
						break;
					case 2:
						startPos2 = a2 - 1254;
						mainWidths[startPos1][0] = (short) width1;
						mainWidths[startPos1][1] = (short) startPos2;
						altWidths[fontNumber][0] = (short) width2;
						altWidths[fontNumber][1] = (short) (a3 - 1254);
						// Set to -1 so the increment below returns it to 0 for the next triple.
						offset = -1;
						break;
				}
				offset++;
			}
			metricsStream.close();
			font1Stream.close();
		} catch (Exception e) {
			            e.printStackTrace();
		}
		// Shrink the width of glyph 243
        if (mainWidths[243][1] - mainWidths[243][0] > 10) {
            // For example columns 100 and 112 (width 12) become 100 and 106 (width 6); a width of
            // 10 or less loses 4 instead.
            mainWidths[243][1] -= 6;
        } else {
            mainWidths[243][1] -= 4;
        }
        if (altWidths[243][1] - altWidths[243][0] > 10) {
            altWidths[243][1] -= 6;
        } else {
            altWidths[243][1] -= 4;
        }

		this.altHeight = this.altSheet.getHeight();
		this.mainHeight = this.mainSheet.getHeight();
		try {
			// Each slice is a one-pixel-wide, full-height column copied at glyph 121's first
			// column; rotatedSlice is the matching one-pixel-high row of the rotated sheet.
			altSlice = Image.createImage(altSheet, altWidths[121][0], 0, 1,
					altHeight, 0);
			mainSlice = Image.createImage(mainSheet, mainWidths[121][0], 0, 1,
					mainHeight, 0);
			rotatedSlice = Image.createImage(mirroredSheet, 0,
					mainWidths[121][0], mainHeight, 1, 0);
		} catch (Exception e1) {
			System.out.println("error : " + e1);
		}
	}

	/**
	 * Glyph 243 is measured but never drawn, and indices 246 and up draw nothing.
	 */
	public final void drawMain(Graphics g, int x, int y, int index) {
		if (index == 243) {
			return;
		}
		// The clip is saved because clipRect only narrows it; setClip restores it for later
		// drawing.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		if (BookCanvas.paused) {
			if (index < 246) {
				// Here the box is mainHeight wide and glyph-width tall, with its bottom-right
				// corner at (x, y).
				g.clipRect(x - mainHeight, y
						- (mainWidths[index][1] - mainWidths[index][0]),
						mainHeight, mainWidths[index][1] - mainWidths[index][0]);
				g.drawImage(mirroredSheet, x - mainHeight, y - mainWidths[index][1],
						Graphics.LEFT | Graphics.TOP);
				g.setClip(cx, cy, cw, ch);
			}
		} else {
			if (index < 246) {
				g.clipRect(x - (mainWidths[index][1] - mainWidths[index][0]), y,
						mainWidths[index][1] - mainWidths[index][0] , mainHeight);
				// With [0]=40, [1]=52 and x=200 the box spans 188 to 200 and the sheet is drawn at
				// 148, so column 40 lands at 188 and only this glyph shows.
				g.drawImage(this.mainSheet, x - mainWidths[index][1], y,
						Graphics.LEFT | Graphics.TOP);
				g.setClip(cx, cy, cw, ch);
			}
		}

		return;
	}

	public final void drawAlt(Graphics g, int x, int y, int index) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		// Same layout as the upright drawMain, on the alt sheet and with no rotated mode.
		if (index < 246 && index != 243) {
			g.clipRect(x - (altWidths[index][1] - altWidths[index][0]), y,
					altWidths[index][1] - altWidths[index][0], altHeight);
			g.drawImage(this.altSheet, x - altWidths[index][1], y,
					Graphics.LEFT | Graphics.TOP);
			g.setClip(cx, cy, cw, ch);
		}

	}

	/**
	 * Indices 246 and up report 0; glyph 243 still has a width even though drawMain skips it.
	 */
	public static int mainWidth(int index) {
		if (index < 246) {
			return mainWidths[index][1] - mainWidths[index][0];
		}
		return 0;
	}

	public static int altWidth(int index) {
		if (index < 246) {
			return altWidths[index][1] - altWidths[index][0];
		}
		return 0;
	}
}

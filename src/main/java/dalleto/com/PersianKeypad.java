/*
 * Turns keypad presses into a list of short codes that MBook.fonts.drawAlt can draw, in multi-tap
 * style. Each digit key opens a group of codes, repeated presses of that digit step through the
 * group, and a different digit, key 42 or key -5 commits the highlighted code. onKey drives input
 * and cycleSelection moves the highlight. commitKey appends the chosen code to entries and may
 * rewrite the entry before it with one of the parallel shape tables, so a stored code depends on
 * its neighbours; removeLast undoes that rewrite. Key 42 opens a four-cell picker, and the picked
 * cell is passed to loadMode to swap in the tables for modes 0 to 3. findKeyIndex and selectIndex
 * replay stored codes, and paint draws the picker, a row or a five-column grid for the open group.
 */
package dalleto.com;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PersianKeypad {
	
	/**
	 * Codes checked by isJoinForm, together with suffixKeys, finalFormsAlt and finalForms. When
	 * the entry before a new mode-0 code is one of these, commitKey and selectIndex append the new
	 * base code and leave that entry unchanged, and removeLast does not rewrite such an entry
	 * either.
	 */
	private final short[] baseKeys = {
			0, 243, 246, 5, 7, 25, 27, 29, 31, 33, 67, 6, 8, 26, 28, 30, 32, 34,
			68, 133, 134, 135, 136, 137, 138, 139, 140, 141, 232, 217, 219, 220, 221, 222, 223,
			224, 225, 226, 228, 229, 231, 233, 234, 235, 236, 237, 238, 239, 240, 241, 245
	};
	
	/**
	 * Flat mode-0 base table for KEYBOARD 0. Its 68 entries are the ten groupedBaseKeys rows laid
	 * end to end, so a flat index is groupOffsets[row] + position in that row. shapeKeysB, C and D
	 * are parallel to it, so one stored index picks the same item in all four tables.
	 */
	private final short[] shapeKeysA = {
			243, 246, 133, 134, 135, 136, 137, 138, 139, 140, 141, 232, 217, 219, 220, 221, 222, 223,
			224, 225, 226, 228, 229, 231, 233, 234, 235, 236, 237, 238, 239, 240, 241, 245, 9, 11, 13,
			15, 0, 7, 5, 35, 37, 39, 41, 25, 27, 29, 31, 33, 17, 19, 21, 23, 63, 67, 69, 73, 51,
			53, 55, 57, 59, 61, 43, 45, 47, 49
	};
	
	/**
	 * Loaded as currentShapesA. An earlier entry takes this form when a joining code follows it
	 * and nothing joinable comes before it. When that follower is removed, removeLast rewrites the
	 * entry back to its currentBaseKeys form.
	 */
	private final short[] shapeKeysB = {
			243, 246, 133, 134, 135, 136, 137, 138, 139, 140, 141, 232, 217, 219, 220, 221, 222, 223,
			224, 225, 226, 228, 229, 231, 233, 234, 235, 236, 237, 238, 239, 240, 241, 245, 79, 82,
			83, 85, 0, 7, 5, 95, 97, 99, 101, 25, 27, 29, 31, 33, 87, 89, 91, 93, 123, 67, 125, 129,
			111, 113, 115, 117, 119, 122, 103, 105, 107, 109
	};
	
	/**
	 * Loaded as currentShapesB. An earlier entry takes this form when it gets a follower while its
	 * own predecessor is outside the isJoinForm set. When the follower is removed, removeLast
	 * rewrites the entry to its currentShapesC form.
	 */
	private final short[] shapeKeysC = {
			243, 246, 133, 134, 135, 136, 137, 138, 139, 140, 141, 232, 217, 219, 220, 221, 222, 223,
			224, 225, 226, 228, 229, 231, 233, 234, 235, 236, 237, 238, 239, 240, 241, 245, 80, 81,
			84, 86, 0, 7, 5, 96, 98, 100, 102, 25, 27, 29, 31, 33, 88, 90, 92, 94, 124, 67, 126, 130,
			112, 114, 116, 118, 120, 121, 104, 106, 108, 110
	};
	
	/**
	 * Loaded as currentShapesC. A new code is stored in this form when the entry before it was
	 * reshaped to join it, and a currentShapesB entry returns to this form when it loses its
	 * follower.
	 */
	private final short[] shapeKeysD = {
			243, 246, 133, 134, 135, 136, 137, 138, 139, 140, 141, 232, 217, 219, 220, 221, 222, 223,
			224, 225, 226, 228, 229, 231, 233, 234, 235, 236, 237, 238, 239, 240, 241, 245, 10, 12, 14,
			16, 0, 8, 6, 36, 38, 40, 42, 26, 28, 30, 32, 34, 18, 20, 22, 24, 64, 68, 70, 74, 52, 54,
			56, 58, 60, 62, 44, 46, 48, 50
	};
	
	/**
	 * Mode-0 groups for KEYBOARD 0, one row per digit key 0 to 9. Repeated presses of a digit step
	 * through that row. Rows 0 and 1 are painted as a grid and the other rows as a single line.
	 */
	private final short[][] groupedBaseKeys = {
			{243, 246, 133, 134, 135, 136, 137, 138, 139, 140, 141},
			{232, 217, 219, 220, 221, 222, 223, 224, 225, 226, 228, 229, 231, 233, 234, 235, 236, 237, 238, 239, 240, 241, 245},
			{9, 11, 13, 15},
			{0, 7, 5},
			{35, 37, 39, 41},
			{25, 27, 29, 31, 33},
			{17, 19, 21, 23},
			{63, 67, 69, 73},
			{51, 53, 55, 57, 59, 61},
			{43, 45, 47, 49}
	};
	
	/**
	 * Start of each groupedBaseKeys row in the flat tables: the running sum of the row lengths 11,
	 * 23, 4, 3, 4, 5, 4, 4, 6 and 4. Example: the second item of row 2 is 34 + 1 = 35, and
	 * shapeKeysA[35] is 11, the same as groupedBaseKeys[2][1].
	 */
	private final short[] groupOffsets = {0, 11, 34, 38, 41, 45, 50, 54, 58, 64};
	
	/**
	 * Flat base table used when KEYBOARD is not 0. Its 67 entries are the groupedKeysAlt rows end
	 * to end. shapeKeysF, G and H are the parallel currentShapesA, B and C tables, playing the
	 * same roles as shapeKeysB, C and D.
	 */
	private final short[] shapeKeysE = {
			243, 246, 133, 134, 135, 136, 137, 138, 139, 140, 141, 232, 217, 219, 220, 221, 222, 223,
			224, 225, 226, 228, 229, 231, 233, 234, 235, 236, 237, 238, 239, 240, 241, 245, 17, 19, 21,
			23, 7, 5, 9, 11, 13, 15, 43, 45, 47, 49, 35, 37, 39, 41, 25, 27, 29, 31, 33, 67, 73, 61, 63,
			69, 51, 53, 55, 57, 59
	};
	
	private final short[] shapeKeysF = {
			243, 246, 133, 134, 135, 136, 137, 138, 139, 140, 141, 232, 217, 219, 220, 221, 222, 223,
			224, 225, 226, 228, 229, 231, 233, 234, 235, 236, 237, 238, 239, 240, 241, 245, 87, 89, 91,
			93, 7, 5, 79, 82, 83, 85, 103, 105, 107, 109, 95, 97, 99, 101, 25, 27, 29, 31, 33, 67,
			129, 122, 123, 125, 111, 113, 115, 117, 119
	};
	
	private final short[] shapeKeysG = {
			243, 246, 133, 134, 135, 136, 137, 138, 139, 140, 141, 232, 217, 219, 220, 221, 222, 223,
			224, 225, 226, 228, 229, 231, 233, 234, 235, 236, 237, 238, 239, 240, 241, 245, 88, 90, 92,
			94, 7, 5, 80, 81, 84, 86, 104, 106, 108, 110, 96, 98, 100, 102, 25, 27, 29, 31, 33, 67,
			130, 121, 124, 126, 112, 114, 116, 118, 120
	};
	
	private final short[] shapeKeysH = {
			243, 246, 133, 134, 135, 136, 137, 138, 139, 140, 141, 232, 217, 219, 220, 221, 222, 223,
			224, 225, 226, 228, 229, 231, 233, 234, 235, 236, 237, 238, 239, 240, 241, 245, 18, 20, 22,
			24, 8, 6, 10, 12, 14, 16, 44, 46, 48, 50, 36, 38, 40, 42, 26, 28, 30, 32, 34, 68, 74, 62,
			64, 70, 52, 54, 56, 58, 60
	};
	
	/**
	 * Mode-0 groups used when MBook.KEYBOARD is not 0. The rows after row 2 differ in length from
	 * groupedBaseKeys, so these rows need their own offsets table.
	 */
	private final short[][] groupedKeysAlt = {
			{243, 246, 133, 134, 135, 136, 137, 138, 139, 140, 141},
			{232, 217, 219, 220, 221, 222, 223, 224, 225, 226, 228, 229, 231, 233, 234, 235, 236, 237, 238, 239, 240, 241, 245},
			{17, 19, 21, 23},
			{7, 5, 9, 11, 13, 15},
			{43, 45, 47, 49},
			{35, 37, 39, 41},
			{25, 27, 29, 31, 33},
			{67, 73},
			{61, 63, 69},
			{51, 53, 55, 57, 59}
	};
	
	/**
	 * Running starts of the groupedKeysAlt rows, whose lengths are 11, 23, 4, 6, 4, 4, 5, 2, 3 and
	 * 5. Any change to a row of that table must be matched here, or a committed flat index reads a
	 * code from another row.
	 */
	private final short[] groupOffsetsAlt = {0, 11, 34, 38, 44, 48, 52, 57, 59, 62};
	
	/**
	 * Mode-2 groups. finalForms holds the same codes flattened, and groupStarts gives where each
	 * row begins in it.
	 */
	private final short[][] digitGroups = {
			{243, 246},
			{232, 217, 219, 220, 221, 222, 223, 224, 225, 226, 228, 229, 231, 233, 234, 235, 236, 237,
				238, 239, 240, 241, 245},
			{171, 172, 173},
			{174, 175, 176},
			{177, 178, 179},
			{180, 181, 182},
			{183, 184, 185},
			{186, 187, 188, 189},
			{190, 191, 192},
			{193, 194, 195, 196}
	};
	
	/**
	 * Flat mode-2 table of 51 codes. commitKey and selectIndex read it at groupStarts[row] +
	 * position.
	 */
	private final short[] finalForms = {
			243, 246, 232, 217, 219, 220, 221, 222, 223, 224, 225, 226, 228, 229, 231, 233, 234, 235,
			236, 237, 238, 239, 240, 241, 245, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181,
			182, 183, 184, 185, 186, 187, 188, 189, 190, 191, 192, 193, 194, 195, 196
	};
	
	/**
	 * Mode-1 groups. The row lengths are identical to digitGroups, which lets modes 1 and 2 share
	 * groupStarts. finalFormsAlt is this table flattened.
	 */
	private final short[][] finalGroups = {
			{243, 246},
			{232, 217, 219, 220, 221, 222, 223, 224, 225, 226, 228, 229, 231, 233, 234, 235, 236, 237,
			238, 239, 240, 241, 245},
			{145, 176, 147},
			{148, 149, 150},
			{151, 152, 153},
			{154, 155, 156},
			{157, 158, 159},
			{160, 161, 162, 163},
			{164, 165, 166},
			{167, 168, 169, 170}
	};
	
	/**
	 * Flat mode-1 table. Like finalForms, every code here is in the isJoinForm set, so an entry
	 * made in mode 1 or 2 is never rewritten by a later mode-0 commit or by removeLast.
	 */
	private final short[] finalFormsAlt = {
			243, 246, 232, 217, 219, 220, 221, 222, 223, 224, 225, 226, 228, 229, 231, 233, 234,
			235, 236, 237, 238, 239, 240, 241, 245, 145, 176, 147, 148, 149, 150, 151, 152, 153,
			154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170
	};
	
	/**
	 * Row starts shared by digitGroups and finalGroups, whose row lengths are 2, 23, 3, 3, 3, 3,
	 * 3, 4, 3 and 4. Example: the fourth item of row 7 is 40 + 3 = 43, and finalForms[43] is 189,
	 * the last code of digitGroups[7].
	 */
	private final short[] groupStarts = {0, 2, 25, 28, 31, 34, 37, 40, 44, 47};
	
	/**
	 * Codes accepted by isNonJoining. A new mode-0 code whose base form is listed here is appended
	 * as it is, and the entry before it is left unchanged.
	 */
	private final short[] spaceKeys = {
			0, 243, 246, 133, 134, 135, 136, 137, 138, 139, 140, 232, 217, 219, 220, 221, 222, 223,
			224, 225, 226, 228, 229, 231, 233, 234, 235, 236, 237, 238, 239, 240, 241, 245, 141
	};
	
	/**
	 * Mode-3 codes, indexed straight by digit: onKey commits suffixKeys[key - 48], so key 48 gives
	 * index 0 and key 57 gives index 9.
	 */
	private final short[] suffixKeys = {216, 207, 208, 209, 210, 211, 212, 213, 214, 215};
	/**
	 * Codes accepted by isSeparator. When the last entry is one of these, the shaping code works
	 * on the entry before it and puts the new shape back in front of the separator. Only one
	 * separator is looked past, because separators are also in baseKeys and so count as isJoinForm
	 * codes themselves.
	 */
	private final short[] separatorKeys = {133, 134, 135, 136, 137, 138, 139, 140, 141};
	
	/**
	 * Repainted after each key. When its reader exists and is scrollLocked, that reader is flagged
	 * after every edit.
	 */
	private BookCanvas host;
	/**
	 * Cleared by key paths that commit. It is set only through setLocked and resetLocked.
	 */
	private boolean locked;
	
	/**
	 * Committed codes, stored as decimal strings. entryIndexes holds, at the same position, the
	 * flat table index each code came from. Every edit changes both vectors by the same count, and
	 * removeLast and the getShape methods depend on that.
	 */
	private Vector entries;
	private Vector entryIndexes;
	
	/**
	 * Open digit row, or -1 when no row is open. selectedIndex is the highlighted position in that
	 * row; it is -1 before the first press, so the first cycleSelection lands on 0.
	 */
	private int groupIndex;
	private int selectedIndex;
	/**
	 * Layout values recomputed on every paint; they keep no state between frames.
	 */
	private int rowWidth;
	private int rowHeight;
	private int drawX;
	private int drawY;
	
	/**
	 * While MBook.KSHOW is 1, holds a single RedrawTask scheduled 1000 ms after a press.
	 * cancelTimer stops it and drops both references.
	 */
	private Timer timer;
	private RedrawTask timerTask;
	
	/**
	 * Tables for the current mode, swapped by loadMode. Modes 1 and 2 replace only currentGroups
	 * and currentOffsets, so the four flat shape tables keep the last mode-0 set.
	 */
	private short[][] currentGroups;
	private short[] currentOffsets;
	private short[] currentBaseKeys;
	private short[] currentShapesA;
	private short[] currentShapesB;
	private short[] currentShapesC;
	
	/**
	 * Flat index that commitKey reads. loadMode resets it to -1.
	 */
	private int pendingKey;
	/**
	 * Value 0 to 3 that picks which flat table commitKey and selectIndex read. previousMode holds
	 * the mode that selectIndex restores after a findKeyIndex lookup.
	 */
	private byte mode;
	private byte previousMode;
	/**
	 * Highlighted picker cell, 0 to 3, or -1 while the picker is closed. While it is open, paint
	 * draws only the picker.
	 */
	private byte cursorCell;
	
	private Image selectorImage;
	private Image markImage;
	
	/**
	 * Set false at the start of onKey and selectIndex, and set true again once a commit path
	 * finishes.
	 */
	public boolean needsRedraw;
	
	public PersianKeypad(BookCanvas host) {
		this.host = host;
		// A failed image load is printed, and construction continues with that image unset.
		try {
			selectorImage = Image.createImage("/gfx/96.png");
			markImage = Image.createImage("/gfx/109.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		needsRedraw = true;
		mode = 0;
		// Starts in mode 0 with the table set MBook.KEYBOARD selects, the same choice loadMode(0)
		// makes.
		if(MBook.KEYBOARD == 0) {
			currentGroups = groupedBaseKeys;
			currentOffsets = groupOffsets;
			currentBaseKeys = shapeKeysA;
			currentShapesA = shapeKeysB;
			currentShapesB = shapeKeysC;
			currentShapesC = shapeKeysD;
		} else {
			currentGroups = groupedKeysAlt;
			currentOffsets = groupOffsetsAlt;
			currentBaseKeys = shapeKeysE;
			currentShapesA = shapeKeysF;
			currentShapesB = shapeKeysG;
			currentShapesC = shapeKeysH;
		}
		locked = false;
		// -1 marks no open row, no selection, no pending index and a closed picker.
		groupIndex = -1;
		selectedIndex = -1;
		pendingKey = -1;
		cursorCell = -1;
		entries = new Vector();
		entryIndexes = new Vector();
		rowHeight = BitmapFont.altHeight;
	}
	
	public final void selectDefault() {
		// Every offsets table starts at 0, so this commits flat index 0 of the current mode's
		// table.
		pendingKey = currentOffsets[0];
		commitKey();
	}
	
	public final void paint(Graphics g) {
		// While the picker is open, nothing else is drawn. Four 25 px cells fill a 100 by 25 strip
		// centred by the selector image's size, and cell cursorCell is filled before the image is
		// drawn over it.
		if(cursorCell != -1) {
			drawX = (BookCanvas.screenWidth / 2) - (selectorImage.getWidth() / 2);
			drawY = (BookCanvas.screenHeight / 2) - (selectorImage.getHeight() / 2);
			g.setColor(255, 255, 204);
			g.fillRect(drawX, drawY, 100, 25);
			g.setColor(255, 204, 51);
			g.fillRect(drawX + (cursorCell * 25), drawY,
					selectorImage.getWidth() / 4, selectorImage.getHeight());
			g.drawImage(selectorImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			g.setColor(0, 0, 0);
			for (int i = 0; i < 4; i++) {
				g.drawRect(drawX, drawY, 25, 25);
				drawX += 25;
			}
			return;
		}
		// Mode 3 falls to the default case and draws nothing.
		switch (mode) {
			case 0:
				// Mode-0 rows 0 and 1 hold 11 and 23 codes, so they are drawn with the five-column
				// grid instead of one line.
				if (groupIndex == 0 || groupIndex == 1) {
					paintGrid(g);
					return;
				}
				// Each cell is 22 px wide. A row of 4 codes is 88 px, so it starts 44 px left of
				// the screen centre.
				rowWidth = currentGroups[groupIndex].length * 22;
				drawX = (BookCanvas.screenWidth / 2) - (rowWidth / 2);
				drawY = (BookCanvas.screenHeight / 2) - (rowHeight / 2);
				g.setColor(255, 255, 204);
				g.fillRect(drawX, drawY, rowWidth, rowHeight);
				g.setColor(0, 0, 0);
				g.drawRect(drawX, drawY, rowWidth, rowHeight);
				// cells are laid out right to left
				drawX += rowWidth;
				for (int x = 0; x < currentGroups[groupIndex].length; x++) {
					// The step back happens before drawing, so cell 0 is the rightmost and
					// selectedIndex 0 is highlighted at the right end.
					drawX -= 22;
					if (x == selectedIndex) {
						g.setColor(255, 204, 51);
						g.fillRect(drawX, drawY, 22, rowHeight);
						g.setColor(0);
					}
					g.drawRect(drawX, drawY, 22, rowHeight);
					MBook.fonts.drawAlt(g,
							drawX + 10 + (BitmapFont.altWidth(currentGroups[groupIndex][x]) / 2),
							drawY, currentGroups[groupIndex][x]);
				}
				break;
			case 1:
			case 2:
				// In modes 1 and 2 only row 1 is a grid; row 0 has 2 codes and fits on one line.
				if (groupIndex == 1) {
					paintGrid(g);
					return;
				}
				rowWidth = currentGroups[groupIndex].length * 22;
				drawX = (BookCanvas.screenWidth / 2) - (rowWidth / 2);
				drawY = (BookCanvas.screenHeight / 2) - (rowHeight / 2);
				g.setColor(255, 255, 204);
				g.fillRect(drawX, drawY, rowWidth, rowHeight);
				g.setColor(0, 0, 0);
				g.drawRect(drawX, drawY, rowWidth, rowHeight);
				// Unlike mode 0, these cells run left to right, advancing 22 px after each one.
				for (int x = 0; x < currentGroups[groupIndex].length; x++) {
					if (x == selectedIndex) {
						g.setColor(255, 204, 51);
						g.fillRect(drawX, drawY, 22, rowHeight);
						g.setColor(0);
					}
					g.drawRect(drawX, drawY, 22, rowHeight);
					// Code 246 is drawn as markImage instead of through the font.
					if (currentGroups[groupIndex][x] == 246) {
						g.drawImage(markImage, drawX + 10, drawY, Graphics.TOP | Graphics.HCENTER);
					} else {
						MBook.fonts.drawAlt(g,
								drawX + 10 + (BitmapFont.altWidth(currentGroups[groupIndex][x]) / 2),
								drawY, currentGroups[groupIndex][x]);
					}
					drawX += 22;
				}
				break;
			default:
				break;
		}
	}
	
	public final void onKey(int key) {
		// Only the paths that finish a commit set this back to true.
		needsRedraw = false;
		// With KSHOW 1, a press first stops the scheduled RedrawTask. Each path that schedules a
		// new one has cancelled the old one first, so at most one is pending.
		if (MBook.KSHOW == 1) {
			cancelTimer();
		}
		// Mode 3 has no groups: a digit commits at once, with no multi-tap cycling. If the picker
		// is open, loadMode runs first, and the digit then indexes the newly loaded table instead.
		if (mode == 3) {
			switch (key) {
				// Acts only when KSHOW is 0 or the picker is open, and applies the picked mode if
				// there is one.
				case -5:
					if ((MBook.KSHOW == 0) || (cursorCell != -1)) {
						locked = false;
						if (cursorCell != -1) { loadMode(cursorCell); }
						BookCanvas.started = false;
						host.repaint();
						BookCanvas.started = true;
						needsRedraw = true;
						cancelTimer();
					}
					break;
				case 42:
					// Opens the picker at cell 0 from -1, then steps through 1, 2, 3 and wraps
					// back to 0.
					cursorCell++;
					if (cursorCell > 3) {
						cursorCell = 0;
					}
					host.repaint();
					if (MBook.KSHOW == 1) {
						timer = new Timer();
						timerTask = new RedrawTask(this);
						timer.schedule(timerTask, 1000);
					}
					break;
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
					locked = false;
					if (cursorCell != -1) {
						loadMode(cursorCell);
					}
					// Keys 48 to 57 become indexes 0 to 9. Example: picking cell 2 and then
					// pressing 53 loads mode 2 and commits finalForms[5].
					pendingKey = key - 48;
					commitKey();
					groupIndex = -1;
					selectedIndex = -1;
					BookCanvas.started = false;
					host.repaint();
					BookCanvas.started = true;
					needsRedraw = true;
					cancelTimer();
					break;
				default:
					break;
			}
			return;
		}
		// Outside mode 3, a digit opens or cycles its row, and -5 or 42 commits the open row at
		// currentOffsets[groupIndex] + selectedIndex.
		switch (key) {
			case -5:
				// With KSHOW 1, -5 acts only on row 1, the grid row that cycleSelection does not
				// put on the timer.
				if (MBook.KSHOW == 0 || groupIndex == 1) {
					locked = false;
					// An open picker takes precedence: its mode is loaded and the open row is
					// dropped instead of committed.
					if (cursorCell != -1) {
						loadMode(cursorCell);
					} else if (groupIndex != -1) {
						pendingKey = currentOffsets[groupIndex] + selectedIndex;
						commitKey();
						if ((host.reader != null) && (host.reader.scrollLocked)) {
							host.reader.needsRedraw = true;
						}
					}
					groupIndex = -1;
					selectedIndex = -1;
					BookCanvas.started = false;
					host.repaint();
					BookCanvas.started = true;
					needsRedraw = true;
					cancelTimer();
				}
				break;
			case 42:
				// The open row is committed before the picker opens, so no choice is left pending
				// under it.
				if (groupIndex != -1) {
					pendingKey = currentOffsets[groupIndex] + selectedIndex;
					commitKey();
					groupIndex = -1;
					selectedIndex = -1;
				}
				// From -1 this opens the picker at cell 0.
				cursorCell++;
				if (cursorCell > 3) {
					cursorCell = 0;
				}
				host.repaint();
				if (MBook.KSHOW == 1) {
					timer = new Timer();
					timerTask = new RedrawTask(this);
					timer.schedule(timerTask, 1000);
				}
				break;
			case 48:
				// Each digit case follows the same steps: load the picked mode if the picker is
				// open, commit a different open row, then open this digit's row and advance it.
				// Example: pressing 50 three times from idle highlights index 2 of row 2. Pressing
				// 51 next commits currentOffsets[2] + 2, which is 36 for KEYBOARD 0, and opens row
				// 3 at index 0.
				if (cursorCell != -1) {
					loadMode(cursorCell);
				}
				// Pressing the same digit again skips the commit and keeps selectedIndex, so
				// cycleSelection moves to the next code.
				if ((groupIndex != -1) && (groupIndex != 0)) {
					pendingKey = currentOffsets[groupIndex] + selectedIndex;
					commitKey();
					groupIndex = -1;
					selectedIndex = -1;
				}
				groupIndex = 0;
				cycleSelection();
				break;
			case 49:
				if (cursorCell != -1) {
					loadMode(cursorCell);
				}
				if ((groupIndex != -1) && (groupIndex != 1)) {
					pendingKey = currentOffsets[groupIndex] + selectedIndex;
					commitKey();
					groupIndex = -1;
					selectedIndex = -1;
				}
				groupIndex = 1;
				cycleSelection();
				break;
			case 50:
				if (cursorCell != -1) {
					loadMode(cursorCell);
				}
				if ((groupIndex != -1) && (groupIndex != 2)) {
					pendingKey = currentOffsets[groupIndex] + selectedIndex;
					commitKey();
					groupIndex = -1;
					selectedIndex = -1;
				}
				groupIndex = 2;
				cycleSelection();
				break;
			case 51:
				if (cursorCell != -1) {
					loadMode(cursorCell);
				}
				if ((groupIndex != -1) && (groupIndex != 3)) {
					pendingKey = currentOffsets[groupIndex] + selectedIndex;
					commitKey();
					groupIndex = -1;
					selectedIndex = -1;
				}
				groupIndex = 3;
				cycleSelection();
				break;
			case 52:
				if (cursorCell != -1) { loadMode(cursorCell); }
				if ((groupIndex != -1) && (groupIndex != 4)) {
					pendingKey = currentOffsets[groupIndex] + selectedIndex;
					commitKey();
					groupIndex = -1;
					selectedIndex = -1;
				}
				groupIndex = 4;
				cycleSelection();
				break;
			case 53:
				if (cursorCell != -1) { loadMode(cursorCell); }
				if ((groupIndex != -1) && (groupIndex != 5)) {
					pendingKey = currentOffsets[groupIndex] + selectedIndex;
					commitKey();
					groupIndex = -1;
					selectedIndex = -1;
				}
				groupIndex = 5;
				cycleSelection();
				break;
			case 54:
				if (cursorCell != -1) { loadMode(cursorCell); }
				if ((groupIndex != -1) && (groupIndex != 6)) {
					pendingKey = currentOffsets[groupIndex] + selectedIndex;
					commitKey();
					groupIndex = -1;
					selectedIndex = -1;
				}
				groupIndex = 6;
				cycleSelection();
				break;
			case 55:
				if (cursorCell != -1) { loadMode(cursorCell); }
				if ((groupIndex != -1) && (groupIndex != 7)) {
					pendingKey = currentOffsets[groupIndex] + selectedIndex;
					commitKey();
					groupIndex = -1;
					selectedIndex = -1;
				}
				groupIndex = 7;
				cycleSelection();
				break;
			case 56:
				if (cursorCell != -1) {
					loadMode(cursorCell);
				}
				if ((groupIndex != -1) && (groupIndex != 8)) {
					pendingKey = currentOffsets[groupIndex] + selectedIndex;
					commitKey();
					groupIndex = -1;
					selectedIndex = -1;
				}
				groupIndex = 8;
				cycleSelection();
				break;
			case 57:
				if (cursorCell != -1) { loadMode(cursorCell); }
				if ((groupIndex != -1) && (groupIndex != 9)) {
					pendingKey = currentOffsets[groupIndex] + selectedIndex;
					commitKey();
					groupIndex = -1;
					selectedIndex = -1;
				}
				groupIndex = 9;
				cycleSelection();
				break;
			default:
				break;
		}
	}
	
	private void cycleSelection() {
		// Does nothing while no row is open.
		if (groupIndex != -1) {
			selectedIndex++;
			// Wraps to the first code: in a row of 4, the fifth press lands back on index 0.
			if (selectedIndex == currentGroups[groupIndex].length) {
				selectedIndex = 0;
			}
			host.repaint();
			// Row 1 is never put on the timer; it is committed by -5 or by another key.
			if ((MBook.KSHOW == 1) && (groupIndex != 1)) {
				timer = new Timer();
				timerTask = new RedrawTask(this);
				timer.schedule(timerTask, 1000);
			}
		}
	}
	
	public final void cancelTimer() {
		// Does nothing when no timer exists. Clearing both fields lets the next press create a
		// fresh Timer.
		if (timer != null) {
			timer.cancel();
			timerTask = null;
			timer = null;
		}
	}
	
	private void paintGrid(Graphics g) {
		int currentRow;
		int currentCol = 0;
		int totalItems = 0;
		// The row count is ceil(length / 5): 23 codes give 4 + 1 = 5 rows, and 11 codes give 3.
		int totalRows = currentGroups[groupIndex].length / 5;
		if (currentGroups[groupIndex].length % 5 != 0) { totalRows++; }
		// Five 22 px cells make 110 px, hence the start 55 px left of centre.
		drawX = (BookCanvas.screenWidth / 2) - 55;
		drawY = (BookCanvas.screenHeight / 2) - ((totalRows * rowHeight) / 2);
		for (currentRow = 0; currentRow < totalRows; currentRow++) {
			for (currentCol = 0; currentCol < 5; currentCol++) {
				g.setColor(255, 255, 204);
				g.fillRect(drawX, drawY, 22, rowHeight);
				g.setColor(0, 0, 0);
				g.drawRect(drawX, drawY, 22, rowHeight);
				if (totalItems == selectedIndex) {
					g.setColor(255, 204, 51);
					// The highlight is inset by 1 px inside the border that was just drawn, so
					// that border stays visible.
					g.fillRect(drawX + 1, drawY + 1, 21, rowHeight - 1);
					g.setColor(0);
				}
				// Code 243 leaves its cell blank, and 246 is drawn as markImage.
				if (currentGroups[groupIndex][totalItems] != 243) {
					if (currentGroups[groupIndex][totalItems] == 246) {
						g.drawImage(markImage, drawX + 10, drawY, Graphics.TOP | Graphics.HCENTER);
					} else {
						MBook.fonts.drawAlt(g,
								drawX + 10 + (BitmapFont.altWidth(currentGroups[groupIndex][totalItems]) / 2),
								drawY, currentGroups[groupIndex][totalItems]);
					}
				}
				drawX += 22;
				totalItems++;
				// Returns inside the last row once every code is drawn, so a short last row shows
				// no empty cells; 23 codes end after 3 cells of row 5.
				if (totalItems == currentGroups[groupIndex].length) { return; }
			}
			drawX = (BookCanvas.screenWidth / 2) - 55;
			drawY += rowHeight;
		}
	}
	private void loadMode(int targetMode) {
		mode = (byte) targetMode;
		// Closes the picker and drops any pending index. groupIndex and selectedIndex are left as
		// they were.
		cursorCell = -1;
		pendingKey = -1;
		switch (mode) {
			case 0:
				// Repeats the constructor's table choice.
				if(MBook.KEYBOARD == 0) {
					currentGroups = groupedBaseKeys;
					currentOffsets = groupOffsets;
					currentBaseKeys = shapeKeysA;
					currentShapesA = shapeKeysB;
					currentShapesB = shapeKeysC;
					currentShapesC = shapeKeysD;
				} else {
					currentGroups = groupedKeysAlt;
					currentOffsets = groupOffsetsAlt;
					currentBaseKeys = shapeKeysE;
					currentShapesA = shapeKeysF;
					currentShapesB = shapeKeysG;
					currentShapesC = shapeKeysH;
				}
				break;
			case 1:
				// Modes 1 and 2 share groupStarts, and the flat shape tables keep their mode-0
				// contents.
				currentGroups = finalGroups;
				currentOffsets = groupStarts;
				break;
			case 2:
				currentGroups = digitGroups;
				currentOffsets = groupStarts;
				break;
			// Mode 3 keeps the previous groups; onKey does not read them in that mode.
			default:
				break;
		}
	}
	
	// Appends the pending key and reshapes the preceding letter to match its new neighbours.
	private void commitKey() {
		// Mode 0 uses pendingKey as the index into the four parallel flat tables. Modes 1 to 3
		// append the code at that index from their own table and reshape nothing.
		switch (mode) {
			case 0:
				// A first entry is stored in base form.
				if (entries.size() == 0) {
					entries.addElement(currentBaseKeys[pendingKey] + "");
					entryIndexes.addElement(pendingKey + "");
				} else if (entries.size() == 1) {
					// A new code from spaceKeys is appended in base form and leaves the entry
					// before it unchanged.
					if (isNonJoining(currentBaseKeys[pendingKey])) {
						entries.addElement(currentBaseKeys[pendingKey] + "");
						entryIndexes.addElement(pendingKey + "");
					} else if (isJoinForm(Short.parseShort(entries.elementAt(0) + ""))) {
						entries.addElement(currentBaseKeys[pendingKey] + "");
						entryIndexes.addElement(pendingKey + "");
					} else {
						// Example: entries [base(i)] plus index k become [shapesA(i), shapesC(k)],
						// with entryIndexes [i, k]; only the new index is appended, because i is
						// already stored.
						entries.removeElementAt(0);
						entries.addElement(currentShapesA[Integer.parseInt(entryIndexes.elementAt(0) + "")] + "");
						entries.addElement(currentShapesC[pendingKey] + "");
						entryIndexes.addElement(pendingKey + "");
					}
				} else {
					// With two or more entries, the entry to reshape is the last one, or the one
					// before a trailing separator. It takes shape A when what precedes it, looking
					// past one separator, is missing or in the isJoinForm set, and shape B
					// otherwise. The new code then goes in as shape C.
					if (isNonJoining(currentBaseKeys[pendingKey])) {
						entries.addElement(currentBaseKeys[pendingKey] + "");
						entryIndexes.addElement(pendingKey + "");
					} else if (isSeparator(Short.parseShort(entries
							.elementAt(entries.size() - 1) + ""))) {
						// If that entry is in the isJoinForm set, nothing is reshaped and the new
						// code goes in as its base form.
						if (isJoinForm(Short.parseShort(entries
								.elementAt(entries.size() - 2) + ""))) {
							entries.addElement(currentBaseKeys[pendingKey] + "");
							entryIndexes.addElement(pendingKey + "");
						} else {
							// Only two entries means the reshaped entry is first, so it has no
							// predecessor and takes shape A.
							if (entries.size() > 2) {
								if (isSeparator(Short.parseShort(entries
										.elementAt(entries.size() - 3) + ""))) {
									if (entries.size() > 3) {
										if (isJoinForm(Short.parseShort(entries
												.elementAt(entries.size() - 4) + ""))) {
											// Once the entry before the separator is removed, size
											// - 1 is the separator's index, so inserting there
											// puts the new shape back in front of it.
											entries.removeElementAt(entries.size() - 2);
											entries.insertElementAt(
													currentShapesA[Integer.parseInt(entryIndexes
															.elementAt(entryIndexes.size() - 2) + "")]
															+ "", entries.size() - 1);
											entries.addElement(currentShapesC[pendingKey] + "");
											entryIndexes.addElement(pendingKey + "");
										} else {
											entries.removeElementAt(entries.size() - 2);
											entries.insertElementAt(
													currentShapesB[Integer.parseInt(entryIndexes
															.elementAt(entryIndexes.size() - 2) + "")]
															+ "", entries.size() - 1);
											entries.addElement(currentShapesC[pendingKey] + "");
											entryIndexes.addElement(pendingKey + "");
										}
									} else {
										entries.removeElementAt(entries.size() - 2);
										entries.insertElementAt(
												currentShapesA[Integer.parseInt(entryIndexes
														.elementAt(entryIndexes.size() - 2) + "")]
														+ "", entries.size() - 1);
										entries.addElement(currentShapesC[pendingKey] + "");
										entryIndexes.addElement(pendingKey + "");
									}
								} else {
									if (isJoinForm(Short.parseShort(entries
											.elementAt(entries.size() - 3) + ""))) {
										entries.removeElementAt(entries.size() - 2);
										entries.insertElementAt(
												currentShapesA[Integer.parseInt(entryIndexes
														.elementAt(entryIndexes.size() - 2) + "")]
														+ "", entries.size() - 1);
										entries.addElement(currentShapesC[pendingKey] + "");
										entryIndexes.addElement(pendingKey + "");
									} else {
										entries.removeElementAt(entries.size() - 2);
										entries.insertElementAt(
												currentShapesB[Integer.parseInt(entryIndexes
														.elementAt(entryIndexes.size() - 2) + "")]
														+ "", entries.size() - 1);
										entries.addElement(currentShapesC[pendingKey] + "");
										entryIndexes.addElement(pendingKey + "");
									}
								}
							} else {
								entries.removeElementAt(entries.size() - 2);
								entries.insertElementAt(
										currentShapesA[Integer.parseInt(entryIndexes
												.elementAt(entryIndexes.size() - 2) + "")]
												+ "", entries.size() - 1);
								entries.addElement(currentShapesC[pendingKey] + "");
								entryIndexes.addElement(pendingKey + "");
							}
						}
					} else {
						// With no trailing separator, a last entry in the isJoinForm set is left
						// unchanged and the new code goes in as its base form.
						if (isJoinForm(Short.parseShort(entries
								.elementAt(entries.size() - 1) + ""))) {
							entries.addElement(currentBaseKeys[pendingKey] + "");
							entryIndexes.addElement(pendingKey + "");
						} else {
							if (isSeparator(Short.parseShort(entries
									.elementAt(entries.size() - 2) + ""))) {
								// A size of 2 means the first entry is a separator, so the last
								// entry has nothing joinable before it and takes shape A.
								if ((entries.size() == 2) || isJoinForm(Short.parseShort(entries
										.elementAt(entries.size() - 3) + ""))) {
									entries.removeElementAt(entries.size() - 1);
									entries.addElement(currentShapesA[Integer.parseInt(entryIndexes
											.elementAt(entryIndexes.size() - 1) + "")]
											+ "");
									entries.addElement(currentShapesC[pendingKey] + "");
									entryIndexes.addElement(pendingKey + "");
								} else {
									entries.removeElementAt(entries.size() - 1);
									entries.addElement(currentShapesB[Integer.parseInt(entryIndexes
											.elementAt(entryIndexes.size() - 1) + "")]
											+ "");
									entries.addElement(currentShapesC[pendingKey] + "");
									entryIndexes.addElement(pendingKey + "");
								}
							} else {
								if (isJoinForm(Short.parseShort(entries
										.elementAt(entries.size() - 2) + ""))) {
									entries.removeElementAt(entries.size() - 1);
									entries.addElement(currentShapesA[Integer.parseInt(entryIndexes
											.elementAt(entryIndexes.size() - 1) + "")]
											+ "");
									entries.addElement(currentShapesC[pendingKey] + "");
									entryIndexes.addElement(pendingKey + "");
								} else {
									entries.removeElementAt(entries.size() - 1);
									entries.addElement(currentShapesB[Integer.parseInt(entryIndexes
											.elementAt(entryIndexes.size() - 1) + "")]
											+ "");
									entries.addElement(currentShapesC[pendingKey] + "");
									entryIndexes.addElement(pendingKey + "");
								}
							}
						}
					}
				}
				break;
			case 1:
				entries.addElement(finalFormsAlt[pendingKey] + "");
				entryIndexes.addElement(pendingKey + "");
				break;
			case 2:
				entries.addElement(finalForms[pendingKey] + "");
				entryIndexes.addElement(pendingKey + "");
				break;
			case 3:
				entries.addElement(suffixKeys[pendingKey] + "");
				entryIndexes.addElement(pendingKey + "");
				break;
			default:
				break;
		}
		// Every edit flags the host reader when it is scrollLocked.
		if ((host.reader != null) && (host.reader.scrollLocked)) {
			host.reader.needsRedraw = true;
			host.reader.deletable = true;
			host.reader.dirty = true;
		}
	}
	
	public final int findKeyIndex(int keySelection) {
		// All four mode-0 tables are checked at each index before moving on, so a code that is
		// also in a later table resolves to mode 0. Example: 243 matches currentBaseKeys[0] and
		// returns 0 with mode 0.
		for (int index = 0; index < currentBaseKeys.length; index++) {
			if (currentBaseKeys[index] == keySelection) {
				// The mode switch lets the following selectIndex read the matching table.
				// previousMode keeps the old mode for selectIndex to restore.
				previousMode = mode;
				mode = 0;
				return index;
			} else if (currentShapesA[index] == keySelection) {
				previousMode = mode;
				mode = 0;
				return index;
			} else if (currentShapesB[index] == keySelection) {
				previousMode = mode;
				mode = 0;
				return index;
			} else if (currentShapesC[index]==keySelection) {
				previousMode = mode;
				mode = 0;
				return index;
			}
		}
		for (int x = 0; x < finalFormsAlt.length; x++) {
			if (finalFormsAlt[x] == keySelection) {
				previousMode = mode;
				mode = 1;
				return x;
			}
		}
		for (int y = 0; y < finalForms.length; y++) {
			if (finalForms[y] == keySelection) {
				previousMode = mode;
				mode = 2;
				return y;
			}
		}
		for (int z = 0; z < suffixKeys.length; z++) {
			if (suffixKeys[z] == keySelection) {
				previousMode = mode;
				mode = 3;
				return z;
			}
		}
		// With no match, mode and previousMode are left unchanged.
		return -1;
	}
	
	private boolean isJoinForm(short shortCode) {
		// Linear search over baseKeys, suffixKeys, finalFormsAlt and finalForms; returns true for
		// a code in any of them.
		for (int index = 0; index < baseKeys.length; index++) {
			if (baseKeys[index] == shortCode) {
				return true;
			}
		}
		for (int index = 0; index < suffixKeys.length; index++) {
			if (suffixKeys[index] == shortCode) {
				return true;
			}
		}
		for (int index = 0; index < finalFormsAlt.length; index++) {
			if (finalFormsAlt[index] == shortCode) {
				return true;
			}
		}
		for (int index = 0; index < finalForms.length; index++) {
			if (finalForms[index] == shortCode) {
				return true;
			}
		}
		return false;
	}
	// Removes the last entry and restores the isolated or final shape of the letter before it.
	public final void removeLast() {
		// A single entry clears both vectors.
		if (entries.size() == 1) {
			entries.removeAllElements();
			entryIndexes.removeAllElements();
		} else if (entries.size() == 2) {
			entries.removeElementAt(1);
			entryIndexes.removeElementAt(1);
			if (!isJoinForm(Short.parseShort(entries.elementAt(0) + ""))) {
				entries.removeElementAt(0);
				entries.addElement(currentBaseKeys[Integer.parseInt(entryIndexes
						.elementAt(0) + "")] + "");
			}
		} else {
			// With three or more, the new last entry, or the entry before a trailing separator, is
			// rewritten from its stored index. It becomes its base form when its predecessor,
			// looking past one separator, is missing or in the isJoinForm set, and its
			// currentShapesC form otherwise. This is the reverse of commitKey's A and B choice.
			entries.removeElementAt(entries.size() - 1);
			entryIndexes.removeElementAt(entryIndexes.size() - 1);
			if (isSeparator(Short.parseShort(entries.elementAt(entries.size() - 1) + ""))) {
				// An entry in the isJoinForm set before the separator is left as it is.
				if ((entries.size() - 1 > 0) && (!isJoinForm(Short.parseShort(entries
						.elementAt(entries.size() - 2) + "")))) {
					if (entries.size() - 2 > 0) {
						if (isSeparator(Short.parseShort(entries
								.elementAt(entries.size() - 3) + ""))) {
							// A size of 3 means the entry before the separator follows a leading
							// separator with nothing before that, so it goes back to base form.
							if ((entries.size() == 3) || isJoinForm(Short.parseShort(entries
									.elementAt(entries.size() - 4) + ""))) {
								entries.removeElementAt(entries.size() - 2);
								entries.insertElementAt(
										currentBaseKeys[Integer.parseInt(entryIndexes
												.elementAt(entryIndexes.size() - 2) + "")]
												+ "", entries.size() - 1);
							} else {
								entries.removeElementAt(entries.size() - 2);
								entries.insertElementAt(
										currentShapesC[Integer.parseInt(entryIndexes
												.elementAt(entryIndexes.size() - 2) + "")]
												+ "", entries.size() - 1);
							}
						} else {
							if (isJoinForm(Short.parseShort(entries
									.elementAt(entries.size() - 3) + ""))) {
								entries.removeElementAt(entries.size() - 2);
								entries.insertElementAt(
										currentBaseKeys[Integer.parseInt(entryIndexes
												.elementAt(entryIndexes.size() - 2) + "")]
												+ "", entries.size() - 1);
							} else {
								entries.removeElementAt(entries.size() - 2);
								entries.insertElementAt(
										currentShapesC[Integer.parseInt(entryIndexes
												.elementAt(entryIndexes.size() - 2) + "")]
												+ "", entries.size() - 1);
							}
						}
					} else {
						entries.removeElementAt(entries.size() - 2);
						entries.insertElementAt(
								currentBaseKeys[Integer.parseInt(entryIndexes
										.elementAt(entryIndexes.size() - 2) + "")]
										+ "", entries.size() - 1);
					}
				}
			} else {
				// Without a trailing separator, only a last entry outside the isJoinForm set is
				// rewritten.
				if (!isJoinForm(Short.parseShort(entries
						.elementAt(entries.size() - 1) + ""))) {
					if (isSeparator(Short.parseShort(entries
							.elementAt(entries.size() - 2) + ""))) {
						// A size of 2 means the separator is the first entry, so the last entry
						// goes back to base form.
						if (entries.size() - 2 > 0) {
							if (isJoinForm(Short.parseShort(entries
									.elementAt(entries.size() - 3) + ""))) {
								entries.removeElementAt(entries.size() - 1);
								entries.addElement(currentBaseKeys[Integer.parseInt(entryIndexes
										.elementAt(entryIndexes.size() - 1) + "")]
										+ "");
							} else {
								entries.removeElementAt(entries.size() - 1);
								entries.addElement(currentShapesC[Integer.parseInt(entryIndexes
										.elementAt(entryIndexes.size() - 1) + "")]
										+ "");
							}
						} else {
							entries.removeElementAt(entries.size() - 1);
							entries.addElement(currentBaseKeys[Integer.parseInt(entryIndexes
									.elementAt(entryIndexes.size() - 1) + "")]
									+ "");
						}
					} else {
						if (isJoinForm(Short.parseShort(entries
								.elementAt(entries.size() - 2) + ""))) {
							entries.removeElementAt(entries.size() - 1);
							entries.addElement(currentBaseKeys[Integer.parseInt(entryIndexes
									.elementAt(entryIndexes.size() - 1) + "")]
									+ "");
						} else {
							entries.removeElementAt(entries.size() - 1);
							entries.addElement(currentShapesC[Integer.parseInt(entryIndexes
									.elementAt(entryIndexes.size() - 1) + "")]
									+ "");
						}
					}
				}
			}
		}
		if ((host.reader != null) && (host.reader.scrollLocked)) {
			host.reader.needsRedraw = true;
			host.reader.deletable = true;
			host.reader.dirty = true;
		}
	}
	
	private boolean isNonJoining(short shortCode) {
		// Linear search; returns true only for codes in spaceKeys.
		for (int index = 0; index < spaceKeys.length; index++) {
			if (spaceKeys[index] == shortCode) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isSeparator(short shortCode) {
		// Linear search; returns true only for codes in separatorKeys.
		for (int index = 0; index < separatorKeys.length; index++) {
			if (separatorKeys[index] == shortCode) {
				return true;
			}
		}
		return false;
	}
	public final int getEntryCount() {
		return entries.size();
	}
	
	public final short getEntry(int index) {
		// Entries are kept as strings and parsed back. Each one was written from a short table
		// value, so it parses as a short.
		return Short.parseShort(entries.elementAt(index) + "");
	}
	
	public final void setEntries(Vector entryVector) {
		// Rebuilds from scratch. Each code is mapped back to an index and mode by findKeyIndex,
		// then re-entered through selectIndex, so the shapes are recomputed from the new sequence
		// rather than copied from the input.
		entries.removeAllElements();
		entryIndexes.removeAllElements();
		for (int index = 0; index < entryVector.size(); index++) {
			selectIndex(findKeyIndex(Short.parseShort(entryVector.elementAt(index) + "")));
		}
	}
	
	public final void clear() {
		entries.removeAllElements();
		entryIndexes.removeAllElements();
	}
	
	public final short getBaseKey(int index) {
		// Looks the stored index up in the current mode-0 base table. getShapeA, getShapeB and
		// getShapeC do the same with the three parallel shape tables.
		return currentBaseKeys[Integer.parseInt(entryIndexes.elementAt(index) + "")];
	}
	
	public final short getShapeA(int index) {
		return currentShapesA[Integer.parseInt(entryIndexes.elementAt(index) + "")];
	}
	
	public final short getShapeC(int index) {
		return currentShapesC[Integer.parseInt(entryIndexes.elementAt(index) + "")];
	}
	
	public final short getShapeB(int index) {
		return currentShapesB[Integer.parseInt(entryIndexes.elementAt(index) + "")];
	}
	
	public final boolean isLocked() {
		return locked;
	}
	
	public final void setLocked(boolean flag) {
		locked = flag;
	}
	
	public final void setMode(int targetMode) {
		// loadMode assigns mode again, so the result is the same as loadMode(targetMode).
		mode = (byte) targetMode;
		loadMode(targetMode);
	}
	
	public final void selectIndex(int index) {
		// Applies the same shaping rules as commitKey, but takes the index from the argument and
		// restores the mode at the end.
		needsRedraw = false;
		if (MBook.KSHOW == 1) { cancelTimer(); }
		switch (mode) {
			case 0:
				if (entries.size() == 0) {
					entries.addElement(currentBaseKeys[index] + "");
					entryIndexes.addElement(index + "");
				} else if (entries.size() == 1) {
					if (isNonJoining(currentBaseKeys[index])) {
						entries.addElement(currentBaseKeys[index] + "");
						entryIndexes.addElement(index + "");
					} else if (isJoinForm(Short.parseShort(entries.elementAt(0) + ""))) {
						entries.addElement(currentBaseKeys[index] + "");
						entryIndexes.addElement(index + "");
					} else {
						entries.removeElementAt(0);
						entries.addElement(currentShapesA[Integer.parseInt(entryIndexes
								.elementAt(0) + "")] + "");
						entries.addElement(currentShapesC[index] + "");
						entryIndexes.addElement(index + "");
					}
				} else {
					if (isNonJoining(currentBaseKeys[index])) {
						entries.addElement(currentBaseKeys[index] + "");
						entryIndexes.addElement(index + "");
					} else if (isSeparator(Short.parseShort(entries.elementAt(entries.size() - 1) + ""))) {
						if (isJoinForm(Short.parseShort(entries.elementAt(entries.size() - 2) + ""))) {
							entries.addElement(currentBaseKeys[index] + "");
							entryIndexes.addElement(index + "");
						} else {
							if (entries.size() > 2) {
								if (isSeparator(Short.parseShort(entries
										.elementAt(entries.size() - 3) + ""))) {
									if (entries.size() > 3) {
										if (isJoinForm(Short.parseShort(entries
												.elementAt(entries.size() - 4) + ""))) {
											entries.removeElementAt(entries.size() - 2);
											entries.insertElementAt(
													currentShapesA[Integer.parseInt(entryIndexes
															.elementAt(entryIndexes.size() - 2) + "")]
															+ "", entries.size() - 1);
											entries.addElement(currentShapesC[index] + "");
											entryIndexes.addElement(index + "");
										} else {
											entries.removeElementAt(entries.size() - 2);
											entries.insertElementAt(
													currentShapesB[Integer.parseInt(entryIndexes
															.elementAt(entryIndexes.size() - 2) + "")]
															+ "", entries.size() - 1);
											entries.addElement(currentShapesC[index] + "");
											entryIndexes.addElement(index + "");
										}
									} else {
										entries.removeElementAt(entries.size() - 2);
										entries.insertElementAt(
												currentShapesA[Integer.parseInt(entryIndexes
														.elementAt(entryIndexes.size() - 2) + "")]
														+ "", entries.size() - 1);
										entries.addElement(currentShapesC[index] + "");
										entryIndexes.addElement(index + "");
									}
								} else {
									if (isJoinForm(Short.parseShort(entries
											.elementAt(entries.size() - 3) + ""))) {
										entries.removeElementAt(entries.size() - 2);
										entries.insertElementAt(
												currentShapesA[Integer.parseInt(entryIndexes
														.elementAt(entryIndexes.size() - 2) + "")]
														+ "", entries.size() - 1);
										entries.addElement(currentShapesC[index] + "");
										entryIndexes.addElement(index + "");
									} else {
										entries.removeElementAt(entries.size() - 2);
										entries.insertElementAt(
												currentShapesB[Integer.parseInt(entryIndexes
														.elementAt(entryIndexes.size() - 2) + "")]
														+ "", entries.size() - 1);
										entries.addElement(currentShapesC[index] + "");
										entryIndexes.addElement(index + "");
									}
								}
							} else {
								entries.removeElementAt(entries.size() - 2);
								entries.insertElementAt(
										currentShapesA[Integer.parseInt(entryIndexes
												.elementAt(entryIndexes.size() - 2) + "")]
												+ "", entries.size() - 1);
								entries.addElement(currentShapesC[index] + "");
								entryIndexes.addElement(index + "");
							}
						}
					} else {
						if (isJoinForm(Short.parseShort(entries
								.elementAt(entries.size() - 1) + ""))) {
							entries.addElement(currentBaseKeys[index] + "");
							entryIndexes.addElement(index + "");
						} else {
							if (isSeparator(Short.parseShort(entries
									.elementAt(entries.size() - 2) + ""))) {
								if ((entries.size() == 2) || isJoinForm(Short.parseShort(entries
										.elementAt(entries.size() - 3) + ""))) {
									entries.removeElementAt(entries.size() - 1);
									entries.addElement(currentShapesA[Integer.parseInt(entryIndexes
											.elementAt(entryIndexes.size() - 1) + "")]
											+ "");
									entries.addElement(currentShapesC[index] + "");
									entryIndexes.addElement(index + "");
								} else {
									entries.removeElementAt(entries.size() - 1);
									entries.addElement(currentShapesB[Integer.parseInt(entryIndexes
											.elementAt(entryIndexes.size() - 1) + "")]
											+ "");
									entries.addElement(currentShapesC[index] + "");
									entryIndexes.addElement(index + "");
								}
							} else {
								if (isJoinForm(Short.parseShort(entries
										.elementAt(entries.size() - 2) + ""))) {
									entries.removeElementAt(entries.size() - 1);
									entries.addElement(currentShapesA[Integer.parseInt(entryIndexes
											.elementAt(entryIndexes.size() - 1) + "")]
											+ "");
									entries.addElement(currentShapesC[index] + "");
									entryIndexes.addElement(index + "");
								} else {
									entries.removeElementAt(entries.size() - 1);
									entries.addElement(currentShapesB[Integer.parseInt(entryIndexes
											.elementAt(entryIndexes.size() - 1) + "")]
											+ "");
									entries.addElement(currentShapesC[index] + "");
									entryIndexes.addElement(index + "");
								}
							}
						}
					}
				}
				break;
			case 1:
				entries.addElement(finalFormsAlt[index] + "");
				entryIndexes.addElement(index + "");
				break;
			case 2:
				entries.addElement(finalForms[index] + "");
				entryIndexes.addElement(index + "");
				break;
			case 3:
				entries.addElement(suffixKeys[index] + "");
				entryIndexes.addElement(index + "");
				break;
			default:
				break;
		}
		// Restores the mode saved by findKeyIndex. Without a findKeyIndex call first, mode becomes
		// whatever previousMode last held, which is 0 at the start.
		mode = previousMode;
		if ((host.reader != null) && (host.reader.scrollLocked)) {
			host.reader.needsRedraw = true;
			host.reader.deletable = true;
			host.reader.dirty = true;
		}
		// Set only after the entry and the reader flags are updated.
		needsRedraw = true;
	}

	static boolean resetLocked(PersianKeypad keypad, boolean value) {
		// These static accessors give code outside the instance access to private state; each
		// setter returns the value it stores.
		return keypad.locked = value;
	}

	static byte getCursorCell(PersianKeypad keypad) {
		return keypad.cursorCell;
	}

	static void loadModeOf(PersianKeypad keypad, int targetMode) {
		// Closes the keypad's picker and clears its pending index, as loadMode does.
		keypad.loadMode(targetMode);
	}

	static int setPendingKey(PersianKeypad keypad, int value) {
		// Together with getCurrentOffsets, getGroupIndex, getSelectedIndex and commitKeyOf, this
		// lets a caller repeat onKey's commit: setPendingKey(k,
		// getCurrentOffsets(k)[getGroupIndex(k)] + getSelectedIndex(k)) followed by
		// commitKeyOf(k).
		return keypad.pendingKey = value;
	}

	static short[] getCurrentOffsets(PersianKeypad keypad) {
		return keypad.currentOffsets;
	}

	static int getGroupIndex(PersianKeypad keypad) {
		return keypad.groupIndex;
	}

	static int getSelectedIndex(PersianKeypad keypad) {
		return keypad.selectedIndex;
	}

	static void commitKeyOf(PersianKeypad keypad) {
		// Commits keypad.pendingKey in the keypad's current mode, so the index has to be set with
		// setPendingKey first.
		keypad.commitKey();
	}

	static BookCanvas getHost(PersianKeypad keypad) {
		return keypad.host;
	}

	static int resetGroupIndex(PersianKeypad keypad, int value) {
		// Setting -1 here and in resetSelectedIndex returns the keypad to the no-open-row state
		// that onKey leaves after a commit.
		return keypad.groupIndex = value;
	}

	static int resetSelectedIndex(PersianKeypad keypad, int value) {
		return keypad.selectedIndex = value;
	}
}

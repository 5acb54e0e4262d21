/*
 * Lays out a text held as one code per byte into rows, then draws it with images, media-tag icons,
 * highlights and anchor markers, and moves a selection cursor and a marked range through it.
 * loadContent turns the bytes into decimal-string tokens closed by "-1". layoutPages then splits
 * the tokens into rows: it records each row's first token and width in lineOffsets and its
 * alignment in pageStarts, and it loads the pictures named by image tags. paint merges any pending
 * keypad edit and lays out again, then draws from row pageIndex with drawVertical, or with
 * drawHorizontal in the rotated layout chosen by BookCanvas.paused. handleKey feeds moveUp,
 * moveDown, moveBack and the forward step; these share pageIndex, rowIndex, cursorIndex,
 * cursorScreenPos and the start and end flags, and must leave them consistent with lineOffsets.
 * setBounds and setSmallFont supply the widths and row height that layout reads, so they have to
 * run before loadContent.
 */
package dalleto.com;

import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// line rendering, selection, marking, scroll, layout, tag parsing
public final class BookReader {
    /**
     * Owner of the scroll bar, progress bar, cursor, keypad, tag icons and marker image this
     * reader uses; every repaint request goes through it.
     */
    private BookCanvas canvas;
    /**
     * Plain flag read by isBusy and written by setBusy; cancelSelection clears it.
     */
    private boolean busy;
    /**
     * View rectangle set by setBounds or resize. paint clips drawing to it, and the draw methods
     * start each row at its right edge, or at its bottom edge in the rotated layout.
     */
    private int viewX, viewY, viewWidth, viewHeight;

    /**
     * Copy of the bytes given to loadContent, kept so resize and toggleFullscreen can rebuild
     * tokens from scratch after a layout change; it is null when loadContent got null.
     */
    private byte[] rawContent;
    /**
     * One decimal string per code, each byte mapped to 0..255, closed by a final "-1" that every
     * scan in this class stops on. layoutPages edits it in place, and the editing code in paint
     * and handleKey keeps the "-1" last.
     */
    public Vector tokens;
    /**
     * Snapshot of tokens taken at the start of each layoutPages run. paint rebuilds tokens from it
     * when an edit is merged, and the '#' key deletes from both lists at the same index so they
     * stay aligned.
     */
    public Vector originalTokens;
    /**
     * Two entries per row, as decimal strings: entry 2r is the index of row r's first token and
     * entry 2r + 1 is its width in pixels, so size() / 2 is the row count.
     */
    public Vector lineOffsets;
    /**
     * Pictures loaded by layoutPages, in load order; LineInfo.position in imageEntries indexes
     * into this list.
     */
    private Vector images;
    /**
     * Flat list of [start, end) pairs in absolute offsets, copied in by setGroups; findGroup
     * shifts them by baseOffset and returns which pair holds a token.
     */
    private Vector groups;
    /**
     * One LineInfo per loaded picture, pairing a name in text with its slot in images, so the draw
     * methods can find the picture for an image row by name.
     */
    private Vector imageEntries;
    /**
     * Flat list of [start, end) pairs of absolute offsets. addMark appends one value at a time, so
     * two calls make a pair, and isMarked reads the list in steps of two.
     */
    public Vector markStarts;
    /**
     * Scratch list that paint uses to rebuild the word around the cursor when keypad input is
     * merged.
     */
    private Vector visibleTokens;
    /**
     * Tokens between markStart and markEnd while marking. Cursor moves append or drop tokens at
     * its end, so it mirrors that range as long as every move goes through those methods.
     */
    public Vector selectedTokens;
    /**
     * Absolute offsets copied in by setAnchors. findAnchorIndex returns the position of a match,
     * and the draw methods put markerImage at such tokens.
     */
    private Vector anchors;
    /**
     * Alignment per row, indexed like rows: 0, or whichever of codes 250, 251 and 252 was active
     * when the row started. drawHorizontal picks a row's starting pen position from it.
     */
    private Vector pageStarts;
    /**
     * Distinct names decoded from 248/249 tags whose character three from the end is 'a', each
     * added once by layoutPages.
     */
    private Vector sectionStarts;
    /**
     * Distinct names decoded from 248/249 tags whose character three from the end is '3', each
     * added once by layoutPages.
     */
    private Vector sectionEnds;
    /**
     * Chooses BitmapFont's alt widths and glyphs over its main ones, in both layout and drawing.
     * Set it through setSmallFont so lineHeight, breakWidth and spaceWidth match.
     */
    public boolean smallFont;
    /**
     * Set between the opening and closing 247 of an image tag. layoutPages reads everything in
     * between as the image name, and the draw methods set it when a row starts with 247.
     */
    private boolean inImageTag;
    /**
     * Set when the next glyph with a known code must be preceded by a justification gap.
     * measureLine arms it for the first gap, and each 243 re-arms it while breakCount is still
     * positive.
     */
    private boolean wrapPending;
    /**
     * Set by the forward step and by moveBack so that the next draw copies the cursor's screen
     * position into cursorScreenPos. moveUp and moveDown leave it alone, so vertical moves keep
     * the old column.
     */
    private boolean cursorMoved;
    /**
     * Set when tokens were edited or keypad input waits to be merged; paint then merges the input,
     * lays out again and clears the flag.
     */
    public boolean needsRedraw = false;
    /**
     * True while the cursor is shown and the arrow keys move it through tokens; false means those
     * keys scroll the view by rows.
     */
    public boolean selecting;
    /**
     * True while a marked range grows from markStart; set through setMarking so markStart, markEnd
     * and nestDepth start out consistent.
     */
    public boolean marking;
    /**
     * atPageStart and atPageEnd follow whether the cursor or view is at the first or last row of
     * the laid-out text; atBookStart and atBookEnd follow whether the cursor is on code 0 or on
     * the closing "-1". Each movement method sets them again after its step.
     */
    public boolean atPageStart;
    public boolean atPageEnd;
    public boolean atBookStart;
    public boolean atBookEnd;
    /**
     * When set, the next cursor move jumps instead of stepping: forward and down go to the start
     * of the text, up and back go to its end. While marking, each jump to the start raises
     * nestDepth and each jump to the end lowers it.
     */
    public boolean pendingJump;
    /**
     * Set when a forward or back step reaches an image. The next such step goes through moveDown
     * or moveUp to pass the image's rows, and those clear the flag once they land on a text row.
     */
    private boolean imagePending;
    /**
     * While set, startAutoScroll schedules nothing.
     */
    public boolean scrollLocked;
    /**
     * Set by a '#' deletion; loadContent and cancelSelection clear it.
     */
    public boolean dirty;
    /**
     * Set by a '#' deletion; canSelect requires it together with more text than the closing "-1".
     */
    public boolean deletable;
    /**
     * True inside a 248/249 tag during layoutPages or a draw pass; the tag's inner codes add no
     * width of their own.
     */
    private boolean inTag;
    /**
     * Outcome of an up or down move across an image. It is false when the cursor went on to the
     * text row beyond the image, and true when the image reaches past the view edge and the cursor
     * stays on the image row. A landing on a text row also sets it to true.
     */
    private boolean atRowEnd = true;
    /**
     * videoMode and audioMode record which delimiter, 249 or 248, opened the media tag that the
     * cursor last stepped over. The -5 key opens the named file from "/video/" or "/audio/", and
     * the draw methods pick the alternate icon for that kind of tag.
     */
    private boolean videoMode;
    private boolean audioMode;
    /**
     * Pixel height of one row in the chosen font. Rows are this far apart, and an image takes its
     * size divided by this value, rounded up, in rows.
     */
    public int lineHeight;
    /**
     * Pixels available along a row. It is the view width in the normal layout; in the rotated
     * layout it is the view height less 10 (setBounds, toggleFullscreen) or the full height
     * (resize).
     */
    private int contentWidth;
    /**
     * How many rows fit in the view. The top row pageIndex stops at rowCount - visibleRows, so the
     * last screen stays full.
     */
    public int visibleRows;
    /**
     * Slot in images of the picture being drawn, found by name in imageEntries.
     */
    private int imageIndex;
    /**
     * Count of diacritics drawn since the last search miss. isSearchHit widens the hit window by
     * this count and resets it to 0 on a miss.
     */
    private int imageSpan;
    /**
     * Index into tokens of the cursor, or -1 after exitSelection; getCursorPos adds baseOffset to
     * it.
     */
    public int cursorIndex;
    /**
     * Absolute offset of tokens[0] in the larger text, given to loadContent. Marks, anchors,
     * groups and search hits are kept as absolute offsets and compared through it.
     */
    private int baseOffset;
    /**
     * Width of the font's slice image; each justification step moves the pen by this much.
     */
    private int spaceWidth;
    /**
     * Width of code 243 in the current font; layout adds it after each word that stays on a row.
     */
    private int breakWidth;
    /**
     * Index of the opening 247 of the image tag being read, or -1 after a draw pass has drawn the
     * picture.
     */
    private int imageStart;
    /**
     * Walk position in tokens shared by moveUp, moveDown and the draw methods; each sets it from
     * lineOffsets before use.
     */
    private int tokenPos;
    /**
     * One past the last marked token. It follows cursorIndex while marking forward; moves back
     * inside the range pull it down to the cursor.
     */
    public int markEnd;
    /**
     * searchFrom and searchEnd bound the bookmarkList entries that isSearchHit checks, from
     * searchFrom up to but not including searchEnd.
     */
    public int searchFrom;
    public int searchEnd;
    /**
     * Words in the current row still to receive a justification gap; measureLine adds to it, and
     * each gap used takes one off.
     */
    private int breakCount;
    /**
     * Index of the first row shown, counted in rows rather than screens; the cursor sits on row
     * pageIndex + rowIndex.
     */
    public int pageIndex;
    /**
     * Justification gap per word, in spaceWidth steps: the row's slack divided by breakCount.
     */
    private int gapSize;
    /**
     * Leftover of the slack / breakCount division, given only to the first gap of a row and then
     * zeroed.
     */
    private int gapRemainder;
    /**
     * Pixel position of the cursor along its row: x in the normal layout, y in the rotated one.
     * moveUp and moveDown look for this same position in the target row.
     */
    public int cursorScreenPos;
    /**
     * Cursor row counted from the top of the view, between 0 and visibleRows - 1 after a normal
     * move; exitSelection sets it to -1.
     */
    public int rowIndex;
    /**
     * Fill colour for marked tokens. The constructor and cancelSelection set it to 0xFFFF22, the
     * same value that group fills use.
     */
    public int highlightColor;
    /**
     * Token index where marking began; -1 while marking is off, and 0 during a jump to the start.
     */
    public int markStart;
    /**
     * Rows from the last layoutPages run, lineOffsets.size() / 2.
     */
    public int rowCount;
    /**
     * Index of the closing "-1" when content was loaded; moveBack's jump to the end places the
     * cursor there.
     */
    private int endIndex;
    /**
     * Row count recorded before a typed digit or '#'. paint compares it with the new rowCount to
     * decide whether the cursor row moved.
     */
    private int prevRowCount;
    /**
     * markStart saved across jumps, so it can be restored when nestDepth falls back to 0.
     */
    private int savedMarkStart;
    /**
     * Jumps to the start made while marking, less jumps to the end; it is 0 at setMarking(true)
     * and -1 while marking is off.
     */
    public int nestDepth;
    /**
     * Scratch count of image rows. layoutPages uses it for the rows an image needs, the draw
     * methods for the image rows above the view, and the moves for the rows to skip.
     */
    private int imageRows = 0;
    /**
     * Pixel shift of every row during an animated scroll; clearPendingTask sets it back to 0.
     */
    public int scrollOffset = 0;
    /**
     * Milliseconds before the next auto-scroll step, chosen from MBook.SSPEED in the constructor;
     * -1 turns auto-scroll off.
     */
    private int scrollDelay = 2000;
    /**
     * Code last read by whichever method is walking tokens; measureLine leaves it on the row's
     * terminator.
     */
    private short token;
    /**
     * Pen position while a row is drawn or measured; glyphs are placed by moving it toward smaller
     * values.
     */
    private short xCursor;
    private short yCursor;
    /**
     * Rows drawn beyond visibleRows, so one partly scrolled row below the view is also painted;
     * startAutoScroll adds it when it checks whether rows remain.
     */
    private short autoStep = 1;
    /**
     * Class of the first keypad entry or of the deleted code: 3 for a digit code, 2 for a letter,
     * 0 otherwise.
     */
    private short tokenKind;
    /**
     * Alignment of the row being drawn. It first holds the code from pageStarts and is then
     * replaced by the pixel offset that code produces, or by -1 for code 252.
     */
    private short alignMode;
    /**
     * Scratch LineInfo used while matching image names.
     */
    private LineInfo lineInfo;
    /**
     * Animation registered through setPendingTask; clearPendingTask stops it.
     */
    private ProgressAnimator pendingTask;
    /**
     * scrollTimer runs scrollTask for the next step while rows remain, and scrollTimerB runs
     * autoTask once the end is reached. Each is created only while null, so at most one of each is
     * scheduled at a time.
     */
    private ResetTask scrollTask;
    private Timer scrollTimer;
    private Timer scrollTimerB;
    private TimerCancelTask autoTask;
    private String tagName;
    /**
     * Decoded name of the media tag the cursor last stepped over, or null; the -5 key opens it.
     */
    private String mediaName = null;

    /**
     * Builds an empty reader bound to canvas. It sets the default highlight, places the scroll bar
     * according to MBook.FULLSCR and turns MBook.SSPEED into scrollDelay. tokens, images and the
     * section lists stay null until loadContent, so paint and layoutPages cannot run before that.
     */
    public BookReader(BookCanvas canvas) {
        this.canvas = canvas;
        this.busy = false;
        this.wrapPending = false;
        this.breakCount = 0;
        this.pageIndex = 0;
        this.smallFont = false;
        this.lineOffsets = new Vector();
        this.pageStarts = new Vector();
        this.selecting = false;
        this.groups = new Vector();
        this.highlightColor = 0xFFFF22;
        this.marking = false;
        this.markStarts = new Vector();
        this.anchors = new Vector();
        this.pendingJump = false;
        // FULLSCR 0 keeps the bar clear of the border margins, and any other value puts it at the
        // screen edge. cancelSelection, setBounds, resize and toggleFullscreen repeat the same
        // choice, so they have to change together.
        if (MBook.FULLSCR == 0) {
            this.canvas.scrollBar.setBounds(MBook.BORDER_LEFT, 3 + MBook.BORDER_UP, BookCanvas.screenHeight - MBook.BORDER_DOWN - 3);
        } else {
            this.canvas.scrollBar.setBounds(0, 2, BookCanvas.screenHeight - MBook.BORDER_DOWN - 2);
        }
        this.needsRedraw = false;
        this.visibleTokens = new Vector();
        this.imageEntries = new Vector();
        this.deletable = false;
        this.scrollLocked = false;
        this.selectedTokens = new Vector();
        // SSPEED 0, 1 and 2 give 3000, 2000 and 1000 ms between auto-scroll steps. 3 gives -1,
        // which startAutoScroll treats as off, and any other value keeps 2000 from the field
        // initializer.
        switch (MBook.SSPEED) {
            case 0:
                this.scrollDelay = 3000;
                break;
            case 1:
                this.scrollDelay = 2000;
                break;
            case 2:
                this.scrollDelay = 1000;
                break;
            case 3:
                this.scrollDelay = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the view, first merging any pending edit. With needsRedraw set, it rebuilds the word
     * around cursorIndex with the first keypad entry inserted, runs layoutPages and moves
     * pageIndex and rowIndex to follow the cursor; when only "-1" is left, the keypad entry
     * becomes the whole text. Rows are then drawn clipped to the view, by drawHorizontal in the
     * rotated layout and by drawVertical otherwise, and bookPage paints last with the full-screen
     * clip.
     */
    public final void paint(final Graphics g) {
        if (this.needsRedraw) {
            if (this.tokens.size() > 1) {
                // The trailing "-1" is taken off so the word scans below stop at tokens.size(); it
                // is put back before layout.
                this.tokens.removeElementAt(this.tokens.size() - 1);
                this.visibleTokens.removeAllElements();
                // Starts on the code just left of the cursor and walks left to a 243, 246 or 247,
                // or past index 0.
                int wordStart = this.cursorIndex - 1;
                if (this.canvas.keypad.getEntryCount() > 0) {
                    this.tokenKind = this.canvas.keypad.getEntry(0);
                    if (BookCanvas.isDigitCode(this.tokenKind)) {
                        this.tokenKind = 3;
                    }
                    else if (BookCanvas.isLetter(this.tokenKind)) {
                        this.tokenKind = 2;
                    }
                    else {
                        this.tokenKind = 0;
                    }
                }
                // wordStart and wordEnd bound the word around the cursor: wordStart follows the
                // previous 243, 246 or 247, and wordEnd stops at the next one.
                while (wordStart >= 0 && Short.parseShort(this.tokens.elementAt(wordStart) + "") != 243 && Short.parseShort(this.tokens.elementAt(wordStart) + "") != 247 && Short.parseShort(this.tokens.elementAt(wordStart) + "") != 246) {
                    --wordStart;
                }
                // The scan stopped on the delimiter or at -1, so one step right is the word's
                // first code. Example: a delimiter at 4 and the cursor at 7 give wordStart 5, and
                // codes 5 and 6 are copied before the insertion point.
                ++wordStart;
                int wordEnd = this.cursorIndex;
                while (wordEnd < this.tokens.size() && Short.parseShort(this.tokens.elementAt(wordEnd) + "") != 243 && Short.parseShort(this.tokens.elementAt(wordEnd) + "") != 247 && Short.parseShort(this.tokens.elementAt(wordEnd) + "") != 246) {
                    ++wordEnd;
                }
                for (int i = wordStart; i < this.cursorIndex; ++i) {
                    this.visibleTokens.addElement(this.tokens.elementAt(i));
                }
                // size is where the new entry will sit inside visibleTokens, which is the cursor's
                // place within the rebuilt word.
                final int size = this.visibleTokens.size();
                // With an entry, it goes in at the cursor and cursorIndex moves past it. Without
                // one, the word is copied unchanged, which is how a '#' deletion gets laid out
                // again.
                if (this.canvas.keypad.getEntryCount() > 0) {
                    this.visibleTokens.addElement(this.canvas.keypad.getEntry(0) + "");
                    for (int j = this.cursorIndex; j < wordEnd; ++j) {
                        this.visibleTokens.addElement(this.tokens.elementAt(j));
                    }
                    ++this.cursorIndex;
                }
                else {
                    for (int k = this.cursorIndex; k < wordEnd; ++k) {
                        this.visibleTokens.addElement(this.tokens.elementAt(k));
                    }
                }
                // Width in main-font pixels from the last 246 in the rebuilt word to its end; a
                // 246 restarts the sum at 0.
                int segmentWidth = 0;
                for (int n4 = 0; n4 < this.visibleTokens.size(); ++n4) {
                    if (Short.parseShort(this.visibleTokens.elementAt(n4) + "") != 246) {
                        segmentWidth += BitmapFont.mainWidth(Short.parseShort(this.visibleTokens.elementAt(n4) + ""));
                    }
                    else {
                        segmentWidth = 0;
                    }
                }
                // Example: a viewWidth of 120 and a 126-pixel run put "243" at size, just before
                // the new entry, so layout can break there. cursorIndex and rowIndex then move one
                // further, for the added code and the new row.
                if (segmentWidth > this.viewWidth) {
                    this.visibleTokens.insertElementAt("243", size);
                    ++this.cursorIndex;
                    ++this.rowIndex;
                }
                // Tokens are restored from originalTokens, dropping the last layout's row ends and
                // alignment removals, and the old word wordStart..wordEnd is then replaced.
                this.tokens.removeAllElements();
                for (int l = 0; l < this.originalTokens.size(); ++l) {
                    this.tokens.addElement(this.originalTokens.elementAt(l));
                }
                // originalTokens also ends in "-1". It is dropped here so the word can be cut out,
                // and the terminator is added back once at the end.
                this.tokens.removeElementAt(this.tokens.size() - 1);
                // Removing at wordStart each time deletes wordEnd - wordStart codes, because the
                // later codes shift left into that slot.
                for (int n5 = wordStart; n5 < wordEnd; ++n5) {
                    this.tokens.removeElementAt(wordStart);
                }
                // Cleared so that only the rebuilt word's codes become entries below.
                this.canvas.keypad.clear();
                // The rebuilt word passes back through the keypad, whose entries become the tokens
                // inserted at wordStart.
                for (int n6 = 0; n6 < this.visibleTokens.size(); ++n6) {
                    this.canvas.keypad.selectIndex(this.canvas.keypad.findKeyIndex(Integer.parseInt(this.visibleTokens.elementAt(n6) + "")));
                }
                for (int n7 = 0; n7 < this.canvas.keypad.getEntryCount(); ++n7) {
                    this.tokens.insertElementAt(this.canvas.keypad.getEntry(n7) + "", wordStart);
                    ++wordStart;
                }
                // Puts the terminator back; every scan and draw loop in this class relies on it to
                // stop.
                this.tokens.addElement("-1");
            }
            else if (this.canvas.keypad.getEntryCount() > 0) {
                // Only "-1" was left: the first keypad entry becomes the whole text and the cursor
                // sits after it.
                this.tokens.removeAllElements();
                this.tokens.addElement(this.canvas.keypad.getEntry(0) + "");
                this.tokens.addElement("-1");
                this.cursorIndex = 1;
            }
            this.canvas.keypad.clear();
            // Layout runs on the edited tokens and also replaces originalTokens with a fresh copy
            // of them.
            this.layoutPages();
            this.needsRedraw = false;
            // prevRowCount is recorded when a digit or '#' key arrives; the view moves only when
            // the row count changed.
            if (this.prevRowCount != this.rowCount) {
                if (this.lineOffsets.size() < 2) {
                    this.pageIndex = 0;
                    this.rowIndex = 0;
                }
                else if (this.cursorIndex >= Integer.parseInt(this.lineOffsets.elementAt(this.rowCount - 1 << 1) + "")) {
                    // Here the cursor is at or past the first token of the last row,
                    // lineOffsets[(rowCount - 1) * 2], so the view shows the last screen with the
                    // cursor on its bottom row. Example: 20 rows and 12 visible give pageIndex 8
                    // and rowIndex 11; with 5 rows, pageIndex 0 and rowIndex 4.
                    if (this.rowCount >= this.visibleRows) {
                        this.pageIndex = this.rowCount - this.visibleRows;
                        this.rowIndex = this.visibleRows - 1;
                    }
                    else {
                        this.pageIndex = 0;
                        this.rowIndex = this.rowCount - 1;
                    }
                }
                else if (this.prevRowCount > this.rowCount) {
                    // Fewer rows: the cursor row moves up one, and if that leaves the top, the
                    // view scrolls back a row when it can.
                    --this.rowIndex;
                    if (this.rowIndex < 0) {
                        this.rowIndex = 0;
                        if (this.pageIndex > 0) {
                            --this.pageIndex;
                        }
                    }
                }
                else {
                    // More rows: the cursor row moves down one, and the view scrolls one row if
                    // that passes the bottom.
                    ++this.rowIndex;
                    if (this.rowIndex >= this.visibleRows) {
                        this.rowIndex = this.visibleRows - 1;
                        ++this.pageIndex;
                    }
                }
            }
            this.canvas.scrollBar.scrollBy(this.pageIndex);
        }
        // The extra autoStep row and partly scrolled rows can run past the view, so drawing is
        // clipped to the view and the clip is widened to the full screen afterwards for bookPage.
        g.setClip(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        if (BookCanvas.paused) {
            this.drawHorizontal(g);
        }
        else {
            this.drawVertical(g);
        }
        g.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
        if (this.canvas.bookPage != null) {
            this.canvas.bookPage.paint(g);
        }
    }
    
    /**
     * Dispatches a key code. 48..57 and 42 ('0'..'9' and '*') go to the keypad, 35 ('#') deletes
     * the code before the cursor, and -1, -2 and -4 call moveUp, moveDown and moveBack. -3 steps
     * the cursor forward, -5 opens the media named by the last tag passed, -6 leaves selection or
     * cancels everything, and -7 starts selection. Except for the keypad keys and -5, which then
     * goes to the keypad, each case does nothing unless the keypad's needsRedraw flag is set.
     */
    public final void handleKey(final int n) {
        switch (n) {
            case 35: {
                if (!this.canvas.keypad.needsRedraw) {
                    break;
                }
                // Nothing is deleted when the cursor is on code 0. The code goes from tokens and
                // originalTokens at the same index, so the next paint, rebuilding from
                // originalTokens, already lacks it.
                if (this.tokens.size() > 0 && this.cursorIndex > 0) {
                    // Recorded before the deletion so paint can tell whether the row count
                    // changed.
                    this.prevRowCount = this.rowCount;
                    --this.cursorIndex;
                    this.tokenKind = Short.parseShort(this.tokens.elementAt(this.cursorIndex) + "");
                    if (BookCanvas.isDigitCode(this.tokenKind)) {
                        this.tokenKind = 3;
                    }
                    else if (BookCanvas.isLetter(this.tokenKind)) {
                        this.tokenKind = 2;
                    }
                    else {
                        this.tokenKind = 0;
                    }
                    this.tokens.removeElementAt(this.cursorIndex);
                    this.originalTokens.removeElementAt(this.cursorIndex);
                    this.needsRedraw = true;
                    this.deletable = true;
                    this.dirty = true;
                    this.canvas.repaint();
                }
                break;
            }
            case -6: {
                if (!this.canvas.keypad.needsRedraw) {
                    break;
                }
                // While selecting, -6 only leaves selection; otherwise cancelSelection clears the
                // content and all state.
                if (this.selecting) {
                    this.exitSelection();
                    break;
                }
                this.cancelSelection();
                break;
            }
            case -5: {
                if (!this.canvas.keypad.needsRedraw) {
                    this.canvas.keypad.onKey(n);
                    break;
                }
                // mediaName is set only by a step that crossed a 248/249 tag. The folder follows
                // the delimiter that started the tag, and a repaint follows only when the resource
                // lookup returns something.
                if (this.mediaName != null) {
                    if (this.videoMode) {
                        if (Sprite.openResource("/video/" + this.mediaName) != null) {
                            this.canvas.repaint();
                        }
                    }
                    else if (this.audioMode && Sprite.openResource("/audio/" + this.mediaName) != null) {
                        this.canvas.repaint();
                    }
                    break;
                }
                break;
            }
            case -3: {
                if (!this.canvas.keypad.needsRedraw || !this.selecting) {
                    break;
                }
                this.canvas.cursor.stop();
                this.canvas.cursor.setActive(true);
                // A pending jump sends the cursor to the very start: row 0 at the top, cursor on
                // code 0, column at the view width. While marking, the first nested jump saves
                // markStart, and every jump raises nestDepth and restarts the mark at 0.
                if (this.pendingJump) {
                    this.pageIndex = 0;
                    this.rowIndex = 0;
                    this.cursorIndex = 0;
                    this.cursorScreenPos = (short)this.viewWidth;
                    this.atBookStart = true;
                    this.atBookEnd = false;
                    this.atPageStart = true;
                    this.atPageEnd = false;
                    this.pendingJump = false;
                    if (this.marking) {
                        if (this.nestDepth == 0) {
                            this.savedMarkStart = this.markStart;
                        }
                        ++this.nestDepth;
                        this.markStart = 0;
                        this.markEnd = 0;
                    }
                }
                else if (this.imagePending) {
                    // An image step already under way continues in moveDown, which passes the
                    // image's rows.
                    this.moveDown();
                }
                else {
                    // Ordinary step. The media fields are cleared first, so afterwards they
                    // describe only a tag crossed by this step; on "-1" the cursor stays where it
                    // is.
                    this.token = Short.parseShort(this.tokens.elementAt(this.cursorIndex) + "");
                    this.videoMode = false;
                    this.audioMode = false;
                    this.mediaName = null;
                    if (this.token != -1) {
                        // The cursor is on an image's opening 247. imagePending is set and
                        // moveDown carries the cursor to the row after the image.
                        if (this.token == 247) {
                            this.imagePending = true;
                            this.moveDown();
                        }
                        else if (this.token == 246) {
                            // On a row end, the cursor moves onto the next row's first code. If
                            // that passes the bottom of the view, the view scrolls one row; at the
                            // last screen rowIndex is taken back instead, so the cursor row stays
                            // inside the view.
                            ++this.cursorIndex;
                            ++this.rowIndex;
                            if (this.rowIndex >= this.visibleRows) {
                                // lineOffsets.size() / 2 - visibleRows is the largest allowed top
                                // row; once the view is there it cannot scroll further.
                                if (this.pageIndex < this.lineOffsets.size() / 2 - this.visibleRows) {
                                    this.pageIndex = (short)(this.pageIndex + 1);
                                    this.rowIndex = (short)(this.visibleRows - 1);
                                    if (BookCanvas.paused) {
                                        this.canvas.progressBar.advance(1);
                                    }
                                    else {
                                        this.canvas.scrollBar.scrollBy(1);
                                    }
                                }
                                else {
                                    --this.rowIndex;
                                }
                            }
                            this.atPageEnd = false;
                            if (this.pageIndex == 0 && this.rowIndex == 0) {
                                this.atPageStart = true;
                            }
                            else {
                                this.atPageStart = false;
                            }
                            this.token = Short.parseShort(this.tokens.elementAt(this.cursorIndex) + "");
                            // A media tag right at the start of the new row is passed whole: the
                            // codes between its delimiters are decoded into mediaName, and the
                            // cursor lands after the closing 248 or 249.
                            if (this.token == 248 || this.token == 249) {
                                if (this.token == 248) {
                                    this.audioMode = true;
                                }
                                else {
                                    this.videoMode = true;
                                }
                                final int n2 = this.cursorIndex + 1;
                                do {
                                    ++this.cursorIndex;
                                    this.token = Short.parseShort(this.tokens.elementAt(this.cursorIndex) + "");
                                } while (this.token != 248 && this.token != 249);
                                final Vector<String> vector = new Vector<String>();
                                for (int i = n2; i < this.cursorIndex; ++i) {
                                    vector.addElement(this.tokens.elementAt(i) + "");
                                }
                                this.mediaName = BookCanvas.decodeText(vector);
                                ++this.cursorIndex;
                            }
                        }
                        else {
                            // Ordinary code: look one ahead. When the next code opens a media tag,
                            // the cursor is first moved onto the tag's closing delimiter and the
                            // name is decoded, so the final increment lands after the tag.
                            this.token = Short.parseShort(this.tokens.elementAt(this.cursorIndex + 1) + "");
                            if (this.token == 248 || this.token == 249) {
                                if (this.token == 248) {
                                    this.audioMode = true;
                                }
                                else {
                                    this.videoMode = true;
                                }
                                final int n3 = this.cursorIndex + 1;
                                ++this.cursorIndex;
                                do {
                                    ++this.cursorIndex;
                                    this.token = Short.parseShort(this.tokens.elementAt(this.cursorIndex) + "");
                                } while (this.token != 248 && this.token != 249);
                                final Vector<String> vector2 = new Vector<String>();
                                for (int n4 = n3; n4 < this.cursorIndex; ++n4) {
                                    vector2.addElement(this.tokens.elementAt(n4) + "");
                                }
                                this.mediaName = BookCanvas.decodeText(vector2);
                            }
                            // A diacritic after the current code belongs to it, so one step passes
                            // both and the cursor does not stop on the diacritic.
                            if (BookCanvas.isDiacritic(this.token)) {
                                ++this.cursorIndex;
                            }
                            ++this.cursorIndex;
                        }
                    }
                    this.atBookStart = false;
                    // tokens.size() - 1 is the index of the closing "-1".
                    if (this.cursorIndex == this.tokens.size() - 1) {
                        this.atBookEnd = true;
                    }
                    else {
                        this.atBookEnd = false;
                    }
                    // pageIndex + rowIndex + 1 equal to the row count means the cursor row is the
                    // last row.
                    if (this.pageIndex + this.rowIndex + 1 == this.lineOffsets.size() / 2) {
                        this.atPageEnd = true;
                    }
                    else {
                        this.atPageEnd = false;
                    }
                }
                // The next draw copies the cursor's new screen position into cursorScreenPos, so
                // later up and down moves keep this column.
                this.cursorMoved = true;
                // Marking forward appends the tokens from the old markEnd up to the cursor.
                // Example: markEnd 10 and cursor 12 append tokens 10 and 11 and set markEnd to 12.
                if (this.marking && this.cursorIndex > this.markStart) {
                    for (int n5 = this.markEnd; n5 < this.cursorIndex; ++n5) {
                        this.selectedTokens.addElement(this.tokens.elementAt(n5));
                    }
                    this.markEnd = this.cursorIndex;
                }
                this.canvas.cursor.setActive(false);
                this.canvas.cursor.start();
                break;
            }
            case -4: {
                if (!this.canvas.keypad.needsRedraw) {
                    break;
                }
                this.moveBack();
                break;
            }
            case -2: {
                if (!this.canvas.keypad.needsRedraw) {
                    break;
                }
                this.moveDown();
                break;
            }
            case -1: {
                if (!this.canvas.keypad.needsRedraw) {
                    break;
                }
                this.moveUp();
                break;
            }
            case -7: {
                if (!this.canvas.keypad.needsRedraw) {
                    break;
                }
                if (!this.selecting) {
                    this.enterSelection();
                    break;
                }
                break;
            }
            // Digit keys record the row count for paint's comparison, then fall through to '*',
            // which shares the keypad handling.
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
                this.prevRowCount = this.rowCount;
            case 42:
                this.canvas.keypad.setLocked(true);
                this.canvas.keypad.onKey(n);
                break;
            default:
                break;
        }
    }
    
    /**
     * Moves up one row. Without selection it scrolls the view one row up, or at the top resets the
     * bar. With selection it finds the code in the row above whose screen position matches
     * cursorScreenPos, walking that row from its start edge with the same justification gaps the
     * draw methods use. Along the way it passes over image rows, scrolls when the cursor leaves
     * the top and shrinks a marked range the cursor moved back into.
     */
    private void moveUp() {
        if (!this.selecting) {
            if (this.pageIndex > 0) {
                --this.pageIndex;
                if (BookCanvas.paused) {
                    this.canvas.progressBar.advance(-1);
                }
                else {
                    this.canvas.scrollBar.scrollBy(-1);
                }
                this.atPageEnd = false;
                if (this.pageIndex == 0) {
                    this.atPageStart = true;
                }
                else {
                    this.atPageStart = false;
                }
                this.canvas.repaint();
            }
            else if (this.pageIndex == 0) {
                this.atPageEnd = false;
                this.atPageStart = true;
                if (BookCanvas.paused) {
                    this.canvas.progressBar.reset();
                }
                else {
                    this.canvas.scrollBar.reset();
                }
                this.canvas.repaint();
            }
            return;
        }
        // Selecting: the media fields are cleared, and the pen starts at the far edge of the view
        // before the target row is walked.
        this.canvas.cursor.stop();
        this.canvas.cursor.setActive(true);
        this.videoMode = false;
        this.audioMode = false;
        this.mediaName = null;
        // The walk subtracts widths from the edge that rows are drawn from: the bottom in the
        // rotated layout, the right edge otherwise.
        if (BookCanvas.paused) {
            this.yCursor = (short)(this.viewY + this.viewHeight);
        }
        else {
            this.xCursor = (short)(this.viewX + this.viewWidth);
        }
        // A pending jump goes to the last row; rowIndex is set one past it, so the decrement below
        // lands on it. Example: 30 rows and 12 visible give pageIndex 18 and rowIndex 12, then 11.
        // While marking, nestDepth drops, markStart comes back from savedMarkStart when it reaches
        // 0, and markEnd becomes the index of "-1".
        if (this.pendingJump) {
            this.pageIndex = this.rowCount - this.visibleRows;
            if (this.pageIndex < 0) {
                this.pageIndex = 0;
                this.rowIndex = this.rowCount;
            }
            else {
                this.rowIndex = this.visibleRows;
            }
            if (this.marking) {
                --this.nestDepth;
                if (this.nestDepth == 0) {
                    this.markStart = this.savedMarkStart;
                }
                this.markEnd = this.tokens.size() - 1;
            }
        }
        // At the top row of the text there is nothing above, and only the flags below are updated.
        if (this.pageIndex != 0 || this.rowIndex != 0) {
            --this.rowIndex;
            // (pageIndex + rowIndex) * 2 is the start entry of the target row.
            this.tokenPos = Integer.parseInt(this.lineOffsets.elementAt(this.pageIndex + this.rowIndex << 1) + "");
            this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
            // The row above is an image row. imageRows counts the earlier rows that also start
            // with 247, the rest of the same image, so rowIndex can pass all of them. If a row is
            // still left in the view, the cursor moves on to the text row above the image.
            if (this.token == 247) {
                int n = 1;
                for (this.imageRows = 0; Integer.parseInt(this.tokens.elementAt(Integer.parseInt(this.lineOffsets.elementAt(this.pageIndex + this.rowIndex - n << 1) + "")) + "") == 247; ++n) {
                    ++this.imageRows;
                }
                this.rowIndex -= this.imageRows;
                if (this.rowIndex >= 0) {
                    this.atRowEnd = false;
                    --this.rowIndex;
                    this.tokenPos = Integer.parseInt(this.lineOffsets.elementAt(this.pageIndex + this.rowIndex << 1) + "");
                    this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                }
                else {
                    this.atRowEnd = true;
                }
                // While the move crosses an image, the cursor image is parked at the view's start
                // corner; the next draw places it on its code.
                if (BookCanvas.paused) {
                    this.canvas.cursor.setPosition(this.viewX + this.viewWidth, this.viewY);
                }
                else {
                    this.canvas.cursor.setPosition(this.viewX, this.viewY);
                }
            }
            // Going above the view's top scrolls the view one row up, and rowIndex then refers to
            // the new top row.
            if (this.rowIndex < 0) {
                this.pageIndex = (short)(this.pageIndex - 1);
                this.rowIndex = 0;
                if (BookCanvas.paused) {
                    this.canvas.progressBar.advance(-1);
                }
                else {
                    this.canvas.scrollBar.scrollBy(-1);
                }
            }
            // Once the view includes the last row, the bar is moved to its end.
            if (this.pageIndex + this.visibleRows >= this.lineOffsets.size() / 2) {
                if (BookCanvas.paused) {
                    this.canvas.progressBar.clear();
                }
                else {
                    this.canvas.scrollBar.scrollToEnd();
                }
            }
            // The cursor stays on an image whose rows reach past the top, and it is put on that
            // row's first code.
            if (this.token == 247 && this.atRowEnd) {
                this.cursorIndex = this.tokenPos;
            }
            else if (this.token != 246 && this.token != -1) {
                // Coming off an image there is no column yet, so the target becomes the far end of
                // the walk: the cursor ends on the row's last code.
                if (this.imagePending) {
                    if (BookCanvas.paused) {
                        this.cursorScreenPos = (short)this.viewY;
                    }
                    else {
                        this.cursorScreenPos = (short)this.viewX;
                    }
                    this.imagePending = false;
                }
                // A text row: the walk needs this row's justification, so the gap state is zeroed
                // and then measureLine fills it the same way the draw methods do.
                this.wrapPending = false;
                this.gapSize = 0;
                this.gapRemainder = 0;
                this.breakCount = 0;
                this.measureLine(this.pageIndex + this.rowIndex << 1);
                if (BookCanvas.paused) {
                    // Walks the row in the rotated layout until the pen passes cursorScreenPos.
                    // Example: target 100, the pen starting at 120 and three 8-pixel glyphs give
                    // 112, 104 and 96; the loop stops after the third glyph and the cursor lands
                    // on it.
                    while (this.cursorScreenPos <= this.yCursor) {
                        this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                        // A media tag takes 24 pixels, the width its icon is drawn with, and its
                        // codes are skipped up to the one after the closing delimiter.
                        if (this.token == 248 || this.token == 249) {
                            this.yCursor -= 24;
                            do {
                                ++this.tokenPos;
                                this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                            } while (this.token != 248 && this.token != 249);
                            ++this.tokenPos;
                            this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                        }
                        // Diacritics take no room. Before the first known code after a gap point,
                        // gapSize + gapRemainder steps of spaceWidth are subtracted, matching how
                        // drawHorizontal spaces the row.
                        if (!BookCanvas.isDiacritic(this.token)) {
                            if (this.wrapPending && this.canvas.isCodeKnown(this.token)) {
                                for (int i = 0; i < this.gapSize + this.gapRemainder; ++i) {
                                    this.yCursor -= this.spaceWidth;
                                }
                                this.gapRemainder = 0;
                                --this.breakCount;
                                this.wrapPending = false;
                            }
                            if (this.token == 243 && this.breakCount > 0) {
                                this.wrapPending = true;
                            }
                            this.yCursor -= BitmapFont.mainWidth(this.token);
                        }
                        // An exact hit puts the cursor on this code.
                        if (this.cursorScreenPos == this.yCursor) {
                            this.cursorIndex = this.tokenPos;
                            break;
                        }
                        // If the next code ends the row, tokenPos moves two ahead so the tokenPos
                        // - 1 below falls on the terminator. A column beyond the row's last code
                        // therefore puts the cursor at the row end.
                        this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos + 1) + "");
                        if (this.token == 246 || this.token == -1 || this.token == 247) {
                            this.cursorIndex = (this.tokenPos += 2);
                            break;
                        }
                        ++this.tokenPos;
                    }
                    // Otherwise the loop ended one past the code that crossed the target, so the
                    // cursor steps back one onto that code.
                    if (this.cursorScreenPos != this.yCursor) {
                        this.cursorIndex = this.tokenPos - 1;
                    }
                }
                else {
                    // The same walk for the normal layout, along x from the right edge.
                    while (this.cursorScreenPos <= this.xCursor) {
                        this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                        if (this.token == 248 || this.token == 249) {
                            this.xCursor -= 24;
                            do {
                                ++this.tokenPos;
                                this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                            } while (this.token != 248 && this.token != 249);
                            ++this.tokenPos;
                            this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                        }
                        if (!BookCanvas.isDiacritic(this.token)) {
                            if (this.wrapPending && this.canvas.isCodeKnown(this.token)) {
                                for (int j = 0; j < this.gapSize + this.gapRemainder; ++j) {
                                    this.xCursor -= this.spaceWidth;
                                }
                                this.gapRemainder = 0;
                                --this.breakCount;
                                this.wrapPending = false;
                            }
                            if (this.token == 243 && this.breakCount > 0) {
                                this.wrapPending = true;
                            }
                            this.xCursor -= BitmapFont.mainWidth(this.token);
                        }
                        if (this.cursorScreenPos == this.xCursor) {
                            this.cursorIndex = this.tokenPos;
                            break;
                        }
                        this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos + 1) + "");
                        if (this.token == 246 || this.token == -1 || this.token == 247) {
                            this.cursorIndex = (this.tokenPos += 2);
                            break;
                        }
                        ++this.tokenPos;
                    }
                    if (this.cursorScreenPos != this.xCursor) {
                        this.cursorIndex = this.tokenPos - 1;
                    }
                }
                // The cursor does not rest on a diacritic; it moves back onto the diacritic's base
                // code.
                this.token = Short.parseShort(this.tokens.elementAt(this.cursorIndex) + "");
                if (BookCanvas.isDiacritic(this.token)) {
                    --this.cursorIndex;
                }
                this.atRowEnd = true;
            }
            else {
                // The row starts with 246 or "-1", so it is empty and the cursor takes its
                // terminator.
                this.cursorIndex = this.tokenPos;
            }
        }
        // After a jump to the end the cursor is on the last row. atBookEnd is set only when
        // cursorScreenPos still equals viewWidth.
        if (this.pendingJump) {
            this.atPageStart = false;
            this.atPageEnd = true;
            if (this.cursorScreenPos == this.viewWidth) {
                this.atBookEnd = true;
            }
            else {
                this.atBookEnd = false;
            }
            this.atBookStart = false;
            this.pendingJump = false;
        }
        else {
            this.atPageEnd = false;
            this.atBookEnd = false;
            if (this.pageIndex == 0 && this.rowIndex == 0) {
                this.atPageStart = true;
            }
            else {
                this.atPageStart = false;
            }
            if (this.cursorIndex == 0) {
                this.atBookStart = true;
            }
            else {
                this.atBookStart = false;
            }
        }
        // Moving back while marking drops tokens past the new cursor from the end of
        // selectedTokens. Example: markEnd 12 and cursor 10 remove two tokens. If the cursor
        // reaches or passes markStart while nestDepth is 0 or less, the mark is emptied and key -6
        // is sent to the canvas.
        if (this.marking) {
            if (this.cursorIndex > this.markStart) {
                for (int n2 = this.markEnd - this.cursorIndex, k = 0; k < n2; ++k) {
                    this.selectedTokens.removeElementAt(this.selectedTokens.size() - 1);
                }
                this.markEnd = this.cursorIndex;
            }
            else if (this.nestDepth <= 0) {
                this.markEnd = this.markStart;
                this.selectedTokens.removeAllElements();
                this.canvas.keyPressed(-6);
            }
        }
        this.canvas.cursor.setActive(false);
        this.canvas.cursor.start();
    }
    
    /**
     * Moves down one row, mirroring moveUp. Without selection it scrolls the view one row down
     * while rows remain. With selection it finds the code in the next row at column
     * cursorScreenPos, steps over image rows, scrolls when the cursor passes the bottom, and grows
     * the mark while marking. A pending jump goes to the start of the text instead of the end.
     */
    private void moveDown() {
        if (this.selecting) {
            this.canvas.cursor.stop();
            this.canvas.cursor.setActive(true);
            this.videoMode = false;
            this.audioMode = false;
            this.mediaName = null;
            if (BookCanvas.paused) {
                this.yCursor = (short)(this.viewY + this.viewHeight);
            }
            else {
                this.xCursor = (short)(this.viewX + this.viewWidth);
            }
            // pageIndex 0 with rowIndex -1 makes the increment below land on row 0. While marking,
            // the mark restarts at 0 as it does for the forward step's jump.
            if (this.pendingJump) {
                this.pageIndex = 0;
                this.rowIndex = -1;
                if (this.marking) {
                    if (this.nestDepth == 0) {
                        this.savedMarkStart = this.markStart;
                    }
                    ++this.nestDepth;
                    this.markStart = 0;
                    this.markEnd = 0;
                }
            }
            // Runs only when a row exists below the cursor row; at the last row only the flags
            // change.
            if (this.pageIndex + this.rowIndex + 1 < this.lineOffsets.size() / 2) {
                ++this.rowIndex;
                this.tokenPos = Integer.parseInt(this.lineOffsets.elementAt(this.pageIndex + this.rowIndex << 1) + "");
                this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                // The next row is the top of an image. imageRows counts the following rows that
                // also start with 247, so rowIndex can pass the whole image. When the result still
                // fits in the view, the cursor goes on to the text row after the image; otherwise
                // it stays on the image and the view scrolls.
                if (this.token == 247) {
                    int n = 1;
                    this.imageRows = 0;
                    while (Integer.parseInt(this.tokens.elementAt(Integer.parseInt(this.lineOffsets.elementAt(this.pageIndex + this.rowIndex + n << 1) + "")) + "") == 247) {
                        ++this.imageRows;
                        ++n;
                    }
                    this.rowIndex += this.imageRows;
                    if (this.rowIndex < this.visibleRows) {
                        this.atRowEnd = false;
                        ++this.rowIndex;
                        this.tokenPos = Integer.parseInt(this.lineOffsets.elementAt(this.pageIndex + this.rowIndex << 1) + "");
                        this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                    }
                    else {
                        this.atRowEnd = true;
                    }
                    // While the move crosses an image, the cursor image is parked at the last
                    // visible row: the bottom row in the normal layout, the leftmost column in the
                    // rotated one.
                    if (BookCanvas.paused) {
                        this.canvas.cursor.setPosition(this.viewX + this.lineHeight, this.viewY);
                    }
                    else {
                        this.canvas.cursor.setPosition(this.viewX, this.viewY + this.viewHeight - this.lineHeight);
                    }
                }
                // Passing the bottom scrolls the view by one row and keeps the cursor on the
                // bottom row.
                if (this.rowIndex >= this.visibleRows) {
                    ++this.pageIndex;
                    this.rowIndex = (short)(this.visibleRows - 1);
                    if (BookCanvas.paused) {
                        this.canvas.progressBar.advance(1);
                    }
                    else {
                        this.canvas.scrollBar.scrollBy(1);
                    }
                    if (this.pageIndex + this.visibleRows >= this.lineOffsets.size() / 2) {
                        if (BookCanvas.paused) {
                            this.canvas.progressBar.clear();
                        }
                        else {
                            this.canvas.scrollBar.scrollToEnd();
                        }
                    }
                }
                // Staying on an image: the cursor goes to the first code of the image row now at
                // rowIndex.
                if (this.token == 247 && this.atRowEnd) {
                    this.cursorIndex = Integer.parseInt(this.lineOffsets.elementAt(this.pageIndex + this.rowIndex << 1) + "");
                }
                else if (this.token != 246 && this.token != -1) {
                    // Coming off an image, the target is the row's start edge (right, or bottom
                    // when rotated), so the cursor lands on the row's first code.
                    if (this.imagePending) {
                        if (BookCanvas.paused) {
                            this.cursorScreenPos = (short)(this.viewY + this.viewHeight);
                        }
                        else {
                            this.cursorScreenPos = (short)(this.viewX + this.contentWidth);
                        }
                        this.imagePending = false;
                    }
                    this.wrapPending = false;
                    this.gapSize = 0;
                    this.gapRemainder = 0;
                    this.breakCount = 0;
                    this.measureLine(this.pageIndex + this.rowIndex << 1);
                    // The same column walk as moveUp, except that the row-end test comes before
                    // the exact-hit test. A column that falls on the row's last code therefore
                    // puts the cursor on the row terminator.
                    if (BookCanvas.paused) {
                        while (this.cursorScreenPos <= this.yCursor) {
                            this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                            if (this.token == 248 || this.token == 249) {
                                this.yCursor -= 24;
                                do {
                                    ++this.tokenPos;
                                    this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                                } while (this.token != 248 && this.token != 249);
                                ++this.tokenPos;
                                this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                            }
                            if (!BookCanvas.isDiacritic(this.token)) {
                                if (this.wrapPending && this.canvas.isCodeKnown(this.token)) {
                                    for (int i = 0; i < this.gapSize + this.gapRemainder; ++i) {
                                        this.yCursor -= this.spaceWidth;
                                    }
                                    this.gapRemainder = 0;
                                    --this.breakCount;
                                    this.wrapPending = false;
                                }
                                if (this.token == 243 && this.breakCount > 0) {
                                    this.wrapPending = true;
                                }
                                this.yCursor -= BitmapFont.mainWidth(this.token);
                            }
                            this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos + 1) + "");
                            if (this.token == 246 || this.token == -1 || this.token == 247) {
                                this.cursorIndex = this.tokenPos + 1;
                                this.tokenPos += 2;
                                break;
                            }
                            if (this.cursorScreenPos == this.yCursor) {
                                this.cursorIndex = this.tokenPos;
                                break;
                            }
                            ++this.tokenPos;
                        }
                        if (this.cursorScreenPos != this.yCursor) {
                            this.cursorIndex = this.tokenPos - 1;
                        }
                    }
                    else {
                        while (this.cursorScreenPos <= this.xCursor) {
                            this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                            if (this.token == 248 || this.token == 249) {
                                this.xCursor -= 24;
                                do {
                                    ++this.tokenPos;
                                    this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                                } while (this.token != 248 && this.token != 249);
                                ++this.tokenPos;
                                this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                            }
                            if (!BookCanvas.isDiacritic(this.token)) {
                                if (this.wrapPending && this.canvas.isCodeKnown(this.token)) {
                                    for (int j = 0; j < this.gapSize + this.gapRemainder; ++j) {
                                        this.xCursor -= this.spaceWidth;
                                    }
                                    this.gapRemainder = 0;
                                    --this.breakCount;
                                    this.wrapPending = false;
                                }
                                if (this.token == 243 && this.breakCount > 0) {
                                    this.wrapPending = true;
                                }
                                this.xCursor -= BitmapFont.mainWidth(this.token);
                            }
                            this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos + 1) + "");
                            if (this.token == 246 || this.token == -1 || this.token == 247) {
                                this.cursorIndex = this.tokenPos + 1;
                                this.tokenPos += 2;
                                break;
                            }
                            if (this.cursorScreenPos == this.xCursor) {
                                this.cursorIndex = this.tokenPos;
                                break;
                            }
                            ++this.tokenPos;
                        }
                        if (this.cursorScreenPos != this.xCursor) {
                            this.cursorIndex = this.tokenPos - 1;
                        }
                    }
                    this.token = Short.parseShort(this.tokens.elementAt(this.cursorIndex) + "");
                    if (BookCanvas.isDiacritic(this.token)) {
                        --this.cursorIndex;
                    }
                    this.atRowEnd = true;
                }
                else {
                    this.cursorIndex = this.tokenPos;
                }
            }
            // After a jump to the start, the cursor is on the top row of the text.
            if (this.pendingJump) {
                this.atPageStart = true;
                this.atPageEnd = false;
                if (this.cursorIndex == 0) {
                    this.atBookStart = true;
                }
                else {
                    this.atBookStart = false;
                }
                this.atBookEnd = false;
                this.pendingJump = false;
            }
            else {
                this.atPageStart = false;
                this.atBookStart = false;
                if (this.pageIndex + this.rowIndex + 1 == this.lineOffsets.size() / 2) {
                    this.atPageEnd = true;
                }
                else {
                    this.atPageEnd = false;
                }
                if (this.cursorIndex == this.tokens.size() - 1) {
                    this.atBookEnd = true;
                }
                else {
                    this.atBookEnd = false;
                }
            }
            // Marking grows the range exactly as the forward step does.
            if (this.marking && this.cursorIndex > this.markStart) {
                for (int n2 = this.markEnd; n2 < this.cursorIndex; ++n2) {
                    this.selectedTokens.addElement(this.tokens.elementAt(n2));
                }
                this.markEnd = this.cursorIndex;
            }
            this.canvas.cursor.setActive(false);
            this.canvas.cursor.start();
        }
        else if (this.pageIndex < this.lineOffsets.size() / 2 - this.visibleRows) {
            // Without selection, the view scrolls one row down while it is short of the last
            // screen; once it reaches the last screen, the bar is moved to its end and atPageEnd
            // is set.
            ++this.pageIndex;
            if (BookCanvas.paused) {
                this.canvas.progressBar.advance(1);
            }
            else {
                this.canvas.scrollBar.scrollBy(1);
            }
            if (this.pageIndex + this.visibleRows >= this.lineOffsets.size() / 2) {
                if (BookCanvas.paused) {
                    this.canvas.progressBar.clear();
                }
                else {
                    this.canvas.scrollBar.scrollToEnd();
                }
            }
            this.atPageStart = false;
            if (this.pageIndex + this.visibleRows >= this.lineOffsets.size() / 2) {
                this.atPageEnd = true;
            }
            else {
                this.atPageEnd = false;
            }
            this.canvas.repaint();
        }
    }
    
    /**
     * Steps the cursor one code back, the reverse of the -3 step. A pending jump goes to the end
     * of the text, and an image under or before the cursor hands over to moveUp with imagePending
     * set. A 248/249 tag before the cursor is passed whole with its name decoded, a 246 moves the
     * cursor row up, and a diacritic is passed together with its base. A marked range shrinks to
     * the new cursor.
     */
    private void moveBack() {
        if (this.selecting) {
            this.canvas.cursor.stop();
            this.canvas.cursor.setActive(true);
            // Jump to the end: the cursor goes to endIndex and the last rows are shown. While
            // marking, nestDepth drops, markStart is restored when it reaches 0, and markEnd
            // extends to the last index.
            if (this.pendingJump) {
                this.pageIndex = this.rowCount - this.visibleRows;
                if (this.pageIndex < 0) {
                    this.pageIndex = 0;
                    this.rowIndex = this.rowCount - 1;
                }
                else {
                    this.rowIndex = this.visibleRows - 1;
                }
                this.cursorIndex = this.endIndex;
                this.cursorScreenPos = 0;
                this.atBookStart = false;
                this.atBookEnd = true;
                this.atPageEnd = true;
                this.atPageStart = false;
                this.pendingJump = false;
                this.canvas.scrollBar.scrollToEnd();
                if (this.marking) {
                    --this.nestDepth;
                    if (this.nestDepth == 0) {
                        this.markStart = this.savedMarkStart;
                    }
                    this.markEnd = this.tokens.size() - 1;
                }
            }
            else if (this.imagePending) {
                // An image step already under way continues upward.
                this.moveUp();
            }
            else {
                // At code 0 nothing moves; only the flags below are refreshed.
                if (this.cursorIndex > 0) {
                    this.token = Short.parseShort(this.tokens.elementAt(this.cursorIndex) + "");
                    this.videoMode = false;
                    this.audioMode = false;
                    this.mediaName = null;
                    // On an image's opening 247 below the top row, the step goes up past the image
                    // through moveUp.
                    if (this.token == 247 && this.pageIndex != 0) {
                        this.imagePending = true;
                        this.moveUp();
                        return;
                    }
                    --this.cursorIndex;
                    this.token = Short.parseShort(this.tokens.elementAt(this.cursorIndex) + "");
                    if (this.token != -1) {
                        // The step reached a tag's closing delimiter. The cursor walks back to the
                        // opening one, the codes from there to the closing one are decoded into
                        // mediaName, and the cursor then steps once more to the code before the
                        // tag.
                        if (this.token == 248 || this.token == 249) {
                            if (this.token == 248) {
                                this.audioMode = true;
                            }
                            else {
                                this.videoMode = true;
                            }
                            final int tagEnd = this.cursorIndex;
                            do {
                                --this.cursorIndex;
                                this.token = Short.parseShort(this.tokens.elementAt(this.cursorIndex) + "");
                            } while (this.token != 248 && this.token != 249);
                            final Vector<String> vector = new Vector<String>();
                            for (int i = this.cursorIndex; i < tagEnd; ++i) {
                                vector.addElement(this.tokens.elementAt(i) + "");
                            }
                            this.mediaName = BookCanvas.decodeText(vector);
                            --this.cursorIndex;
                            this.token = Short.parseShort(this.tokens.elementAt(this.cursorIndex) + "");
                            // If that code is a row end, the tag started its row, so the cursor
                            // row moves up one, and the view scrolls when it was the top row.
                            if (this.token == 246) {
                                if (this.rowIndex - 1 < 0) {
                                    if (this.pageIndex > 0) {
                                        this.pageIndex = (short)(this.pageIndex - 1);
                                        this.rowIndex = 0;
                                        if (BookCanvas.paused) {
                                            this.canvas.progressBar.advance(-1);
                                        }
                                        else {
                                            this.canvas.scrollBar.scrollBy(-1);
                                        }
                                    }
                                }
                                else {
                                    --this.rowIndex;
                                }
                                this.atPageStart = false;
                                if (this.pageIndex + this.rowIndex + 1 == this.lineOffsets.size() / 2) {
                                    this.atPageEnd = true;
                                }
                                else {
                                    this.atPageEnd = false;
                                }
                            }
                        }
                        else if (this.token == 247) {
                            // The code before is an image's closing 247, and moveUp passes the
                            // image's rows.
                            this.imagePending = true;
                            this.moveUp();
                        }
                        else if (this.token == 246) {
                            // A row end before the cursor: the cursor is now at the end of the
                            // previous row, so rowIndex moves up, or the view scrolls one row when
                            // rowIndex was 0.
                            if (this.rowIndex - 1 < 0) {
                                if (this.pageIndex > 0) {
                                    this.pageIndex = (short)(this.pageIndex - 1);
                                    this.rowIndex = 0;
                                    if (BookCanvas.paused) {
                                        this.canvas.progressBar.advance(-1);
                                    }
                                    else {
                                        this.canvas.scrollBar.scrollBy(-1);
                                    }
                                }
                            }
                            else {
                                --this.rowIndex;
                            }
                            this.atPageStart = false;
                            if (this.pageIndex + this.rowIndex + 1 == this.lineOffsets.size() / 2) {
                                this.atPageEnd = true;
                            }
                            else {
                                this.atPageEnd = false;
                            }
                        }
                        else if (BookCanvas.isDiacritic(this.token)) {
                            // A diacritic goes with the code before it, so the cursor moves one
                            // further, but not below 0.
                            --this.cursorIndex;
                            if (this.cursorIndex < 0) {
                                this.cursorIndex = 0;
                            }
                        }
                    }
                }
                this.atBookEnd = false;
                if (this.cursorIndex == 0) {
                    this.atBookStart = true;
                }
                else {
                    this.atPageStart = false;
                }
                // atPageStart ends up true only when the cursor row is the first row of the text.
                if (this.pageIndex == 0 && this.rowIndex == 0) {
                    this.atPageStart = true;
                }
                else {
                    this.atPageStart = false;
                }
            }
            // The next draw records the new column, as after a forward step.
            this.cursorMoved = true;
            if (this.marking) {
                if (this.cursorIndex > this.markStart) {
                    for (int n = this.markEnd - this.cursorIndex, j = 0; j < n; ++j) {
                        this.selectedTokens.removeElementAt(this.selectedTokens.size() - 1);
                    }
                    this.markEnd = this.cursorIndex;
                }
                else if (this.nestDepth <= 0) {
                    this.markEnd = this.markStart;
                    this.selectedTokens.removeAllElements();
                    this.canvas.keyPressed(-6);
                }
            }
            this.canvas.cursor.setActive(false);
            this.canvas.cursor.start();
        }
    }
    
    /**
     * Rebuilds the rows from tokens. Each row gets a pair in lineOffsets: its first token index,
     * then its width in pixels. Each row also gets one alignment value in pageStarts. rowWidth
     * is the row's width up to its last wrap point, wordWidth the width of the word measured, and
     * lastBreak is the index of the last wrap point or row end. The method rewrites tokens in
     * place: a wrap point chosen as a row end becomes "246", a "246" is inserted to split an
     * over-wide word, and alignment codes are removed. That is why a copy goes to originalTokens
     * first.
     */
    private void layoutPages() {
        short rowWidth = 0;
        short wordWidth = 0;
        int lastBreak = 0;
        short alignMode = 0;
        int tagStart = 0;
        this.inTag = false;
        this.imageRows = 0;
        this.originalTokens = new Vector();
        for (int j = 0; j < this.tokens.size(); ++j) {
            this.originalTokens.addElement(this.tokens.elementAt(j));
        }
        this.lineOffsets.removeAllElements();
        this.pageStarts.removeAllElements();
        this.images.removeAllElements();
        this.sectionStarts.removeAllElements();
        this.sectionEnds.removeAllElements();
        this.imageEntries.removeAllElements();
        // Row 0 starts at code 0 with alignment 0. Every later row start is added when the row
        // before it closes, so lineOffsets keeps alternating start and width.
        this.lineOffsets.addElement("0");
        this.pageStarts.addElement(0 + "");
        for (int j = 0; j < this.tokens.size(); ++j) {
            final short code = Short.parseShort(this.tokens.elementAt(j) + "");
            // Inside a media tag only the closing 248 or 249 matters. The codes between are
            // decoded and filed by their character three from the end, each distinct name once.
            if (this.inTag) {
                if (code == 248 || code == 249) {
                    final Vector<String> vector = new Vector<String>();
                    for (int k = tagStart + 1; k < j; ++k) {
                        vector.addElement(Integer.parseInt(this.tokens.elementAt(k) + "") + "");
                    }
                    this.tagName = new String();
                    this.tagName = BookCanvas.decodeText(vector).trim();
                    int n4 = -1;
                    if (this.tagName.charAt(this.tagName.length() - 3) == '3') {
                        for (int l = 0; l < this.sectionEnds.size(); ++l) {
                            if (((String)this.sectionEnds.elementAt(l)).compareTo(this.tagName) == 0) {
                                n4 = l;
                                break;
                            }
                        }
                        if (n4 == -1) {
                            this.sectionEnds.addElement(this.tagName);
                        }
                    }
                    else if (this.tagName.charAt(this.tagName.length() - 3) == 'a') {
                        for (int n5 = 0; n5 < this.sectionStarts.size(); ++n5) {
                            if (((String)this.sectionStarts.elementAt(n5)).compareTo(this.tagName) == 0) {
                                n4 = n5;
                                break;
                            }
                        }
                        if (n4 == -1) {
                            this.sectionStarts.addElement(this.tagName);
                        }
                    }
                    this.inTag = false;
                    vector.removeAllElements();
                }
            }
            else if (this.inImageTag) {
                // Inside an image tag, nothing happens until the closing 247.
                if (code == 247) {
                    String s = null;
                    final Vector<String> vector2 = new Vector<String>();
                    // The code three places before the closing 247 picks the file extension, and
                    // the four codes before the closing 247 are left out of the decoded name.
                    switch (Integer.parseInt(this.tokens.elementAt(j - 3) + "")) {
                        case 151: {
                            s = new String(".GIF");
                            break;
                        }
                        case 154: {
                            s = new String(".JPG");
                            break;
                        }
                        case 160: {
                            s = new String(".PNG");
                            break;
                        }
                        case 177: {
                            s = new String(".gif");
                            break;
                        }
                        case 180: {
                            s = new String(".jpg");
                            break;
                        }
                        case 186: {
                            s = new String(".png");
                            break;
                        }
                        default:
                            break;
                    }
                    for (int n6 = this.imageStart + 1; n6 < j - 4; ++n6) {
                        vector2.addElement(Integer.parseInt(this.tokens.elementAt(n6) + "") + "");
                    }
                    this.tagName = new String();
                    this.tagName = BookCanvas.decodeText(vector2).trim();
                    this.lineInfo = new LineInfo(this);
                    int n7 = -1;
                    for (int n8 = 0; n8 < this.imageEntries.size(); ++n8) {
                        this.lineInfo = (LineInfo)this.imageEntries.elementAt(n8);
                        if (this.lineInfo.text.compareTo(this.tagName) == 0) {
                            n7 = this.lineInfo.position;
                            break;
                        }
                    }
                    // A name not seen before is loaded from "/2/" plus name and extension. In the
                    // rotated layout the picture is turned with MIDP transform 5 (TRANS_ROT90), so
                    // its width runs across the rows. A failed read stores a 1 by 1 image, so
                    // slots in images stay in step with imageEntries.
                    if (n7 == -1) {
                        this.lineInfo = new LineInfo(this);
                        this.lineInfo.text = this.tagName + s;
                        final String s2 = String.valueOf(this.lineInfo.text);
                        try {
                            final Image value = Image.createImage("/2/" + s2);
                            if (BookCanvas.paused) {
                                this.images.addElement(Image.createImage(value, 0, 0, value.getWidth(), value.getHeight(), 5));
                            }
                            else {
                                this.images.addElement(value);
                            }
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.images.addElement(Image.createImage(1, 1));
                        }
                        // Rows needed: the picture's extent in the direction rows are stacked,
                        // divided by lineHeight and rounded up. Example: a height of 40 and
                        // lineHeight 16 give 2 rows plus 1 for the remaining 8 pixels, so 3 rows.
                        if (BookCanvas.paused) {
                            this.imageRows = (((Image)this.images.elementAt(this.images.size() - 1)).getWidth() / this.lineHeight);
                            if (((Image)this.images.elementAt(this.images.size() - 1)).getWidth() % this.lineHeight > 0) {
                                ++this.imageRows;
                            }
                        }
                        else {
                            this.imageRows = (((Image)this.images.elementAt(this.images.size() - 1)).getHeight() / this.lineHeight);
                            if (((Image)this.images.elementAt(this.images.size() - 1)).getHeight() % this.lineHeight > 0) {
                                ++this.imageRows;
                            }
                        }
                        this.lineInfo.position = this.images.size() - 1;
                        this.imageEntries.addElement(this.lineInfo);
                    }
                    else if (BookCanvas.paused) {
                        // A name loaded before reuses its picture; only the row count is worked
                        // out again.
                        this.imageRows = (((Image)this.images.elementAt(n7)).getWidth() / this.lineHeight);
                        if (((Image)this.images.elementAt(n7)).getWidth() % this.lineHeight > 0) {
                            ++this.imageRows;
                        }
                    }
                    else {
                        this.imageRows = (((Image)this.images.elementAt(n7)).getHeight() / this.lineHeight);
                        if (((Image)this.images.elementAt(n7)).getHeight() % this.lineHeight > 0) {
                            ++this.imageRows;
                        }
                    }
                    this.inImageTag = false;
                    // At index 0 the first row already starts on the image, so one fewer row is
                    // added.
                    if (this.imageStart == 0) {
                        --this.imageRows;
                    }
                    // Each image row is the pair (imageStart, 0): it starts at the opening 247 and
                    // has no text width. The row after the image starts just past the closing 247.
                    for (int n10 = 0; n10 < this.imageRows; ++n10) {
                        this.lineOffsets.addElement(this.imageStart + "");
                        this.lineOffsets.addElement("0");
                    }
                    rowWidth = 0;
                    wordWidth = 0;
                    this.lineOffsets.addElement((j + 1) + "");
                    lastBreak = j - 1;
                    vector2.removeAllElements();
                }
            }
            else if (code == -1) {
                // End of text: the last row closes here, first split at lastBreak when the final
                // word does not fit. The closing width entry keeps lineOffsets even in length.
                if (this.contentWidth < rowWidth + wordWidth) {
                    this.tokens.setElementAt("246", lastBreak);
                    this.lineOffsets.addElement(rowWidth + "");
                    this.lineOffsets.addElement((lastBreak + 1) + "");
                    this.pageStarts.addElement(alignMode + "");
                    rowWidth = wordWidth;
                    this.lineOffsets.addElement(rowWidth + "");
                }
                else {
                    rowWidth += wordWidth;
                    this.lineOffsets.addElement(rowWidth + "");
                }
            }
            else if (code == 246) {
                // Explicit row end. If the pending word does not fit, the row first ends at
                // lastBreak and the word gets a row of its own, closed here. Example: contentWidth
                // 100, rowWidth 80 and wordWidth 30 end one row at lastBreak with width 80, and a
                // 30-pixel row ends at this 246.
                short closedWidth;
                if (this.contentWidth < rowWidth + wordWidth) {
                    this.lineOffsets.addElement(rowWidth + "");
                    this.pageStarts.addElement(alignMode + "");
                    this.tokens.setElementAt("246", lastBreak);
                    this.lineOffsets.addElement((lastBreak + 1) + "");
                    closedWidth = wordWidth;
                }
                else {
                    closedWidth = (short)(rowWidth + wordWidth);
                }
                this.lineOffsets.addElement(closedWidth + "");
                this.lineOffsets.addElement((j + 1) + "");
                this.pageStarts.addElement(alignMode + "");
                rowWidth = 0;
                wordWidth = 0;
                lastBreak = j;
            }
            else if (code == 243) {
                // Wrap point, with three cases. With room for the word and a break, both are
                // added. If the word itself overflows, the row ends at the previous wrap point
                // without its trailing break and the word plus break start the next row; for
                // example, contentWidth 100, breakWidth 4, rowWidth 90 and wordWidth 15 close a
                // row 86 wide and start one at 19. If only the break overflows, this 243 becomes
                // the row end.
                if (this.contentWidth > rowWidth + wordWidth + this.breakWidth) {
                    rowWidth += (short)(wordWidth + this.breakWidth);
                }
                else if (this.contentWidth < rowWidth + wordWidth) {
                    this.tokens.setElementAt("246", lastBreak);
                    final short closedWidth = (short)(rowWidth - this.breakWidth);
                    this.lineOffsets.addElement(closedWidth + "");
                    this.lineOffsets.addElement((lastBreak + 1) + "");
                    this.pageStarts.addElement(alignMode + "");
                    rowWidth = (short)(wordWidth + this.breakWidth);
                }
                else {
                    this.tokens.setElementAt("246", j);
                    this.lineOffsets.addElement((short)(rowWidth + wordWidth) + "");
                    this.lineOffsets.addElement((j + 1) + "");
                    this.pageStarts.addElement(alignMode + "");
                    rowWidth = 0;
                }
                lastBreak = j;
                wordWidth = 0;
            }
            else if (code == 247) {
                // Opening of an image tag: the current row closes in front of it, first at
                // lastBreak when the pending word and a break would not fit. The image rows
                // themselves are added at the closing 247.
                this.inImageTag = true;
                this.imageStart = j;
                if (this.contentWidth >= rowWidth + wordWidth + this.breakWidth) {
                    rowWidth += wordWidth;
                    this.lineOffsets.addElement(rowWidth + "");
                }
                else {
                    this.lineOffsets.addElement(rowWidth + "");
                    this.tokens.setElementAt("246", lastBreak);
                    this.lineOffsets.addElement((lastBreak + 1) + "");
                    this.pageStarts.addElement(alignMode + "");
                    this.lineOffsets.addElement(wordWidth + "");
                }
            }
            else {
                if (code != 248 && code != 249) {
                    // Alignment codes work as a toggle. The first one sets alignMode and rewrites
                    // the current row's entry in pageStarts, the next of any of the three clears
                    // it, and rows started in between carry the setting. The code is removed and j
                    // stepped back, so the code shifted into its place is read next.
                    if (code == 250 || code == 251 || code == 252) {
                        if (alignMode == 0) {
                            alignMode = code;
                            this.pageStarts.setElementAt(alignMode + "", this.pageStarts.size() - 1);
                        }
                        else {
                            alignMode = 0;
                        }
                        this.tokens.removeElementAt(j);
                        --j;
                    }
                    else {
                        // Diacritics add no width; every other code adds its width in the chosen
                        // font.
                        if (!BookCanvas.isDiacritic(code)) {
                            if (this.smallFont) {
                                wordWidth += BitmapFont.altWidth(code);
                            }
                            else {
                                wordWidth += BitmapFont.mainWidth(code);
                            }
                        }
                        // A word wider than a whole row is split. Any pending row ends at
                        // lastBreak, a "246" is inserted at j in front of this code, and the part
                        // before it closes as a row, so the code starts the next row's word.
                        if (wordWidth > this.contentWidth) {
                            if (rowWidth != 0) {
                                this.lineOffsets.addElement(rowWidth + "");
                                this.lineOffsets.addElement((lastBreak + 1) + "");
                                this.pageStarts.addElement(alignMode + "");
                                this.tokens.setElementAt("246", lastBreak);
                            }
                            short closedWidth;
                            if (this.smallFont) {
                                closedWidth = (short)(wordWidth - BitmapFont.altWidth(code));
                            }
                            else {
                                closedWidth = (short)(wordWidth - BitmapFont.mainWidth(code));
                            }
                            this.tokens.insertElementAt("246", j);
                            this.lineOffsets.addElement(closedWidth + "");
                            this.lineOffsets.addElement((j + 1) + "");
                            this.pageStarts.addElement(alignMode + "");
                            rowWidth = 0;
                            lastBreak = j;
                            if (this.smallFont) {
                                wordWidth = (short)BitmapFont.altWidth(code);
                            }
                            else {
                                wordWidth = (short)BitmapFont.mainWidth(code);
                            }
                        }
                    }
                }
                else {
                    // Opening 248 or 249: the tag counts as 24 pixels, the icon width the draw
                    // methods use, and its inner codes are skipped until the closing one.
                    this.inTag = true;
                    tagStart = j;
                    wordWidth += 24;
                }
            }
        }
        // When there are more rows than fit, the bar gets rowCount - visibleRows scroll steps of
        // lineHeight pixels; the rotated layout uses the progress bar instead of the scroll bar.
        this.rowCount = this.lineOffsets.size() / 2;
        if (BookCanvas.paused) {
            this.canvas.scrollBar.setActive(false);
            if (this.rowCount - this.visibleRows > 0) {
                this.canvas.progressBar.setSteps(this.rowCount - this.visibleRows, this.lineHeight);
                this.canvas.progressBar.setEnabled(true);
            }
            else {
                this.canvas.progressBar.setEnabled(false);
            }
        }
        else if (this.rowCount - this.visibleRows > 0) {
            this.canvas.scrollBar.setPaging(this.rowCount - this.visibleRows, this.lineHeight);
            this.canvas.scrollBar.setActive(true);
        }
        else {
            this.canvas.scrollBar.setActive(false);
        }
    }
    
    /**
     * Prepares justification for the row whose start is lineOffsets[entry], where entry is row<<1.
     * It counts glyphs, leaving out diacritics and wrap points, and counts words: runs containing
     * an isCodeKnown token, ended by a 243 or the row end. It only adds to breakCount and sets
     * gapRemainder only when nonzero, so callers must zero wrapPending, gapSize, gapRemainder and
     * breakCount first. It leaves this.token on the row's terminating code.
     */
    private void measureLine(final int entry) {
        boolean inWord = false;
        short glyphCount = 0;
        int tokenPos = Integer.parseInt(this.lineOffsets.elementAt(entry) + "");
        // slack is the part of contentWidth the row leaves unused; for example, contentWidth 200
        // and a 184-pixel row give 16.
        short slack = (short)(this.contentWidth - Short.parseShort(this.lineOffsets.elementAt(entry + 1) + ""));
        for (this.token = Short.parseShort(this.tokens.elementAt(tokenPos) + ""); this.token != 246 && this.token != 247 && this.token != -1; this.token = Short.parseShort(this.tokens.elementAt(tokenPos) + "")) {
            // A diacritic is cancelled by the increment below, so it counts as no glyph; a 243 is
            // also taken off again.
            if (BookCanvas.isDiacritic(this.token)) {
                --glyphCount;
            }
            ++glyphCount;
            if (this.canvas.isCodeKnown(this.token)) {
                inWord = true;
            }
            if (this.token == 243) {
                --glyphCount;
                if (inWord) {
                    ++this.breakCount;
                    inWord = false;
                }
            }
            ++tokenPos;
        }
        if (inWord) {
            ++this.breakCount;
        }
        // Justifies only rows with more than five glyphs and less than half a screen width of
        // slack. Example: slack 16 over 3 words gives gapSize 5 and gapRemainder 1, so gaps of 6,
        // 5 and 5 that add up to 16.
        if (glyphCount > 5 && slack < BookCanvas.screenWidth / 2 && this.breakCount > 0) {
            this.wrapPending = true;
            this.gapSize = slack / this.breakCount;
            if (slack - this.breakCount * this.gapSize != 0) {
                this.gapRemainder = slack - this.breakCount * this.gapSize;
            }
        }
    }
    
    /**
     * Draws the rotated layout. Rows are columns lineHeight wide running leftward from the view's
     * right edge, and each row is written from the bottom edge upward as the pen yCursor
     * decreases. Drawing starts at row pageIndex and goes on until visibleRows + autoStep rows are
     * done, the rows run out, or "-1" is reached. For each code it paints group, mark and search
     * backgrounds, an anchor marker and then the glyph, and it records the cursor's screen
     * position for moveUp and moveDown.
     */
    private void drawHorizontal(final Graphics g) {
        short glyphWidth = 0;
        this.imageRows = 0;
        // tokenPos is set only once here; each row then continues where the previous one stopped,
        // which relies on rows lying next to each other in tokens.
        this.tokenPos = Integer.parseInt(this.lineOffsets.elementAt(this.pageIndex << 1) + "");
        // When the view starts inside an image, imageRows counts that image's rows above the view,
        // so the picture can be shifted back by that many rows.
        if (Integer.parseInt(this.tokens.elementAt(this.tokenPos) + "") == 247) {
            int n2 = 1;
            if (this.pageIndex > 0) {
                while (Integer.parseInt(this.tokens.elementAt(Integer.parseInt(this.lineOffsets.elementAt(this.pageIndex - n2 << 1) + "")) + "") == 247) {
                    ++this.imageRows;
                    ++n2;
                    if (this.pageIndex - n2 < 0) {
                        break;
                    }
                }
            }
        }
        int row = 0;
        // pageIndex + row << 1 means (pageIndex + row) * 2, because shift binds looser than plus.
        // The loop stops after the last row.
        while (row < this.visibleRows + this.autoStep && this.pageIndex + row << 1 < this.lineOffsets.size()) {
            this.alignMode = 0;
            this.wrapPending = false;
            this.gapSize = 0;
            this.gapRemainder = 0;
            this.breakCount = 0;
            this.alignMode = Short.parseShort(this.pageStarts.elementAt(this.pageIndex + row) + "");
            // Row alignment. 250 centres the row with half the slack before it (contentWidth 200
            // and width 150 start it 25 pixels in). 251 starts at viewY + width, so the row ends
            // at the top edge. 252 starts at the bottom without justification, and any other value
            // is justified through measureLine.
            if (this.alignMode == 250) {
                this.alignMode = (short)((this.contentWidth - Short.parseShort(this.lineOffsets.elementAt((this.pageIndex + row << 1) + 1) + "")) / 2);
                this.yCursor = (short)(this.viewY + this.viewHeight - this.alignMode);
            }
            else if (this.alignMode == 251) {
                this.alignMode = Short.parseShort(this.lineOffsets.elementAt((this.pageIndex + row << 1) + 1) + "");
                this.yCursor = (short)(this.viewY + this.alignMode);
            }
            else if (this.alignMode == 252) {
                this.alignMode = -1;
                this.yCursor = (short)(this.viewY + this.viewHeight);
            }
            else {
                this.measureLine(this.pageIndex + row << 1);
                this.yCursor = (short)(this.viewY + this.viewHeight);
            }
            this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
            // Each row is a lineHeight-wide column further left, shifted right by scrollOffset
            // while a scroll animates.
            this.xCursor = (short)(this.viewX + this.viewWidth - this.lineHeight * row + this.scrollOffset);
            if (this.token == 247) {
                this.inImageTag = true;
            }
            // An image row: the name between the 247s is decoded and matched against imageEntries,
            // and the picture is drawn once for all of its rows.
            if (this.inImageTag) {
                ++this.tokenPos;
                this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                this.imageStart = this.tokenPos;
                while (this.token != 247) {
                    ++this.tokenPos;
                    this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                }
                final Vector<String> vector = new Vector<String>();
                for (int i = this.imageStart; i < this.tokenPos; ++i) {
                    vector.addElement(this.tokens.elementAt(i) + "");
                }
                this.tagName = new String();
                this.tagName = BookCanvas.decodeText(vector).trim();
                this.lineInfo = new LineInfo(this);
                for (int j = 0; j < this.imageEntries.size(); ++j) {
                    this.lineInfo = (LineInfo)this.imageEntries.elementAt(j);
                    if (this.lineInfo.text.compareTo(this.tagName) == 0) {
                        this.imageIndex = Integer.parseInt(this.lineInfo.position + "");
                        break;
                    }
                }
                // Anchor 10 is VCENTER|RIGHT. row then skips the image's rows minus those above the
                // view: width 64, lineHeight 16 and imageRows 2 give row += 2 plus the usual
                // increment.
                g.drawImage((Image)this.images.elementAt(this.imageIndex), this.xCursor + this.imageRows * this.lineHeight, this.viewY + this.viewHeight / 2, 10);
                row += ((Image)this.images.elementAt(this.imageIndex)).getWidth() / this.lineHeight - this.imageRows;
                this.imageRows = 0;
                this.inImageTag = false;
                ++this.tokenPos;
                this.imageStart = -1;
            }
            else {
                // Text row: codes are drawn until the row terminator, which is 246, 247 or "-1".
                this.inTag = false;
                while (this.token != 247 && this.token != -1 && this.token != 246) {
                    if (this.inTag) {
                        if (this.token == 248 || this.token == 249) {
                            this.inTag = false;
                        }
                    }
                    else if (this.token == 248) {
                        // A media tag draws one 24-pixel icon for its opening code. The closing
                        // code only ends the tag, and the codes between draw nothing.
                        this.inTag = true;
                        if (this.audioMode) {
                            // Anchor 40 is BOTTOM | RIGHT, so the icon's corner sits on the pen.
                            g.drawImage(this.canvas.openQuoteAlt, this.xCursor, this.yCursor, 40);
                        }
                        else {
                            g.drawImage(this.canvas.openQuote, this.xCursor, this.yCursor, 40);
                        }
                        this.yCursor -= 24;
                    }
                    else if (this.token == 249) {
                        this.inTag = true;
                        if (this.videoMode) {
                            g.drawImage(this.canvas.closeQuoteAlt, this.xCursor, this.yCursor, 40);
                        }
                        else {
                            g.drawImage(this.canvas.closeQuote, this.xCursor, this.yCursor, 40);
                        }
                        this.yCursor -= 24;
                    }
                    else if (this.token == 250 || this.token == 251 || this.token == 252) {}
                    else if (BookCanvas.isDigitCode(this.token)) {
                        // A run that starts with a digit code and goes on through letters and
                        // digits is drawn inside the space it takes. Its width n4 is measured
                        // first, the pen jumps over it, the glyphs are drawn back toward the pen's
                        // start, and the pen is then set to the run's far end. The local tokenPos
                        // keeps the run's first index so the run can be drawn a second time.
                        int tokenPos = this.tokenPos;
                        short n4 = 0;
                        while (BookCanvas.isLetter(this.token) || BookCanvas.isDigitCode(this.token)) {
                            if (this.smallFont) {
                                n4 += BitmapFont.altWidth(this.token);
                            }
                            else {
                                n4 += BitmapFont.mainWidth(this.token);
                            }
                            ++this.tokenPos;
                            this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                            if (this.token == 247) {
                                break;
                            }
                        }
                        this.yCursor -= n4;
                        // When the run's last code is a 243, it is taken out of the run and its
                        // width given back, so the shared loop draws it on its own.
                        if (Short.parseShort(this.tokens.elementAt(this.tokenPos - 1) + "") == 243) {
                            n4 -= this.breakWidth;
                            this.yCursor += this.breakWidth;
                            --this.tokenPos;
                        }
                        for (int k = tokenPos; k < this.tokenPos; ++k) {
                            this.token = Short.parseShort(this.tokens.elementAt(k) + "");
                            if (this.selecting && this.cursorIndex == k) {
                                this.canvas.cursor.setPosition(this.xCursor, this.yCursor);
                                if (this.cursorMoved) {
                                    this.cursorScreenPos = this.yCursor;
                                    this.cursorMoved = false;
                                }
                            }
                            // Fills go in the order group, mark, search hit, so a later fill
                            // covers an earlier one; 16776994 is 0xFFFF22, the initial highlight
                            // colour.
                            if (this.findGroup(k) != -1) {
                                g.setColor(16776994);
                                g.fillRect(this.xCursor - this.lineHeight, this.yCursor, this.lineHeight, BitmapFont.mainWidth(this.token));
                            }
                            // While marking, codes from markStart up to the cursor are highlighted
                            // as the cursor moves, and codes before markStart show the stored
                            // marks.
                            if (this.marking) {
                                if (this.markStart <= k) {
                                    if (k < this.cursorIndex) {
                                        g.setColor(this.highlightColor);
                                        g.fillRect(this.xCursor - this.lineHeight, this.yCursor, this.lineHeight, BitmapFont.mainWidth(this.token));
                                    }
                                }
                                else if (this.isMarked(k)) {
                                    g.setColor(this.highlightColor);
                                    g.fillRect(this.xCursor - this.lineHeight, this.yCursor, this.lineHeight, BitmapFont.mainWidth(this.token));
                                }
                            }
                            else if (this.isMarked(k)) {
                                g.setColor(this.highlightColor);
                                g.fillRect(this.xCursor - this.lineHeight, this.yCursor, this.lineHeight, BitmapFont.mainWidth(this.token));
                            }
                            // Search hits are drawn only while canvas.bookmarkList exists.
                            if (this.canvas.bookmarkList != null && this.isSearchHit(k)) {
                                g.setColor(2289664);
                                g.fillRect(this.xCursor - this.lineHeight, this.yCursor, this.lineHeight, BitmapFont.mainWidth(this.token));
                            }
                            if (this.findAnchorIndex(k) != -1) {
                                // Anchor 17 is TOP | HCENTER: the marker is centred on the pen's
                                // x, with its top 3 pixels above the pen's y.
                                g.drawImage(this.canvas.markerImage, this.xCursor, this.yCursor - 3, 17);
                            }
                            if (this.smallFont) {
                                MBook.fonts.drawAlt(g, this.xCursor, this.yCursor + BitmapFont.altWidth(this.token), this.token);
                                glyphWidth = (short)BitmapFont.altWidth(this.token);
                            }
                            else {
                                // Inside a run the glyph is drawn at the pen plus its width,
                                // because the pen moves the opposite way here.
                                MBook.fonts.drawMain(g, this.xCursor, this.yCursor + BitmapFont.mainWidth(this.token), this.token);
                                glyphWidth = (short)BitmapFont.mainWidth(this.token);
                            }
                            this.yCursor += glyphWidth;
                        }
                        // tokenPos steps back one because the shared ++tokenPos at the end of the
                        // loop follows, and the pen is moved past the run.
                        --this.tokenPos;
                        this.yCursor -= n4;
                    }
                    else if (BookCanvas.isLetter(this.token)) {
                        // A run that starts with a letter may also contain digits and punctuation.
                        // When it reaches the row end and the row has no alignment code, it is
                        // drawn from the far edge, viewY, instead of after the previous code.
                        int tokenPos = this.tokenPos;
                        short n5 = 0;
                        while (BookCanvas.isLetter(this.token) || BookCanvas.isDigitCode(this.token) || BookCanvas.isPunctuation(this.token)) {
                            if (this.smallFont) {
                                n5 += BitmapFont.altWidth(this.token);
                            }
                            else {
                                n5 += BitmapFont.mainWidth(this.token);
                            }
                            ++this.tokenPos;
                            this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                            if (this.token == 247) {
                                break;
                            }
                        }
                        // Only a run that ends before the row terminator is placed relative to the
                        // pen.
                        if (this.token != 246 && this.token != -1 && this.token != 247) {
                            this.yCursor -= n5;
                            if (Short.parseShort(this.tokens.elementAt(this.tokenPos - 1) + "") == 243) {
                                n5 -= this.breakWidth;
                                this.yCursor += this.breakWidth;
                                --this.tokenPos;
                            }
                        }
                        else if (this.alignMode == 0) {
                            this.yCursor = (short)this.viewY;
                        }
                        for (int l = tokenPos; l < this.tokenPos; ++l) {
                            this.token = Short.parseShort(this.tokens.elementAt(l) + "");
                            if (this.selecting && this.cursorIndex == l) {
                                this.canvas.cursor.setPosition(this.xCursor, this.yCursor);
                                if (this.cursorMoved) {
                                    this.cursorScreenPos = this.yCursor;
                                    this.cursorMoved = false;
                                }
                            }
                            if (this.findGroup(l) != -1) {
                                g.setColor(16776994);
                                g.fillRect(this.xCursor - this.lineHeight, this.yCursor, this.lineHeight, BitmapFont.mainWidth(this.token));
                            }
                            if (this.marking) {
                                if (this.markStart <= l) {
                                    if (l < this.cursorIndex) {
                                        g.setColor(this.highlightColor);
                                        g.fillRect(this.xCursor - this.lineHeight, this.yCursor, this.lineHeight, BitmapFont.mainWidth(this.token));
                                    }
                                }
                                else if (this.isMarked(l)) {
                                    g.setColor(this.highlightColor);
                                    g.fillRect(this.xCursor - this.lineHeight, this.yCursor, this.lineHeight, BitmapFont.mainWidth(this.token));
                                }
                            }
                            else if (this.isMarked(l)) {
                                g.setColor(this.highlightColor);
                                g.fillRect(this.xCursor - this.lineHeight, this.yCursor, this.lineHeight, BitmapFont.mainWidth(this.token));
                            }
                            if (this.canvas.bookmarkList != null && this.isSearchHit(l)) {
                                g.setColor(2289664);
                                g.fillRect(this.xCursor - this.lineHeight, this.yCursor, this.lineHeight, BitmapFont.mainWidth(this.token));
                            }
                            if (this.findAnchorIndex(l) != -1) {
                                g.drawImage(this.canvas.markerImage, this.xCursor, this.yCursor - 3, 17);
                            }
                            if (this.smallFont) {
                                MBook.fonts.drawAlt(g, this.xCursor, this.yCursor + BitmapFont.altWidth(this.token), this.token);
                                glyphWidth = (short)BitmapFont.altWidth(this.token);
                            }
                            else {
                                MBook.fonts.drawMain(g, this.xCursor, this.yCursor + BitmapFont.mainWidth(this.token), this.token);
                                glyphWidth = (short)BitmapFont.mainWidth(this.token);
                            }
                            this.yCursor += glyphWidth;
                        }
                        --this.tokenPos;
                        this.yCursor -= n5;
                    }
                    else if (!BookCanvas.isDiacritic(this.token)) {
                        // Any other non-diacritic code is drawn at the pen, after any
                        // justification gap due before it, and the pen then moves on by its width.
                        if (this.selecting && this.cursorIndex == this.tokenPos) {
                            this.canvas.cursor.setPosition(this.xCursor, this.yCursor);
                            if (this.cursorMoved) {
                                this.cursorScreenPos = this.yCursor;
                                this.cursorMoved = false;
                            }
                        }
                        // The gap is drawn in spaceWidth steps, each filled with the same
                        // backgrounds as the code it precedes; only the main font draws the
                        // rotated slice image in each step.
                        if (this.wrapPending && this.canvas.isCodeKnown(this.token)) {
                            for (int n6 = 0; n6 < this.gapSize + this.gapRemainder; ++n6) {
                                if (this.findGroup(this.tokenPos) != -1) {
                                    g.setColor(16776994);
                                    g.fillRect(this.xCursor - this.lineHeight, this.yCursor - this.spaceWidth, this.lineHeight, this.spaceWidth);
                                }
                                if (this.marking) {
                                    if (this.markStart <= this.tokenPos) {
                                        if (this.tokenPos < this.cursorIndex) {
                                            g.setColor(this.highlightColor);
                                            g.fillRect(this.xCursor - this.lineHeight, this.yCursor - this.spaceWidth, this.lineHeight, this.spaceWidth);
                                        }
                                    }
                                    else if (this.isMarked(this.tokenPos)) {
                                        g.setColor(this.highlightColor);
                                        g.fillRect(this.xCursor - this.lineHeight, this.yCursor - this.spaceWidth, this.lineHeight, this.spaceWidth);
                                    }
                                }
                                else if (this.isMarked(this.tokenPos)) {
                                    g.setColor(this.highlightColor);
                                    g.fillRect(this.xCursor - this.lineHeight, this.yCursor - this.spaceWidth, this.lineHeight, this.spaceWidth);
                                }
                                if (this.canvas.bookmarkList != null && this.isSearchHit(this.tokenPos)) {
                                    g.setColor(2289664);
                                    g.fillRect(this.xCursor - this.lineHeight, this.yCursor - this.spaceWidth, this.lineHeight, this.spaceWidth);
                                }
                                this.yCursor -= this.spaceWidth;
                                if (!this.smallFont) {
                                    // Anchor 20 is TOP | LEFT.
                                    g.drawImage(BitmapFont.rotatedSlice, this.xCursor - this.lineHeight, this.yCursor, 20);
                                }
                            }
                            this.gapRemainder = 0;
                            --this.breakCount;
                            this.wrapPending = false;
                        }
                        if (this.token == 243 && this.breakCount > 0) {
                            this.wrapPending = true;
                        }
                        if (this.findGroup(this.tokenPos) != -1) {
                            g.setColor(16776994);
                            if (this.smallFont) {
                                g.fillRect(this.xCursor - this.lineHeight, this.yCursor - BitmapFont.altWidth(this.token), this.lineHeight, BitmapFont.altWidth(this.token));
                            }
                            else {
                                g.fillRect(this.xCursor - this.lineHeight, this.yCursor - BitmapFont.mainWidth(this.token), this.lineHeight, BitmapFont.mainWidth(this.token));
                            }
                        }
                        if (this.marking) {
                            if (this.markStart <= this.tokenPos) {
                                if (this.tokenPos < this.cursorIndex) {
                                    g.setColor(this.highlightColor);
                                    if (this.smallFont) {
                                        g.fillRect(this.xCursor - this.lineHeight, this.yCursor - BitmapFont.altWidth(this.token), this.lineHeight, BitmapFont.altWidth(this.token));
                                    }
                                    else {
                                        g.fillRect(this.xCursor - this.lineHeight, this.yCursor - BitmapFont.mainWidth(this.token), this.lineHeight, BitmapFont.mainWidth(this.token));
                                    }
                                }
                            }
                            else if (this.isMarked(this.tokenPos)) {
                                g.setColor(this.highlightColor);
                                if (this.smallFont) {
                                    g.fillRect(this.xCursor - this.lineHeight, this.yCursor - BitmapFont.altWidth(this.token), this.lineHeight, BitmapFont.altWidth(this.token));
                                }
                                else {
                                    g.fillRect(this.xCursor - this.lineHeight, this.yCursor - BitmapFont.mainWidth(this.token), this.lineHeight, BitmapFont.mainWidth(this.token));
                                }
                            }
                        }
                        else if (this.isMarked(this.tokenPos)) {
                            g.setColor(this.highlightColor);
                            if (this.smallFont) {
                                g.fillRect(this.xCursor - this.lineHeight, this.yCursor - BitmapFont.altWidth(this.token), this.lineHeight, BitmapFont.altWidth(this.token));
                            }
                            else {
                                g.fillRect(this.xCursor - this.lineHeight, this.yCursor - BitmapFont.mainWidth(this.token), this.lineHeight, BitmapFont.mainWidth(this.token));
                            }
                        }
                        if (this.canvas.bookmarkList != null && this.isSearchHit(this.tokenPos)) {
                            g.setColor(2289664);
                            if (this.smallFont) {
                                g.fillRect(this.xCursor - this.lineHeight, this.yCursor - BitmapFont.altWidth(this.token), this.lineHeight, BitmapFont.altWidth(this.token));
                            }
                            else {
                                g.fillRect(this.xCursor - this.lineHeight, this.yCursor - BitmapFont.mainWidth(this.token), this.lineHeight, BitmapFont.mainWidth(this.token));
                            }
                        }
                        if (this.findAnchorIndex(this.tokenPos) != -1) {
                            g.drawImage(this.canvas.markerImage, this.xCursor, this.yCursor - 3, 17);
                        }
                        if (this.smallFont) {
                            MBook.fonts.drawAlt(g, this.xCursor, this.yCursor, this.token);
                            glyphWidth = (short)BitmapFont.altWidth(this.token);
                        }
                        else {
                            MBook.fonts.drawMain(g, this.xCursor, this.yCursor, this.token);
                            glyphWidth = (short)BitmapFont.mainWidth(this.token);
                        }
                        this.yCursor -= glyphWidth;
                    }
                    else {
                        // A diacritic is drawn at the pen plus glyphWidth, the previous glyph's
                        // width, which puts it over that glyph without moving the pen; it also
                        // widens the search window through imageSpan.
                        if (this.findAnchorIndex(this.tokenPos) != -1) {
                            g.drawImage(this.canvas.markerImage, this.xCursor, this.yCursor - 3, 17);
                        }
                        ++this.imageSpan;
                        if (this.smallFont) {
                            MBook.fonts.drawAlt(g, this.xCursor + glyphWidth, this.yCursor, this.token);
                        }
                        else {
                            MBook.fonts.drawMain(g, this.xCursor + glyphWidth, this.yCursor, this.token);
                        }
                    }
                    ++this.tokenPos;
                    this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                }
                // A cursor on the row terminator is placed at the pen, just after the row's last
                // code.
                if (this.selecting && this.cursorIndex == this.tokenPos) {
                    this.canvas.cursor.setPosition(this.xCursor, this.yCursor);
                    if (this.cursorMoved) {
                        this.cursorScreenPos = this.yCursor;
                        this.cursorMoved = false;
                    }
                }
                // The text ends here, so no further rows are drawn.
                if (this.token == -1) {
                    return;
                }
                // A 246 is stepped over to the next row's first code, and a 247 is left for the
                // next row to read as an image.
                if (this.token != 247) {
                    ++this.tokenPos;
                }
            }
            ++row;
        }
    }
    
    /**
     * Draws the normal layout. Rows go down from viewY, lineHeight apart and raised by
     * scrollOffset. Each row is written from the right edge leftward as the pen xCursor decreases,
     * and digit and letter runs are drawn left to right inside their space. Images are centred
     * horizontally. The code paths match drawHorizontal with x and y exchanged.
     */
    private void drawVertical(final Graphics g) {
        short glyphWidth = 0;
        this.imageRows = 0;
        // With pageIndex past the last row, tokenPos keeps the value it already had.
        if (this.lineOffsets.size() > this.pageIndex << 1) {
            this.tokenPos = Integer.parseInt(this.lineOffsets.elementAt(this.pageIndex << 1) + "");
        }
        if (Integer.parseInt(this.tokens.elementAt(this.tokenPos) + "") == 247) {
            int n2 = 1;
            if (this.pageIndex > 0) {
                while (Integer.parseInt(this.tokens.elementAt(Integer.parseInt(this.lineOffsets.elementAt(this.pageIndex - n2 << 1) + "")) + "") == 247) {
                    ++this.imageRows;
                    ++n2;
                    if (this.pageIndex - n2 < 0) {
                        break;
                    }
                }
            }
        }
        int row = 0;
        while (row < this.visibleRows + this.autoStep && this.pageIndex + row << 1 < this.lineOffsets.size()) {
            this.alignMode = 0;
            this.wrapPending = false;
            this.gapSize = 0;
            this.gapRemainder = 0;
            this.breakCount = 0;
            this.alignMode = 0;
            if (this.alignMode == 250) {
                this.alignMode = (short)((this.contentWidth - Short.parseShort(this.lineOffsets.elementAt((this.pageIndex + row << 1) + 1) + "")) / 2);
                this.xCursor = (short)(this.viewX + this.viewWidth - this.alignMode);
            }
            else if (this.alignMode == 251) {
                this.alignMode = Short.parseShort(this.lineOffsets.elementAt((this.pageIndex + row << 1) + 1) + "");
                this.xCursor = (short)(this.viewX + this.alignMode);
            }
            else if (this.alignMode == 252) {
                this.alignMode = -1;
                this.xCursor = (short)(this.viewX + this.viewWidth);
            }
            else {
                this.measureLine(this.pageIndex + row << 1);
                this.xCursor = (short)(this.viewX + this.viewWidth);
            }
            this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
            // Row top: row times lineHeight below viewY, raised by scrollOffset while a scroll
            // animates.
            this.yCursor = (short)(this.viewY + this.lineHeight * row - this.scrollOffset);
            if (this.token == 247) {
                this.inImageTag = true;
            }
            if (this.inImageTag) {
                ++this.tokenPos;
                this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                this.imageStart = this.tokenPos;
                while (this.token != 247) {
                    ++this.tokenPos;
                    this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                }
                final Vector<String> vector = new Vector<String>();
                for (int i = this.imageStart; i < this.tokenPos; ++i) {
                    vector.addElement(this.tokens.elementAt(i) + "");
                }
                this.tagName = new String();
                this.tagName = BookCanvas.decodeText(vector).trim();
                this.lineInfo = new LineInfo(this);
                for (int j = 0; j < this.imageEntries.size(); ++j) {
                    this.lineInfo = (LineInfo)this.imageEntries.elementAt(j);
                    if (this.lineInfo.text.compareTo(this.tagName) == 0) {
                        this.imageIndex = Integer.parseInt(this.lineInfo.position + "");
                        break;
                    }
                }
                // The image is centred horizontally and raised by the rows of it above the view.
                // row then skips its remaining rows.
                g.drawImage((Image)this.images.elementAt(this.imageIndex), this.viewX + this.viewWidth / 2, this.yCursor - this.imageRows * this.lineHeight, 17);
                row += ((Image)this.images.elementAt(this.imageIndex)).getHeight() / this.lineHeight - this.imageRows;
                this.imageRows = 0;
                this.inImageTag = false;
                ++this.tokenPos;
                this.imageStart = -1;
            }
            else {
                // Text row, drawn as in drawHorizontal, with the pen moving along x.
                this.inTag = false;
                while (this.token != 247 && this.token != -1 && this.token != 246) {
                    if (this.inTag) {
                        if (this.token == 248 || this.token == 249) {
                            this.inTag = false;
                        }
                    }
                    else if (this.token == 248) {
                        this.inTag = true;
                        if (this.audioMode) {
                            // Anchor 24 is TOP | RIGHT, so the icon's right edge sits on the pen,
                            // matching the leftward flow.
                            g.drawImage(this.canvas.openQuoteAlt, this.xCursor, this.yCursor, 24);
                        }
                        else {
                            g.drawImage(this.canvas.openQuote, this.xCursor, this.yCursor, 24);
                        }
                        this.xCursor -= 24;
                    }
                    else if (this.token == 249) {
                        this.inTag = true;
                        if (this.videoMode) {
                            g.drawImage(this.canvas.closeQuoteAlt, this.xCursor, this.yCursor, 24);
                        }
                        else {
                            g.drawImage(this.canvas.closeQuote, this.xCursor, this.yCursor, 24);
                        }
                        this.xCursor -= 24;
                    }
                    else if (this.token == 250 || this.token == 251 || this.token == 252) {}
                    else if (BookCanvas.isDigitCode(this.token)) {
                        // The digit run's first index is kept so the run can be drawn left to
                        // right after its width n4 is measured.
                        int tokenPos = this.tokenPos;
                        short n4 = 0;
                        while (BookCanvas.isLetter(this.token) || BookCanvas.isDigitCode(this.token)) {
                            if (this.smallFont) {
                                n4 += BitmapFont.altWidth(this.token);
                            }
                            else {
                                n4 += BitmapFont.mainWidth(this.token);
                            }
                            ++this.tokenPos;
                            this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                            if (this.token == 247) {
                                break;
                            }
                        }
                        this.xCursor -= n4;
                        if (Short.parseShort(this.tokens.elementAt(this.tokenPos - 1) + "") == 243) {
                            n4 -= this.breakWidth;
                            this.xCursor += this.breakWidth;
                            --this.tokenPos;
                        }
                        for (int k = tokenPos; k < this.tokenPos; ++k) {
                            this.token = Short.parseShort(this.tokens.elementAt(k) + "");
                            if (this.selecting && this.cursorIndex == k) {
                                this.canvas.cursor.setPosition(this.xCursor, this.yCursor);
                                if (this.cursorMoved) {
                                    this.cursorScreenPos = this.xCursor;
                                    this.cursorMoved = false;
                                }
                            }
                            if (this.findGroup(k) != -1) {
                                g.setColor(16776994);
                                g.fillRect(this.xCursor, this.yCursor, BitmapFont.mainWidth(this.token), this.lineHeight);
                            }
                            if (this.marking) {
                                if (this.markStart <= k) {
                                    if (k < this.cursorIndex) {
                                        g.setColor(this.highlightColor);
                                        g.fillRect(this.xCursor, this.yCursor, BitmapFont.mainWidth(this.token), this.lineHeight);
                                    }
                                }
                                else if (this.isMarked(k)) {
                                    g.setColor(this.highlightColor);
                                    g.fillRect(this.xCursor, this.yCursor, BitmapFont.mainWidth(this.token), this.lineHeight);
                                }
                            }
                            else if (this.isMarked(k)) {
                                g.setColor(this.highlightColor);
                                g.fillRect(this.xCursor, this.yCursor, BitmapFont.mainWidth(this.token), this.lineHeight);
                            }
                            if (this.canvas.bookmarkList != null && this.isSearchHit(k)) {
                                g.setColor(2289664);
                                g.fillRect(this.xCursor, this.yCursor, BitmapFont.mainWidth(this.token), this.lineHeight);
                            }
                            if (this.findAnchorIndex(k) != -1) {
                                g.drawImage(this.canvas.markerImage, this.xCursor, this.yCursor - 3, 17);
                            }
                            if (this.smallFont) {
                                MBook.fonts.drawAlt(g, this.xCursor + BitmapFont.altWidth(this.token), this.yCursor, this.token);
                                glyphWidth = (short)BitmapFont.altWidth(this.token);
                            }
                            else {
                                MBook.fonts.drawMain(g, this.xCursor + BitmapFont.mainWidth(this.token), this.yCursor, this.token);
                                glyphWidth = (short)BitmapFont.mainWidth(this.token);
                            }
                            this.xCursor += glyphWidth;
                        }
                        --this.tokenPos;
                        this.xCursor -= n4;
                    }
                    else if (BookCanvas.isLetter(this.token)) {
                        int tokenPos = this.tokenPos;
                        short n5 = 0;
                        while (BookCanvas.isLetter(this.token) || BookCanvas.isDigitCode(this.token) || BookCanvas.isPunctuation(this.token)) {
                            if (this.smallFont) {
                                n5 += BitmapFont.altWidth(this.token);
                            }
                            else {
                                n5 += BitmapFont.mainWidth(this.token);
                            }
                            ++this.tokenPos;
                            this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                            if (this.token == 247) {
                                break;
                            }
                        }
                        // A letter run that reaches the row end in a row without alignment is
                        // drawn from the left edge, viewX.
                        if (this.token != 246 && this.token != -1 && this.token != 247) {
                            this.xCursor -= n5;
                            if (Short.parseShort(this.tokens.elementAt(this.tokenPos - 1) + "") == 243) {
                                n5 -= this.breakWidth;
                                this.xCursor += this.breakWidth;
                                --this.tokenPos;
                            }
                        }
                        else if (this.alignMode == 0) {
                            this.xCursor = (short)this.viewX;
                        }
                        for (int l = tokenPos; l < this.tokenPos; ++l) {
                            this.token = Short.parseShort(this.tokens.elementAt(l) + "");
                            if (this.selecting && this.cursorIndex == l) {
                                this.canvas.cursor.setPosition(this.xCursor, this.yCursor);
                                if (this.cursorMoved) {
                                    this.cursorScreenPos = this.xCursor;
                                    this.cursorMoved = false;
                                }
                            }
                            if (this.findGroup(l) != -1) {
                                g.setColor(16776994);
                                g.fillRect(this.xCursor, this.yCursor, BitmapFont.mainWidth(this.token), this.lineHeight);
                            }
                            if (this.marking) {
                                if (this.markStart <= l) {
                                    if (l < this.cursorIndex) {
                                        g.setColor(this.highlightColor);
                                        g.fillRect(this.xCursor, this.yCursor, BitmapFont.mainWidth(this.token), this.lineHeight);
                                    }
                                }
                                else if (this.isMarked(l)) {
                                    g.setColor(this.highlightColor);
                                    g.fillRect(this.xCursor, this.yCursor, BitmapFont.mainWidth(this.token), this.lineHeight);
                                }
                            }
                            else if (this.isMarked(l)) {
                                g.setColor(this.highlightColor);
                                g.fillRect(this.xCursor, this.yCursor, BitmapFont.mainWidth(this.token), this.lineHeight);
                            }
                            if (this.canvas.bookmarkList != null && this.isSearchHit(l)) {
                                g.setColor(2289664);
                                g.fillRect(this.xCursor, this.yCursor, BitmapFont.mainWidth(this.token), this.lineHeight);
                            }
                            if (this.findAnchorIndex(l) != -1) {
                                g.drawImage(this.canvas.markerImage, this.xCursor, this.yCursor - 3, 17);
                            }
                            if (this.smallFont) {
                                MBook.fonts.drawAlt(g, this.xCursor + BitmapFont.altWidth(this.token), this.yCursor, this.token);
                                glyphWidth = (short)BitmapFont.altWidth(this.token);
                            }
                            else {
                                MBook.fonts.drawMain(g, this.xCursor + BitmapFont.mainWidth(this.token), this.yCursor, this.token);
                                glyphWidth = (short)BitmapFont.mainWidth(this.token);
                            }
                            this.xCursor += glyphWidth;
                        }
                        --this.tokenPos;
                        this.xCursor -= n5;
                    }
                    else if (!BookCanvas.isDiacritic(this.token)) {
                        if (this.selecting && this.cursorIndex == this.tokenPos) {
                            this.canvas.cursor.setPosition(this.xCursor, this.yCursor);
                            if (this.cursorMoved) {
                                this.cursorScreenPos = this.xCursor;
                                this.cursorMoved = false;
                            }
                        }
                        // Justification steps draw the alt or main slice image by font, at the pen
                        // after each step.
                        if (this.wrapPending && this.canvas.isCodeKnown(this.token)) {
                            for (int n6 = 0; n6 < this.gapSize + this.gapRemainder; ++n6) {
                                if (this.findGroup(this.tokenPos) != -1) {
                                    g.setColor(16776994);
                                    g.fillRect(this.xCursor - this.spaceWidth, this.yCursor, this.spaceWidth, this.lineHeight);
                                }
                                if (this.marking) {
                                    if (this.markStart <= this.tokenPos) {
                                        if (this.tokenPos < this.cursorIndex) {
                                            g.setColor(this.highlightColor);
                                            g.fillRect(this.xCursor - this.spaceWidth, this.yCursor, this.spaceWidth, this.lineHeight);
                                        }
                                    }
                                    else if (this.isMarked(this.tokenPos)) {
                                        g.setColor(this.highlightColor);
                                        g.fillRect(this.xCursor - this.spaceWidth, this.yCursor, this.spaceWidth, this.lineHeight);
                                    }
                                }
                                else if (this.isMarked(this.tokenPos)) {
                                    g.setColor(this.highlightColor);
                                    g.fillRect(this.xCursor - this.spaceWidth, this.yCursor, this.spaceWidth, this.lineHeight);
                                }
                                if (this.canvas.bookmarkList != null && this.isSearchHit(this.tokenPos)) {
                                    g.setColor(2289664);
                                    g.fillRect(this.xCursor - this.spaceWidth, this.yCursor, this.spaceWidth, this.lineHeight);
                                }
                                this.xCursor -= this.spaceWidth;
                                if (this.smallFont) {
                                    g.drawImage(BitmapFont.altSlice, this.xCursor, this.yCursor, 20);
                                }
                                else {
                                    g.drawImage(BitmapFont.mainSlice, this.xCursor, this.yCursor, 20);
                                }
                            }
                            this.gapRemainder = 0;
                            --this.breakCount;
                            this.wrapPending = false;
                        }
                        if (this.token == 243 && this.breakCount > 0) {
                            this.wrapPending = true;
                        }
                        if (this.findGroup(this.tokenPos) != -1) {
                            g.setColor(16776994);
                            if (this.smallFont) {
                                g.fillRect(this.xCursor - BitmapFont.altWidth(this.token), this.yCursor, BitmapFont.altWidth(this.token), this.lineHeight);
                            }
                            else {
                                g.fillRect(this.xCursor - BitmapFont.mainWidth(this.token), this.yCursor, BitmapFont.mainWidth(this.token), this.lineHeight);
                            }
                        }
                        if (this.marking) {
                            if (this.markStart <= this.tokenPos) {
                                if (this.tokenPos < this.cursorIndex) {
                                    g.setColor(this.highlightColor);
                                    if (this.smallFont) {
                                        g.fillRect(this.xCursor - BitmapFont.altWidth(this.token), this.yCursor, BitmapFont.altWidth(this.token), this.lineHeight);
                                    }
                                    else {
                                        g.fillRect(this.xCursor - BitmapFont.mainWidth(this.token), this.yCursor, BitmapFont.mainWidth(this.token), this.lineHeight);
                                    }
                                }
                            }
                            else if (this.isMarked(this.tokenPos)) {
                                g.setColor(this.highlightColor);
                                if (this.smallFont) {
                                    g.fillRect(this.xCursor - BitmapFont.altWidth(this.token), this.yCursor, BitmapFont.altWidth(this.token), this.lineHeight);
                                }
                                else {
                                    g.fillRect(this.xCursor - BitmapFont.mainWidth(this.token), this.yCursor, BitmapFont.mainWidth(this.token), this.lineHeight);
                                }
                            }
                        }
                        else if (this.isMarked(this.tokenPos)) {
                            g.setColor(this.highlightColor);
                            if (this.smallFont) {
                                g.fillRect(this.xCursor - BitmapFont.altWidth(this.token), this.yCursor, BitmapFont.altWidth(this.token), this.lineHeight);
                            }
                            else {
                                g.fillRect(this.xCursor - BitmapFont.mainWidth(this.token), this.yCursor, BitmapFont.mainWidth(this.token), this.lineHeight);
                            }
                        }
                        if (this.canvas.bookmarkList != null && this.isSearchHit(this.tokenPos)) {
                            g.setColor(2289664);
                            if (this.smallFont) {
                                g.fillRect(this.xCursor - BitmapFont.altWidth(this.token), this.yCursor, BitmapFont.altWidth(this.token), this.lineHeight);
                            }
                            else {
                                g.fillRect(this.xCursor - BitmapFont.mainWidth(this.token), this.yCursor, BitmapFont.mainWidth(this.token), this.lineHeight);
                            }
                        }
                        if (this.findAnchorIndex(this.tokenPos) != -1) {
                            g.drawImage(this.canvas.markerImage, this.xCursor, this.yCursor - 3, 17);
                        }
                        if (this.smallFont) {
                            MBook.fonts.drawAlt(g, this.xCursor, this.yCursor, this.token);
                            glyphWidth = (short)BitmapFont.altWidth(this.token);
                        }
                        else {
                            MBook.fonts.drawMain(g, this.xCursor, this.yCursor, this.token);
                            glyphWidth = (short)BitmapFont.mainWidth(this.token);
                        }
                        this.xCursor -= glyphWidth;
                    }
                    else {
                        // A diacritic is drawn at the pen plus the previous glyph's width, over
                        // that glyph, and the pen does not move.
                        ++this.imageSpan;
                        if (this.findAnchorIndex(this.tokenPos) != -1) {
                            g.drawImage(this.canvas.markerImage, this.xCursor, this.yCursor - 3, 17);
                        }
                        if (this.smallFont) {
                            MBook.fonts.drawAlt(g, this.xCursor + glyphWidth, this.yCursor, this.token);
                        }
                        else {
                            MBook.fonts.drawMain(g, this.xCursor + glyphWidth, this.yCursor, this.token);
                        }
                    }
                    ++this.tokenPos;
                    this.token = Short.parseShort(this.tokens.elementAt(this.tokenPos) + "");
                }
                // A cursor on the row terminator is placed at the pen after the last code.
                if (this.selecting && this.cursorIndex == this.tokenPos) {
                    this.canvas.cursor.setPosition(this.xCursor, this.yCursor);
                    if (this.cursorMoved) {
                        this.cursorScreenPos = this.xCursor;
                        this.cursorMoved = false;
                    }
                }
                if (this.token == -1) {
                    return;
                }
                if (this.token != 247) {
                    ++this.tokenPos;
                }
            }
            ++row;
        }
    }
    
    /**
     * Starts selection on the first code of the top visible row, with the target column at the
     * view's right edge, and shows the cursor there.
     */
    public final void enterSelection() {
        this.selecting = true;
        this.cursorIndex = Integer.parseInt(this.lineOffsets.elementAt(this.pageIndex << 1) + "");
        this.rowIndex = 0;
        if (this.cursorIndex == 0) {
            this.atBookStart = true;
        }
        else {
            this.atBookStart = false;
        }
        if (this.cursorIndex == this.tokens.size() - 1) {
            this.atBookEnd = true;
        }
        else {
            this.atBookEnd = false;
        }
        if (this.pageIndex == 0) {
            this.atPageStart = true;
        }
        else {
            this.atPageStart = false;
        }
        this.atPageEnd = false;
        this.cursorMoved = false;
        this.cursorScreenPos = (short)(this.viewX + this.viewWidth);
        this.canvas.cursor.setPosition(this.viewX + this.viewWidth, this.viewY);
        this.canvas.cursor.setVisible(true);
        this.canvas.cursor.start();
    }
    
    /**
     * Starts selection at a given token index and view row. Nothing here checks them, so the
     * caller must pass an index within tokens and a row inside the view; atPageStart follows
     * rowIndex 0 whatever pageIndex is.
     */
    public final void enterSelectionAt(final int cursorIndex, final int rowIndex) {
        this.selecting = true;
        this.cursorIndex = cursorIndex;
        this.rowIndex = rowIndex;
        if (this.cursorIndex == 0) {
            this.atBookStart = true;
        }
        else {
            this.atBookStart = false;
        }
        if (this.cursorIndex == this.tokens.size() - 1) {
            this.atBookEnd = true;
        }
        else {
            this.atBookEnd = false;
        }
        if (rowIndex == 0) {
            this.atPageStart = true;
        }
        else {
            this.atPageStart = false;
        }
        this.atPageEnd = false;
        this.cursorMoved = false;
        this.cursorScreenPos = (short)(this.viewX + this.viewWidth);
        this.canvas.cursor.setPosition(this.viewX + this.viewWidth, this.viewY);
        this.canvas.cursor.setVisible(true);
        this.canvas.cursor.start();
    }
    
    /**
     * Hides the cursor and sets cursorIndex, rowIndex and cursorScreenPos to -1, so the draw
     * methods match no code.
     */
    public final void exitSelection() {
        this.selecting = false;
        this.cursorIndex = -1;
        this.rowIndex = -1;
        this.cursorMoved = false;
        this.cursorScreenPos = -1;
        this.canvas.cursor.setVisible(false);
        this.canvas.cursor.stop();
        this.canvas.repaint();
    }
    
    /**
     * True when the absolute offset n + baseOffset lies inside one of the [start, end) pairs in
     * markStarts. Example: pair 100, 110 with baseOffset 95 marks token 10 (offset 105) but not
     * token 15 (offset 110).
     */
    private boolean isMarked(final int n) {
        if (this.markStarts != null) {
            for (int n2 = 0; n2 < this.markStarts.size(); n2 += 2) {
                if (Integer.parseInt(this.markStarts.elementAt(n2) + "") <= n + this.baseOffset && n + this.baseOffset < Integer.parseInt(this.markStarts.elementAt(n2 + 1) + "")) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Linear search for n + baseOffset among anchors; returns its position in anchors, or -1.
     */
    public final int findAnchorIndex(final int n) {
        if (this.anchors != null) {
            for (int i = 0; i < this.anchors.size(); ++i) {
                if (Integer.parseInt(this.anchors.elementAt(i) + "") == n + this.baseOffset) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Looks for an anchor in the same word as token n: first n itself, then leftward to the
     * previous 243, 246 or 247 or to index 0, then rightward up to the next 243. It returns the
     * position in anchors, or -1, including when n itself is one of those delimiters.
     */
    public final int findNearestAnchor(final int n) {
        int findAnchorIndex = this.findAnchorIndex(n);
        if (findAnchorIndex != -1) {
            return findAnchorIndex;
        }
        if (Short.parseShort(this.tokens.elementAt(n) + "") == 243) {
            return -1;
        }
        if (Short.parseShort(this.tokens.elementAt(n) + "") == 246) {
            return -1;
        }
        if (Short.parseShort(this.tokens.elementAt(n) + "") == 247) {
            return -1;
        }
        if (n > 0) {
            // The leftward scan stops after testing index 0.
            for (int i = n - 1; Short.parseShort(this.tokens.elementAt(i) + "") != 243 && Short.parseShort(this.tokens.elementAt(i) + "") != 246 && Short.parseShort(this.tokens.elementAt(i) + "") != 247; --i) {
                findAnchorIndex = this.findAnchorIndex(i);
                if (findAnchorIndex != -1) {
                    return findAnchorIndex;
                }
                if (i == 0) {
                    break;
                }
            }
        }
        if (n < this.tokens.size() - 1) {
            // A 246, a 247 or the last token ends the rightward scan with -1 before a 243 is
            // found.
            for (int j = n + 1; Short.parseShort(this.tokens.elementAt(j) + "") != 243; ++j) {
                if (Short.parseShort(this.tokens.elementAt(j) + "") == 246) {
                    return -1;
                }
                if (Short.parseShort(this.tokens.elementAt(j) + "") == 247) {
                    return -1;
                }
                findAnchorIndex = this.findAnchorIndex(j);
                if (findAnchorIndex != -1) {
                    return findAnchorIndex;
                }
                if (j == this.tokens.size() - 1) {
                    return -1;
                }
            }
            return -1;
        }
        return -1;
    }
    
    /**
     * True when n + baseOffset falls inside a hit. Each bookmarkList entry from searchFrom up to
     * searchEnd starts a window of canvas.searchSpan codes plus imageSpan. Example: entry 200,
     * searchSpan 5, imageSpan 1 and baseOffset 190 make tokens 10 to 15 hits. A miss resets
     * imageSpan to 0.
     */
    private boolean isSearchHit(final int n) {
        if (this.canvas.bookmarkList != null) {
            for (int i = this.searchFrom; i < this.searchEnd; ++i) {
                if (Integer.parseInt(this.canvas.bookmarkList.elementAt(i) + "") <= n + this.baseOffset && n + this.baseOffset < Integer.parseInt(this.canvas.bookmarkList.elementAt(i) + "") + this.canvas.searchSpan + this.imageSpan) {
                    return true;
                }
            }
        }
        this.imageSpan = 0;
        return false;
    }
    
    /**
     * Clears the content together with every mark, anchor, group and selection, puts the bar and
     * highlight colour back, and leaves the rotated layout by clearing BookCanvas.paused. tokens
     * and lineOffsets are left empty, so loadContent has to run before the next paint.
     */
    public final void cancelSelection() {
        this.anchors.removeAllElements();
        this.selectedTokens.removeAllElements();
        this.tokens.removeAllElements();
        this.lineOffsets.removeAllElements();
        this.images.removeAllElements();
        this.groups.removeAllElements();
        this.markStarts.removeAllElements();
        if (MBook.FULLSCR == 0) {
            this.canvas.gameBoard.setSimpleMode(false);
            this.canvas.scrollBar.setBounds(MBook.BORDER_LEFT, 3 + MBook.BORDER_UP, BookCanvas.screenHeight - MBook.BORDER_DOWN - 3);
        }
        else {
            this.canvas.gameBoard.setSimpleMode(true);
            this.canvas.scrollBar.setBounds(0, 2, BookCanvas.screenHeight - MBook.BORDER_DOWN - 2);
        }
        this.selecting = (this.marking = false);
        this.highlightColor = 16776994;
        this.busy = false;
        this.scrollLocked = (this.deletable = (this.dirty = (BookCanvas.paused = false)));
    }
    
    /**
     * Returns which pair in groups holds token n, counting pairs from 0, after shifting the
     * absolute bounds by baseOffset; -1 if none does. Example: pairs 50, 60 and 80, 90 with
     * baseOffset 40 put token 45 in pair 1.
     */
    public final int findGroup(final int n) {
        int n2 = -1;
        for (int i = 0; i < this.groups.size(); i += 2) {
            ++n2;
            if (Integer.parseInt(this.groups.elementAt(i) + "") - this.baseOffset <= n && n < Integer.parseInt(this.groups.elementAt(i + 1) + "") - this.baseOffset) {
                return n2;
            }
        }
        return -1;
    }
    
    /**
     * Sets the view rectangle. In the rotated layout rows run along the height, so contentWidth is
     * the height less 10; otherwise it is the width. Layout is not redone here, so the new width
     * applies from the next layoutPages run.
     */
    public final void setBounds(final int n, final int n2, final int n3, final int n4) {
        this.viewX = (short)n;
        this.viewY = (short)n2;
        this.viewWidth = (short)n3;
        this.viewHeight = (short)n4;
        if (BookCanvas.paused) {
            this.contentWidth = n4 - 10;
        }
        else {
            this.contentWidth = n3;
        }
        if (MBook.FULLSCR == 0) {
            this.canvas.gameBoard.setSimpleMode(false);
            this.canvas.scrollBar.setBounds(MBook.BORDER_LEFT, 3 + MBook.BORDER_UP, BookCanvas.screenHeight - MBook.BORDER_DOWN - 3);
        }
        else {
            this.canvas.gameBoard.setSimpleMode(true);
            this.canvas.scrollBar.setBounds(0, 2, BookCanvas.screenHeight - MBook.BORDER_DOWN - 2);
        }
    }
    
    /**
     * Switches the font metrics: row height, width of code 243 and slice width, then how many rows
     * fit. Example: viewHeight 200 and lineHeight 16 give 12 rows. Layout is not redone; resize
     * calls this and then lays out again.
     */
    public final void setSmallFont(final boolean smallFont) {
        this.smallFont = smallFont;
        if (this.smallFont) {
            this.lineHeight = BitmapFont.altHeight;
            this.breakWidth = BitmapFont.altWidth(243);
            this.spaceWidth = BitmapFont.altSlice.getWidth();
        }
        else {
            this.lineHeight = BitmapFont.mainHeight;
            this.breakWidth = BitmapFont.mainWidth(243);
            this.spaceWidth = BitmapFont.mainSlice.getWidth();
        }
        this.visibleRows = this.viewHeight / this.lineHeight;
    }
    
    /**
     * Replaces the content: each byte becomes a code string, "-1" is appended and the rows are
     * laid out, with baseOffset the absolute offset of the first byte. A null array gives an empty
     * text: one row (0, 0) and only "-1". The view returns to row 0 and the edit flags are
     * cleared.
     */
    public final void loadContent(final byte[] array, final int baseOffset) {
        this.baseOffset = baseOffset;
        this.tokens = null;
        this.tokens = new Vector();
        this.images = new Vector();
        this.sectionStarts = new Vector();
        this.sectionEnds = new Vector();
        this.inImageTag = false;
        this.videoMode = false;
        this.audioMode = false;
        this.mediaName = null;
        this.imageIndex = 0;
        if (array == null) {
            this.rawContent = null;
            this.lineOffsets.addElement("0");
            this.lineOffsets.addElement("0");
            this.pageStarts.addElement("0");
            this.tokens.addElement("-1");
        }
        else {
            this.rawContent = new byte[array.length];
            for (int i = 0; i < array.length; ++i) {
                this.rawContent[i] = array[i];
                // Java bytes are signed, so negative ones get 256 added: -10 becomes 246, and 65
                // stays 65.
                if (array[i] < 0) {
                    this.tokens.addElement(array[i] + 256 + "");
                }
                else {
                    this.tokens.addElement(array[i] + "");
                }
            }
            this.tokens.addElement("-1");
            this.layoutPages();
        }
        // endIndex is the index of "-1"; moveBack's jump to the end goes there.
        this.endIndex = this.tokens.size() - 1;
        this.rowIndex = 0;
        this.pageIndex = 0;
        this.atBookStart = true;
        this.atPageStart = true;
        this.atBookEnd = false;
        this.atPageEnd = false;
        this.deletable = false;
        this.dirty = false;
        this.needsRedraw = false;
    }
    
    /**
     * Replaces the group pairs with the given vector's elements.
     */
    public final void setGroups(final Vector vector) {
        this.groups.removeAllElements();
        for (int i = 0; i < vector.size(); ++i) {
            this.groups.addElement(vector.elementAt(i));
        }
    }
    
    /**
     * Replaces the anchor offsets with the given vector's elements.
     */
    public final void setAnchors(final Vector vector) {
        this.anchors.removeAllElements();
        for (int i = 0; i < vector.size(); ++i) {
            this.anchors.addElement(vector.elementAt(i));
        }
    }
    
    /**
     * Appends one bound. isMarked reads bounds in pairs, so each start has to be followed by its
     * end.
     */
    public final void addMark(final int n) {
        this.markStarts.addElement(n + "");
    }
    
    /**
     * Moves the view and cursor to row n, counted from 1. n at or past the row count goes to the
     * last screen, with the cursor on the last row's first code, or on "-1" if that row is an
     * image. n of 0 or less goes to the start. Otherwise row n - 1 becomes the top row, or near
     * the end the last screen is shown with the cursor row adjusted. If the target row is an
     * image, the cursor moves past the image tag and the view past its rows.
     */
    public final void scrollToPage(int n) {
        this.canvas.scrollBar.reset();
        if (n >= this.lineOffsets.size() / 2) {
            this.pageIndex = (short)(this.lineOffsets.size() / 2 - this.visibleRows);
            if (this.pageIndex < 0) {
                this.pageIndex = 0;
            }
            this.rowIndex = this.lineOffsets.size() / 2 - this.pageIndex - 1;
            this.cursorIndex = Integer.parseInt(this.lineOffsets.elementAt(this.lineOffsets.size() - 2) + "");
            if (Short.parseShort(this.tokens.elementAt(this.cursorIndex) + "") == 247) {
                this.cursorIndex = this.tokens.size() - 1;
            }
            this.atBookStart = false;
            this.atBookEnd = true;
            this.atPageStart = false;
            this.atPageEnd = true;
            this.canvas.scrollBar.scrollBy(this.pageIndex);
            return;
        }
        if (n <= 0) {
            this.pageIndex = 0;
            this.rowIndex = 0;
            this.cursorIndex = 0;
            // When the text starts with an image, the cursor skips the whole tag and the view
            // moves to the first row after the image's rows.
            if (Short.parseShort(this.tokens.elementAt(this.cursorIndex) + "") == 247) {
                ++this.cursorIndex;
                while (Short.parseShort(this.tokens.elementAt(this.cursorIndex) + "") != 247) {
                    ++this.cursorIndex;
                }
                ++this.cursorIndex;
                this.imageRows = 0;
                for (int n2 = 1; Integer.parseInt(this.tokens.elementAt(Integer.parseInt(this.lineOffsets.elementAt(this.pageIndex + n2 << 1) + "")) + "") == 247; ++n2) {
                    ++this.imageRows;
                }
                this.pageIndex += this.imageRows + 1;
                this.rowIndex = this.visibleRows - 1;
                this.atBookStart = false;
                this.atBookEnd = false;
                this.atPageStart = false;
                this.atPageEnd = false;
            }
            else {
                this.atBookStart = true;
                this.atBookEnd = false;
                this.atPageStart = true;
                this.atPageEnd = false;
            }
            this.canvas.scrollBar.scrollBy(this.pageIndex);
            return;
        }
        // Example: 40 rows, 10 visible and n 35 make n 34, the top row 30 and rowIndex 4; with n
        // 5, row 4 is both the top row and the cursor row.
        if (n > this.lineOffsets.size() / 2 - this.visibleRows) {
            --n;
            this.pageIndex = (short)(this.lineOffsets.size() / 2 - this.visibleRows);
            if (this.pageIndex < 0) {
                this.pageIndex = 0;
            }
            this.rowIndex = n - this.pageIndex;
        }
        else {
            --n;
            this.pageIndex = (short)n;
            this.rowIndex = 0;
        }
        this.cursorIndex = Integer.parseInt(this.lineOffsets.elementAt(n << 1) + "");
        if (Short.parseShort(this.tokens.elementAt(this.cursorIndex) + "") == 247) {
            ++this.cursorIndex;
            while (Short.parseShort(this.tokens.elementAt(this.cursorIndex) + "") != 247) {
                ++this.cursorIndex;
            }
            ++this.cursorIndex;
            this.imageRows = 0;
            for (int n3 = 1; Integer.parseInt(this.tokens.elementAt(Integer.parseInt(this.lineOffsets.elementAt(this.pageIndex + n3 << 1) + "")) + "") == 247; ++n3) {
                ++this.imageRows;
            }
            // Near the end the top row cannot move further, so only rowIndex is set to imageRows +
            // 1. Otherwise the view shifts so that the row after the image becomes the bottom row.
            if (n + 1 > this.lineOffsets.size() / 2 - this.visibleRows) {
                this.rowIndex = this.imageRows + 1;
            }
            else {
                this.rowIndex = this.visibleRows - 1;
                this.pageIndex += this.imageRows + 1;
                this.pageIndex -= this.rowIndex;
            }
        }
        this.canvas.scrollBar.scrollBy(this.pageIndex);
    }
    
    /**
     * Finds the row that holds token index n and makes it the top row, kept within 0 to rowCount -
     * visibleRows. An exact row start returns at once. Otherwise, for rows starting at 0, 30 and
     * 62 and n 40, the walk passes rows 0 and 1, stops at row 2 because 40 < 62, and steps back to
     * row 1.
     */
    public final void seekToPage(final int n) {
        this.pageIndex = 0;
        while (n >= Integer.parseInt(this.lineOffsets.elementAt(this.pageIndex << 1) + "")) {
            if (n == Integer.parseInt(this.lineOffsets.elementAt(this.pageIndex << 1) + "")) {
                if (this.pageIndex + this.visibleRows > this.lineOffsets.size() / 2) {
                    this.pageIndex = (short)(this.lineOffsets.size() / 2 - this.visibleRows);
                }
                if (this.pageIndex < 0) {
                    this.pageIndex = 0;
                }
                return;
            }
            ++this.pageIndex;
            if (this.pageIndex << 1 >= this.lineOffsets.size()) {
                break;
            }
        }
        --this.pageIndex;
        if (this.pageIndex + this.visibleRows > this.lineOffsets.size() / 2) {
            this.pageIndex = (short)(this.lineOffsets.size() / 2 - this.visibleRows);
        }
        if (this.pageIndex < 0) {
            this.pageIndex = 0;
        }
    }
    
    /**
     * Absolute offset of the cursor; baseOffset - 1 after exitSelection.
     */
    public final int getCursorPos() {
        return this.cursorIndex + this.baseOffset;
    }
    
    /**
     * '1' and '3' scroll up by half a view and a whole view, and '7' and '9' scroll down by the
     * same amounts. Each works only outside selection and only when the whole move fits. Example:
     * with visibleRows 12 and pageIndex 4, '1' needs 6 rows above, so it does nothing.
     */
    public final void pageByKey(final int n) {
        switch (n) {
            case 49: {
                if (!this.selecting && this.pageIndex - this.visibleRows / 2 >= 0) {
                    this.pageIndex -= this.visibleRows / 2;
                    this.canvas.scrollBar.scrollBy(-(this.visibleRows / 2));
                    this.canvas.repaint();
                    return;
                }
                break;
            }
            case 51: {
                if (!this.selecting && this.pageIndex - this.visibleRows >= 0) {
                    this.pageIndex -= this.visibleRows;
                    this.canvas.scrollBar.scrollBy(-this.visibleRows);
                    this.canvas.repaint();
                }
                break;
            }
            case 55: {
                if (!this.selecting && this.pageIndex + this.visibleRows / 2 <= this.lineOffsets.size() / 2 - this.visibleRows) {
                    this.pageIndex += this.visibleRows / 2;
                    this.canvas.scrollBar.scrollBy(this.visibleRows / 2);
                    if (this.pageIndex + this.visibleRows >= this.lineOffsets.size() / 2) {
                        this.canvas.scrollBar.scrollToEnd();
                    }
                    this.canvas.repaint();
                    return;
                }
                break;
            }
            case 57: {
                if (!this.selecting && this.pageIndex + this.visibleRows <= this.lineOffsets.size() / 2 - this.visibleRows) {
                    this.pageIndex += this.visibleRows;
                    this.canvas.scrollBar.scrollBy(this.visibleRows);
                    if (this.pageIndex + this.visibleRows >= this.lineOffsets.size() / 2) {
                        this.canvas.scrollBar.scrollToEnd();
                    }
                    this.canvas.repaint();
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Applies a new view rectangle. It recomputes font metrics, content width and visible rows for
     * the current layout, places the bar, rebuilds tokens from rawContent and lays out again. In
     * the rotated layout rows stack across the width, so visibleRows comes from n3 and
     * contentWidth from the height. View, cursor and mark go back to the start, and rawContent
     * must not be null.
     */
    public final void resize(final int n, final int n2, final int n3, final int n4) {
        this.viewX = (short)n;
        this.viewY = (short)n2;
        this.viewWidth = (short)n3;
        this.viewHeight = (short)n4;
        this.setSmallFont(this.smallFont);
        if (MBook.FULLSCR == 0) {
            this.canvas.gameBoard.setSimpleMode(false);
            if (BookCanvas.paused) {
                this.contentWidth = this.viewHeight;
                this.visibleRows = (short)(n3 / this.lineHeight);
                this.canvas.progressBar.layout(47, BookCanvas.screenWidth - 47, 25);
            }
            else {
                this.contentWidth = n3;
                this.visibleRows = (short)(this.viewHeight / this.lineHeight);
                this.canvas.scrollBar.setBounds(MBook.BORDER_LEFT, 3 + MBook.BORDER_UP, BookCanvas.screenHeight - MBook.BORDER_DOWN - 3);
            }
        }
        else {
            this.canvas.gameBoard.setSimpleMode(true);
            if (BookCanvas.paused) {
                this.contentWidth = this.viewHeight;
                this.visibleRows = (short)(n3 / this.lineHeight);
                this.canvas.progressBar.layout(2, BookCanvas.screenWidth - 2, 0);
            }
            else {
                this.contentWidth = n3;
                this.visibleRows = (short)(this.viewHeight / this.lineHeight);
                this.canvas.scrollBar.setBounds(0, 2, BookCanvas.screenHeight - MBook.BORDER_DOWN - 2);
            }
        }
        // Tokens are rebuilt from rawContent because layoutPages edits them in place; laying out
        // already edited tokens would keep the old row ends.
        this.tokens.removeAllElements();
        for (int i = 0; i < this.rawContent.length; ++i) {
            if (this.rawContent[i] < 0) {
                this.tokens.addElement(this.rawContent[i] + 256 + "");
            }
            else {
                this.tokens.addElement(this.rawContent[i] + "");
            }
        }
        this.tokens.addElement("-1");
        this.layoutPages();
        this.pageIndex = 0;
        this.cursorIndex = 0;
        this.rowIndex = 0;
        this.cursorMoved = false;
        this.cursorScreenPos = (short)n3;
        this.canvas.cursor.setPosition(n + n3, n2);
        this.marking = false;
    }
    
    /**
     * Switches between the normal and rotated layouts by flipping BookCanvas.paused. Entering the
     * rotated layout stops the board animation, creates the progress bar and lays rows along the
     * height; leaving it drops the progress bar and puts the scroll bar back. Either way tokens
     * are rebuilt from rawContent and laid out again, and view, cursor and mark return to the
     * start.
     */
    public final void toggleFullscreen() {
        if (BookCanvas.paused) {
            BookCanvas.paused = false;
            this.canvas.progressBar = null;
            if (!BookCanvas.paused) {
                this.canvas.bookPage.started = true;
            }
            if (MBook.FULLSCR == 0) {
                this.canvas.scrollBar.setBounds(MBook.BORDER_LEFT, 3 + MBook.BORDER_UP, BookCanvas.screenHeight - MBook.BORDER_DOWN - 3);
            }
            else {
                this.canvas.scrollBar.setBounds(0, 2, BookCanvas.screenHeight - MBook.BORDER_DOWN - 2);
            }
            this.contentWidth = this.viewWidth;
            this.visibleRows = (short)(this.viewHeight / this.lineHeight);
            this.tokens.removeAllElements();
            for (int i = 0; i < this.rawContent.length; ++i) {
                if (this.rawContent[i] < 0) {
                    this.tokens.addElement(this.rawContent[i] + 256 + "");
                }
                else {
                    this.tokens.addElement(this.rawContent[i] + "");
                }
            }
            this.tokens.addElement("-1");
            this.layoutPages();
            this.pageIndex = 0;
            this.cursorIndex = 0;
            this.rowIndex = 0;
            this.cursorMoved = false;
            this.cursorScreenPos = (short)this.viewWidth;
            this.canvas.cursor.setPosition(this.viewX + this.viewWidth, this.viewY + this.viewHeight);
            this.marking = false;
            if (this.canvas.gameBoard.isInverted()) {
                this.canvas.gameBoard.setInverted(true);
            }
        }
        else {
            this.canvas.gameBoard.stopAnimation();
            BookCanvas.paused = true;
            this.canvas.bookPage.started = false;
            this.contentWidth = this.viewHeight - 10;
            this.canvas.progressBar = new ProgressBar(this.canvas, 10, 1);
            if (MBook.FULLSCR == 0) {
                this.canvas.progressBar.layout(47, BookCanvas.screenWidth - 47, 25);
            }
            else {
                this.canvas.progressBar.layout(2, BookCanvas.screenWidth - 2, 0);
            }
            this.visibleRows = (short)(this.viewWidth / this.lineHeight);
            this.tokens.removeAllElements();
            for (int j = 0; j < this.rawContent.length; ++j) {
                if (this.rawContent[j] < 0) {
                    this.tokens.addElement(this.rawContent[j] + 256 + "");
                }
                else {
                    this.tokens.addElement(this.rawContent[j] + "");
                }
            }
            this.tokens.addElement("-1");
            this.layoutPages();
            this.pageIndex = 0;
            this.cursorIndex = 0;
            this.rowIndex = 0;
            this.cursorMoved = false;
            this.cursorScreenPos = (short)this.viewWidth;
            this.canvas.cursor.setPosition(this.viewX + this.viewWidth, this.viewY + this.viewHeight);
            this.marking = false;
        }
    }
    
    /**
     * Cancels the step timer and drops it together with its task, so startAutoScroll and
     * advancePage can schedule a new one; with no timer set, nothing happens.
     */
    public final void stopScrollTimer() {
        if (this.scrollTimer != null) {
            this.scrollTimer.cancel();
            this.scrollTask = null;
            this.scrollTimer = null;
        }
    }
    
    /**
     * Schedules one auto-scroll step. It does nothing when scrollDelay is 0 or less, scrolling is
     * locked, a selection or mark is active, or the canvas screen mode is not 3. While rows
     * remain, ResetTask runs after scrollDelay ms on scrollTimer. At the end, TimerCancelTask runs
     * after visibleRows times scrollDelay, for example 24000 ms for 12 rows at 2000. An existing
     * timer blocks a second one.
     */
    public final void startAutoScroll() {
        if (this.scrollDelay <= 0 || this.scrollLocked || this.selecting || this.marking || BookCanvas.screenMode != 3) {
            return;
        }
        // Example: with 40 rows, 12 visible and autoStep 1, pageIndex 27 still schedules a step
        // (27 + 1 + 11 = 39), but 28 does not.
        if (this.pageIndex + this.autoStep + this.visibleRows - 1 < this.lineOffsets.size() / 2) {
            if (this.scrollTimer == null) {
                this.scrollTask = new ResetTask(this);
                (this.scrollTimer = new Timer()).schedule(this.scrollTask, this.scrollDelay);
                return;
            }
        }
        else if (this.scrollTimerB == null) {
            this.autoTask = new TimerCancelTask(this);
            (this.scrollTimerB = new Timer()).schedule(this.autoTask, this.visibleRows * this.scrollDelay);
        }
    }
    
    /**
     * Moves bookPage to its next chunk while bookPage.pageIndex + 2 is below the size of its
     * pageOffsets. The view restarts at row 0, and the next auto-scroll step is scheduled if no
     * step timer is pending.
     */
    public final void advancePage() {
        if (this.canvas.bookPage.pageIndex + 2 < this.canvas.bookPage.pageOffsets.size()) {
            this.pageIndex = 0;
            this.canvas.bookPage.advanceChunk();
            this.canvas.repaint();
            if (this.scrollTimer == null) {
                this.scrollTask = new ResetTask(this);
                (this.scrollTimer = new Timer()).schedule(this.scrollTask, this.scrollDelay);
            }
        }
    }
    
    public final boolean isBusy() {
        return this.busy;
    }
    
    public final void setBusy(final boolean busy) {
        this.busy = busy;
    }
    
    /**
     * Turning marking on starts an empty range at the cursor, with savedMarkStart equal to it and
     * nestDepth 0; turning it off sets all four values to -1.
     */
    public final void setMarking(final boolean marking) {
        this.marking = marking;
        if (marking) {
            this.markStart = this.cursorIndex;
            this.markEnd = this.markStart;
            this.savedMarkStart = this.markStart;
            this.nestDepth = 0;
        }
        else {
            this.markStart = -1;
            this.markEnd = -1;
            this.savedMarkStart = -1;
            this.nestDepth = -1;
        }
    }
    
    /**
     * Sets the top row, clamped to 0 .. rowCount - visibleRows; for example, 30 rows, 12 visible
     * and a request of 25 give 18.
     */
    public final void setPageIndex(int pageIndex) {
        if (pageIndex > this.rowCount - this.visibleRows) {
            pageIndex = this.rowCount - this.visibleRows;
        }
        if (pageIndex < 0) {
            pageIndex = 0;
        }
        this.pageIndex = pageIndex;
    }
    
    /**
     * True after a '#' deletion while any text besides the closing "-1" remains.
     */
    public final boolean canSelect() {
        return this.deletable && this.tokens.size() > 1;
    }
    
    /**
     * Static helpers that let code outside this class read or change private fields of a given
     * reader; this one returns autoStep.
     */
    static short getAutoStep(final BookReader reader) {
        return reader.autoStep;
    }
    
    /**
     * Returns the canvas the reader was built with.
     */
    static BookCanvas getCanvas(final BookReader reader) {
        return reader.canvas;
    }
    
    /**
     * Stops a registered animation by clearing its running flag, then drops it and resets
     * scrollOffset so rows draw at rest; with none registered, nothing changes.
     */
    static void clearPendingTask(final BookReader reader) {
        if (reader.pendingTask != null) {
            reader.pendingTask.running = false;
            reader.scrollOffset = 0;
            reader.pendingTask = null;
        }
    }
    
    /**
     * Stores the animation so clearPendingTask can stop it later, and returns it.
     */
    static ProgressAnimator setPendingTask(final BookReader reader, final ProgressAnimator pendingTask) {
        return reader.pendingTask = pendingTask;
    }
    
    /**
     * Returns the end-of-text timer scrollTimerB, not the step timer.
     */
    static Timer getScrollTimer(final BookReader reader) {
        return reader.scrollTimerB;
    }
    
    /**
     * Clears the reader's autoTask and returns null.
     */
    static TimerCancelTask clearAutoTask(final BookReader reader, final TimerCancelTask autoTask) {
        return reader.autoTask = null;
    }
    
    /**
     * Clears scrollTimerB and returns null, so startAutoScroll can schedule a new end-of-text
     * timer.
     */
    static Timer clearScrollTimer(final BookReader reader, final Timer scrollTimerB) {
        return reader.scrollTimerB = null;
    }
}

/*
 * Shows a Jalali month calendar on a BookCanvas, lets the user move a day cursor, change month or
 * year, and open pages about the focused day. Each cursor change runs updateDigits, which rebuilds
 * the header digits of the Gregorian date and of the date in lunarDate. Month changes also run
 * loadHolidays, which calls loadEvents, to reload per-day labels, holidays and egh entries.
 * loadDayNotes then turns the focused day's text into glyph codes and segment markers and ends
 * with loadRecords, which flags days that have saved records. paint draws from these fields, and
 * two java.util.Timer tasks drive the footer text through the static accessors at the end.
 */
package dalleto.com;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Calendar screen with four views: the month grid (showingCalendar), the menu over it
 * (showingMenu), a text page in host.reader (readingMode) and the pointer map (showingMap).
 * Each handler checks these flags in a fixed order, so exactly one should be in effect at a time.
 */
public final class CalendarScreen {

  /**
   * Owning canvas; supplies the reader, menu, virtual keypad, footer drawing and transition fields
   * that this screen drives.
   */
  private BookCanvas host;

  /**
   * Set true by init and cleared by deactivate; read through isActive.
   */
  private boolean active;

  /**
   * Horizontal origin for header and note drawing; the constructor sets it to 0 and no method here
   * changes it.
   */
  private int originX;

  private int width;

  private int height;

  private DateConverter date;

  private ListScrollTask scrollTask = null;

  private Timer scrollTimer;

  private AutoPageTask blinkTask = null;

  private PersianDate lunarDate;

  private Timer blinkTimer;

  /**
   * Gregorian year and month captured in init; key 53 restores year and month from it so the
   * Gregorian counters match today again.
   */
  private int[] cursorDate = new int[2];

  /**
   * Row n holds the glyph codes that paint draws for the number n: one code for 0 to 9, two for 10
   * to 31. paint indexes it by day number and by the two year digits.
   */
  private int[][] digitGlyphs =
      {
        new int[] {0xD8},
        new int[] {0xCF},
        new int[] {0xD0},
        new int[] {0xD1},
        new int[] {0xD2},
        new int[] {0xD3},
        new int[] {0xD4},
        new int[] {0xD5},
        new int[] {0xD6},
        new int[] {0xD7},
        new int[] {0xCF, 0xD8},
        new int[] {0xCF, 0xCF},
        new int[] {0xCF, 0xD0},
        new int[] {0xCF, 0xD1},
        new int[] {0xCF, 0xD2},
        new int[] {0xCF, 0xD3},
        new int[] {0xCF, 0xD4},
        new int[] {0xCF, 0xD5},
        new int[] {0xCF, 0xD6},
        new int[] {0xCF, 0xD7},
        new int[] {0xD0, 0xD8},
        new int[] {0xD0, 0xCF},
        new int[] {0xD0, 0xD0},
        new int[] {0xD0, 0xD1},
        new int[] {0xD0, 0xD2},
        new int[] {0xD0, 0xD3},
        new int[] {0xD0, 0xD4},
        new int[] {0xD0, 0xD5},
        new int[] {0xD0, 0xD6},
        new int[] {0xD0, 0xD7},
        new int[] {0xD1, 0xD8},
        new int[] {0xD1, 0xCF}
      };

  // Element 0 of each row is replaced by the total glyph width in init().
  private int[][] weekdayGlyphs =
      {
        new int[] {0x00, 0x6F, 0x1E, 0x43, 0x1D, 0x19, 0x81, 0x40},
        new int[] {0x00, 0x07, 0x1D, 0x19, 0x81, 0x50, 0x7E, 0x62, 0x0E},
        new int[] {0x00, 0x5D, 0x1E, 0x19, 0x07, 0x19},
        new int[] {0x00, 0x53, 0x82, 0x1E},
        new int[] {0x00, 0x7A, 0x1E, 0x19, 0x07, 0x19},
        new int[] {0x00, 0x61, 0x7E, 0x1E, 0x81, 0x44, 0x1D},
        new int[] {0x00, 0x7A, 0x7E, 0x1E},
        new int[] {0x00, 0x05, 0x4F, 0x08, 0x3F},
        new int[] {0x00, 0x05, 0x1B, 0x1D},
        new int[] {0x00, 0x19, 0x49},
        new int[] {0x00, 0x4F, 0x7E, 0x79, 0x40},
        new int[] {0x00, 0x07, 0x5F, 0x70, 0x7C, 0x1A},
      };

  /**
   * Seven header glyphs; paint draws entry 6 - col above grid column col, so entry 0 lands in the
   * rightmost column.
   */
  private int[] weekHeaderGlyphs = {0x25, 0x49, 0x19, 0x23, 0x13, 0x0B, 0x11};

  /**
   * Ten glyph codes drawn right to left in the header: slots 0-1 hold the day, 3-4 the month and
   * 6-9 the year, all rewritten by updateDigits. Slots 2 and 5 keep their initial codes between
   * the groups.
   */
  private int[] gregorianDigits = {0xCF, 0xD8, 0xE4, 0xD2, 0xD8, 0xE4, 0xD1, 0xD8, 0xD8, 0xD8};

  /**
   * Same slot layout as gregorianDigits, filled by updateDigits from lunarDate instead of the
   * Gregorian date.
   */
  private int[] persianDigits = {0xD8, 0xD8, 0xE4, 0xD8, 0xD8, 0xE4, 0xD8, 0xD8, 0xD8, 0xD8};

  /**
   * Four menu item labels, filled in init and handed to itemListMenu.
   */
  private short[][] labelData = new short[4][];

  /**
   * Gregorian counters: set to today by buildCalendar, stepped by nextMonth, prevMonth and keys 49
   * and 51, and reset from cursorDate by key 53.
   */
  private int year, month, day;

  /**
   * Length of the Jalali cursor month from PersianCalendar; it bounds cursor moves and the grid
   * fill.
   */
  private int daysInMonth;

  /**
   * Weekday of the first day of the cursor month, 1 to 7 as weekdayOf returns it; day d sits in
   * grid cell d + startWeekday - 1, counting cells from 1.
   */
  private int startWeekday;

  /**
   * Today's day number while the cursor is in today's month and year, otherwise -1, which no day
   * number matches, so paint skips the today highlight.
   */
  private int selectedDay;

  /**
   * todayYear, todayMonth and todayDay hold today's Jalali date from init; noteIndex picks which
   * marker-delimited segment of the footer text drawNotes shows.
   */
  private int todayYear, cursorDay, noteIndex, todayMonth;

  /**
   * scrollOffset is the x where drawNotes starts the footer text, reset to width - 10; scrollX is
   * how far the text has run past the left margin.
   */
  private int scrollOffset, scrollX, todayDay;

  /**
   * Scratch drawing coordinates; paint and init overwrite them before each use, so they carry
   * nothing between calls.
   */
  private int top, drawX, drawY;

  /**
   * Jalali cursor year and month. focusDay and cursorDay are the focused day, and each handler
   * here sets both to the same value. initialDay and initialWeekday keep the first-day weekday of
   * today's month for key 53.
   */
  private int cursorYear, cursorMonth, focusDay, initialDay, initialWeekday;

  /**
   * pointerX and pointerY are the map pointer offsets set by menu choice 4 and scaled by 3 when
   * drawn; cellWidth and cellHeight are recomputed on each paint.
   */
  private int pointerX, pointerY, cellWidth, cellHeight;

  /**
   * Pixel gap between grid cells, used in both the size and the position formulas.
   */
  private int cellGap = 1;

  private int gridWidth, gridHeight, left;

  /**
   * Opening the menu leaves showingCalendar true, so handlers test showingMenu before
   * showingCalendar and the menu takes precedence while both hold.
   */
  private boolean showingCalendar, showingMenu;

  /**
   * Set by drawNotes when the footer text overflows and no scroll timer runs; the rest of paint
   * then starts the scroll timer and clears the flag.
   */
  private boolean scrollPending = false;

  /**
   * blinking is true while the blink timer exists; readingMode while host.reader shows a page;
   * showingMap while the pointer map is shown.
   */
  private boolean blinking = false, readingMode = false, showingMap = false;

  /**
   * timesData caches the per-city times file across menu choices; dayTextBytes caches the day page
   * template after its first load. Key -6 drops both when the screen is left.
   */
  private byte[] timesData = null, dayTextBytes = null;

  private Image pinImage, markerImage, kabaImage;

  /**
   * Per-day flag indexed by day number 1 to 31, rebuilt by loadRecords; paint draws markerImage on
   * flagged cells.
   */
  private boolean[] hasRecord;

  /**
   * Opened and closed inside each loadRecords call rather than kept open.
   */
  private RecordStore recordStore;

  /**
   * One entry per day of the cursor month, in day order, from the month's esh resource; null for
   * an empty entry. Day d is at index d - 1.
   */
  private Vector dayLabels;

  /**
   * Entries from the egh resources, aligned so index d - 1 belongs to Jalali day d of the cursor
   * month; null for empty entries.
   */
  private Vector dayNotes;

  /**
   * Footer text of the focused day as unsigned byte values 0 to 255 stored as strings; the value
   * 221 separates the label part from the note part.
   */
  private Vector dayNoteCodes;

  /**
   * Positions in dayNoteCodes that end a footer segment, each a -35 byte or the end of a part,
   * stored as strings in ascending order.
   */
  private Vector noteMarkers;

  /**
   * Day numbers, as strings, that paint draws with the holiday frame; loadHolidays and loadEvents
   * both append, so a day may appear twice.
   */
  private Vector holidayDays;

  /**
   * Scratch vector that updateDigits replaces with each numberToWords result in turn.
   */
  private Vector eventDays;

  /**
   * Keeps the canvas and screen size, loads the three images and then runs init. An image that
   * fails to load leaves its field null, because the exception is dropped so the screen still
   * opens.
   */
  public CalendarScreen(BookCanvas host, int direction, int w, int h) {
    this.host = host;
    originX = 0;
    width = w;
    height = h;
    if (BookCanvas.touchEnabled) {
      host.virtualKeypad.setState(1);
      BookCanvas.inputMode = 1;
    }

    try {
      pinImage = Image.createImage("/cal/m.png");
      markerImage = Image.createImage("/gfx/38.png");
      kabaImage = Image.createImage("/cal/Kaba.png");
    } catch (Exception e) {
    }

    init();
  }

  /**
   * Draws the view the flags select, testing readingMode, then showingCalendar, then showingMap.
   * In reading mode only the footer labels are set here; the page text is not drawn by this
   * method.
   */
  public final void paint(Graphics g) {
    if (this.readingMode) {
      if (BookCanvas.touchEnabled) {
        this.host.virtualKeypad.setIcons(this.host.labelFive, null, null);
        return;
      }
      this.host.gameBoard.drawFooter(g, this.host.labelFive, null, null, false);
      return;
    }
    if (this.showingCalendar) {
      g.setColor(30393);
      g.fillRect(0, 0, this.width, this.height);
      // Three layouts by screen height: up to 165, 166 to 240, and above 240. The first two differ
      // only in a few offsets below.
      if (this.height <= 165) {
        this.drawY = 40;
        CandidateBar.drawGradient(g, 13232120, 4038613, 3, 3, this.width - 6, 40, 0);
      } else if (this.height > 165 && this.height <= 240) {
        this.drawY = 40;
        CandidateBar.drawGradient(g, 13232120, 4038613, 3, 3, this.width - 6, 40, 0);
      } else {
        this.drawY = 50;
        CandidateBar.drawGradient(g, 13232120, 4038613, 3, 3, this.width - 6, 46, 0);
      }

      // drawY is reset for the month and year line, which is drawn right to left.
      if (this.height <= 165) {
        this.drawY = -4;
      } else if (this.height > 165 && this.height <= 240) {
        this.drawY = -4;
      } else {
        this.drawY = 0;
      }

      // Only the last two digits of the year are drawn. Example: 1402 gives offset 102, tens 10
      // folded to 0 and units 2, so the digits shown are 0 and 2.
      int yearOffset = this.cursorYear - 1300;
      int tens = yearOffset / 10;
      if (tens == 10) {
        tens = 0;
      }

      int units = yearOffset % 10;
      // drawX starts at the screen centre plus half the total width of the month name and both
      // digits, so drawing leftwards centres the whole line; element 0 of the row is that name's
      // width.
      this.drawX =
          this.originX
              + this.width / 2
              + (this.weekdayGlyphs[this.cursorMonth - 1][0]
                      + BitmapFont.altWidth(this.digitGlyphs[units][0])
                      + BitmapFont.altWidth(this.digitGlyphs[tens][0]))
                  / 2;

      // Each glyph is drawn at drawX, then drawX moves left by that glyph's width, so drawAlt's x
      // acts as a glyph's right edge.
      for (int i = 1; i < this.weekdayGlyphs[this.cursorMonth - 1].length; ++i) {
        MBook.fonts.drawAlt(g, this.drawX, this.drawY, this.weekdayGlyphs[this.cursorMonth - 1][i]);
        this.drawX -= BitmapFont.altWidth(this.weekdayGlyphs[this.cursorMonth - 1][i]);
      }

      // Leaves a 5 pixel space between the month name and the year digits.
      this.drawX -= 5;
      MBook.fonts.drawAlt(g, this.drawX, this.drawY, this.digitGlyphs[units][0]);
      this.drawX -= BitmapFont.altWidth(this.digitGlyphs[units][0]);
      MBook.fonts.drawAlt(g, this.drawX, this.drawY, this.digitGlyphs[tens][0]);
      if (this.height <= 165) {
        this.drawY = 18;
        this.drawX = this.originX + 60;
      } else if (this.height > 165 && this.height <= 240) {
        this.drawY = 18;
        this.drawX = this.originX + 80;
      } else {
        this.drawY = 25;
        this.drawX = this.originX + 100;
      }

      // The array is laid out right to left from its start x, so slot 0 is the rightmost glyph;
      // updateDigits stores digits reversed for this reason.
      for (int i = 0; i < this.gregorianDigits.length; ++i) {
        MBook.fonts.drawAlt(g, this.drawX, this.drawY, this.gregorianDigits[i]);
        this.drawX -= BitmapFont.altWidth(this.gregorianDigits[i]);
      }

      if (this.height <= 165) {
        this.drawX = this.originX + this.width - 20;
      } else if (this.height > 165 && this.height <= 240) {
        this.drawX = this.originX + this.width - 2;
      } else {
        this.drawX = this.originX + this.width - 20;
      }

      for (int i = 0; i < this.persianDigits.length; ++i) {
        MBook.fonts.drawAlt(g, this.drawX, this.drawY, this.persianDigits[i]);
        this.drawX -= BitmapFont.altWidth(this.persianDigits[i]);
      }

      if (this.height <= 165) {
        this.drawY = 40;
      } else if (this.height > 165 && this.height <= 240) {
        this.drawY = 40;
      } else {
        this.drawY = 50;
      }

      // Grid geometry. Example for width 240 and height 320: gridWidth 228, cellWidth (228 - 6) /
      // 7 = 31, left (228 - 223) / 2 + 6 = 8, cellHeight 29, top (210 - 209) / 2 + 6 = 6.
      this.gridWidth = this.width - 12;
      if (this.height <= 165) {
        this.gridHeight = 112;
        this.cellHeight = 15;
      } else if (this.height > 165 && this.height <= 240) {
        this.gridHeight = 140;
        this.cellHeight = 19;
      } else {
        this.gridHeight = 210;
        this.cellHeight = 29;
      }

      this.cellWidth = (this.gridWidth - 6 * this.cellGap) / 7;
      this.left = (this.gridWidth - (7 * this.cellWidth + 6 * this.cellGap)) / 2 + 6;
      this.top = (this.gridHeight - (7 * this.cellHeight + 6 * this.cellGap)) / 2 + 6;
      // The first pass fills all 49 cells, row 0 for the header and rows 1 to 6 for days, in the
      // base colour.
      g.setColor(8436700);

      for (int row = 0; row <= 6; ++row) {
        for (int col = 0; col <= 6; ++col) {
          g.fillRect(
              this.left + col * (this.cellWidth + this.cellGap),
              this.top + row * (this.cellHeight + this.cellGap) + this.drawY,
              this.cellWidth,
              this.cellHeight);
        }
      }

      // dayNumber advances only when a day is drawn, so it runs from 1 to daysInMonth across rows
      // 1 to 6.
      int dayNumber = 1;

      for (int row = 0; row <= 6; ++row) {
        for (int col = 0; col <= 6; ++col) {
          // The leftmost cell of a row gets a framed fill while days dayNumber to dayNumber + 6
          // all exist in the month; in row 0 the header fill below paints over it.
          if (col == 0 && dayNumber + 6 <= this.daysInMonth) {
            g.setColor(16777215);
            g.fillRect(
                this.left + col * (this.cellWidth + this.cellGap),
                this.top + row * (this.cellHeight + this.cellGap) + this.drawY,
                this.cellWidth,
                this.cellHeight);
            g.setColor(5940945);
            g.fillRect(
                this.left + col * (this.cellWidth + this.cellGap) + 1,
                this.top + row * (this.cellHeight + this.cellGap) + this.drawY + 1,
                this.cellWidth - 2,
                this.cellHeight - 2);
            g.setColor(14606011);
          }

          // Header row: the glyph is centred on its column by adding half its width to the column
          // centre, since its x is its right edge.
          if (row == 0) {
            g.setColor(13232120);
            g.fillRect(
                this.left + col * (this.cellWidth + this.cellGap),
                this.top + row * (this.cellHeight + this.cellGap) + this.drawY,
                this.cellWidth,
                this.cellHeight);
            if (this.height <= 165) {
              MBook.fonts.drawAlt(
                  g,
                  this.left
                      + col * (this.cellWidth + this.cellGap)
                      + this.cellWidth / 2
                      + BitmapFont.altWidth(this.weekHeaderGlyphs[6 - col]) / 2,
                  this.drawY - 3,
                  this.weekHeaderGlyphs[6 - col]);
            } else if (this.height > 165 && this.height <= 240) {
              MBook.fonts.drawAlt(
                  g,
                  this.left
                      + col * (this.cellWidth + this.cellGap)
                      + this.cellWidth / 2
                      + BitmapFont.altWidth(this.weekHeaderGlyphs[6 - col]) / 2,
                  this.drawY,
                  this.weekHeaderGlyphs[6 - col]);
            } else {
              MBook.fonts.drawAlt(
                  g,
                  this.left
                      + col * (this.cellWidth + this.cellGap)
                      + this.cellWidth / 2
                      + BitmapFont.altWidth(this.weekHeaderGlyphs[6 - col]) / 2,
                  this.top + this.drawY,
                  this.weekHeaderGlyphs[6 - col]);
            }

            g.setColor(14606011);
          }

          // Days start in row 1 at col startWeekday - 1 and are placed at column 6 - col, so they
          // run right to left. Example: startWeekday 3 puts day 1 at col 2, drawn in the fifth
          // cell from the left.
          if (row != 0
              && (row != 1 || col >= this.startWeekday - 1)
              && dayNumber <= this.daysInMonth) {
            boolean holiday = false;
            // holidayDays holds strings, so each entry is parsed back to an int for the
            // comparison.
            for (int i = 0; i < this.holidayDays.size(); ++i) {
              if (Integer.parseInt(this.holidayDays.elementAt(i) + "") == dayNumber) {
                holiday = true;
                break;
              }
            }

            if (holiday) {
              g.setColor(16777215);
              g.fillRect(
                  this.left + (6 - col) * (this.cellWidth + this.cellGap),
                  this.top + row * (this.cellHeight + this.cellGap) + this.drawY,
                  this.cellWidth,
                  this.cellHeight);
              g.setColor(5940945);
              g.fillRect(
                  this.left + (6 - col) * (this.cellWidth + this.cellGap) + 1,
                  this.top + row * (this.cellHeight + this.cellGap) + this.drawY + 1,
                  this.cellWidth - 2,
                  this.cellHeight - 2);
              g.setColor(14606011);
            }

            if (dayNumber == this.cursorDay
                && (row != 1 || col >= this.startWeekday - 1)
                && row > 0
                && this.daysInMonth >= dayNumber) {
              CandidateBar.drawGradient(
                  g,
                  16777215,
                  13238271,
                  this.left + (6 - col) * (this.cellWidth + this.cellGap) + 1,
                  this.top + row * (this.cellHeight + this.cellGap) + this.drawY + 1,
                  this.cellWidth - 2,
                  this.cellHeight - 2,
                  0);
            }

            // Today's highlight is drawn after the cursor's, so on today's cell it covers the
            // cursor gradient.
            if (this.cursorYear == this.todayYear
                && this.cursorMonth == this.todayMonth
                && dayNumber == this.selectedDay) {
              CandidateBar.drawGradient(
                  g,
                  16777215,
                  15376142,
                  this.left + (6 - col) * (this.cellWidth + this.cellGap) + 1,
                  this.top + row * (this.cellHeight + this.cellGap) + this.drawY + 1,
                  this.cellWidth - 2,
                  this.cellHeight - 2,
                  0);
            }

            // Day digits are drawn left to right, as drawX grows below; one-glyph numbers start 5
            // pixels further right than two-glyph ones.
            if (dayNumber < 10) {
              this.drawX =
                  this.left
                      + (6 - col) * (this.cellWidth + this.cellGap)
                      + this.cellWidth / 2
                      + 5;
            } else {
              this.drawX =
                  this.left + (6 - col) * (this.cellWidth + this.cellGap) + this.cellWidth / 2;
            }

            int cellY;
            if (this.height <= 165) {
              cellY = this.drawY + row * (this.cellHeight + this.cellGap);
            } else if (this.height > 165 && this.height <= 240) {
              cellY = this.top + this.drawY + row * (this.cellHeight + this.cellGap) - 4;
            } else {
              cellY = this.top + this.drawY + row * (this.cellHeight + this.cellGap) + 2;
            }

            // hasRecord has 32 slots, so each dayNumber up to 31 is in range.
            if (this.hasRecord[dayNumber]) {
              g.drawImage(
                  this.markerImage,
                  this.left + (6 - col) * (this.cellWidth + this.cellGap) + this.cellWidth / 2,
                  cellY,
                  17);
            }

            for (int i = 0; i < this.digitGlyphs[dayNumber].length; ++i) {
              MBook.fonts.drawAlt(g, this.drawX, cellY, this.digitGlyphs[dayNumber][i]);
              this.drawX += BitmapFont.altWidth(this.digitGlyphs[dayNumber][i]);
            }

            ++dayNumber;
          }
        }
      }

      // On the smallest layout no footer band is drawn, scrollPending is cleared, and the note
      // block below is skipped by its height test.
      g.setColor(4038613);
      if (height <= 165) {
        scrollPending = false;
      } else if (height > 165 && height <= 240) {
        CandidateBar.drawGradient(
            g, 13232120, 4038613, 6, this.height - 34, this.width - 13, 30, 0);
      } else {
        CandidateBar.drawGradient(
            g, 13232120, 4038613, 6, this.height - 36, this.width - 13, 32, 0);
      }

      // drawNotes runs first because it may set scrollPending. An overflowing segment starts the
      // scroll task once, first run after 2 s and then every 250 ms. Otherwise, when the text has
      // more than one segment and neither timer runs, the blink timer is started.
      if (this.height > 165 && dayNoteCodes.size() > 0) {
        drawNotes(g);
        if (scrollPending) {
          if (this.scrollTimer == null) {
            this.scrollOffset = this.width - 10;
            this.scrollTimer = new Timer();
            this.scrollTask = new ListScrollTask(this);
            this.scrollTimer.scheduleAtFixedRate(this.scrollTask, 2000L, 250L);
          }

          scrollPending = false;
        } else if (!blinking && scrollTimer == null && this.noteMarkers.size() > 1) {
          startBlinkTimer();
        }
      }

      if (BookCanvas.touchEnabled) {
        this.host.virtualKeypad.setIcons(this.host.labelFive, null, this.host.labelFour);
        return;
      }
      this.host.gameBoard.drawFooter(g, this.host.labelFive, null, this.host.labelFour, false);
      return;
    }
    // Map view: the city name at the top, the pin centred on the screen (anchor 3 is HCENTER |
    // VCENTER), and a red line from just below the centre to the pointer tip at three pixels per
    // offset unit. kabaImage is anchored there by its top right corner (anchor 24 is TOP | RIGHT).
    if (showingMap) {
      drawLabel(g, host.charTableA[MBook.CITY], BookCanvas.screenWidth - 30, 45);
      g.drawImage(pinImage, BookCanvas.screenWidth / 2, BookCanvas.screenHeight / 2, 3);
      g.setColor(0xff, 0, 0);
      g.drawLine(
          BookCanvas.screenWidth / 2 - 2,
          BookCanvas.screenHeight / 2 + 14,
          BookCanvas.screenWidth / 2 - 2 + pointerX * 3,
          BookCanvas.screenHeight / 2 + 14 + pointerY * 3);
      g.drawImage(
          kabaImage,
          BookCanvas.screenWidth / 2 - 2 + pointerX * 3,
          BookCanvas.screenHeight / 2 + 14 + pointerY * 3,
          24);
      if (BookCanvas.touchEnabled) {
        this.host.virtualKeypad.setIcons(this.host.labelFive, null, null);
        return;
      }
      this.host.gameBoard.drawFooter(g, this.host.labelFive, null, null, false);
    }
  }

  /**
   * Event types 3 to 6 reuse the arrow-key moves, so they obey the same view flags; type 1 reaches
   * the menu only while it is open, with this screen passed along.
   */
  public final void handleEvent(int eventType, int deltaY, int deltaX, int x, int y) {
    if (eventType == 3) {
      this.moveDown();
    } else if (eventType == 4) {
      this.moveUp();
    } else if (eventType == 5) {
      this.moveRight();
    } else if (eventType == 6) {
      this.moveLeft();
    } else if (eventType == 1 && this.showingMenu) {
      this.host.itemListMenu.handlePointerEvent(eventType, x, y, this);
    }
  }

  /**
   * Dispatches a key by code. Keys -7 and -5 open the menu or act on its selection, and -6 steps
   * back one view. -1 to -4 move the cursor. The character codes of 1, 3, 5, 7 and 9 change the
   * year, jump to today or change the month, and only on the bare grid or under the map.
   */
  public final void handleKey(int key) {
    switch (key) {
      case -7:
      case -5:
        if (!this.readingMode) {
          if (this.showingMenu) {
            // An index of -1 means nothing is selected, so the menu is reset and stays open.
            switch (this.host.itemListMenu.getSelectedIndex()) {
              case -1:
                this.host.itemListMenu.reset();
                this.showingMenu = true;
                this.host.repaint();
                break;
              case 0:
                {
                  this.host.itemListMenu.handleCommand(-6);
                  this.showingMenu = false;
                  this.showingCalendar = false;
                  // Default page shown when the focused day has no footer text.
                  byte[] content = {
                    29, 67, -127, 26, 7, 25, 73, -13, 67, 87, 68, 25, -13, 123, 26, 7, 29, 25, -24
                  };
                  // Rebuilds the footer codes as a page that opens with -35. Each code 221 becomes
                  // -10 followed by -35, and values above 127 are stored as the signed byte with
                  // the same bits; for example 200 becomes -56. shift counts the extra slots taken
                  // so far: one for the opening byte and one per 221.
                  if (this.dayNoteCodes.size() > 0) {
                    content = new byte[this.dayNoteCodes.size() + this.noteMarkers.size()];
                    content[0] = -35;
                    short shift = 1;
                    for (int i = 0; i < this.dayNoteCodes.size(); ++i) {
                      short code = Short.parseShort(this.dayNoteCodes.elementAt(i) + "");
                      if (code == 221) {
                        content[i + shift] = -10;
                        shift++;
                        content[i + shift] = -35;
                      } else if (code > 127) {
                        content[i + shift] = (byte) (code - 256);
                      } else {
                        content[i + shift] = (byte) code;
                      }
                    }
                  }

                  this.host.slideOffset = -BookCanvas.screenWidth;
                  // With MBook.FULLSCR 0 the reader keeps the MBook borders; otherwise it spans
                  // the screen width less 12 and the height less 45. Each menu page uses this same
                  // bounds choice.
                  if (MBook.FULLSCR == 0) {
                    this.host.reader.setBounds(
                        MBook.BORDER_LEFT + 10,
                        MBook.BORDER_UP,
                        BookCanvas.screenWidth - MBook.BORDER_LEFT - MBook.BORDER_RIGHT - 12,
                        BookCanvas.screenHeight - MBook.BORDER_UP - MBook.BORDER_DOWN);
                  } else {
                    this.host.reader.setBounds(
                        10, 0, BookCanvas.screenWidth - 12, BookCanvas.screenHeight - 45);
                  }

                  this.host.reader.setSmallFont(true);
                  this.host.reader.loadContent(content, 0);
                  this.host.reader.setBusy(true);
                  if (BookCanvas.touchEnabled) {
                    this.host.virtualKeypad.stopAnimation();
                  }

                  // readingMode is set before the animations restart, so the next paint only sets
                  // the footer labels.
                  this.readingMode = true;
                  if (BookCanvas.touchEnabled) {
                    this.host.virtualKeypad.setState(1);
                    BookCanvas.inputMode = 1;
                    this.host.virtualKeypad.stopAnimation();
                  }

                  this.host.gameBoard.stopAnimation();
                  this.host.gameBoard.startAnimation();
                  new TransitionAnimator(this.host, 6, new boolean[] {true, false});
                  break;
                }
              case 1:
              case 2:
                {
                  byte[] content = null;
                  InputStream stream = null;
                  // Page files are looked up per month and day; when the month's file is missing,
                  // month 1's file for the same day is used.
                  if (this.host.itemListMenu.getSelectedIndex() == 1) {
                    stream =
                        Sprite.openResource(
                            "/cal/ora/" + this.cursorMonth + "/" + this.cursorDay + ".dat");
                  } else if (this.host.itemListMenu.getSelectedIndex() == 2) {
                    stream =
                        Sprite.openResource(
                            "/cal/ane/" + this.cursorMonth + "/" + this.cursorDay + ".dat");
                  }

                  if (stream == null) {
                    if (this.host.itemListMenu.getSelectedIndex() == 1) {
                      stream = Sprite.openResource("/cal/ora/" + 1 + "/" + this.cursorDay + ".dat");
                    } else if (this.host.itemListMenu.getSelectedIndex() == 2) {
                      stream = Sprite.openResource("/cal/ane/" + 1 + "/" + this.cursorDay + ".dat");
                    }
                  }

                  // With no file found at all, the menu stays open and nothing else changes.
                  if (stream != null) {
                    this.host.itemListMenu.handleCommand(-6);
                    this.showingMenu = false;
                    this.showingCalendar = false;

                    try {
                      // Reads one byte fewer than available() reports, so the file's last byte is
                      // left out of the page; a read failure is ignored and the page shows
                      // whatever was read.
                      content = new byte[stream.available() - 1];
                      stream.read(content);
                      stream.close();
                    } catch (IOException e) {
                    }

                    this.host.slideOffset = -BookCanvas.screenWidth;
                    if (MBook.FULLSCR == 0) {
                      this.host.reader.setBounds(
                          MBook.BORDER_LEFT + 10,
                          MBook.BORDER_UP,
                          BookCanvas.screenWidth - MBook.BORDER_LEFT - MBook.BORDER_RIGHT - 12,
                          BookCanvas.screenHeight - MBook.BORDER_UP - MBook.BORDER_DOWN);
                    } else {
                      this.host.reader.setBounds(
                          10, 0, BookCanvas.screenWidth - 12, BookCanvas.screenHeight - 45);
                    }

                    this.host.reader.setSmallFont(true);
                    this.host.reader.loadContent(content, 0);
                    this.host.reader.setBusy(true);
                    if (BookCanvas.touchEnabled) {
                      this.host.virtualKeypad.stopAnimation();
                    }

                    this.readingMode = true;
                    if (BookCanvas.touchEnabled) {
                      this.host.virtualKeypad.setState(1);
                      BookCanvas.inputMode = 1;
                      this.host.virtualKeypad.stopAnimation();
                    }

                    this.host.gameBoard.stopAnimation();
                    this.host.gameBoard.startAnimation();
                    new TransitionAnimator(this.host, 6, new boolean[] {true, false});
                    break;
                  }

                  return;
                }
              case 3:
                {
                  this.host.itemListMenu.handleCommand(-6);
                  this.showingMenu = false;
                  this.showingCalendar = false;
                  // The template is loaded once and cached in dayTextBytes. The city name codes go
                  // in from offset 5, and later calls only overwrite fixed slots: the day at 28,
                  // the month at 31, the year from 34, and the times through loadTimes.
                  if (this.dayTextBytes == null) {
                    InputStream stream = Sprite.openResource("/cal/0.dat");

                    try {
                      this.dayTextBytes = new byte[stream.available() - 1];
                      stream.read(this.dayTextBytes);
                      stream.close();
                    } catch (Exception e) {
                    }

                    for (int i = 0; i < this.host.charTableA[MBook.CITY].length; ++i) {
                      this.dayTextBytes[i + 5] = (byte) this.host.charTableA[MBook.CITY][i];
                    }
                  }

                  Vector words = new Vector();
                  // The day and the month take two places each: a one-digit number gets a leading
                  // 0, as in the header, so no digit of the last number shown stays.
                  words = BookCanvas.numberToWords(this.focusDay);
                  if (words.size() < 2) {
                    words.insertElementAt("216", 0);
                  }

                  for (int i = 0; i < words.size(); ++i) {
                    this.dayTextBytes[i + 28] = (byte) Short.parseShort(words.elementAt(i) + "");
                  }

                  words = BookCanvas.numberToWords(this.cursorMonth);
                  if (words.size() < 2) {
                    words.insertElementAt("216", 0);
                  }

                  for (int i = 0; i < words.size(); ++i) {
                    this.dayTextBytes[i + 31] = (byte) Short.parseShort(words.elementAt(i) + "");
                  }

                  // The year gets no leading padding; its four entries fill offsets 34 to 37.
                  words = BookCanvas.numberToWords(this.cursorYear);

                  for (int i = 0; i < words.size(); ++i) {
                    this.dayTextBytes[i + 34] = (byte) Short.parseShort(words.elementAt(i) + "");
                  }

                  // loadTimes writes into dayTextBytes, which the block above has loaded.
                  this.loadTimes();
                  this.host.slideOffset = -BookCanvas.screenWidth;
                  if (MBook.FULLSCR == 0) {
                    this.host.reader.setBounds(
                        MBook.BORDER_LEFT + 10,
                        MBook.BORDER_UP,
                        BookCanvas.screenWidth - MBook.BORDER_LEFT - MBook.BORDER_RIGHT - 12,
                        BookCanvas.screenHeight - MBook.BORDER_UP - MBook.BORDER_DOWN);
                  } else {
                    this.host.reader.setBounds(
                        10, 0, BookCanvas.screenWidth - 12, BookCanvas.screenHeight - 45);
                  }

                  this.host.reader.setSmallFont(true);
                  this.host.reader.loadContent(this.dayTextBytes, 0);
                  this.host.reader.setBusy(true);
                  if (BookCanvas.touchEnabled) {
                    this.host.virtualKeypad.stopAnimation();
                  }

                  this.readingMode = true;
                  if (BookCanvas.touchEnabled) {
                    this.host.virtualKeypad.setState(1);
                    BookCanvas.inputMode = 1;
                    this.host.virtualKeypad.stopAnimation();
                  }

                  this.host.gameBoard.stopAnimation();
                  this.host.gameBoard.startAnimation();
                  new TransitionAnimator(this.host, 6, new boolean[] {true, false});
                  break;
                }
              case 4:
                {
                  this.host.itemListMenu.handleCommand(-6);
                  this.showingMenu = false;
                  this.showingCalendar = false;
                  // The city's data byte plus 180 gives a bearing, turned into one of 60
                  // six-degree sectors. The 16-row table covers one quadrant, and the other three
                  // reuse it with swapped and negated components. Example: a data value of 20
                  // gives angle 200, sector 33, third range step 3, so pointerX = -5 and pointerY
                  // = 16.
                  int angle = 180 + this.host.dataBytes[MBook.CITY];
                  // Pointer offsets for one quadrant, in steps of 6 degrees.
                  int[][] offsets =
                      new int[][] {
                        {0, -17}, {2, -17}, {4, -17}, {5, -16}, {7, -16}, {9, -15}, {10, -14},
                        {11, -13}, {13, -11}, {14, -10}, {15, -8}, {16, -7}, {16, -5}, {17, -4},
                        {17, -2}, {17, 0}
                      };
                  int sector = (angle % 360) / 6;
                  // Sectors 15, 30 and 45 fall in the lower range and use the table's last row;
                  // step 0 of the next range gives the same point, so the boundaries join.
                  if (sector >= 0 && sector <= 15) {
                    this.pointerX = offsets[sector][0];
                    this.pointerY = offsets[sector][1];
                  } else if (sector > 15 && sector <= 30) {
                    sector -= 15;
                    this.pointerX = -offsets[sector][1];
                    this.pointerY = offsets[sector][0];
                  } else if (sector > 30 && sector <= 45) {
                    sector -= 30;
                    this.pointerX = -offsets[sector][0];
                    this.pointerY = -offsets[sector][1];
                  } else if (sector > 45 && sector <= 60) {
                    sector -= 45;
                    this.pointerX = offsets[sector][1];
                    this.pointerY = -offsets[sector][0];
                  }

                  this.host.slideOffset = -BookCanvas.screenWidth;
                  this.showingMap = true;
                  if (BookCanvas.touchEnabled) {
                    this.host.virtualKeypad.setState(1);
                    BookCanvas.inputMode = 1;
                    this.host.virtualKeypad.stopAnimation();
                  }

                  this.host.gameBoard.stopAnimation();
                  this.host.gameBoard.startAnimation();
                  new TransitionAnimator(this.host, 6, new boolean[] {true, false});
                  return;
                }
              default:
                return;
            }
          } else if (this.showingCalendar) {
            // Opening the menu first stops the footer animation; showingCalendar stays true under
            // the menu.
            this.host.gameBoard.stopAnimation();
            this.host.itemListMenu.reset();
            this.showingMenu = true;
            this.host.repaint();
          }
        }

        return;
      // Back steps go from the page to the calendar, from the menu to the calendar, from the
      // calendar out of the screen, and from the map to the calendar, tested in that order.
      case -6:
        if (this.readingMode) {
          this.host.reader.handleKey(-6);
          if (BookCanvas.touchEnabled) {
            this.host.virtualKeypad.setState(1);
            BookCanvas.inputMode = 1;
          }

          this.host.scrollBar.setActive(false);
          this.readingMode = false;
          this.showingCalendar = true;
          this.host.reader.cancelSelection();
          this.host.bookmarkList = null;
          this.host.gameBoard.stopAnimation();
          this.host.gameBoard.startAnimation();
          this.host.repaint();
          break;
        }
        if (this.showingMenu) {
          this.host.itemListMenu.handleCommand(-6);
          this.showingMenu = false;
          this.showingCalendar = true;
          if (BookCanvas.touchEnabled) {
            BookCanvas.inputMode = 1;
            this.host.virtualKeypad.setState(1);
          }

          this.host.gameBoard.startAnimation();
          this.host.repaint();
          break;
        }
        // Leaving cancels both timers, drops the cached page data, resumes drawerPanel and clears
        // host.calendarScreen, releasing the host's reference to this screen.
        if (this.showingCalendar) {
          this.stopScrollTimer();
          this.stopBlinkTimer();
          this.timesData = null;
          this.dayTextBytes = null;
          this.host.slideOffset = BookCanvas.screenWidth;
          this.host.drawerPanel.resume();
          // MBook.MSHOW only picks the first flag passed to the exit transition.
          if (MBook.MSHOW == 0) {
            new TransitionAnimator(this.host, 2, new boolean[] {false, false});
          } else {
            new TransitionAnimator(this.host, 2, new boolean[] {true, false});
          }

          this.host.calendarScreen = null;
          break;
        }
        if (this.showingMap) {
          this.showingCalendar = true;
          this.showingMap = false;
          this.host.repaint();
        }
        return;
      case -4:
        this.moveLeft();
        return;
      case -3:
        this.moveRight();
        return;
      case -2:
        this.moveDown();
        return;
      case -1:
        this.moveUp();
        return;
      // Previous year, same Jalali month. The month length is recomputed because
      // PersianCalendar.daysInMonth takes the year, and focusDay is clamped to it, so a day past
      // the new length moves to the month's last day.
      case 49:
        if (!this.showingMenu && !this.readingMode) {
          --this.cursorYear;
          --this.year;
          this.daysInMonth = PersianCalendar.daysInMonth(this.cursorYear, this.cursorMonth);
          this.focusDay = this.cursorDay = Math.min(this.focusDay, this.daysInMonth);
          // startWeekday comes from the weekday of the Gregorian date matching day 1 of the month.
          this.date.jalaliToGregorian(this.cursorYear, this.cursorMonth, 1L);
          this.startWeekday =
              weekdayOf((int) this.date.gYear, (int) this.date.gMonth, (int) this.date.gDay);
          if (this.cursorYear == this.todayYear && this.cursorMonth == this.todayMonth) {
            this.selectedDay = this.todayDay;
          } else {
            this.selectedDay = -1;
          }

          this.updateDigits();
          this.loadHolidays();
          this.loadDayNotes();
          this.host.repaint();
          return;
        }
        break;
      // Next year; same steps as key 49 in the other direction.
      case 51:
        if (!this.showingMenu && !this.readingMode) {
          ++this.cursorYear;
          ++this.year;
          this.daysInMonth = PersianCalendar.daysInMonth(this.cursorYear, this.cursorMonth);
          this.focusDay = this.cursorDay = Math.min(this.focusDay, this.daysInMonth);
          this.date.jalaliToGregorian(this.cursorYear, this.cursorMonth, 1L);
          this.startWeekday =
              weekdayOf((int) this.date.gYear, (int) this.date.gMonth, (int) this.date.gDay);
          if (this.cursorYear == this.todayYear && this.cursorMonth == this.todayMonth) {
            this.selectedDay = this.todayDay;
          } else {
            this.selectedDay = -1;
          }

          this.updateDigits();
          this.loadHolidays();
          this.loadDayNotes();
          this.host.repaint();
          return;
        }
        break;
      case 53:
        // Jumps back to today from the values init stored; startWeekday is restored from
        // initialDay rather than recomputed.
        if (!this.showingMenu && !this.readingMode) {
          this.cursorYear = this.todayYear;
          this.cursorMonth = this.todayMonth;
          this.focusDay = this.todayDay;
          this.daysInMonth = PersianCalendar.daysInMonth(this.cursorYear, this.cursorMonth);
          this.selectedDay = this.focusDay;
          this.startWeekday = this.initialDay;
          this.cursorDay = this.selectedDay;
          this.year = this.cursorDate[0];
          this.month = this.cursorDate[1];
          if (this.cursorYear == this.todayYear && this.cursorMonth == this.todayMonth) {
            this.selectedDay = this.todayDay;
          } else {
            this.selectedDay = -1;
          }

          this.updateDigits();
          this.loadHolidays();
          this.loadDayNotes();
          this.host.repaint();
        }
        break;
      case 55:
        if (!this.showingMenu && !this.readingMode) {
          this.nextMonth();
          this.loadDayNotes();
          this.host.repaint();
          return;
        }
        break;
      case 57:
        if (!this.showingMenu && !this.readingMode) {
          this.prevMonth();
          this.loadDayNotes();
          this.host.repaint();
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Sets up the screen once. buildCalendar must run first because the today fields are copied from
   * the cursor values it sets. The vectors must exist before updateDigits, loadHolidays and
   * loadDayNotes fill them. The month-name widths go into element 0 of each row, which only paint
   * reads.
   */
  private void init() {
    this.host.hideAllScreens();
    this.active = true;
    BookCanvas.screenMode = 18;
    this.buildCalendar(0, -1);
    this.initialDay = this.startWeekday = this.initialWeekday;
    this.cursorDate[0] = this.year;
    this.cursorDate[1] = this.month;
    this.selectedDay = this.focusDay;
    this.todayYear = this.cursorYear;
    this.todayMonth = this.cursorMonth;
    this.todayDay = this.focusDay;
    this.cursorDay = this.focusDay;
    this.dayLabels = new Vector();
    this.dayNotes = new Vector();
    this.dayNoteCodes = new Vector();
    this.noteMarkers = new Vector();
    this.holidayDays = new Vector();
    this.eventDays = new Vector();
    this.updateDigits();
    this.loadHolidays();
    this.loadDayNotes();

    for (int i = 0; i < this.weekdayGlyphs.length; ++i) {
      this.drawX = 0;

      for (int j = 1; j < this.weekdayGlyphs[i].length; ++j) {
        this.drawX += BitmapFont.altWidth(this.weekdayGlyphs[i][j]);
      }

      this.weekdayGlyphs[i][0] = this.drawX;
    }

    this.showingCalendar = true;
    this.showingMenu = false;
    this.scrollOffset = this.width - 10;
    this.labelData[0] = new short[] {29, 67, 129, 26, 7, 25, 125, 8};
    this.labelData[1] = new short[] {95, 94, 64, 29, 67, 31};
    this.labelData[2] = new short[] {91, 26, 129, 16, 29, 67, 31};
    this.labelData[3] = new short[] {7, 67, 113, 8, 13, 97, 30, 107, 74};
    this.host.itemListMenu.setItems(this.labelData);
  }

  /**
   * Up scrolls the reader or moves the menu when either is open. On the grid it moves the cursor
   * one week back, or from the first week to the previous month in the same weekday column.
   */
  private void moveUp() {
    if (this.readingMode) {
      this.host.reader.handleKey(-1);
    } else if (this.showingMenu) {
      this.host.itemListMenu.handleCommand(-1);
    } else if (this.showingCalendar) {
      this.stopScrollTimer();
      this.stopBlinkTimer();
      if (this.cursorDay - 7 > 0) {
        this.cursorDay -= 7;
        this.focusDay -= 7;
        this.loadDayNotes();
        this.updateDigits();
        this.host.repaint();
      } else {
        // column is the 0-based position in the week, cell number mod 7. After prevMonth the
        // search starts at cell 35 + column and steps back a week until the cell holds a day.
        // Example: focusDay 3 and startWeekday 5 give column 0; in a 31-day month starting on
        // weekday 2, lastCell is 32, so cell 35 drops to 28 and the cursor lands on day 27.
        int column = (this.focusDay + this.startWeekday - 1) % 7;
        this.host.slideH = BookCanvas.screenHeight;
        this.prevMonth();
        int cell = 42 - (7 - column);
        int lastCell = this.daysInMonth + this.startWeekday - 1;

        // Steps back seven cells at a time until the cell is within the new month's days.
        for (; cell > lastCell; cell -= 7) {}

        this.focusDay = cell - this.startWeekday + 1;
        this.cursorDay = cell - this.startWeekday + 1;
        this.loadDayNotes();
        this.updateDigits();
        this.stopBlinkTimer();
        this.stopScrollTimer();
        this.host.gameBoard.stopAnimation();
        new TransitionAnimator(this.host, 4, new boolean[] {true, false});
      }
    }
  }

  /**
   * Down mirrors moveUp: one week forward, or from the last week to the first day in the same
   * column of the next month.
   */
  private void moveDown() {
    if (this.readingMode) {
      this.host.reader.handleKey(-2);
    } else if (this.showingMenu) {
      this.host.itemListMenu.handleCommand(-2);
    } else if (this.showingCalendar) {
      this.stopScrollTimer();
      this.stopBlinkTimer();
      if (this.cursorDay + 7 <= this.daysInMonth) {
        this.cursorDay += 7;
        this.focusDay += 7;
        this.loadDayNotes();
        this.updateDigits();
        this.host.repaint();
      } else {
        // column comes from the old month, and the first day of the new month in that column is
        // picked. Example: column 1 and a new startWeekday of 3 give day 1 + 7 - 3 + 1 = 6, whose
        // cell 8 is again column 1. Column 0 always takes the second branch, since startWeekday is
        // at least 1.
        int column = (this.focusDay + this.startWeekday - 1) % 7;
        this.host.slideH = -BookCanvas.screenHeight;
        this.nextMonth();
        if (column >= this.startWeekday) {
          this.focusDay = column - this.startWeekday + 1;
          this.cursorDay = column - this.startWeekday + 1;
        } else {
          this.focusDay = column + 7 - this.startWeekday + 1;
          this.cursorDay = column + 7 - this.startWeekday + 1;
        }

        this.loadDayNotes();
        this.updateDigits();
        this.stopBlinkTimer();
        this.stopScrollTimer();
        this.host.gameBoard.stopAnimation();
        new TransitionAnimator(this.host, 8, new boolean[] {true, false});
      }
    }
  }

  /**
   * Acts only on the bare grid. It steps one day forward, and past the month's end wraps to day 1
   * of the next month with a sideways transition.
   */
  private void moveRight() {
    if (!this.readingMode && !this.showingMenu && this.showingCalendar) {
      this.stopScrollTimer();
      this.stopBlinkTimer();
      if (this.cursorDay + 1 <= this.daysInMonth) {
        this.cursorDay += 1;
        this.focusDay += 1;
        this.loadDayNotes();
        this.updateDigits();
        this.host.repaint();
      } else {
        this.host.slideOffset = BookCanvas.screenWidth;
        this.nextMonth();
        this.focusDay = 1;
        this.cursorDay = 1;
        this.loadDayNotes();
        this.updateDigits();
        this.stopBlinkTimer();
        this.stopScrollTimer();
        this.host.gameBoard.stopAnimation();
        new TransitionAnimator(this.host, 2, new boolean[] {true, false});
      }
    }
  }

  /**
   * Steps one day back; before day 1 it wraps to the last day of the previous month, taken from
   * daysInMonth after prevMonth.
   */
  private void moveLeft() {
    if (!this.readingMode && !this.showingMenu && this.showingCalendar) {
      this.stopScrollTimer();
      this.stopBlinkTimer();
      if (this.cursorDay - 1 > 0) {
        this.cursorDay -= 1;
        this.focusDay -= 1;
        this.loadDayNotes();
        this.updateDigits();
        this.host.repaint();
      } else {
        this.host.slideOffset = -BookCanvas.screenWidth;
        this.prevMonth();
        this.focusDay = this.daysInMonth;
        this.cursorDay = this.daysInMonth;
        this.loadDayNotes();
        this.updateDigits();
        this.stopBlinkTimer();
        this.stopScrollTimer();
        this.host.gameBoard.stopAnimation();
        new TransitionAnimator(this.host, 6, new boolean[] {true, false});
      }
    }
  }

  /**
   * Converts a Gregorian date to a weekday number where Saturday is 1 and Friday is 7. Calendar
   * fields 1, 2, 5 and 7 are YEAR, MONTH (0-based, hence month - 1), DAY_OF_MONTH and DAY_OF_WEEK.
   * DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (v + 1) % 8 gives Sunday 2 up to Friday 7 and
   * Saturday 0, which is lifted to 1.
   */
  private static int weekdayOf(int year, int month, int day) {
    Calendar calendar = Calendar.getInstance();
    calendar.set(1, year);
    calendar.set(2, month - 1);
    calendar.set(5, day);
    year = calendar.get(7);
    year = (year + 1) % 8;
    if (year == 0) {
      ++year;
    }

    return year;
  }

  /**
   * Reads today's Gregorian date from the system Calendar and converts it with DateConverter. It
   * sets cursorYear, cursorMonth and focusDay to today's Jalali date, initialWeekday to the
   * weekday of the first of that month, and daysInMonth. An exception inside the block is dropped,
   * leaving the fields it had not yet set unchanged.
   */
  private Calendar buildCalendar(int offset, int delta) {
    Calendar calendar = Calendar.getInstance();

    try {
      this.year = calendar.get(1);
      this.month = calendar.get(2) + 1;
      this.day = calendar.get(5);
      calendar.get(7);
      this.date = new DateConverter(this.year, this.month - 1, this.day);
      DateConverter converter = this.date;
      String[] parts = new String[3];
      parts[0] = String.valueOf(converter.jYear);
      parts[1] = String.valueOf(converter.jMonth);
      parts[2] = String.valueOf(converter.jDay);
      this.cursorYear = Integer.parseInt(parts[0]);
      this.cursorMonth = Integer.parseInt(parts[1]);
      this.focusDay = Integer.parseInt(parts[2]);
      this.date.jalaliToGregorian(this.cursorYear, this.cursorMonth, 1L);
      this.initialWeekday =
          weekdayOf((int) this.date.gYear, (int) this.date.gMonth, (int) this.date.gDay);

      if (this.day > this.focusDay) {
        calendar.set(5, this.month - this.focusDay);
      } else {
        calendar.set(2, this.month - 1);
      }
    } catch (Exception e) {
    }

    // daysInMonth is computed outside the try block, so it is set even when the conversion throws.
    this.daysInMonth = PersianCalendar.daysInMonth(this.cursorYear, this.cursorMonth);
    if (this.day > this.focusDay) {
      calendar.set(5, this.day - this.focusDay + 1);
    } else {
      calendar.set(2, this.month - 1);
      calendar.set(5, this.focusDay - this.day - 1);
    }

    return calendar;
  }

  /**
   * Moves both the Jalali month (cursor) and the Gregorian counters one step, keeps focusDay
   * inside the new month, then reloads holidays and notes for it. Callers may set focusDay and
   * must call loadDayNotes afterwards, because dayLabels has changed.
   */
  private void nextMonth() {
    if (this.cursorMonth == 12) {
      this.cursorMonth = 1;
      ++this.cursorYear;
    } else {
      ++this.cursorMonth;
    }

    this.daysInMonth = PersianCalendar.daysInMonth(this.cursorYear, this.cursorMonth);
    this.focusDay = this.cursorDay = Math.min(this.focusDay, this.daysInMonth);
    this.date.jalaliToGregorian(this.cursorYear, this.cursorMonth, 1L);
    this.startWeekday =
        weekdayOf((int) this.date.gYear, (int) this.date.gMonth, (int) this.date.gDay);
    // The Gregorian counters step by whole months alongside the Jalali cursor and are not derived
    // from it.
    if (this.month < 12) {
      ++this.month;
    } else {
      this.month = 1;
      ++this.year;
    }

    this.updateDigits();
    this.loadHolidays();
  }

  /**
   * Steps the Jalali and Gregorian months back one, wrapping from month 1 to month 12 of the
   * previous year; as with nextMonth, callers must run loadDayNotes afterwards.
   */
  private void prevMonth() {
    if (this.cursorMonth == 1) {
      this.cursorMonth = 12;
      --this.cursorYear;
    } else {
      --this.cursorMonth;
    }

    this.daysInMonth = PersianCalendar.daysInMonth(this.cursorYear, this.cursorMonth);
    this.focusDay = this.cursorDay = Math.min(this.focusDay, this.daysInMonth);
    this.date.jalaliToGregorian(this.cursorYear, this.cursorMonth, 1L);
    this.startWeekday =
        weekdayOf((int) this.date.gYear, (int) this.date.gMonth, (int) this.date.gDay);
    if (this.month > 1) {
      --this.month;
    } else {
      this.month = 12;
      --this.year;
    }

    this.updateDigits();
    this.loadHolidays();
  }

  /**
   * Parses the cursor month's esh resource: each -14 or -26 byte ends the entry for the next day,
   * so entry k belongs to day k + 1. Both vectors are cleared first. loadEvents runs last because
   * it appends to holidayDays without clearing it.
   */
  private void loadHolidays() {
    InputStream stream = Sprite.openResource("/cal/esh" + this.cursorMonth + ".dat");
    this.dayLabels.removeAllElements();
    this.holidayDays.removeAllElements();
    int dayNumber = 1;

    try {
      byte[] data = new byte[stream.available()];
      stream.read(data);
      int start = 0;

      // Entries end with -14, or with -26 for a holiday.
      for (int i = 0; i < data.length; ++i) {
        if (data[i] == -14 || data[i] == -26) {
          if (data[i] == -26) {
            this.holidayDays.addElement(dayNumber + "");
          }

          if (start != i) {
            // The label is kept as a String; loadDayNotes turns it back into bytes with getBytes.
            String label = new String(data, start, i - start);
            this.dayLabels.addElement(label);
            start = i + 1;
          } else {
            this.dayLabels.addElement(null);
            start = i + 1;
          }

          ++dayNumber;
        }
      }

      stream.close();
    } catch (IOException e) {
      e.getMessage();
    }

    this.loadEvents();
  }

  /**
   * Fills dayNotes with one entry per day of the cursor month. lunarDate is the date matching day
   * 1 shifted by MBook.CALCAL days. Its month's file supplies entries from that day to the month's
   * end, and the month of the cursor month's last day then supplies entries from its start until
   * daysInMonth entries exist. Example: if day 1 maps to day 25 of a 30-day month, the first file
   * gives 6 entries and, for a 31-day cursor month, the second gives 25.
   */
  private void loadEvents() {
    int lunarDay = 1;
    this.dayNotes.removeAllElements();
    this.date.jalaliToGregorian(this.cursorYear, this.cursorMonth, 1L);
    this.lunarDate =
        new PersianDate((int) this.date.gDay, (int) this.date.gMonth, (int) this.date.gYear);
    this.lunarDate.addDays(MBook.CALCAL);
    InputStream stream =
        Sprite.openResource("/cal/egh" + String.valueOf((int) this.lunarDate.getMonth()) + ".dat");

    try {
      byte[] data = new byte[stream.available()];
      stream.read(data);
      int start = 0;

      for (int i = 0; i < data.length; ++i) {
        if (data[i] == -14 || data[i] == -26) {
          if (lunarDay > PersianCalendar.monthDays[(int) this.lunarDate.getMonth() - 1]) {
            break;
          }

          // Entries before lunarDate's day are skipped, yet start and lunarDay still advance past
          // them.
          if (lunarDay >= this.lunarDate.getDay()) {
            if (start != i) {
              String note = new String(data, start, i - start);
              this.dayNotes.addElement(note);
            } else {
              this.dayNotes.addElement(null);
            }

            if (data[i] == -26) {
              // dayNotes.size() after the add equals the Jalali day the entry belongs to, so
              // holidays here use the same day numbers as loadHolidays.
              this.holidayDays.addElement(this.dayNotes.size() + "");
            }
          }

          start = i + 1;
          ++lunarDay;
        }
      }

      stream.close();
    } catch (Exception e) {
      e.getMessage();
    }

    this.date.jalaliToGregorian(this.cursorYear, this.cursorMonth, this.daysInMonth);
    this.lunarDate =
        new PersianDate((int) this.date.gDay, (int) this.date.gMonth, (int) this.date.gYear);
    this.lunarDate.addDays(MBook.CALCAL);
    InputStream nextStream =
        Sprite.openResource("/cal/egh" + String.valueOf((int) this.lunarDate.getMonth()) + ".dat");

    try {
      byte[] data = new byte[nextStream.available()];
      nextStream.read(data);
      int start = 0;
      // remaining counts how many days of the cursor month still lack an entry.
      int remaining = this.daysInMonth - this.dayNotes.size();

      for (int i = 0; i < data.length; ++i) {
        if (data[i] == -14 || data[i] == -26) {
          if (remaining > 0) {
            if (start != i) {
              String note = new String(data, start, i - start);
              this.dayNotes.addElement(note);
            } else {
              this.dayNotes.addElement(null);
            }

            if (data[i] == -26) {
              this.holidayDays.addElement(this.dayNotes.size() + "");
            }

            --remaining;
          }

          start = i + 1;
        }
      }

      nextStream.close();
    } catch (Exception e) {
      e.getMessage();
    }
  }

  /**
   * Builds the footer text for focusDay from its label, then its note. Example: a 10-byte label
   * with -35 at 4 gives markers 4 and 10. A 6-byte note with -35 at 2 then adds the separator at
   * 10, codes 11 to 16 and markers 13 and 17. drawNotes shows these as segments 0-3, 5-9, 11-12
   * and 14-16. dayLabels must hold at least focusDay entries or elementAt throws.
   */
  private void loadDayNotes() {
    int labelLength = 0;
    this.dayNoteCodes.removeAllElements();
    this.noteMarkers.removeAllElements();
    this.noteIndex = 0;
    String label;
    if ((label = (String) this.dayLabels.elementAt(this.focusDay - 1)) != null) {
      for (int i = 0; i < label.getBytes().length; ++i) {
        if (label.getBytes()[i] == -35) {
          this.noteMarkers.addElement(i + "");
        }

        if (label.getBytes()[i] < 0) {
          this.dayNoteCodes.addElement(label.getBytes()[i] + 256 + "");
        } else {
          this.dayNoteCodes.addElement(label.getBytes()[i] + "");
        }
      }

      this.noteMarkers.addElement(label.getBytes().length + "");
      labelLength = label.getBytes().length + 1;
    }

    String note = null;
    if (this.focusDay - 1 < this.dayNotes.size()) {
      note = (String) this.dayNotes.elementAt(this.focusDay - 1);
    }

    if (note != null) {
      if (this.noteMarkers.size() > 0) {
        // 221 is the unsigned form of -35. labelLength counts this separator, so note positions
        // are shifted by the label length plus 1; with no label there is no separator and no
        // shift.
        this.dayNoteCodes.addElement("221");
      }

      for (int i = 0; i < note.getBytes().length; ++i) {
        if (note.getBytes()[i] == -35) {
          this.noteMarkers.addElement(i + labelLength + "");
        }

        if (note.getBytes()[i] < 0) {
          this.dayNoteCodes.addElement(note.getBytes()[i] + 256 + "");
        } else {
          this.dayNoteCodes.addElement(note.getBytes()[i] + "");
        }
      }

      this.noteMarkers.addElement(note.getBytes().length + labelLength + "");
    }

    // Every cursor change reaches loadRecords through here, so hasRecord is refreshed for the
    // month on each move.
    this.loadRecords(this.cursorMonth, this.cursorYear);
  }

  /**
   * Draws segment noteIndex of dayNoteCodes right to left from scrollOffset, clipped to the footer
   * band. The segment runs from just after the previous marker up to, but not including, the
   * current one. Diacritics do not advance x. paint calls this only when dayNoteCodes is
   * non-empty, and then noteMarkers has entries too.
   */
  private void drawNotes(Graphics g) {
    short x = (short) this.scrollOffset;
    int start;
    if (this.noteIndex <= 0) {
      start = 0;
    } else {
      start = Integer.parseInt(this.noteMarkers.elementAt(this.noteIndex - 1) + "") + 1;
    }

    int end = Integer.parseInt(this.noteMarkers.elementAt(this.noteIndex) + "");
    int y;
    if (this.height <= 165) {
      y = 165;
    } else if (this.height > 165 && this.height <= 240) {
      y = this.height - 34;
    } else {
      y = this.height - 36;
    }

    g.setClip(8, y, this.width - 16, BitmapFont.altHeight);

    for (int i = start; i < end; ++i) {
      short code = Short.parseShort(this.dayNoteCodes.elementAt(i) + "");
      MBook.fonts.drawAlt(g, x, y, code);
      if (!BookCanvas.isDiacritic(code)) {
        x -= BitmapFont.altWidth(code);
      }

      // Once x passes the left margin at originX + 10 the loop stops; scrollX keeps the overrun,
      // and scrollPending asks paint to start the scroll timer if none runs.
      this.scrollX = this.originX + 10 - x;
      if (x < this.originX + 10) {
        if (this.scrollTimer == null) {
          this.scrollPending = true;
        }
        break;
      }
    }

    // The clip is restored to the whole screen for the rest of paint.
    g.setClip(0, 0, this.width, this.height);
  }

  /**
   * Cancels the scroll timer and rewinds the footer text to its start x; does nothing when no
   * timer exists.
   */
  private void stopScrollTimer() {
    if (this.scrollTimer != null) {
      this.scrollOffset = this.width - 10;
      this.scrollTimer.cancel();
      this.scrollTimer = null;
      this.scrollTask = null;
    }
  }

  /**
   * Starts the blink task once, first run after 2 s and then every 2 s; the blinking flag keeps
   * paint from starting it again.
   */
  private void startBlinkTimer() {
    if (this.blinkTimer == null) {
      this.blinkTimer = new Timer();
      this.blinkTask = new AutoPageTask(this);
      this.blinkTimer.schedule(this.blinkTask, 2000L, 2000L);
      this.blinking = true;
    }
  }

  private void stopBlinkTimer() {
    if (this.blinkTimer != null) {
      this.blinking = false;
      this.blinkTimer.cancel();
      this.blinkTimer = null;
      this.blinkTask = null;
    }
  }

  /**
   * Converts the focused Jalali day to Gregorian, derives lunarDate from it shifted by
   * MBook.CALCAL days, and writes both dates' digit codes into the header arrays. numberToWords
   * entries are stored in reverse because paint draws these arrays right to left. Example: a
   * two-entry day puts entry 1 in slot 0 and entry 0 in slot 1, while a one-entry day puts its
   * code in slot 0 and 216 in slot 1.
   */
  private void updateDigits() {
    this.date.jalaliToGregorian(this.cursorYear, this.cursorMonth, (long) this.focusDay);
    this.lunarDate =
        new PersianDate((int) this.date.gDay, (int) this.date.gMonth, (int) this.date.gYear);
    this.lunarDate.addDays(MBook.CALCAL);
    this.eventDays.removeAllElements();
    this.eventDays = BookCanvas.numberToWords((int) this.lunarDate.getDay());
    if (this.eventDays.size() > 1) {
      this.persianDigits[0] =
          Integer.parseInt(this.eventDays.elementAt(1) + "");
      this.persianDigits[1] =
          Integer.parseInt(this.eventDays.elementAt(0) + "");
    } else {
      this.persianDigits[0] =
          Integer.parseInt(this.eventDays.elementAt(0) + "");
      this.persianDigits[1] = 216;
    }

    this.eventDays.removeAllElements();
    this.eventDays = BookCanvas.numberToWords((int) this.lunarDate.getMonth());
    if (this.eventDays.size() > 1) {
      this.persianDigits[3] =
          Integer.parseInt(this.eventDays.elementAt(1) + "");
      this.persianDigits[4] =
          Integer.parseInt(this.eventDays.elementAt(0) + "");
    } else {
      this.persianDigits[3] =
          Integer.parseInt(this.eventDays.elementAt(0) + "");
      this.persianDigits[4] = 216;
    }

    this.eventDays.removeAllElements();
    this.eventDays = BookCanvas.numberToWords((int) this.lunarDate.getYear());
    // The year branches read entries 0 to 3, so numberToWords must return four entries for the
    // year.
    this.persianDigits[6] =
        Integer.parseInt(this.eventDays.elementAt(3) + "");
    this.persianDigits[7] =
        Integer.parseInt(this.eventDays.elementAt(2) + "");
    this.persianDigits[8] =
        Integer.parseInt(this.eventDays.elementAt(1) + "");
    this.persianDigits[9] =
        Integer.parseInt(this.eventDays.elementAt(0) + "");
    this.eventDays.removeAllElements();
    this.eventDays = BookCanvas.numberToWords((int) this.date.gDay);
    if (this.eventDays.size() > 1) {
      this.gregorianDigits[0] =
          Integer.parseInt(this.eventDays.elementAt(1) + "");
      this.gregorianDigits[1] =
          Integer.parseInt(this.eventDays.elementAt(0) + "");
    } else {
      this.gregorianDigits[0] =
          Integer.parseInt(this.eventDays.elementAt(0) + "");
      this.gregorianDigits[1] = 216;
    }

    this.eventDays.removeAllElements();
    this.eventDays = BookCanvas.numberToWords((int) this.date.gMonth);
    if (this.eventDays.size() > 1) {
      this.gregorianDigits[3] =
          Integer.parseInt(this.eventDays.elementAt(1) + "");
      this.gregorianDigits[4] =
          Integer.parseInt(this.eventDays.elementAt(0) + "");
    } else {
      this.gregorianDigits[3] =
          Integer.parseInt(this.eventDays.elementAt(0) + "");
      this.gregorianDigits[4] = 216;
    }

    this.eventDays.removeAllElements();
    this.eventDays = BookCanvas.numberToWords((int) this.date.gYear);
    this.gregorianDigits[6] =
        Integer.parseInt(this.eventDays.elementAt(3) + "");
    this.gregorianDigits[7] =
        Integer.parseInt(this.eventDays.elementAt(2) + "");
    this.gregorianDigits[8] =
        Integer.parseInt(this.eventDays.elementAt(1) + "");
    this.gregorianDigits[9] =
        Integer.parseInt(this.eventDays.elementAt(0) + "");
  }

  // Copies the 24 time bytes of the focused day into the day text template.
  private void loadTimes() {
    try {
      if (this.timesData == null) {
        InputStream stream = Sprite.openResource("/cal/times/" + (MBook.CITY + 1) + ".dat");
        this.timesData = new byte[stream.available()];
        stream.read(this.timesData);
        stream.close();
      }

      // Day-of-year index with the first six months 31 days long and the rest 30. Example: month
      // 8, day 10 gives 7 * 30 + 6 + 9 = 225, so bytes 5400 to 5423 of timesData are used.
      int index = (this.cursorMonth - 1) * 30;
      if (this.cursorMonth - 1 < 6) {
        index += this.cursorMonth - 1;
      } else {
        index += 6;
      }

      index += this.focusDay - 1;
      // Each day's record is 24 bytes, copied in pairs into fixed template slots from 144 down to
      // 51. A missing file or an index past the data's end throws, and the exception is dropped,
      // leaving those slots as they were.
      this.dayTextBytes[144] = this.timesData[index * 24];
      this.dayTextBytes[145] = this.timesData[index * 24 + 1];
      this.dayTextBytes[141] = this.timesData[index * 24 + 2];
      this.dayTextBytes[142] = this.timesData[index * 24 + 3];
      this.dayTextBytes[126] = this.timesData[index * 24 + 4];
      this.dayTextBytes[127] = this.timesData[index * 24 + 5];
      this.dayTextBytes[123] = this.timesData[index * 24 + 6];
      this.dayTextBytes[124] = this.timesData[index * 24 + 7];
      this.dayTextBytes[108] = this.timesData[index * 24 + 8];
      this.dayTextBytes[109] = this.timesData[index * 24 + 9];
      this.dayTextBytes[105] = this.timesData[index * 24 + 10];
      this.dayTextBytes[106] = this.timesData[index * 24 + 11];
      this.dayTextBytes[90] = this.timesData[index * 24 + 12];
      this.dayTextBytes[91] = this.timesData[index * 24 + 13];
      this.dayTextBytes[87] = this.timesData[index * 24 + 14];
      this.dayTextBytes[88] = this.timesData[index * 24 + 15];
      this.dayTextBytes[72] = this.timesData[index * 24 + 16];
      this.dayTextBytes[73] = this.timesData[index * 24 + 17];
      this.dayTextBytes[69] = this.timesData[index * 24 + 18];
      this.dayTextBytes[70] = this.timesData[index * 24 + 19];
      this.dayTextBytes[54] = this.timesData[index * 24 + 20];
      this.dayTextBytes[55] = this.timesData[index * 24 + 21];
      this.dayTextBytes[51] = this.timesData[index * 24 + 22];
      this.dayTextBytes[52] = this.timesData[index * 24 + 23];
    } catch (Exception e) {
    }
  }

  /**
   * Draws chars right to left from x on row 45 and returns the total width drawn, x minus the
   * final position.
   */
  private static int drawLabel(Graphics g, short[] chars, int x, int y) {
    int drawX = x;
    for (int i = 0; i < chars.length; i++) {
      MBook.fonts.drawAlt(g, drawX, 45, chars[i]);
      drawX -= BitmapFont.altWidth(chars[i]);
    }

    return x - drawX;
  }

  /**
   * Opens the record store remRS, creating it if absent, and flags each day of the given month and
   * year that has a record accepted by RecordMatcher. A record is split on ':' and its fourth
   * field on '#'. The first two parts, parsed as shorts and inserted at the front so they end up
   * reversed, go to BookCanvas.decodeNumber, whose result indexes hasRecord. Example: a fourth
   * field of 5#3#x gives parts 3 then 5.
   */
  private void loadRecords(int cursorMonth, int cursorYear) {
    try {
      this.recordStore = RecordStore.openRecordStore("remRS", true);
      RecordEnumeration records =
          this.recordStore.enumerateRecords(
              new RecordMatcher(this, cursorMonth, cursorYear), null, false);
      // A fresh array on each call, with slots for day numbers 1 to 31. If opening or enumerating
      // throws first, hasRecord keeps its previous array.
      this.hasRecord = new boolean[32];

      for (int i = 0; i < this.hasRecord.length; ++i) {
        this.hasRecord[i] = false;
      }

      if (records.numRecords() > 0) {
        Vector parts = new Vector();

        while (records.hasNextElement()) {
          String record = new String(records.nextRecord());
          int index = record.indexOf(":") + 1;
          record = record.substring(index);
          index = record.indexOf(":") + 1;
          record = record.substring(index);
          index = record.indexOf(":") + 1;
          record = record.substring(index);
          index = record.indexOf(":");
          record = record.substring(0, index);
          parts.removeAllElements();
          index = record.indexOf("#");
          String field = record.substring(0, index);
          parts.insertElementAt(Short.parseShort(field) + "", 0);
          field = record.substring(index + 1);
          index = field.indexOf("#");
          field = field.substring(0, index);
          parts.insertElementAt(Short.parseShort(field) + "", 0);
          this.hasRecord[(int) BookCanvas.decodeNumber(parts)] = true;
        }
      }

      // The enumeration is destroyed and the store closed on each successful call.
      records.destroy();
      this.recordStore.closeRecordStore();
    } catch (RecordStoreFullException e) {
    } catch (RecordStoreNotFoundException e) {
    } catch (RecordStoreException e) {
    }
  }

  public final boolean isActive() {
    return this.active;
  }

  /**
   * Clears the active flag that isActive reports.
   */
  public final void deactivate(boolean destroy) {
    this.active = false;
  }

  // Accessors used by the timer tasks.
  static void stopBlinkTimerOf(CalendarScreen screen) {
    screen.stopBlinkTimer();
  }

  static int getScrollX(CalendarScreen screen) {
    return screen.scrollX;
  }

  static Vector getNoteMarkers(CalendarScreen screen) {
    return screen.noteMarkers;
  }

  static Timer getScrollTimer(CalendarScreen screen) {
    return screen.scrollTimer;
  }

  static void startBlinkOf(CalendarScreen screen) {
    screen.startBlinkTimer();
  }

  /**
   * Sets where drawNotes starts the footer text and returns the same value.
   */
  static int setScrollOffset(CalendarScreen screen, int offset) {
    screen.scrollOffset = offset;
    return offset;
  }

  static int getWidth(CalendarScreen screen) {
    return screen.width;
  }

  static BookCanvas getHost(CalendarScreen screen) {
    return screen.host;
  }

  /**
   * Shifts the footer text start by delta and returns the new offset.
   */
  static int addScrollOffset(CalendarScreen screen, int delta) {
    return screen.scrollOffset += delta;
  }

  static void stopScrollOf(CalendarScreen screen) {
    screen.stopScrollTimer();
  }

  /**
   * Post-increment: returns the index in use and advances to the next segment.
   */
  static int nextNoteIndex(CalendarScreen screen) {
    return screen.noteIndex++;
  }

  static int getNoteIndex(CalendarScreen screen) {
    return screen.noteIndex;
  }

  /**
   * Sets noteIndex to 0 and returns 0 whatever value is passed.
   */
  static int resetNoteIndex(CalendarScreen screen, int value) {
    screen.noteIndex = 0;
    return 0;
  }
}

package dalleto.com;

import static dalleto.com.Emulator.get;
import static org.junit.Assert.*;

import java.util.Calendar;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 20: main-menu byte 13, the Jalali month grid with its moves, holidays, occasions and markers. */
public class CalendarJob20Test {
    static int todayYear, todayMonth, todayDay;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
        // today's Jalali date, counted by PersianCalendar's month lengths from Farvardin 1 1403, 20 March 2024
        long n = java.time.LocalDate.of(2024, 3, 20).until(java.time.LocalDate.now(), java.time.temporal.ChronoUnit.DAYS);
        for (todayYear = 1403, todayMonth = 1; n >= PersianCalendar.daysInMonth(todayYear, todayMonth); todayMonth = todayMonth % 12 + 1) {
            n -= PersianCalendar.daysInMonth(todayYear, todayMonth);
            if (todayMonth == 12) todayYear++;
        }
        todayDay = (int) n + 1;
        RecordStore rs = RecordStore.openRecordStore("remRS", true);
        for (int month = todayMonth; month <= todayMonth + 1; month++) {
            byte[] r = ("0:0:0:" + reversed(todayDay, 2) + "228#" + reversed(month, 2) + "228#"
                    + reversed(todayYear, 4) + ":").getBytes();
            rs.addRecord(r, 0, r.length);
        }
        rs.closeRecordStore();
        openCalendar();
    }

    /** A number as remRS stores it: digit glyph codes, units first, each ended by '#'. */
    static String reversed(int n, int places) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < places; i++, n /= 10) {
            b.append(n % 10 == 0 ? 216 : 206 + n % 10).append('#');
        }
        return b.toString();
    }

    static void openCalendar() throws Exception {
        Emulator.mainEntry(13);
        assertEquals(18, BookCanvas.screenMode);
    }

    static int cal(String name) throws Exception {
        return ((Integer) get(Emulator.canvas.calendarScreen, name)).intValue();
    }

    /** A header date (gregorianDigits or persianDigits, drawn from slot 0 leftwards) as it reads. */
    static String shown(String name) throws Exception {
        int[] d = (int[]) get(Emulator.canvas.calendarScreen, name);
        StringBuffer b = new StringBuffer();
        for (int i = d.length - 1; i >= 0; i--) b.append(d[i] == 228 ? "/" : "" + (d[i] - 206) % 10);
        return b.toString();
    }

    /** Moves the cursor by keys to the given day of the shown month. */
    static void goToDay(int day) throws Exception {
        while (cal("cursorDay") - 7 >= day) Emulator.key(-1);
        while (cal("cursorDay") + 7 <= day) Emulator.key(-2);
        while (cal("cursorDay") > day) Emulator.key(-4);
        while (cal("cursorDay") < day) Emulator.key(-3);
    }

    @Test
    public void monthGridMovesMarksAndShowsOccasions() throws Exception {
        CalendarScreen c = Emulator.canvas.calendarScreen;
        assertEquals(todayYear, cal("cursorYear"));
        assertEquals(todayMonth, cal("cursorMonth"));
        assertEquals(todayDay, cal("cursorDay"));
        assertEquals(todayDay, cal("selectedDay"));
        assertTrue(((boolean[]) get(c, "hasRecord"))[todayDay]);
        Calendar now = Calendar.getInstance();
        PersianDate lunar = new PersianDate(now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR));
        lunar.addDays(MBook.CALCAL);
        assertEquals(BookCanvas.numberToWords((int) lunar.getYear()).elementAt(0), "" + ((int[]) get(c, "persianDigits"))[9]);
        Emulator.paint();
        // a week down keeps the column, also across the month's end
        int column = (cal("focusDay") + cal("startWeekday") - 1) % 7;
        while (cal("cursorMonth") == todayMonth) Emulator.key(-2);
        assertEquals(todayMonth % 12 + 1, cal("cursorMonth"));
        assertEquals(column, (cal("focusDay") + cal("startWeekday") - 1) % 7);
        assertTrue(((boolean[]) get(c, "hasRecord"))[todayDay]);
        Emulator.key(53);
        assertEquals(todayMonth, cal("cursorMonth"));
        // '1' and '3' by year, '7' and '9' by month
        Emulator.key(49);
        assertEquals(todayYear - 1, cal("cursorYear"));
        assertEquals(PersianCalendar.daysInMonth(todayYear - 1, todayMonth), cal("daysInMonth"));
        Emulator.key(51);
        Emulator.key(57);
        assertEquals((todayMonth + 10) % 12 + 1, cal("cursorMonth"));
        while (cal("cursorMonth") != 1) Emulator.key(55);
        // Farvardin 1: a holiday whose two occasions cycle
        goToDay(1);
        assertTrue(((java.util.Vector) get(c, "holidayDays")).contains("1"));
        assertEquals("[2, 5]", get(c, "noteMarkers").toString());
        // the year keys reload the lunar holidays: Ramadan 21 and Shawwal 1 and 2 fall on days
        // 12, 21, 22 of Farvardin 1403 and 1, 10, 11 of Farvardin 1404 (21 March 2025)
        while (cal("cursorYear") > 1403) Emulator.key(49);
        assertEquals("[1, 2, 3, 4, 12, 13, 12, 21, 22]", get(c, "holidayDays").toString());
        Emulator.key(51);
        assertEquals("[1, 2, 3, 4, 12, 13, 1, 10, 11]", get(c, "holidayDays").toString());
        assertEquals("2025/03/21", shown("gregorianDigits"));
        // day 6 has a long occasion: it scrolls to its end, then the next segment shows
        goToDay(6);
        Emulator.paint();
        assertNotNull(get(c, "scrollTimer"));
        Emulator.waitFor("the second segment", new Emulator.Check() {
            public boolean ok() throws Exception {
                return cal("noteIndex") == 1;
            }
        });
        // the last day moves on into the next month, and back
        goToDay(31);
        Emulator.key(-3);
        assertEquals(2, cal("cursorMonth"));
        assertEquals(1, cal("cursorDay"));
        Emulator.key(-4);
        assertEquals(31, cal("cursorDay"));
        // 9 from Farvardin 31 keeps the day inside Esfand 1403, which has 30 days (a leap year);
        // Esfand 1403 and 1404 run into Farvardin with every Gregorian day once
        Emulator.key(57);
        assertEquals(30, cal("cursorDay"));
        assertEquals("2025/03/20", shown("gregorianDigits"));
        Emulator.key(-3);
        assertEquals("2025/03/21", shown("gregorianDigits"));
        Emulator.key(51);
        assertEquals("2026/03/21", shown("gregorianDigits"));
        Emulator.key(-4);
        assertEquals(29, cal("cursorDay"));
        assertEquals("2026/03/20", shown("gregorianDigits"));
        Emulator.key(-4);
        assertEquals("2026/03/19", shown("gregorianDigits"));
        // 7 from Shahrivar 31 1405 shows Mehr with day 30, and keys still work
        for (int i = 0; i < 6; i++) Emulator.key(55);
        goToDay(31);
        Emulator.key(55);
        assertEquals(7, cal("cursorMonth"));
        assertEquals(30, cal("cursorDay"));
        Emulator.key(-4);
        assertEquals(29, cal("cursorDay"));
        // with CALCAL +2, Khordad 25 1405 (15 June 2026, Dhu al-Hijja 29 1447) shows Muharram 1 1448
        MBook.CALCAL = 2;
        for (int i = 0; i < 4; i++) Emulator.key(57);
        goToDay(25);
        assertEquals("1448/01/01", shown("persianDigits"));
        MBook.CALCAL = 0;
    }
}

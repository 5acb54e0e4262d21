package dalleto.com;

import static dalleto.com.Emulator.get;
import static org.junit.Assert.*;

import java.util.Calendar;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 20: main-menu byte 13, the Jalali month grid with its moves, holidays, occasions and markers. */
public class CalendarJob20Test {
    static DateConverter today;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
        Calendar now = Calendar.getInstance();
        today = new DateConverter(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        RecordStore rs = RecordStore.openRecordStore("remRS", true);
        for (int month = today.jMonth; month <= today.jMonth + 1; month++) {
            byte[] r = ("0:0:0:" + reversed(today.jDay, 2) + "228#" + reversed(month, 2) + "228#"
                    + reversed(today.jYear, 4) + ":").getBytes();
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
        assertEquals(today.jYear, cal("cursorYear"));
        assertEquals(today.jMonth, cal("cursorMonth"));
        assertEquals(today.jDay, cal("cursorDay"));
        assertEquals(today.jDay, cal("selectedDay"));
        assertTrue(((boolean[]) get(c, "hasRecord"))[today.jDay]);
        Calendar now = Calendar.getInstance();
        PersianDate lunar = new PersianDate(now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR));
        lunar.addDays(MBook.CALCAL);
        assertEquals(BookCanvas.numberToWords((int) lunar.getYear()).elementAt(0), "" + ((int[]) get(c, "persianDigits"))[9]);
        Emulator.paint();
        // a week down keeps the column, also across the month's end
        int column = (cal("focusDay") + cal("startWeekday") - 1) % 7;
        while (cal("cursorMonth") == today.jMonth) Emulator.key(-2);
        assertEquals(today.jMonth % 12 + 1, cal("cursorMonth"));
        assertEquals(column, (cal("focusDay") + cal("startWeekday") - 1) % 7);
        assertTrue(((boolean[]) get(c, "hasRecord"))[today.jDay]);
        Emulator.key(53);
        assertEquals(today.jMonth, cal("cursorMonth"));
        // '1' and '3' by year, '7' and '9' by month
        Emulator.key(49);
        assertEquals(today.jYear - 1, cal("cursorYear"));
        assertEquals(PersianCalendar.daysInMonth(today.jYear - 1, today.jMonth), cal("daysInMonth"));
        Emulator.key(51);
        Emulator.key(57);
        assertEquals((today.jMonth + 10) % 12 + 1, cal("cursorMonth"));
        while (cal("cursorMonth") != 1) Emulator.key(55);
        // Farvardin 1: a holiday whose two occasions cycle; the header shows its Gregorian date
        goToDay(1);
        assertTrue(((java.util.Vector) get(c, "holidayDays")).contains("1"));
        assertEquals("[2, 5]", get(c, "noteMarkers").toString());
        DateConverter g = new DateConverter(2000, 0, 1);
        g.jalaliToGregorian(cal("cursorYear"), 1, 1);
        assertEquals(BookCanvas.numberToWords((int) g.gDay).toString(), "[" + ((int[]) get(c, "gregorianDigits"))[1] + ", " + ((int[]) get(c, "gregorianDigits"))[0] + "]");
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
    }
}

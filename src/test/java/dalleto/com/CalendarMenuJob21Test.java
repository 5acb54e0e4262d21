package dalleto.com;

import static dalleto.com.CalendarJob20Test.cal;
import static dalleto.com.Emulator.get;
import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 21: the calendar's menu: occasions, the per-day texts, prayer times of the chosen city, qibla. */
public class CalendarMenuJob21Test {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        MBook.CITY = 3;
        Emulator.unlock();
    }

    static Vector page() throws Exception {
        assertTrue(Emulator.canvas.reader.isBusy());
        Emulator.paint();
        return (Vector) get(Emulator.canvas.reader, "tokens");
    }

    /** Opens menu row k of the calendar's menu. */
    static void choose(int k) throws Exception {
        Emulator.key(-5);
        assertTrue(Emulator.canvas.itemListMenu.isActive());
        for (int i = 0; i < k; i++) Emulator.key(-2);
        Emulator.key(-7);
    }

    static byte[] resource(String name) throws Exception {
        InputStream in = Sprite.openResource(name);
        byte[] b = new byte[in.available()];
        in.read(b);
        return b;
    }

    @Test
    public void menuOpensOccasionsTextsAndPrayerTimesAndGoesBack() throws Exception {
        if (Emulator.canvas.calendarScreen == null) CalendarJob20Test.openCalendar();
        CalendarJob20Test.goToDay(5);
        choose(0);
        // the label's two segments, split by a line break
        assertEquals("[221, 65, 61, 246, 221, 67, 63, -1]", page().toString());
        Emulator.key(-6);
        assertFalse(Emulator.canvas.reader.isBusy());
        assertEquals(Boolean.TRUE, get(Emulator.canvas.calendarScreen, "showingCalendar"));
        // no text for this month: the one for month 1 and the same day
        choose(2);
        byte[] ane = resource("/cal/ane/1/5.dat");
        assertEquals(ane.length, page().size());
        assertEquals(String.valueOf(ane[0] & 255), page().elementAt(0));
        Emulator.key(-6);
        // prayer times of city 3 for the cursor's day; after day 15, day 5 is written whole: 0 then 5
        CalendarJob20Test.goToDay(15);
        choose(3);
        Emulator.key(-6);
        CalendarJob20Test.goToDay(5);
        choose(3);
        Vector p = page();
        short[] name = Emulator.canvas.charTableA[3];
        for (int i = 0; i < name.length; i++) assertEquals(String.valueOf(name[i] & 255), p.elementAt(5 + i));
        assertEquals("216", p.elementAt(28));
        assertEquals("211", p.elementAt(29));
        int m = cal("cursorMonth");
        int day = (m - 1) * 30 + Math.min(m - 1, 6) + 4;
        byte[] times = resource("/cal/times/4.dat");
        assertEquals(String.valueOf(times[day * 24] & 255), p.elementAt(144));
        assertEquals(String.valueOf(times[day * 24 + 23] & 255), p.elementAt(52));
        // -6 goes back a level: page, calendar, main menu
        Emulator.key(-6);
        assertEquals(18, BookCanvas.screenMode);
        Emulator.key(-6);
        assertEquals(1, BookCanvas.screenMode);
        assertNull(Emulator.canvas.calendarScreen);
    }

    @Test
    public void aDayWithoutTextKeepsTheMenuOpenAndQiblaShowsTheCitysSector() throws Exception {
        if (Emulator.canvas.calendarScreen == null) CalendarJob20Test.openCalendar();
        CalendarJob20Test.goToDay(4);
        choose(1);
        assertFalse(Emulator.canvas.reader.isBusy());
        assertEquals(Boolean.TRUE, get(Emulator.canvas.calendarScreen, "showingMenu"));
        Emulator.key(-6);
        assertEquals(Boolean.FALSE, get(Emulator.canvas.calendarScreen, "showingMenu"));
        // only four rows are installed, so row 4 (the qibla) is set directly
        Emulator.key(-5);
        Emulator.canvas.itemListMenu.setSelectedIndex(4);
        Emulator.key(-7);
        assertEquals(Boolean.TRUE, get(Emulator.canvas.calendarScreen, "showingMap"));
        Emulator.paint();
        int sector = (180 + Emulator.canvas.dataBytes[3]) % 360 / 6;
        int x = cal("pointerX"), y = cal("pointerY");
        assertEquals(sector < 15 || sector > 45, y < 0);
        assertEquals(sector > 0 && sector < 30, x > 0);
        Emulator.key(-6);
        assertEquals(Boolean.TRUE, get(Emulator.canvas.calendarScreen, "showingCalendar"));
    }
}

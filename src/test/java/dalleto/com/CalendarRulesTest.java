package dalleto.com;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The calendar rules the calendar screen rests on. */
public class CalendarRulesTest {

    @Test
    public void esfandHasThirtyDaysOnlyInALeapYear() {
        assertEquals(30, PersianCalendar.daysInMonth(1399, 12));
        assertEquals(29, PersianCalendar.daysInMonth(1400, 12));
        assertEquals(31, PersianCalendar.daysInMonth(1400, 6));
        assertEquals(30, PersianCalendar.daysInMonth(1399, 7));
    }

    @Test
    public void gregorianDayGivesTheTabularLunarDate() {
        PersianDate ramadan = new PersianDate(11, 3, 2024);
        assertEquals(1, ramadan.getDay());
        assertEquals(9, ramadan.getMonth());
        assertEquals(1445, ramadan.getYear());
        PersianDate y2k = new PersianDate(1, 1, 2000);
        assertEquals(24, y2k.getDay());
        assertEquals(1420, y2k.getYear());
    }

    @Test
    public void addingDaysCrossesTheMonthBothWays() {
        PersianDate d = new PersianDate(11, 3, 2024);
        d.addDays(-1);
        assertEquals(29, d.getDay());
        assertEquals(8, d.getMonth());
        d.addDays(2);
        assertEquals(1, d.getDay());
        assertEquals(9, d.getMonth());
    }
}

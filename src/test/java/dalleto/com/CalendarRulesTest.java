/*
 * Unit tests for the date rules used by the calendar screen. Jalali month lengths come from
 * PersianCalendar, and the tabular lunar date from PersianDate. Gregorian–Jalali conversion in
 * both directions is checked with DateConverter. The last test checks that RecordMatcher picks
 * reminder records by month and year.
 */
package dalleto.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The calendar rules the calendar screen rests on. */
public class CalendarRulesTest {

    @Test
    public void esfandHasThirtyDaysOnlyInALeapYear() {
        // 1399 is a leap year and 1400 is not. Month 6 has 31 days and month 7 has 30.
        assertEquals(30, PersianCalendar.daysInMonth(1399, 12));
        assertEquals(29, PersianCalendar.daysInMonth(1400, 12));
        assertEquals(31, PersianCalendar.daysInMonth(1400, 6));
        assertEquals(30, PersianCalendar.daysInMonth(1399, 7));
    }

    @Test
    public void gregorianDayGivesTheTabularLunarDate() {
        // The arguments are day, month and year: 11 March 2024 is Ramadan (month 9) 1, 1445.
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
        // One day back from Ramadan 1 lands on day 29 of month 8, so that month has 29 days here.
        d.addDays(-1);
        assertEquals(29, d.getDay());
        assertEquals(8, d.getMonth());
        d.addDays(2);
        assertEquals(1, d.getDay());
        assertEquals(9, d.getMonth());
        // 15 June 2026 is Dhu al-Hijja 29, 1447: two days on is Muharram 1448, and back again
        d = new PersianDate(15, 6, 2026);
        d.addDays(2);
        assertEquals("1/1/1448", d.getDay() + "/" + d.getMonth() + "/" + d.getYear());
        d.addDays(-1);
        assertEquals("29/12/1447", d.getDay() + "/" + d.getMonth() + "/" + d.getYear());
    }

    /**
     * Gregorian (month 1-based) and Jalali dates of the same day, around Nowruz and Esfand 30, by
     * PersianCalendar's leap rule: 1403 is a leap year and 1404 a common year.
     */
    private static final int[][] PAIRS = {
        {2020, 3, 19, 1398, 12, 29}, {2020, 3, 20, 1399, 1, 1}, {2021, 3, 20, 1399, 12, 30},
        {2021, 3, 21, 1400, 1, 1}, {2025, 3, 20, 1403, 12, 30}, {2025, 3, 21, 1404, 1, 1},
        {2026, 3, 20, 1404, 12, 29}, {2026, 3, 21, 1405, 1, 1},
        {2000, 1, 1, 1378, 10, 11}, {2024, 9, 22, 1403, 7, 1}, {2024, 9, 21, 1403, 6, 31}};

    @Test
    public void dateConverterGoesBothWays() {
        for (int[] p : PAIRS) {
            // The constructor takes a 0-based Gregorian month, while gMonth after
            // jalaliToGregorian is compared 1-based.
            DateConverter d = new DateConverter(p[0], p[1] - 1, p[2]);
            assertEquals(p[3] + "/" + p[4] + "/" + p[5], d.jYear + "/" + d.jMonth + "/" + d.jDay);
            d.jalaliToGregorian(p[3], p[4], p[5]);
            assertEquals(p[0] + "/" + p[1] + "/" + p[2], d.gYear + "/" + d.gMonth + "/" + d.gDay);
        }
    }

    @Test
    public void reminderMatchesOnlyItsMonthAndYear() {
        // 15/5/1403, digits units first
        byte[] rec = "0:0:0:211#207#228#211#216#228#209#216#210#207#:".getBytes();
        // Digits run units first, 206 + d with 216 for zero, and 228 separates the fields. So
        // 211,207 is 15, 211,216 is 05, and 209,216,210,207 is 1403.
        assertTrue(new RecordMatcher(null, 5, 1403).matches(rec));
        assertFalse(new RecordMatcher(null, 6, 1403).matches(rec));
        assertFalse(new RecordMatcher(null, 5, 1404).matches(rec));
    }
}

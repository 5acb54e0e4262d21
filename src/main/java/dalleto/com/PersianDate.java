/*
 * Converts a Gregorian date into the arithmetic Hijri calendar using long integer math only, then
 * can move it by whole days.
 */
package dalleto.com;

/** Lunar Hijri date converted from a Gregorian day, month and year. */
public final class PersianDate {
    private long day;
    private long month;
    private long year;

    public PersianDate(int day, int month, int year) {
        // Julian Day Number; (month - 14) / 12 is -1 for January and February and 0 otherwise, so
        // those months count as the end of the previous year.
        long julian = (1461L * ((month - 14L) / 12L + 4800L + year)) / 4L
                + (367L * (month - 2L - 12L * ((month - 14L) / 12L))) / 12L
                - (3L * ((year + 4900L + (month - 14L) / 12L) / 100L)) / 4L
                + day
                - 32075L;
        // Day count moved onto the Hijri epoch; j1 counts 30-year cycles of 10631 days and k1 is
        // the day inside the cycle.
        long shifted = julian - 1948440L + 10632L;
        long j1 = (shifted - 1L) / 10631L;
        long k1 = (shifted - 10631L * j1) + 354L;
        long l1 = ((10985L - k1) / 5316L) * ((50L * k1) / 17719L)
                + (k1 / 5670L) * ((43L * k1) / 15238L);
        long j2 = (k1 - ((30L - l1) / 15L) * ((17719L * l1) / 50L)
                - (l1 / 16L) * ((15238L * l1) / 43L)) + 29L;
        long mon = (24L * j2) / 709L;
        this.day = j2 - (709L * mon) / 24L;
        this.month = mon;
        this.year = (30L * j1) + l1 - 30L;
    }

    public final long getDay() {
        return day;
    }

    public final long getMonth() {
        return month;
    }

    public final long getYear() {
        return year;
    }

    /** Advance the date by the given number of days (may be negative). */
    public final void addDays(int n) {
        // Forward moves take 30 days per month, backward moves 29; day 28 plus 5 gives 33, which
        // becomes day 3 of the next month.
        day += n;
        while (day > 30) {
            day -= 30;
            month++;
            if (month > 12) {
                month %= 12;
                year++;
            }
        }
        while (day < 1) {
            day = 29 + day;
            month--;
            if (month < 1) {
                month = 12 + month;
                year--;
            }
        }
    }
}

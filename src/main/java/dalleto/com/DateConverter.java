package dalleto.com;

/**
 * Converts a Gregorian date to the Jalali (solar Hijri) calendar and back, through the Julian day
 * number. Each Jalali year starts after the years before it, counted from the epoch with the
 * program's own leap rule (PersianCalendar.daysInMonth), so the dates agree with the month grid.
 */
final class DateConverter {

  public int jYear, jMonth, jDay;

  // Set by jalaliToGregorian; gMonth is 1-based.
  public long gYear, gMonth, gDay;

  /** The month is 0-based, as java.util.Calendar gives it. */
  public DateConverter(int gYear, int gMonth0, int gDay) {
    long jdn = toJulianDay(gYear, gMonth0 + 1, gDay);
    int jy = gYear - 621;
    if (jdn < yearStart(jy)) {
      --jy;
    }

    // Farvardin to Shahrivar have 31 days (186 in all), the later months 30.
    int k = (int) (jdn - yearStart(jy));
    this.jYear = jy;
    if (k < 186) {
      this.jMonth = 1 + k / 31;
      this.jDay = k % 31 + 1;
    } else {
      k -= 186;
      this.jMonth = 7 + k / 30;
      this.jDay = k % 30 + 1;
    }
  }

  public final void jalaliToGregorian(int jy, int jm, long jd) {
    long jdn = yearStart(jy) + (jm - 1) * 31 - (jm / 7) * (jm - 7) + jd - 1;
    long a = jdn + 32044;
    long b = (4 * a + 3) / 146097;
    long c = a - 146097 * b / 4;
    long d = (4 * c + 3) / 1461;
    long e = c - 1461 * d / 4;
    long m = (5 * e + 2) / 153;
    this.gDay = e - (153 * m + 2) / 5 + 1;
    this.gMonth = m + 3 - 12 * (m / 10);
    this.gYear = 100 * b + d - 4800 + m / 10;
  }

  /**
   * Julian day number of Farvardin 1 of Jalali year jy: Farvardin 1 of year 1 (19 March 622,
   * Julian calendar) plus 365 days for each year before jy, and one more where Esfand has 30.
   */
  private static long yearStart(int jy) {
    long jdn = 1948321;
    for (int y = 1; y < jy; ++y) {
      jdn += 365 + PersianCalendar.daysInMonth(y, 12) - 29;
    }
    return jdn;
  }

  private static long toJulianDay(int year, int month, int day) {
    int a = (14 - month) / 12;
    long y = year + 4800 - a;
    int m = month + 12 * a - 3;
    return day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
  }
}

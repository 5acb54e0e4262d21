package dalleto.com;

final class PersianCalendar {
	/**
	 * Farvardin to Shahrivar have 31 days, Mehr to Bahman 30, and Esfand 29, or 30 in a leap year.
	 */
	private static int[] monthDaysBase = new int[]{31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};
	public static final int[] monthDays;

	static {
		/**
		 * Days in each Gregorian month for a common year
		 */
		int[] gregorianMonthDays = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		monthDays = new int[]{30, 30, 29, 29, 30, 29, 30, 29, 29, 30, 30, 29};
	}

	/**
	 * Computes the number of days in the specified month of a Persian calendar year.
	 *
	 * @param year  Persian calendar year
	 * @param month Persian calendar month (1-based, 1 = Farvardin, 12 = Esfand)
	 * @return the number of days in the specified month
	 */
	public static int daysInMonth(int year, int month) {
		// Month must be 1 to 12, since other values index past the table. Only Esfand depends on
		// the year.
		if (month == 12) {
			boolean isLeap;
			if (year == 474) {
				isLeap = true;
			} else {
				if (year < 474) {
					year += 42;
				} else {
					year += 38;
				}

				// Years are shifted into a 128-year cycle. For 1399: 1399 + 38 = 1437, and 1437 %
				// 128 = 29, which falls in the first band with 29 % 4 == 1, so Esfand has 30 days.
				year %= 128;
				if (year == 0) {
					isLeap = true;
				} else if (year <= 34) {
					if (year % 4 == 1 && year != 1) {
						isLeap = true;
					} else {
						isLeap = false;
					}
				} else if (year <= 67) {
					if (year % 4 == 2) {
						isLeap = true;
					} else {
						isLeap = false;
					}
				} else if (year <= 100) {
					if (year % 4 == 3) {
						isLeap = true;
					} else {
						isLeap = false;
					}
				} else {
					if (year % 4 == 0) {
						isLeap = true;
					} else {
						isLeap = false;
					}
				}
			}

			if (isLeap) return 30;
		}

		return monthDaysBase[month - 1];
	}
}

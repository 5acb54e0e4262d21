/*
 * Timer task that splits the current hour (0 to 23), minute and second into tens and units digits
 * in its fields, then asks the app to repaint so the display picks them up.
 */
package dalleto.com;

import java.util.Calendar;
import java.util.TimerTask;

final class ClockTask extends TimerTask
{
	private final BookPage page;
	int hourTens;
	int hourUnits;
	int minuteTens;
	int minuteUnits;
	int secondTens;
	int secondUnits;

	ClockTask(BookPage page)
	{
		this.page = page;
	}

	public final void run()
	{
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		int second = now.get(Calendar.SECOND);
		hourTens = hour / 10;
		hourUnits = hour % 10;
		minuteTens = minute / 10;
		minuteUnits = minute % 10;
		secondTens = second / 10;
		secondUnits = second % 10;
		BookPage.getApp(page).repaint();
	}
}

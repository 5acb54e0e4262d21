/*
 * Record filter that accepts a record only when two numbers encoded in its text equal checksumA
 * and checksumB. The text is cut after the third colon, and up to the next colon; inside that
 * part, three '#'-fields are skipped. The next two fields are decoded and compared with A, then
 * one field is skipped and the next four are decoded for B. The fields of each group are inserted
 * at index 0, so decodeNumber sees them in reverse order. A record without this layout throws from
 * substring or parseShort instead of returning false.
 */
package dalleto.com;

import java.util.Vector;

import javax.microedition.rms.RecordFilter;

public final class RecordMatcher implements RecordFilter {
	private int checksumA;
	private int checksumB;
	private final CalendarScreen calendarScreen;

	public RecordMatcher(CalendarScreen calendarScreen, int checksumA, int checksumB) {
		this.calendarScreen = calendarScreen;
		this.checksumA = checksumA;
		this.checksumB = checksumB;
	}

	public final boolean matches(byte[] bs) {
		// The bytes are decoded with the platform default charset.
		String s = new String(bs);
		// A missing colon gives indexOf -1, so +1 is 0 and the whole string is kept.
		int i = s.indexOf(":") +1;

		s = s.substring(i); // first colon
		i = s.indexOf(":") +1;

		s = s.substring(i); // second colon
		i = s.indexOf(":") +1;
		s = s.substring(i); // 3rd colon

		// keep only the part before the next colon
		i = s.indexOf(":");
		// Requires a fourth colon; without one, substring(0, -1) throws.
		s = s.substring(0, i);

		i = s.indexOf("#") +1;
		s = s.substring(i); // first #

		i = s.indexOf("#") +1;
		s = s.substring(i); // 2nd #

		i = s.indexOf("#") +1;
		s = s.substring(i); // 3rd #


		Vector lastdigits = new Vector();
		
		lastdigits.removeAllElements();
		i = s.indexOf("#");
		// Parsing and reprinting normalises each field, e.g. "007" becomes "7". Inserting at 0
		// turns fields "12#34#" into the list ["34", "12"].
		lastdigits.insertElementAt(""+Short.parseShort(s.substring(0, i)), 0); // 4th #
		s = s.substring(i+1);
		i= s.indexOf("#");
		lastdigits.insertElementAt(""+Short.parseShort(s.substring(0, i)), 0); // 5th #
		s= s.substring(i+1);
		
		int mChecksumA = (int)BookCanvas.decodeNumber(lastdigits);
		if (mChecksumA != this.checksumA) {
			// A mismatch on A returns before the B fields are parsed.
			return false;
		}
		
		i = s.indexOf("#") +1;
		s = s.substring(i); // 6th #

		lastdigits.removeAllElements();
		i = s.indexOf("#");
		lastdigits.insertElementAt(""+Short.parseShort(s.substring(0, i)), 0); // 7th #
		s = s.substring(i+1);
		i= s.indexOf("#");
		lastdigits.insertElementAt(""+Short.parseShort(s.substring(0, i)), 0); // 8th #
		s = s.substring(i +1);
		i= s.indexOf("#");
		lastdigits.insertElementAt(""+Short.parseShort(s.substring(0, i)), 0); // 9th #
		s = s.substring(i +1);
		i= s.indexOf("#");
		// The last B field must also be followed by '#', or substring(0, -1) throws.
		lastdigits.insertElementAt(""+Short.parseShort(s.substring(0, i)), 0); // 10th #
		
		int mChecksumB = (int)BookCanvas.decodeNumber(lastdigits);
		if (mChecksumB != this.checksumB) {
			return false;
		}
		
		
		return true;
   }
}

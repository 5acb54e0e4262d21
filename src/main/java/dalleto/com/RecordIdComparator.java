/*
 * Orders RMS records by the whole number between the first and second colon of each record's text,
 * compared numerically so a:7:x sorts before b:12:y. A record without two colons makes substring
 * throw, and a non-numeric middle part makes parseInt throw.
 */
package dalleto.com;

import javax.microedition.rms.RecordComparator;

final class RecordIdComparator implements RecordComparator {
  private int index;
  private int leftId;
  private int rightId;

  private RecordIdComparator(BookPage page, byte marker) {}

  public final int compare(byte[] left, byte[] right) {
    String leftText = new String(left);
    String rightText = new String(right);
    index = leftText.indexOf(":");
    leftText = leftText.substring(index + 1);
    index = leftText.indexOf(":");
    leftId = Integer.parseInt(leftText.substring(0, index));
    index = rightText.indexOf(":");
    rightText = rightText.substring(index + 1);
    index = rightText.indexOf(":");
    rightId = Integer.parseInt(rightText.substring(0, index));
    if (leftId < rightId) return -1;
    if (leftId > rightId) return 1;
    return 0;
  }

  RecordIdComparator(BookPage page) {
    this(page, (byte) 0);
  }
}

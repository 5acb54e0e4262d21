/*
 * Pairs a text string, initially empty, with a position that stays at -1 until assigned.
 */
package dalleto.com;

final class LineInfo
{

    String text;
    int position;

    private LineInfo(BookReader bookreader, byte byte0)
    {
        text = new String();
        position = -1;
    }

    LineInfo(BookReader bookreader)
    {
        this(bookreader, (byte)0);
    }
}

/*
 * Plain holder for an item's label, index, row span, count and selected flag; the constructor sets
 * nothing.
 */
package dalleto.com;

final class ItemInfo3
{

    String label;
    int index;
    int rowStart;
    int rowEnd;
    int count;
    boolean selected;

    private ItemInfo3(MmsComposer mmsform, byte byte0)
    {
    }

    ItemInfo3(MmsComposer mmsform)
    {
        this(mmsform, (byte)0);
    }
}

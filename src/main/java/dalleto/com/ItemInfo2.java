/*
 * Plain record of an offset, length, name, count, index and visibility flag.
 */
package dalleto.com;

final class ItemInfo2 {
	int offset, length;
	String name;
	int count;
	int index;
	boolean visible;

	private ItemInfo2(ReaderState owner, byte unused) {
	}

	ItemInfo2(ReaderState owner) {
		this(owner, (byte) 0);
	}
}

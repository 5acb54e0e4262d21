/*
 * Plain holder for one list entry's label, index, position, width and selection flag.
 */
package dalleto.com;

final class PageInfo {
	String label;
	int index;
	int x, y, width;
	boolean selected;

	private PageInfo(TextListPanel parent, byte empty) {
	}

	PageInfo(TextListPanel parent) {
		this(parent, (byte) 0);
	}
}

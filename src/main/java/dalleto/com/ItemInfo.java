package dalleto.com;

/**
 * Need some info about the item
 */
final class ItemInfo {
	/**
	 * The panel argument is ignored, and all fields start at their default values.
	 */
	ItemInfo(OptionsPanel p) {}
	boolean selected;
	int index;
	int flags;
	int offset;
	int total;
	String label;
}

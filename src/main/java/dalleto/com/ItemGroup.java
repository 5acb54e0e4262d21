/*
 * Plain holder for a title, a vector of items and a vector of child groups.
 */
package dalleto.com;

import java.util.Vector;

final class ItemGroup {
	public Vector items;
	public String title;
	public Vector children = new Vector();

	public ItemGroup(EventListener owner) {
		items = new Vector();
	}
}

package dalleto.com;

import java.util.Vector;

/**
 * The marks of a part that was left, kept under the part's name until it is entered again.
 */
final class PartMarks
{
	private final BookCanvas app;
	String bookName;
	Vector savedItems;

	PartMarks(BookCanvas app)
	{
		this.app = app;
		bookName = app.bookPage.bookPath;
		savedItems = new Vector();
		for ( int i = 0; i < app.reader.markStarts.size(); i++ )
		{
			savedItems.addElement(app.reader.markStarts.elementAt(i));
		}
	}

	final void restore()
	{
		for ( int i = 0; i < savedItems.size(); i++ )
		{
			app.reader.markStarts.addElement(savedItems.elementAt(i));
		}
	}
}

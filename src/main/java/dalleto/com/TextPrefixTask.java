package dalleto.com;

final class TextPrefixTask implements Runnable
{
	private final BookPage page;
	private final String fileName;
	private final int dot;

	TextPrefixTask(BookPage page, String fileName, int dot)
	{
		this.page = page;
		this.fileName = fileName;
		this.dot = dot;
		BookPage.getApp(page).audioTask = this;
	}

	/**
	 * Plays the narration named by the file name up to its dot, or by the whole name when it has
	 * none.
	 */
	public final void run()
	{
		BookPage.playAudio(page, dot == -1 ? fileName : fileName.substring(0, dot));
	}
}

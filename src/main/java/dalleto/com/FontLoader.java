package dalleto.com;

/**
 * Loads bitmap fonts in the background...
 */
final class FontLoader implements Runnable  {

	/** Creates a new instance */
	FontLoader(StartupTask task) {}

	/**
	 * Runs this thread and starts loading main font.
	 */
	public final void run() {
		// This replaces the shared MBook.fonts. The StartupTask given to the constructor is not
		// kept.
		MBook.fonts = new BitmapFont();
	}
}

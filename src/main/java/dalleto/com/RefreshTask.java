package dalleto.com;

import java.util.TimerTask;

final class RefreshTask extends TimerTask
{
	private final ChapterList owner;
	
	RefreshTask(ChapterList owner)
	{
		this.owner = owner;
	}

	/**
	 * Each run replaces the list's loader with a new PageLoader for the same list.
	 */
	public final void run() {
		ChapterList.setLoader(owner, new PageLoader(owner));
	}

}

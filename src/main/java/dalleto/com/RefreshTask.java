/*
 * Timer task that, on each run, gives the owner a fresh PageLoader built for that owner through
 * EventListener.setLoader.
 */
package dalleto.com;

import java.util.TimerTask;

final class RefreshTask extends TimerTask
{
	private final EventListener owner;
	
	RefreshTask(EventListener owner)
	{
		this.owner = owner;
	}

	public final void run() {
		EventListener.setLoader(owner, new PageLoader(owner));
	}

}

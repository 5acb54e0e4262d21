/*
 * Timer task that scrolls an AudioPageView cursor back and forth, switching direction through the
 * paused flag. While not paused, it moves the cursor forward by the scroll offset, at most 10 per
 * tick. When the offset reaches 0, it flips to paused and sleeps for one second. While paused, it
 * moves the cursor back until the cursor's right edge is at markerX, then snaps it there, flips
 * back and sleeps. Each moving tick resets the line Y to the top and repaints the host.
 */
package dalleto.com;

import java.util.TimerTask;

final class MarqueeTask2 extends TimerTask
{

	private final AudioPageView owner;        
	private boolean paused;
    private int offset;
	
	public MarqueeTask2(AudioPageView owner) 
	{
		this.owner = owner;;
		this.paused = false;
	}
	
	public final void run() 
	{
		if (paused) 
		{			
			// How far the cursor's right edge is past the marker: width 30, x 50 and marker 65
			// give 15, so it steps 10, then 5, then snaps.
			offset = 
                    (AudioPageView.getCursorImage(owner).getWidth() + 
                        AudioPageView.getCursorX(owner)) - 
                            AudioPageView.getMarkerX(owner);
			if (offset <= 0) 
			{
				AudioPageView.setCursorX(owner, 
                        (short)(AudioPageView.getMarkerX(owner) - 
                            AudioPageView.getCursorImage(owner).getWidth()));
				paused = false;
                try
                {
                    Thread.sleep(1000);
                }
                catch(InterruptedException e) {}
				return;
			}
			if (offset < 10)
				AudioPageView.decreaseCursorX(owner, offset);
			else
				AudioPageView.decreaseCursorX(owner, 10);
            
            AudioPageView.setLineY(owner, AudioPageView.getTop(owner));
			
			AudioPageView.getHost(owner).repaint();
		}
		else 
		{
			if (AudioPageView.getScrollOffset(owner) <= 0) 
			{
				paused = true;
                try
                {
                    Thread.sleep(1000);
                }
                catch(InterruptedException e) {}
				return;
			}
			if (AudioPageView.getScrollOffset(owner) < 10)
				AudioPageView.increaseCursorX(owner, (int)AudioPageView.getScrollOffset(owner));
			else
				AudioPageView.increaseCursorX(owner, 10);
						
			AudioPageView.setLineY(owner, AudioPageView.getTop(owner));		
			
			AudioPageView.getHost(owner).repaint();
		}
	}
	
}

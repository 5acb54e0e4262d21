/*
 * Shows a media control strip at the bottom of the screen for the book page's audio player, with
 * five knob positions (0 to 4): play/pause toggle, stop, volume up, volume down, and close. Key
 * codes and axis input move the knob and activate the selected position. paint draws the bar, the
 * knob at its position and, while playback is not paused, the icon. After initialize or the close
 * action, the next visible paint starts a SlideAnimator. The panel registers itself as the
 * player's listener, so end, stop-at-time and error events put it into the stopped state.
 */
package dalleto.com;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MediaPanel implements PlayerListener{
	
	/**
	 * Volume steps indexed by volumeIndex, which starts at 2 (level 50); activateItem clamps the
	 * index to 0..4 before each setLevel call.
	 */
	private final int[] volumeLevels = {0, 25, 50, 75, 100};
	public BookCanvas canvas;
	public boolean visible;
	private int x;
	public int y;
	private Image barImage;
	private Image knobImage;
	private Image iconImage;
	/**
	 * Knob position; increaseLevel and decreaseLevel keep it within 0..4, and activateItem
	 * dispatches on it.
	 */
	private int level;
	public int barY;
	private int volumeIndex = 2;
	public SlideAnimator refreshTask;
	/**
	 * Set by initialize and by the close action; the next visible paint creates and starts one
	 * SlideAnimator, then clears it so no second animator starts from the same request.
	 */
	private boolean pendingStart;
	public boolean active;
	private boolean paused;

	private VolumeControl volumeControl = null;
	private Player player = null;
	/**
	 * Playback position saved by pausePlayback and restored by resumePlayback; stopPlayback zeroes
	 * it, so the next resume after a stop seeks to the beginning.
	 */
	private long mediaTime;
	
	public MediaPanel(BookCanvas canvas)
	{
		this.canvas = canvas;

		try
		{						
			// Screens narrower than 240 pixels use the smaller image set; paint repeats the same
			// test to pick the matching offsets and knob step.
			if(BookCanvas.screenWidth < 240)
			{
				barImage = Image.createImage("/gfx/40.png");
				knobImage = Image.createImage("/gfx/41.png");
				iconImage = Image.createImage("/gfx/42.png");		
			}
			else
			{
				barImage = Image.createImage("/gfx/44.png");
				knobImage = Image.createImage("/gfx/45.png");
				iconImage = Image.createImage("/gfx/46.png");		
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// initialize reads barImage's size, so it must run after the images are loaded.
		initialize();
	}
	
	public final void paint(Graphics g)
	{	
		if(visible)
		{
			g.drawImage(barImage, x, barY, Graphics.TOP | Graphics.LEFT);
			
			if(BookCanvas.screenWidth < 240)
			{
				if(!paused)
					g.drawImage(iconImage, x + 14, barY + 15, Graphics.VCENTER | Graphics.HCENTER);
	
				// On small screens the knob moves 28 pixels per level and is centred: level 3 puts
				// its centre at x + 14 + 84 = x + 98.
				g.drawImage(knobImage, x + 14 + level * 28, barY, Graphics.TOP | Graphics.HCENTER);
			}
			else
			{
				if(!paused)
					g.drawImage(iconImage, x + 24, barY + 20, Graphics.VCENTER | Graphics.HCENTER);
	
				// On large screens the knob moves 48 pixels per level and is anchored by its left
				// edge: level 2 puts that edge at x + 2 + 96 = x + 98.
				g.drawImage(knobImage, x + 2 + level * 48, barY, Graphics.TOP | Graphics.LEFT);				
			}	

			if(pendingStart)
			{
				refreshTask = new SlideAnimator(this);
				refreshTask.start();
				pendingStart = false;
			}
		}
	}
	
	/**
	 * -4 and -3 move the knob right and left, -5 and -7 both activate the selected position, and
	 * any other code is ignored.
	 */
	public final void handleKeyPress(int key)
	{
		switch(key)
		{
			case -4:
				increaseLevel();
				return;
				
			case -3:
				decreaseLevel();
				return;
				
			case -7:
			case -5:
				activateItem();
				break;
		}
	}

	/**
	 * Axes 5 and 6 move the knob only when the value's magnitude exceeds 100, so small deflections
	 * are ignored; axis 1 activates whatever val is.
	 */
	public final void handleAxis(int axis, int val)
	{
		if(axis == 5)
		{
			if(Math.abs(val) > 100)
			{
				decreaseLevel();
				return;
			}
		}
		else if(axis == 6)
		{
			if(Math.abs(val) > 100)
			{
				increaseLevel();
				return;
			}
		}
		else if(axis == 1)
		{
			activateItem();
		}
	}
	
	public final void initialize()
	{						
		// The page's current player, which a new chapter replaces.
		this.player = this.canvas.bookPage.player;
		// The player can still be null here; the play/pause action fetches it again before it is
		// used.
		this.volumeControl = this.canvas.bookPage.volume;		
		if(player != null)
			player.addPlayerListener(this);
		visible = true;		
		BookCanvas.screenMode = 31;
		// x centres the bar horizontally; y leaves a 5-pixel margin above the bottom edge.
		x = BookCanvas.screenWidth / 2 - barImage.getWidth() / 2;
		y = BookCanvas.screenHeight - barImage.getHeight() - 5;
		active = true;		
		pendingStart = true;
		// barY starts one bar height below y, which is screenHeight - 5, so the bar begins nearly
		// all below the screen; barY is public and is the value used as the drawn position.
		barY = y + barImage.getHeight();
		BookCanvas.keysEnabled = false;
		canvas.gameBoard.stopAnimation();				
		level = 0;
		paused = false;
	}
	
	private void decreaseLevel()
	{
		if(level > 0)
		{		
			level--;
			canvas.repaint();
		}
	}
	
	private void increaseLevel()
	{
		if(level < 4)
		{		
			level++;
			canvas.repaint();
		}
	}
	
	private void activateItem()
	{
		switch(level)
		{
			case 0:
				// If no player existed when initialize ran, this reads it from the page again and
				// registers the listener before toggling playback.
				if(player == null)
				{
					player = canvas.bookPage.player;
					volumeControl = canvas.bookPage.volume;
					if(player != null)
						player.addPlayerListener(this);
				}
				if(paused)
				{
					resumePlayback();
				}
				else
				{
					pausePlayback();
				}	
				canvas.repaint();
				break;
			case 1:
				stopPlayback();	
				canvas.repaint();
				break;
			case 2:
				if(volumeControl != null)
				{
					// Each activation raises the volume one step; at index 4 it stays there and
					// level 100 is applied again.
					volumeIndex++;
					
					if(volumeIndex > 4)
					{		
						volumeIndex = 4;
					}					
					
					volumeControl.setLevel(volumeLevels[volumeIndex]);
				}
				break;
			case 3:
				if(volumeControl != null)
				{
					// Each activation lowers the volume one step; at index 0 it stays there and
					// level 0 is applied again.
					volumeIndex--;
					
					if(volumeIndex < 0)
					{		
						volumeIndex = 0;
					}
					
					volumeControl.setLevel(volumeLevels[volumeIndex]);
				}
				break;				
			case 4:
				// Closing sets pendingStart together with active = false, so the next paint starts
				// another SlideAnimator; the game board animation resumes and screen mode returns
				// to 3.
				active = false;
				pendingStart = true;
				BookCanvas.keysEnabled = false;
				canvas.gameBoard.startAnimation();
				BookCanvas.screenMode = 3;
				canvas.repaint();
				break;
		}
	}

	private void pausePlayback()
	{
		if(player != null)
		{
			try
			{			
				// The position is read before stop so that resume can seek back to it; paused is
				// set only if both calls succeed.
				mediaTime = player.getMediaTime();			
				player.stop();
				paused = true;
			}
			catch(Exception e)
			{
				System.out.println("in pause:" + e);
			}
		}
	}

	private void resumePlayback()
	{
		if(player != null)
		{
			try
			{			
				player.setMediaTime(mediaTime);
				player.start();
				paused = false;
			}
			catch(Exception e)
			{
				e.printStackTrace();				
			}
		}
	}

	private void stopPlayback()
	{
		if(player != null)
		{
			try
			{			
				mediaTime = 0;
				player.stop();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		// paused is set even when there is no player or stop threw, so the icon is hidden and the
		// next play action goes through resumePlayback from position 0.
		paused = true;
	}
	
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		if (event.equals(PlayerListener.END_OF_MEDIA) ||
			event.equals(PlayerListener.STOPPED_AT_TIME) ||
			event.equals(PlayerListener.ERROR))
		{
			// Each of these three events runs the same stop path, which resets the saved position
			// to 0.
			stopPlayback();
			canvas.repaint();			
		}
	}

	static Image getBarImage(MediaPanel panel)
	{
		return panel.barImage;
	}
}

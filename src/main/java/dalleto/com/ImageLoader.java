/*
 * Fills the main canvas image fields from resources, as a Runnable meant for a background thread.
 * The frame pieces come from one skin image laid out as a 3 by 3 grid. Screens narrower than 360
 * pixels use skin1.png with 45-pixel cells. Wider screens use skin1b.png with 90-pixel cells and
 * also set both MBook border sizes to 90. The loads sit in two separate try blocks that swallow
 * every exception. A failing image stops only the later loads in its own block and leaves those
 * fields unassigned.
 */
package dalleto.com;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Loads main canvas images  in the background...
 */
final class ImageLoader implements Runnable  {
	
	/** The book class */
	private final MBook book;

	/** Creates a new instance */
	ImageLoader(MBook book) {
		// Kept so run can reach book.mainCanvas, which receives every loaded image.
		this.book = book;
	}

	/**
	 * Runs this thread and loads the skin and the other canvas images.
	 */
	public final void run() {
		
		try {
			final String skinName ; 
			// The width test here decides the skin file; the same test below decides the cell size
			// used to cut it.
			if(BookCanvas.screenWidth < 360)
				skinName = "skin1.png";
			else
				skinName = "skin1b.png";
			
			Image.createImage("/gfx/102.png");
			
			if (BookCanvas.screenWidth < 360) {
				// Cells are 45 pixels: the corners are at x and y of 0 or 90, the edges are the
				// middle cells, and the centre at (45,45) is the back tile fallback.
				final Image skin = Image.createImage("/gfx/" + skinName);
				
				this.book.mainCanvas.bottomLeft = Image.createImage(skin, 0, 90, 45, 45, Sprite.TRANS_NONE);

				this.book.mainCanvas.topLeft = Image.createImage(skin, 0, 0, 45, 45, Sprite.TRANS_NONE);

				this.book.mainCanvas.bottomRight = Image.createImage(skin, 90, 90, 45, 45, Sprite.TRANS_NONE);

				this.book.mainCanvas.topRight = Image.createImage(skin, 90, 0, 45, 45, Sprite.TRANS_NONE);

				// A separate tile.png, when the resource exists, overrides the centre cell of the
				// skin as the background tile.
				if(dalleto.com.Sprite.openResource("/gfx/tile.png") !=null)
					this.book.mainCanvas.backTile = Image.createImage("/gfx/tile.png");
				else
					this.book.mainCanvas.backTile = Image.createImage(skin, 45, 45, 45, 45, Sprite.TRANS_NONE);

				this.book.mainCanvas.topTile = Image.createImage(skin, 45, 0, 45, 45, Sprite.TRANS_NONE);

				this.book.mainCanvas.bottomTile = Image.createImage(skin, 45, 90, 45, 45, Sprite.TRANS_NONE);

				this.book.mainCanvas.leftTile = Image.createImage(skin, 0, 45, 45, 45, Sprite.TRANS_NONE);

				this.book.mainCanvas.rightTile = Image.createImage(skin, 90, 45, 45, 45, Sprite.TRANS_NONE);
			} else {
				// Only the wide branch sets the borders; on narrow screens they keep whatever
				// value they already had.
				MBook.BORDER_UP = 90;
				MBook.BORDER_DOWN = 90;
				
				final Image skin = Image.createImage("/gfx/" + skinName);
				
				// Cells double to 90 pixels, so the corners sit at 0 or 180, e.g. bottomRight is
				// cut from (180,180).
				this.book.mainCanvas.bottomLeft = Image.createImage(skin, 0, 180, 90, 90, Sprite.TRANS_NONE);

				this.book.mainCanvas.topLeft = Image.createImage(skin, 0, 0, 90, 90, Sprite.TRANS_NONE);

				this.book.mainCanvas.bottomRight = Image.createImage(skin, 180, 180, 90, 90, Sprite.TRANS_NONE);

				this.book.mainCanvas.topRight = Image.createImage(skin, 180, 0, 90, 90, Sprite.TRANS_NONE);

				if(dalleto.com.Sprite.openResource("/gfx/tile.png") !=null)
					this.book.mainCanvas.backTile = Image.createImage("/gfx/tile.png");
				else
					this.book.mainCanvas.backTile = Image.createImage(skin, 90, 90, 90, 90, Sprite.TRANS_NONE);

				this.book.mainCanvas.topTile = Image.createImage(skin, 90, 0, 90, 90, Sprite.TRANS_NONE);

				this.book.mainCanvas.bottomTile = Image.createImage(skin, 90, 180, 90, 90, Sprite.TRANS_NONE);

				this.book.mainCanvas.leftTile = Image.createImage(skin, 0, 90, 90, 90, Sprite.TRANS_NONE);

				this.book.mainCanvas.rightTile = Image.createImage(skin, 180, 90, 90, 90, Sprite.TRANS_NONE);
			}
			
			// These loads run for both screen sizes and share the first try block, so a failed
			// skin load also skips them.
			this.book.mainCanvas.footerLeft = Image.createImage("/gfx/15.png");

			this.book.mainCanvas.footerTile = Image.createImage("/gfx/16.png");

			this.book.mainCanvas.footerRight = Image.createImage("/gfx/17.png");

			this.book.mainCanvas.leftCapImage = Image.createImage("/gfx/2.png");

			this.book.mainCanvas.tileSet = Image.createImage("/gfx/1.png");

			this.book.mainCanvas.rightCapImage = Image.createImage("/gfx/3.png");

			this.book.mainCanvas.labelOne = Image.createImage("/gfx/5.png");

			this.book.mainCanvas.labelTwo = Image.createImage("/gfx/6.png");
			
		} catch (Exception e) {
			
		}
		
		// This block is independent: if the first block failed, these images are still attempted.
		// Within this block, one missing file leaves every later field here unassigned.
		try {
			this.book.mainCanvas.tileImage = Image.createImage("/gfx/mm7.png");

			this.book.mainCanvas.cursorImage = Image.createImage("/gfx/120.png");

			this.book.mainCanvas.leftKeyImage = Image.createImage("/gfx/8.png");

			this.book.mainCanvas.rightKeyImage = Image.createImage("/gfx/9.png");

			this.book.mainCanvas.barImage = Image.createImage("/gfx/137.png");

			this.book.mainCanvas.labelThree = Image.createImage("/gfx/10.png");

			this.book.mainCanvas.labelFour = Image.createImage("/gfx/11.png");

			this.book.mainCanvas.labelFive = Image.createImage("/gfx/12.png");

			this.book.mainCanvas.leftBarImage = Image.createImage("/gfx/13.png");

			// 1.png is loaded a second time, as the tile of the top-anchored bar.
			this.book.mainCanvas.barTileImage = Image.createImage("/gfx/1.png");

			this.book.mainCanvas.rightBarImage = Image.createImage("/gfx/14.png");

			this.book.mainCanvas.labelEight = Image.createImage("/gfx/143.png");

			this.book.mainCanvas.labelNine = Image.createImage("/gfx/144.png");

			this.book.mainCanvas.separatorImage = Image.createImage("/gfx/mm6.png");

			this.book.mainCanvas.hintImage = Image.createImage("/gfx/mm8.png");

			this.book.mainCanvas.openQuote = Image.createImage("/gfx/31.png");

			this.book.mainCanvas.openQuoteAlt = Image.createImage("/gfx/33.png");

			this.book.mainCanvas.closeQuote = Image.createImage("/gfx/32.png");

			this.book.mainCanvas.closeQuoteAlt = Image.createImage("/gfx/34.png");

			this.book.mainCanvas.labelSix = Image.createImage("/gfx/29.png");

			this.book.mainCanvas.playIcon = Image.createImage("/gfx/35.png");

			this.book.mainCanvas.labelSeven = Image.createImage("/gfx/30.png");

			this.book.mainCanvas.markerImage = Image.createImage("/gfx/22.png");

			this.book.mainCanvas.listSheet = Image.createImage("/gfx/m0.png");
		} catch (Exception e) {}
	}
	
}

/*
 * Draws a horizontal bar: a left cap, a tiled track with a thumb over it, and a right cap, all cut
 * from images rotated 90 degrees. The thumb position comes from value, kept between 0 and range,
 * where range is steps times stepSize. value starts at range, which puts the thumb at the right
 * end of the track; advance moves it left. The thumb and track are TiledLayers inside one
 * LayerManager, and paint draws them between the caps. layout rebuilds only the track layer, and
 * setSteps rebuilds the thumb layer and the manager. enabled is only stored and returned.
 */
package dalleto.com;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class ProgressBar {
	private boolean enabled;
	private int y;
	private int x;
	private int right;
	
	/**
	 * Usable track length between the caps, always rounded down to a multiple of 4.
	 */
	private int trackWidth;
	/**
	 * Used both as the thumb size in the position maths and as the thumb layer's column count.
	 */
	private int thumbWidth;
	private int thumbX;

	private int steps = 10;
	private int stepSize = 1;
	/**
	 * Amount value drops for each unit passed to advance; setSteps sets it equal to stepSize.
	 */
	private int step;
	private int range;
	private int value;
	
	private Image leftCap;
	private Image rightCap;
	private Image trackImage;
	private Image thumbImage;
	
	private Image tmpImage;
	
	private TiledLayer thumbLayer;
	private TiledLayer trackLayer;
	private LayerManager layers;
	
	
	public ProgressBar(BookCanvas c, int _x, int _y) {
		try {
			tmpImage = Image.createImage("/gfx/69.png");
			trackImage = Image.createImage(tmpImage, 0, 0, tmpImage.getWidth(), tmpImage.getHeight(), Sprite.TRANS_ROT90);

			tmpImage = Image.createImage("/gfx/70.png");
			thumbImage = Image.createImage(tmpImage, 0, 0, tmpImage.getWidth(), tmpImage.getHeight(), Sprite.TRANS_ROT90);

			tmpImage = Image.createImage("/gfx/71.png");
			rightCap = Image.createImage(tmpImage, 0, 0, tmpImage.getWidth(), tmpImage.getHeight(), Sprite.TRANS_ROT90);

			tmpImage = Image.createImage("/gfx/72.png");
			leftCap = Image.createImage(tmpImage, 0, 0, tmpImage.getWidth(), tmpImage.getHeight(), Sprite.TRANS_ROT90);
			
			tmpImage= null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		this.enabled = false;
		
		this.y = 5+20;//25
		this.x = 47;
		this.right = BookCanvas.screenWidth-47;
		
		this.layers= null;
	    this.trackLayer = null;
	    this.thumbLayer = null;
		
		this.step = stepSize;
		
		// Example: screen width 240 with 10-pixel caps gives right 193, then 193 - 47 - 20 = 126,
		// which is rounded down to 124.
		this.trackWidth = this.right - this.x -(this.rightCap.getWidth()+this.leftCap.getWidth());
		this.trackWidth -= this.trackWidth % 4;
		
		this.range = this.steps * this.stepSize;
		// With the defaults (range 10), 124 × 124 / 10 is far above 124, so the thumb fills the
		// track and thumbX is 0. With setSteps(100, 2), range is 200 and the thumb is 76, leaving
		// thumbX at 48.
		this.thumbWidth = Math.min(this.trackWidth - (this.stepSize / 3), this.trackWidth * this.trackWidth / this.range);
        if (this.thumbWidth <= 0) {
            this.thumbWidth = 1;
        }
        
        this.thumbX = (this.trackWidth - this.thumbWidth);
        this.value = this.range;
        
        // Track layer has trackWidth / 4 + 1 columns, e.g. 32 for a 124-pixel track, all set to
        // tile 1.
        this.trackLayer = new TiledLayer(this.trackWidth / 4 + 1, 1, this.trackImage, this.trackImage.getWidth(), this.trackImage.getHeight());
        this.trackLayer.fillCells(0, 0, this.trackWidth / 4 + 1, 1, 1);

        this.thumbLayer = new TiledLayer(this.thumbWidth, 1, this.thumbImage, this.thumbImage.getWidth(), this.thumbImage.getHeight());
        this.thumbLayer.fillCells(0, 0, this.thumbWidth, 1, 1);
        
        this.layers = new LayerManager();
        // The thumb is appended first, so the LayerManager draws it above the track.
        this.layers.append(this.thumbLayer);
        this.layers.append(this.trackLayer);
	}
	
	
    public final void paint(Graphics g) {
		g.drawImage(this.leftCap, this.x, this.y, Graphics.TOP|Graphics.LEFT);
		this.thumbLayer.setPosition(this.thumbX, 0);
		// The layer origin is just right of the left cap and 5 pixels below y; thumbX is measured
		// from that origin.
		this.layers.paint(g, this.x +this.leftCap.getWidth(), this.y+5);
		g.drawImage(this.rightCap, this.right-this.rightCap.getWidth(), this.y, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * steps below 1 are raised to 1, but stepSize is not checked. A stepSize of 0 makes range 0,
     * and the division below throws ArithmeticException.
     */
    public final void setSteps(int steps, int stepSize) {
        if (steps <= 0) {
            steps = 1;
        }
        if (steps <= 0) {
            steps = 1;
        }
        this.steps= steps;
        this.stepSize = stepSize;
        
        this.step = stepSize;
        this.range = this.steps * this.stepSize;
        this.thumbWidth = Math.min(this.trackWidth - (stepSize / 3), this.trackWidth * this.trackWidth / this.range);
        if (this.thumbWidth <= 0) {
            this.thumbWidth = 1;
        }
        
        this.thumbX = (this.trackWidth - this.thumbWidth);
        this.value = this.range;
        
        // The thumb layer and manager are rebuilt, and the current trackLayer is put into the new
        // manager, so running this after layout brings a rebuilt track into the drawing.
        this.thumbLayer = new TiledLayer(this.thumbWidth, 1, this.thumbImage, this.thumbImage.getWidth(), this.thumbImage.getHeight());
        this.thumbLayer.fillCells(0, 0, this.thumbWidth, 1, 1);
        
        this.layers = new LayerManager();
        this.layers.append(this.thumbLayer);
        this.layers.append(this.trackLayer);
    }


    public final void advance(int value) {
       	
    	// Each unit lowers value by step, and negative arguments raise it. Example: range 200,
    	// step 2, value 200, advance(10) gives value 180 and thumbX = 48 × 180 / 200 = 43.
    	this.value = this.value - value*this.step;
		
		if(this.value <0)
			this.value =0;
		else if (this.value > this.range) {
            this.value = this.range;
        }
		
    	this.thumbX = (this.trackWidth - this.thumbWidth) * this.value / this.range;
    	
    }


	public final void reset() {
		this.thumbX = (this.trackWidth - this.thumbWidth);
		this.value = this.range;
	}


	/**
	 * Moves the thumb to the far left with value 0, the opposite end from reset.
	 */
	public final void clear() {
		
		this.value = 0;
		this.thumbX = 0;
	}


	/**
	 * Only the track is recomputed; thumbWidth and thumbX keep their old values until setSteps or
	 * advance changes them.
	 */
	public final void layout(int _x, int _right, int _y) {
		this.y = _y;
		this.x = _x;
		this.right = _right;
		
		this.trackWidth = this.right - this.x -(this.rightCap.getWidth()+this.leftCap.getWidth());
		this.trackWidth -= this.trackWidth % 4;
		
        this.trackLayer = new TiledLayer(this.trackWidth / 4 + 1, 1, this.trackImage, this.trackImage.getWidth(), this.trackImage.getHeight());
        this.trackLayer.fillCells(0, 0, this.trackWidth / 4 + 1, 1, 1);
	}


	/**
	 * @return the enabled
	 */
	public final boolean isEnabled() {
		return enabled;
	}


	/**
	 * @param enabled the enabled to set
	 */
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}


}

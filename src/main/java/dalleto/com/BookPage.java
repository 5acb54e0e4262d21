/*
 * Shows one part of a book on the shared reader of the canvas, one chunk of the part's bytes at a
 * time, and moves across chunks and across part files named like "prefix-N.dat". The constructor
 * loads the bytes and splits them into chunks, recorded as start offsets in pageOffsets. handleKey
 * and handleTimedKey turn key events into chunk or part turns, or pass them to handleSelect, which
 * acts on mode, frozen and selecting. paint draws page numbers, the clock and the soft-key labels,
 * and also picks up choices from the menu and conversation screens. Highlights, signs, notes,
 * annotations and the last position are kept in record stores, and every hand-off to another
 * screen ends by clearing app.bookPage.
 */
package dalleto.com;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Also registers as listener on the audio player that playAudio creates, but its callback does
 * nothing with the events it gets.
 */
public final class BookPage implements PlayerListener
{
	/**
	 * Owning canvas; reader, cursor, gameBoard, scrollBar and the shared lists historyList and
	 * searchList are all reached through it, so this object mutates canvas state directly.
	 */
	private BookCanvas app;
	/**
	 * Set true by init and never cleared here.
	 */
	public boolean started;
	public boolean clockOn;
	/**
	 * Seven-segment patterns indexed [digit][segment]; segment order is the one drawDigit uses: 0
	 * top, 1 upper right, 2 lower right, 3 bottom, 4 lower left, 5 upper left, 6 middle. For
	 * example digit 1 lights only segments 1 and 2.
	 */
	private boolean digitSegments[][] = {
		{ true, true, true, true, true, true, false }, // 0
		{ false, true, true, false, false, false, false }, // 1
		{ true, true, false, true, true, false, true }, // 2
		{ true, true, true, true, false, false, true }, // 3
		{ false, true, true, false, false, true, true }, // 4
		{ true, false, true, true, false, true, true }, // 5
		{ true, false, true, true, true, true, true }, // 6
		{ true, true, true, false, false, false, false }, // 7
		{ true, true, true, true, true, true, true }, // 8
		{ true, true, true, true, false, true, true } // 9
	};
    /**
     * The four area fields are narrowed from int by the constructors, so values outside the short
     * range wrap; they are passed on unchanged to every screen this page hands off to.
     */
    private short originX; // area x
    private short originY; // area y
    private short areaWidth; // area width
    private short areaHeight; // area height
	/**
	 * Resource path of the current part; it is the prefix key for highlight and annotation records
	 * and the base from which loadNextPart, loadPreviousPart and jumpToPage build neighbouring
	 * part names. It stays null for the byte-array constructor.
	 */
	public String bookPath;
	/**
	 * Decimal strings of chunk start offsets into pageData; the last entry is pageData.length, so
	 * the chunk count is size() - 1 and chunk k spans offsets k to entry k+1 minus one.
	 */
	public Vector pageOffsets;
	/**
	 * Decimal strings taken from a finished conversation view in paint; a non-empty vector makes
	 * paint save them with saveSigns in mode 4 or saveNotes in mode 5.
	 */
	public Vector pendingSigns;
	/**
	 * Store handles are opened and closed within each load or save method; the fields only keep
	 * the latest handle.
	 */
	private RecordStore highlightStore;
	private RecordStore signStore;
	private RecordStore noteStore;
	private RecordStore lastStore;
	private RecordStore annotateStore;
	/**
	 * Whole part bytes with every chunk boundary byte and the final byte overwritten by -1.
	 */
	private byte[] pageData;
	/**
	 * Bytes of the current chunk as handed to reader.loadContent; handleSelect also reuses it as
	 * the output buffer for selected tokens.
	 */
	private byte[] pageChunk;
	/**
	 * Same bytes as pageData but taken before the boundary bytes were overwritten, so commitEdits
	 * can copy original boundary codes back when it rebuilds the data.
	 */
	private byte[] pageDataCopy;
	/**
	 * Payload bytes of each annotation record, in the same order as the anchor starts passed to
	 * reader.setAnchors, so an anchor index selects its payload.
	 */
	private byte[][] annotations;
	/**
	 * Index of the current chunk in pageOffsets, not the reader's own line-based pageIndex.
	 */
	public int pageIndex;
	/**
	 * Cursor position where the open selection began, or -1 when none is open.
	 */
	private int selection;
	/**
	 * 0 while reading; other values are taken directly from the menu's selected index in paint and
	 * select the branch in paint, handleKey and handleSelect. The byte-array constructor starts it
	 * at -1, which no branch matches.
	 */
	private int mode;
	private int chunkStart;
	private int chunkEnd;
	/**
	 * Set when a conversation view finished with no entries; the next paint in modes 3, 4, 5, 12,
	 * 13 and 17 then clears selection state and drops back to mode 0.
	 */
	private boolean noMarks;
	/**
	 * While true the select key only unfreezes (when clockOn), up/down keys move the reader or
	 * turn chunks directly, -6 leaves the book and -5 only stops audio.
	 */
	public boolean frozen;
	/**
	 * True between the first and second -5 press that bound a selection.
	 */
	private boolean selecting;
	/**
	 * paint draws the page numbers only while this is true; the mode branches in paint clear it
	 * after drawing labels.
	 */
	public boolean needsRedraw;
	/**
	 * In mode 1, handleSelect saves highlights only while this is false; it is set true when a
	 * menu choice is taken or after a save and cleared when a mark pair is added, so at least one
	 * new pair is needed per save.
	 */
	private boolean moved;
	/**
	 * Set by showPage; when true, -6 on a frozen page returns to signListScreen instead of the
	 * other screens.
	 */
	private boolean backward;
	private boolean autoTurn; // a new chunk was loaded
	private ClockTask clockTask;
	private Timer clockTimer;
	/**
	 * Total chunk count over all parts of the book, used for display and as the range for
	 * jumpToPage.
	 */
	public int pageCount;
	/**
	 * Number parsed from the part file name; 1 when the path has no '-'.
	 */
	private int partNumber;
	public Player player = null;
	public VolumeControl volume = null;
	
	/**
	 * Order matters here: init must run before loadPages because it creates the pageOffsets vector
	 * that loadPages fills, and the first chunk can only be cut after the offsets exist.
	 */
	public BookPage(BookCanvas canvas,int x,int y,int width,int height,String path)
	{
        this.app = canvas;
        this.originX = (short) x;
        this.originY = (short) y;
        this.areaWidth = (short) width;
        this.areaHeight = (short) height;
        this.bookPath = path;
	        
		BookCanvas.screenMode = 3;
		canvas.hideAllScreens();
		
		backward = false;
		init();
		loadPages(path);
		
		// The first offset is always "0", so the arraycopy below copies from index 0 to index 0.
		// With offsets "0","131",... the chunk is bytes 0 to 129, 130 bytes, and the -1 boundary
		// byte at 130 is left out.
		chunkStart = Integer.parseInt(pageOffsets.elementAt(0) + "");
		chunkEnd = Integer.parseInt(pageOffsets.elementAt(1) + "") - 1;
		pageChunk = null;
		pageChunk = new byte[chunkEnd - chunkStart];
		
		System.arraycopy(pageData,chunkStart,pageChunk,chunkStart,(chunkEnd - chunkStart));
		
		loadHighlights();
		loadAnnotations();
		
		// Non-fullscreen uses the border constants and the height given to the constructor;
		// fullscreen keeps 45 px free at the bottom and a 10 px left margin.
		if ( MBook.FULLSCR == 0 ) 
		{
			canvas.gameBoard.setSimpleMode(false);
			canvas.reader.setBounds(MBook.BORDER_LEFT + 10,MBook.BORDER_UP,BookCanvas.screenWidth - MBook.BORDER_LEFT - MBook.BORDER_RIGHT - 12,height);
		}
		else 
		{
			canvas.gameBoard.setSimpleMode(true);
			canvas.reader.setBounds(10,0,(BookCanvas.screenWidth - 12),(BookCanvas.screenHeight - 45));
		}
		
		canvas.reader.setSmallFont(false);
		canvas.reader.loadContent(pageChunk,chunkStart);
		canvas.reader.setBusy(true);
		
		needsRedraw = true;
		clockOn = true;
		
		// clockTask exists only when SHOWTIME is 1, and paintClock reads it only under that same
		// setting.
		if ( MBook.SHOWTIME == 1 )
		{
			clockTask = new ClockTask(this);
		}
		
		String name = path;
		int m;
		
		// For a part path such as "/0/12-3.dat", partNumber is the text between the last '-' and
		// the first '.' after it, here 3, and name becomes the text after the last '/' before the
		// '-', here "12". pageCount is that book's entry in canvas.pageNumbers divided by LOAD + 1
		// and rounded up: 250 with LOAD 99 gives 2 remainder 50, so 3.
		if ( path != null && (m = name.lastIndexOf('-')) != -1 )
		{
			String sno = name.substring(m + 1);
			String path3 = name.substring(0,m);
			
			// Part number
			partNumber = Integer.parseInt(sno.substring(0,sno.indexOf(".")));
			
			// Get page number for page index array
			name = path3.substring(path3.lastIndexOf('/') + 1);
			
			int n = canvas.indexOfPage(Integer.parseInt(name));
			int pages = canvas.pageNumbers[n];
			pageCount = pages / (MBook.LOAD + 1);

			if ( (pages % (MBook.LOAD + 1)) > 0 ) 
			{
				pageCount++;
			}
		}
		else 
		{
			// A path without '-' is a single-part book, so the total is this part's own chunk
			// count.
			partNumber = 1;
			pageCount = pageOffsets.size() - 1;
		}
		
		// In the part case name is already only the digits before '-', so fileName has no '.' and
		// dot is -1; otherwise fileName keeps its extension and dot is its first '.'. Both go to a
		// TextPrefixTask run on a new thread.
		String fileName = name.substring(name.lastIndexOf('/') + 1);
		int dot = fileName.indexOf(".");
		
		new Thread(new TextPrefixTask(this,fileName,dot)).start();
	}
	
	/**
	 * Builds a page from bytes in memory rather than from a resource; bookPath stays null, so part
	 * switching, highlights and annotations are not loaded, the clock stays off and mode starts at
	 * -1.
	 */
	public BookPage(BookCanvas canvas,int x,int y,int width,int height,byte[] data)
	{
	    this.app = canvas;
	    this.originX = (short) x;
	    this.originY = (short) y;
	    this.areaWidth = (short) width;
	    this.areaHeight = (short) height;
		pageChunk = null;
		
		if ( data.length > 0 )
		{
			// Arrays are one byte longer than the data so a -1 terminator can follow the last real
			// byte, matching what loadPages does for resources.
			pageData = new byte[(data.length + 1)];
			pageDataCopy = new byte[(data.length + 1)];
		
			for ( int i = 0; i < (data.length); i++ )
			{
				pageData[i] = data[i];
				pageDataCopy[i] = data[i];
			}
			
			backward = false;
			// init is called after the arrays exist but before loadPagesFromData, because it
			// allocates the pageOffsets vector that the split writes into.
			init();
			pageData[pageData.length - 1] = -1; // ensure terminating code of last page
			pageDataCopy[pageDataCopy.length - 1] = -1;
			loadPagesFromData();
			
			chunkStart = Integer.parseInt(pageOffsets.elementAt(0) + "");
			chunkEnd = Integer.parseInt(pageOffsets.elementAt(1) + "") - 1;
			pageChunk = new byte[(chunkEnd - chunkStart)];
		
			System.arraycopy(pageData,chunkStart,pageChunk,chunkStart,(chunkEnd - chunkStart));
		}
		else 
		{
			// Empty input leaves pageChunk null and chunkStart 0, so the reader is given null
			// content; pageOffsets becomes "0","1", a single chunk of zero bytes.
			pageData = new byte[1];
			pageData[0] = -1; // ensure terminating code of last page
			pageDataCopy = new byte[1];
			pageDataCopy[0] = -1;
			backward = false;
			init();
			loadPagesFromData();
		}
		
		if ( MBook.FULLSCR == 0 ) 
		{
			canvas.gameBoard.setSimpleMode(false);
			canvas.reader.setBounds(MBook.BORDER_LEFT + 10,MBook.BORDER_UP,BookCanvas.screenWidth - MBook.BORDER_LEFT - MBook.BORDER_RIGHT - 12,height);
		}
		else 
		{
			canvas.gameBoard.setSimpleMode(true);
			canvas.reader.setBounds(10,0,(BookCanvas.screenWidth - 12),(BookCanvas.screenHeight - 45));
		}
		
		canvas.reader.setSmallFont(false);
		canvas.reader.loadContent(pageChunk,chunkStart);
		canvas.bookmarkList = null;
		canvas.reader.setBusy(true);
		
		clockOn = false;
		mode = -1;
		
		canvas.menuScreen = null;
	}
	
    public final void playerUpdate(Player player, String event, Object eventData) 
    {
    }

	/**
	 * Stops, releases and closes the current player and drops the reference; any exception is
	 * swallowed, in which case player keeps its old reference.
	 */
	private void stopPlayer()
	{
		if ( player != null ) 
		{
			try 
			{
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			}
			catch (Exception e) 
			{
			}
		}
	}
	
	/**
	 * Closes quietly; loadNextPart and loadPreviousPart use it right after opening a resource only
	 * to test that the part exists.
	 */
	private static void closeStream(InputStream stream)
	{
		if ( stream != null )
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
			}
		}
	}
	
	/**
	 * Draws page numbers (when needsRedraw) and the clock, then consumes pending results of other
	 * screens before drawing soft-key labels for the current mode, on the virtual keypad when
	 * touch is on and in the footer otherwise. Because mode may change in the first steps, the
	 * switch below sees the mode just chosen.
	 */
	public final void paint(Graphics g)
	{
		if ( needsRedraw ) 
		{
			drawPageNumbers(g);
		}
		paintClock(g);
    		
		// Menu
		if ( app.menuScreen != null && app.menuScreen.getSelectedIndex() != -1 ) 
		{
			app.cursor.start();
			mode = app.menuScreen.getSelectedIndex();
			selecting = false;
			moved = true;
			app.menuScreen.clearSelection(-1);
			app.gameBoard.markFinished(true);
		}
		
		// Conversation state
		if ( app.conversationView != null && app.conversationView.isFinished() ) 
		{
			app.cursor.start();
			
			if ( !app.conversationView.getEntryStrings().isEmpty() ) 
			{
				noMarks = false;
			
				for ( int i = 0; i < app.conversationView.getEntryStrings().size(); i++ ) 
				{
					pendingSigns.addElement(Short.parseShort(app.conversationView.getEntryStrings().elementAt(i) + "") + "");
				}
				
				app.conversationView.getEntryStrings().removeAllElements();
				
				app.keypad.clear();
			}
			else 
			{
				noMarks = true;
			}
			
			app.conversationView.clearFinished(false);
		}
		
		switch ( mode )
		{
		// Labels appear only while clockOn; frozen picks labelTwo and unfrozen labelThree as the
		// right label. With clockOn false nothing is drawn.
		case 0:
			if ( clockOn )
			{
				if ( frozen )
				{
					if ( BookCanvas.touchEnabled ) 
					{
						app.virtualKeypad.setIcons(app.labelOne,null,app.labelTwo);
						return;
					}
					app.gameBoard.drawFooter(g,app.labelOne,null,app.labelTwo,false);
					return;
				}
				
				if ( BookCanvas.touchEnabled ) 
				{
					app.virtualKeypad.setIcons(app.labelOne,null,app.labelThree);
					return;
				}
				app.gameBoard.drawFooter(g,app.labelOne,null,app.labelThree,false);
				return;
			}
			break;
			
		// Label choice: an open selection shows labelSix in the middle; with no marks in this part
		// and none held from other parts, labelSeven and no right label; otherwise labelSeven and
		// labelEight. needsRedraw is cleared so page numbers are not redrawn on the next paint.
		case 1:
			if ( selecting )
			{
				if ( BookCanvas.touchEnabled ) 
				{
					app.virtualKeypad.setIcons(app.labelFive,app.labelSix,null);
				}
				else 
				{
					app.gameBoard.drawFooter(g,app.labelFive,app.labelSix,null,true);
				}
			}
			else if ( app.reader.markStarts.size() <= 0 && app.historyList.size() <= 0 )
			{
				if ( BookCanvas.touchEnabled ) 
				{
					app.virtualKeypad.setIcons(app.labelFive,app.labelSeven,null);
				}
				else 
				{
					app.gameBoard.drawFooter(g,app.labelFive,app.labelSeven,null,true);
				}
			}
			else if ( BookCanvas.touchEnabled ) 
			{
				app.virtualKeypad.setIcons(app.labelFive,app.labelSeven,app.labelEight);
			}
			else 
			{
				app.gameBoard.drawFooter(g,app.labelFive,app.labelSeven,app.labelEight,true);
			}
			
			needsRedraw = false;
			return;
		
		case 2:
			if ( BookCanvas.touchEnabled ) 
			{
				app.virtualKeypad.setIcons(app.labelFive,null,app.labelFour);
				return;
			}
			app.gameBoard.drawFooter(g,app.labelFive,null,app.labelFour,true);
			return;
		
		// With no pending signs and noMarks false only labels are drawn; with noMarks set, all
		// selection state is cleared and the page returns to mode 0. With pending signs the
		// working lists are cleared but pendingSigns itself is kept.
		case 3:
			if ( pendingSigns.isEmpty() )
			{
				if ( !noMarks ) 
				{
					if ( selecting ) 
					{
						if ( BookCanvas.touchEnabled ) 
						{
							app.virtualKeypad.setIcons(app.labelFive,app.labelSix,null);
						}
						else 
						{
							app.gameBoard.drawFooter(g,app.labelFive,app.labelSix,null,true);
						}
					}
					else if ( app.reader.markStarts.size() <= 0 && app.historyList.size() <= 0 ) 
					{
						if ( BookCanvas.touchEnabled ) 
						{
							app.virtualKeypad.setIcons(app.labelFive,app.labelSeven,null);
						}
						else 
						{
							app.gameBoard.drawFooter(g,app.labelFive,app.labelSeven,null,true);
						}
					}
					else if ( BookCanvas.touchEnabled ) 
					{
						app.virtualKeypad.setIcons(app.labelFive,app.labelSeven,app.labelNine);
					}
					else 
					{
						app.gameBoard.drawFooter(g,app.labelFive,app.labelSeven,app.labelNine,true);
					}
					
					needsRedraw = false;
					return;
				}
				
				app.reader.selectedTokens.removeAllElements();
				app.historyList.removeAllElements();
				app.searchList.removeAllElements();
				noMarks = false;
				app.reader.markStarts.removeAllElements();
				app.reader.setMarking(false);
				mode = 0;
				app.gameBoard.markFinished(true);
				return;
			}
			
			app.historyList.removeAllElements();
			app.searchList.removeAllElements();
			app.reader.selectedTokens.removeAllElements();
			app.gameBoard.markFinished(true);
			return;
		
		// Pending signs are saved with saveSigns, which also resets mode to 0 and empties
		// pendingSigns, then a banner built from delayedKeyF and delayedKeyB runs for 1000 ms.
		case 4:
			if ( pendingSigns.isEmpty() ) 
			{
				if ( !noMarks ) 
				{
					if ( BookCanvas.touchEnabled ) 
					{
						app.virtualKeypad.setIcons(app.labelFive,null,app.labelEight);
					}
					else 
					{
						app.gameBoard.drawFooter(g,app.labelFive,null,app.labelEight,true);
					}
					
					// The icon is placed just right of the text area, 2 px below its top.
					g.drawImage(app.playIcon,(originX + areaWidth),(originY + 2),Graphics.TOP | Graphics.LEFT);
					return;
				}
				
				noMarks = false;
				mode = 0;
				app.gameBoard.markFinished(true);
				return;
			}
			
			saveSigns();
			
			app.cursor.stop();
			app.cursor.setActive(true);
			if ( app.banner == null ) 
			{
				app.banner = new DelayedAction(app,app.delayedKeyF,app.delayedKeyB,1000L);
				app.banner.start();
			}
			else 
			{
				app.banner.update(app.delayedKeyF,app.delayedKeyB,1000L);
				app.banner.start();
			}
			app.gameBoard.markFinished(true);
			return;
			
		// Pending entries are saved by saveNotes together with searchList. On the noMarks path,
		// needsRedraw is set only when not paused; when paused the case falls out through break.
		case 5:
			if ( pendingSigns.isEmpty() )
			{
				if ( !noMarks ) 
				{
					if ( selecting ) 
					{
						if ( BookCanvas.touchEnabled ) 
						{
							app.virtualKeypad.setIcons(app.labelFive,app.labelSix,null);
						}
						else 
						{
							app.gameBoard.drawFooter(g,app.labelFive,app.labelSix,null,true);
						}
					}
					else if ( app.reader.markStarts.size() <= 0 && app.historyList.size() <= 0 ) 
					{
						if ( BookCanvas.touchEnabled ) 
						{
							app.virtualKeypad.setIcons(app.labelFive,app.labelSeven,null);
						}
						else 
						{
							app.gameBoard.drawFooter(g,app.labelFive,app.labelSeven,null,true);
						}
					}
					else if ( BookCanvas.touchEnabled ) 
					{
						app.virtualKeypad.setIcons(app.labelFive,app.labelSeven,app.labelEight);
					}
					else 
					{
						app.gameBoard.drawFooter(g,app.labelFive,app.labelSeven,app.labelEight,true);
					}
					
					needsRedraw = false;
					return;
				}
				
				noMarks = false;
				app.reader.markStarts.removeAllElements();
				mode = 0;
				app.reader.selectedTokens.removeAllElements();
				app.historyList.removeAllElements();
				app.searchList.removeAllElements();
				app.gameBoard.markFinished(true);
				
				if ( !BookCanvas.paused ) 
				{
					needsRedraw = true;
					return;
				}
				break;
			}
			
			saveNotes();
			
			if ( !BookCanvas.paused ) 
			{
				needsRedraw = true;
			}
			app.historyList.removeAllElements();
			app.searchList.removeAllElements();
			app.reader.selectedTokens.removeAllElements();
			if ( app.banner == null ) 
			{
				app.banner = new DelayedAction(app,app.delayedKeyE,app.delayedKeyD,1000L);
				app.banner.start();
			}
			else 
			{
				app.banner.update(app.delayedKeyE,app.delayedKeyD,1000L);
				app.banner.start();
			}
			app.gameBoard.markFinished(true);
			return;
			
		// Cases 12, 13 and 17 repeat case 3 line for line, so paint behaves the same in all four
		// modes.
		case 12:
			if ( pendingSigns.isEmpty() )
			{
				if ( !noMarks ) 
				{
					if ( selecting ) 
					{
						if ( BookCanvas.touchEnabled ) 
						{
							app.virtualKeypad.setIcons(app.labelFive,app.labelSix,null);
						}
						else 
						{
							app.gameBoard.drawFooter(g,app.labelFive,app.labelSix,null,true);
						}
					}
					else if ( app.reader.markStarts.size() <= 0 && app.historyList.size() <= 0 ) 
					{
						if ( BookCanvas.touchEnabled ) 
						{
							app.virtualKeypad.setIcons(app.labelFive,app.labelSeven,null);
						}
						else 
						{
							app.gameBoard.drawFooter(g,app.labelFive,app.labelSeven,null,true);
						}
					}
					else if ( BookCanvas.touchEnabled ) 
					{
						app.virtualKeypad.setIcons(app.labelFive,app.labelSeven,app.labelNine);
					}
					else 
					{
						app.gameBoard.drawFooter(g,app.labelFive,app.labelSeven,app.labelNine,true);
					}
					
					needsRedraw = false;
					return;
				}
				
				app.reader.selectedTokens.removeAllElements();
				app.historyList.removeAllElements();
				app.searchList.removeAllElements();
				noMarks = false;
				app.reader.markStarts.removeAllElements();
				app.reader.setMarking(false);
				mode = 0;
				app.gameBoard.markFinished(true);
				return;
			}
			
			app.historyList.removeAllElements();
			app.searchList.removeAllElements();
			app.reader.selectedTokens.removeAllElements();
			app.gameBoard.markFinished(true);
			return;
			
		case 13:
			if ( pendingSigns.isEmpty() )
			{
				if ( !noMarks ) 
				{
					if ( selecting ) 
					{
						if ( BookCanvas.touchEnabled ) 
						{
							app.virtualKeypad.setIcons(app.labelFive,app.labelSix,null);
						}
						else 
						{
							app.gameBoard.drawFooter(g,app.labelFive,app.labelSix,null,true);
						}
					}
					else if ( app.reader.markStarts.size() <= 0 && app.historyList.size() <= 0 ) 
					{
						if ( BookCanvas.touchEnabled ) 
						{
							app.virtualKeypad.setIcons(app.labelFive,app.labelSeven,null);
						}
						else 
						{
							app.gameBoard.drawFooter(g,app.labelFive,app.labelSeven,null,true);
						}
					}
					else if ( BookCanvas.touchEnabled ) 
					{
						app.virtualKeypad.setIcons(app.labelFive,app.labelSeven,app.labelNine);
					}
					else 
					{
						app.gameBoard.drawFooter(g,app.labelFive,app.labelSeven,app.labelNine,true);
					}
					
					needsRedraw = false;
					return;
				}
				
				app.reader.selectedTokens.removeAllElements();
				app.historyList.removeAllElements();
				app.searchList.removeAllElements();
				noMarks = false;
				app.reader.markStarts.removeAllElements();
				app.reader.setMarking(false);
				mode = 0;
				app.gameBoard.markFinished(true);
				return;
			}
			
			app.historyList.removeAllElements();
			app.searchList.removeAllElements();
			app.reader.selectedTokens.removeAllElements();
			app.gameBoard.markFinished(true);
			return;
			
		case 17:
			if ( pendingSigns.isEmpty() )
			{
				if ( !noMarks ) 
				{
					if ( selecting ) 
					{
						if ( BookCanvas.touchEnabled ) 
						{
							app.virtualKeypad.setIcons(app.labelFive,app.labelSix,null);
						}
						else 
						{
							app.gameBoard.drawFooter(g,app.labelFive,app.labelSix,null,true);
						}
					}
					else if ( app.reader.markStarts.size() <= 0 && app.historyList.size() <= 0 ) 
					{
						if ( BookCanvas.touchEnabled ) 
						{
							app.virtualKeypad.setIcons(app.labelFive,app.labelSeven,null);
						}
						else 
						{
							app.gameBoard.drawFooter(g,app.labelFive,app.labelSeven,null,true);
						}
					}
					else if ( BookCanvas.touchEnabled ) 
					{
						app.virtualKeypad.setIcons(app.labelFive,app.labelSeven,app.labelNine);
					}
					else 
					{
						app.gameBoard.drawFooter(g,app.labelFive,app.labelSeven,app.labelNine,true);
					}
					
					needsRedraw = false;
					return;
				}
				
				app.reader.selectedTokens.removeAllElements();
				app.historyList.removeAllElements();
				app.searchList.removeAllElements();
				noMarks = false;
				app.reader.markStarts.removeAllElements();
				app.reader.setMarking(false);
				mode = 0;
				app.gameBoard.markFinished(true);
				return;
			}
			
			app.historyList.removeAllElements();
			app.searchList.removeAllElements();
			app.reader.selectedTokens.removeAllElements();
			app.gameBoard.markFinished(true);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Keys here are small codes 1 to 6, and longPress 0 means the key was released. On release, 3
	 * to 6 turn pages, 1 cancels a running fling and 2 acts as select. A press on a frozen page
	 * starts a repeating animation for any key but 6.
	 */
	public final void handleTimedKey(int key,long longPress)
	{
		if ( longPress == 0L ) // released
		{
			if ( key == 3 )
			{
				nextPage();
				return;
			}
			if ( key == 4 )
			{
				previousPage();
				return;
			}
			if ( key == 5 )
			{
				nextPageFromUpper();
				return;
			}
			if ( key == 6 )
			{
				previousPageFromLower();
				return;
			}
			
			if ( key == 1 )
			{
				if ( app.flingTimer != null )
				{
					app.flingTimer.cancel();
					app.flingTimer = null;
					return;
				}
			}
			else if ( key == 2 )
			{
				// With clockOn, frozen is cleared before handleSelect, so handleSelect goes
				// straight to its mode switch; in mode 0 one select both unfreezes and opens the
				// menu. With clockOn false and frozen true, handleSelect does nothing.
				if ( clockOn )
				{
					frozen = false;
					app.reader.stopScrollTimer();
					app.reader.handleKey(-7);
				}
				handleSelect();
				return;
			}
		}
		else if ( longPress != 0L && frozen ) // pressed
		{
			if ( key != 6 )
			{
				if ( app.flingTimer == null ) 
				{
					app.flingTimer = new Timer();
					app.animationTask = new AnimationTask(app.flingTimer,this,key);
					app.flingTimer.schedule(app.animationTask,0L,5L);
					return;
				}
				
				// A cancelled java.util.Timer cannot take new tasks, so the old fling timer is
				// replaced by a new one rather than rescheduled.
				app.flingTimer.cancel();
				app.flingTimer = null;
				app.flingTimer = new Timer();
				app.animationTask = new AnimationTask(app.flingTimer,this,key);
				app.flingTimer.schedule(app.animationTask,0L,5L);
				return;
			}
			
			if ( key == 6 )
			{
				// Key 6 runs one animation step at once on the calling thread instead of
				// scheduling it, and the task is cancelled right after.
				AnimationTask at = new AnimationTask(app.flingTimer,this,key);
				at.fire();
				at.cancel();
				return;
			}
		}
		else if ( key == 1 )
		{
			if ( app.flingTimer != null )
			{
				app.flingTimer.cancel();
				app.flingTimer = null;
				return;
			}
		}
		else if ( key == 2 )
		{
			if ( app.flingTimer != null )
			{
				app.flingTimer.cancel();
				app.flingTimer = null;
			}
			if ( clockOn )
			{
				frozen = false;
				app.reader.stopScrollTimer();
				app.reader.handleKey(-7);
			}
			handleSelect();
		}
	}
	
	/**
	 * Key codes 35 and 42 are the MIDP values for '#' and '*', and 49, 51, 55 and 57 are KEY_NUM1,
	 * 3, 7 and 9; the negative codes are matched by value only.
	 */
	public final void handleKey(int keyCode)
	{
		switch ( keyCode )
		{
		case -16:
		case -8:
		case 35:
			// '#' steps to the next bookmark offset; past the last one the index is put back and
			// nothing moves. For example, with searchFrom 10 and searchEnd 20, moving to index 20
			// leaves this part's range and opens the part whose label.x is 20.
			if ( app.bookmarkList != null ) 
			{	
				app.verseIndex++;
				if ( app.verseIndex >= app.bookmarkList.size() ) 
				{
					app.verseIndex--; // restore
					return;
				}
	
				// Outside this part's group range [searchFrom, searchEnd), the part whose
				// label.x equals searchEnd is opened. That is the part starting where this one
				// ends, by the x/y range loadPartIndex reads.
				if ( app.reader.searchFrom > app.verseIndex || app.verseIndex >= app.reader.searchEnd ) 
				{
					for ( int i = 0; i < app.verseList.size(); i++ ) 
					{
						Label label = (Label) app.verseList.elementAt(i);
						
						if ( label.x == app.reader.searchEnd ) 
						{
							String verseName = "/0/" + label.text + ".dat";
							
							app.reader.cancelSelection();
							
							// The clock timer of the page being replaced is cancelled first so it
							// does not keep ticking once the new page takes over.
							app.bookPage.cancelClock();
							app.bookPage = new BookPage(app,originX,originY,areaWidth,areaHeight,verseName);
							
							app.bookPage.loadPartIndex();
							
							break;
						}
					}
				}
				
				// Bookmarks are byte offsets into the part's data. seekTo runs on app.bookPage,
				// which may be the part just opened.
				app.bookPage.seekTo(Integer.parseInt(app.bookmarkList.elementAt(app.verseIndex) + ""));
				app.repaint();
			
				return;
			}
			break;
			
		case -7:
			handleSelect();
			return;
			
		// On a frozen page, -6 leaves the book. The target is chosen in this order: signListScreen
		// when backward, then chapterList, then bookPageView, otherwise drawerPanel. Only the last
		// two branches save the last position. MSHOW 0 passes {false, false} to the transition,
		// any other value {true, false}.
		case -6:
			if ( frozen )
			{
				cancelClock();
				stopPlayer();
				app.reader.stopScrollTimer();
				app.reader.cancelSelection();
				app.reader.handleKey(-6);
				
				if ( backward )
				{
					app.gameBoard.setSimpleMode(false);
					app.scrollBar.setBounds(MBook.BORDER_LEFT,MBook.BORDER_UP + 3,BookCanvas.screenHeight - MBook.BORDER_DOWN - 3);
					
					if ( BookCanvas.touchEnabled ) 
					{
				        app.virtualKeypad.stopAnimation();
				        app.virtualKeypad.setState(1);
						BookCanvas.inputMode = 1;
					}
					
					backward = false;
					app.slideOffset = BookCanvas.screenWidth;
					app.signListScreen.show();
					app.gameBoard.stopTimer();
					app.gameBoard.stopAnimation();
					new TransitionAnimator(app,2,new boolean[]{ true, false });
				} 
				else if ( app.chapterList != null )
				{
					app.gameBoard.setSimpleMode(false);
					app.scrollBar.setBounds(MBook.BORDER_LEFT,MBook.BORDER_UP + 3,BookCanvas.screenHeight - MBook.BORDER_DOWN - 3);
					
					if ( BookCanvas.touchEnabled ) 
					{
				        app.virtualKeypad.stopAnimation();
				        app.virtualKeypad.setState(1);
						BookCanvas.inputMode = 1;
					}
					
					app.slideOffset = BookCanvas.screenWidth;
					app.chapterList.show();
					app.gameBoard.stopTimer();
					app.gameBoard.stopAnimation();
					new TransitionAnimator(app,2,new boolean[]{ true, false });
				}
				else if ( app.bookPageView != null ) 
				{
					if ( BookCanvas.touchEnabled ) 
					{
						app.virtualKeypad.stopAnimation();
						app.virtualKeypad.setState(1);
						BookCanvas.inputMode = 1;
					}
					
					app.slideOffset = BookCanvas.screenWidth;
					app.bookPageView.resetView();
					app.gameBoard.stopTimer();
					app.gameBoard.stopAnimation();
					new TransitionAnimator(app,2,new boolean[]{ true, false });
					saveLastPosition();
					stopPlayer();
				}
				else
				{
					app.gameBoard.setSimpleMode(false);
					app.scrollBar.setBounds(MBook.BORDER_LEFT,MBook.BORDER_UP + 3,BookCanvas.screenHeight - MBook.BORDER_DOWN - 3);
					
					if ( BookCanvas.touchEnabled ) 
					{
				        app.virtualKeypad.stopAnimation();
				        app.virtualKeypad.setState(1);
						BookCanvas.inputMode = 1;
					}
					
					app.slideOffset = BookCanvas.screenWidth;
					app.drawerPanel.resume();
					if (MBook.EFFECT == 1)
					{
						if (MBook.MSHOW == 0)
						{
							new TransitionAnimator(app, 2, new boolean[]
							{ false, false });
						}
						else
						{
							new TransitionAnimator(app, 2, new boolean[]
							{ true, false });
						}
					}
					else 
					{
						if (MBook.MSHOW == 0)
						{
							new TransitionAnimator(app, 2, new boolean[]
							{ false, false });
						}
						else
						{
							new TransitionAnimator(app, 2, new boolean[]
							{ true, false });
						}
					}
					saveLastPosition();
				}
				
				// bookPage is dropped only after the transition has been set up.
				app.bookPage = null;
				break;
			}
			
			// On an unfrozen page, -6 backs out one step. In mode 0 the reader gets the key and
			// the page refreezes. In the marking modes a first press drops only the open
			// selection; a second clears all marks and returns to mode 0, restoring the highlight
			// colour that saveNotes also sets.
			switch ( mode )
			{
			case 0:
				app.reader.handleKey(-6);
				app.historyList.removeAllElements();
				frozen = true;
				break;
				
			case 1:
				if ( selecting )
				{
					app.reader.setMarking(false);
					selection = -1;
					selecting = false;
					break;
				}
				
				app.reader.setMarking(false);
				selection = -1;
				app.reader.markStarts.removeAllElements();
				app.gameBoard.markFinished(true);
				app.reader.highlightColor = 16776994;
				
				if ( !BookCanvas.paused ) 
				{
					needsRedraw = true;
				}
				
				mode = 0;
				break;
				
			case 2:
				mode = 0;
				app.gameBoard.markFinished(true);
				break;
				
			case 3:
				if ( selecting )
				{
					app.reader.setMarking(false);
					app.reader.selectedTokens.removeAllElements();
					selection = -1;
					selecting = false;
					break;
				}
				
				app.reader.setMarking(false);
				selection = -1;
				app.reader.selectedTokens.removeAllElements();
				app.historyList.removeAllElements();
				app.searchList.removeAllElements();
				app.reader.markStarts.removeAllElements();
				app.gameBoard.markFinished(true);
				app.reader.highlightColor = 16776994;
				
				if ( !BookCanvas.paused ) 
				{
					needsRedraw = true;
				}
				
				mode = 0;
				break;
				
			case 4:
				mode = 0;
				break;
			
			case 5:
				if ( selecting )
				{
					app.reader.setMarking(false);
					app.reader.selectedTokens.removeAllElements();
					selection = -1;
					selecting = false;
					break;
				}
				
				app.reader.setMarking(false);
				selection = -1;
				app.reader.selectedTokens.removeAllElements();
				app.historyList.removeAllElements();
				app.searchList.removeAllElements();
				app.reader.markStarts.removeAllElements();
				app.gameBoard.markFinished(true);
				app.reader.highlightColor = 16776994;
				
				if ( !BookCanvas.paused ) 
				{
					needsRedraw = true;
				}
				
				mode = 0;
				break;
			
			case 12:
				if ( selecting )
				{
					app.reader.setMarking(false);
					app.reader.selectedTokens.removeAllElements();
					selection = -1;
					selecting = false;
					break;
				}
				
				app.reader.setMarking(false);
				selection = -1;
				app.reader.selectedTokens.removeAllElements();
				app.searchList.removeAllElements();
				app.historyList.removeAllElements();
				app.reader.markStarts.removeAllElements();
				app.gameBoard.markFinished(true);
				app.reader.highlightColor = 16776994;
				
				if ( !BookCanvas.paused ) 
				{
					needsRedraw = true;
				}
				
				mode = 0;
				break;
			
			case 13:
				if ( selecting )
				{
					app.reader.setMarking(false);
					app.reader.selectedTokens.removeAllElements();
					selection = -1;
					selecting = false;
					break;
				}
				
				app.reader.setMarking(false);
				selection = -1;
				app.reader.selectedTokens.removeAllElements();
				app.searchList.removeAllElements();
				app.historyList.removeAllElements();
				app.reader.markStarts.removeAllElements();
				app.gameBoard.markFinished(true);
				app.reader.highlightColor = 16776994;
				
				needsRedraw = true;
				
				if ( !BookCanvas.paused ) 
				{
					needsRedraw = true;
				}
				
				mode = 0;
				break;
			
			case 17:
				if ( selecting )
				{
					app.reader.setMarking(false);
					app.reader.selectedTokens.removeAllElements();
					selection = -1;
					selecting = false;
					break;
				}
				
				app.reader.setMarking(false);
				selection = -1;
				app.reader.selectedTokens.removeAllElements();
				app.searchList.removeAllElements();
				app.historyList.removeAllElements();
				app.reader.markStarts.removeAllElements();
				app.gameBoard.markFinished(true);
				app.reader.highlightColor = 16776994;
				
				needsRedraw = true;
				
				if ( !BookCanvas.paused ) 
				{
					needsRedraw = true;
				}
				
				mode = 0;
				break;
				
			default:
				break;
			}
			break;
			
		// -5 drives marking. In mode 0 the reader gets the key. In the marking modes the first
		// press records the cursor position and opens a selection. The second closes it only if
		// the cursor has moved past the start; at or before the start nothing happens and the
		// selection stays open.
		case -5:
			if ( frozen )
			{
				// Stop the player if playing a file
				stopPlayer();
				break;
			}
			
			switch ( mode )
			{
			case 0:
				app.reader.handleKey(-5);
				break;
				
			case 1:
				if ( selecting )
				{			
					if ( selection < app.reader.getCursorPos() )
					{
						app.reader.addMark(selection);
						app.reader.addMark(app.reader.getCursorPos());
						app.reader.setMarking(false);
						selection = -1;
						selecting = false;
						moved = false;
					}
					break;
				}
				
				app.reader.setMarking(true);
				selection = app.reader.getCursorPos();
				selecting = true;
				break;
				
			case 2:
			case 4:
				break;
			
			// Closing a selection in these modes also appends the reader's selected tokens to
			// searchList and ends them with "243" unless the last entry already is 243. For
			// example tokens "72","105" leave searchList ending "72","105","243", and repeated
			// selections accumulate.
			case 3:
				if ( selecting )
				{
					if ( selection < app.reader.getCursorPos() )
					{
						app.reader.setMarking(false);
						app.reader.addMark(selection);
						app.reader.addMark(app.reader.getCursorPos());
						
						for ( int i = 0; i < app.reader.selectedTokens.size(); i++ ) 
						{
							app.searchList.addElement(app.reader.selectedTokens.elementAt(i));
						}
						
						if ( Short.parseShort(app.searchList.elementAt(app.searchList.size() - 1) + "") != 243 )
						{
							app.searchList.addElement("243");
						}
						app.reader.selectedTokens.removeAllElements();
						selection = -1;
						selecting = false;
					}
					break;
				}
				
				// Each marking mode sets its own highlight colour when a selection is opened, so
				// modes 3, 5, 12, 13 and 17 differ here only in this value.
				app.reader.highlightColor = 16720639;
				app.reader.setMarking(true);
				app.reader.selectedTokens.removeAllElements();
				selection = app.reader.getCursorPos();
				selecting = true;
				break;
			
			// Cases 5, 12, 13 and 17 repeat case 3 apart from the highlight colour they set.
			case 5:
				if ( selecting )
				{
					if ( selection < app.reader.getCursorPos() )
					{
						app.reader.setMarking(false);
						app.reader.addMark(selection);
						app.reader.addMark(app.reader.getCursorPos());
						
						for ( int i = 0; i < app.reader.selectedTokens.size(); i++ ) 
						{
							app.searchList.addElement(app.reader.selectedTokens.elementAt(i));
						}
						
						if ( Short.parseShort(app.searchList.elementAt(app.searchList.size() - 1) + "") != 243 )
						{
							app.searchList.addElement("243");
						}
						app.reader.selectedTokens.removeAllElements();
						selection = -1;
						selecting = false;
					}
					break;
				}
				
				app.reader.highlightColor = 2293759;
				app.reader.setMarking(true);
				app.reader.selectedTokens.removeAllElements();
				selection = app.reader.getCursorPos();
				selecting = true;
				break;
			
			case 12:
				if ( selecting )
				{
					if ( selection < app.reader.getCursorPos() )
					{
						app.reader.setMarking(false);
						app.reader.addMark(selection);
						app.reader.addMark(app.reader.getCursorPos());
						
						for ( int i = 0; i < app.reader.selectedTokens.size(); i++ ) 
						{
							app.searchList.addElement(app.reader.selectedTokens.elementAt(i));
						}
						
						if ( Short.parseShort(app.searchList.elementAt(app.searchList.size() - 1) + "") != 243 )
						{
							app.searchList.addElement("243");
						}
						app.reader.selectedTokens.removeAllElements();
						selection = -1;
						selecting = false;
					}
					break;
				}
				
				app.reader.highlightColor = 16746530;
				app.reader.setMarking(true);
				app.reader.selectedTokens.removeAllElements();
				selection = app.reader.getCursorPos();
				selecting = true;
				break;
			
			case 13:
				if ( selecting )
				{
					if ( selection < app.reader.getCursorPos() )
					{
						app.reader.setMarking(false);
						app.reader.addMark(selection);
						app.reader.addMark(app.reader.getCursorPos());
						
						for ( int i = 0; i < app.reader.selectedTokens.size(); i++ ) 
						{
							app.searchList.addElement(app.reader.selectedTokens.elementAt(i));
						}
						
						if ( Short.parseShort(app.searchList.elementAt(app.searchList.size() - 1) + "") != 243 )
						{
							app.searchList.addElement("243");
						}
						app.reader.selectedTokens.removeAllElements();
						selection = -1;
						selecting = false;
					}
					break;
				}
				
				app.reader.highlightColor = 2293538;
				app.reader.setMarking(true);
				app.reader.selectedTokens.removeAllElements();
				selection = app.reader.getCursorPos();
				selecting = true;
				break;
			
			case 17:
				if ( selecting )
				{
					if ( selection < app.reader.getCursorPos() )
					{
						app.reader.setMarking(false);
						app.reader.addMark(selection);
						app.reader.addMark(app.reader.getCursorPos());
						
						for ( int i = 0; i < app.reader.selectedTokens.size(); i++ ) 
						{
							app.searchList.addElement(app.reader.selectedTokens.elementAt(i));
						}
						
						if ( Short.parseShort(app.searchList.elementAt(app.searchList.size() - 1) + "") != 243 )
						{
							app.searchList.addElement("243");
						}
						app.reader.selectedTokens.removeAllElements();
						selection = -1;
						selecting = false;
					}
					break;
				}
				
				app.reader.highlightColor = 14522777;
				app.reader.setMarking(true);
				app.reader.selectedTokens.removeAllElements();
				selection = app.reader.getCursorPos();
				selecting = true;
				break;
				
			default:
				break;
			}
			break;
			
		case -4:
			previousPageFromLower();
			return;
			
		case -3:
			nextPageFromUpper();
			return;
			
		case -2:
			nextPage();
			return;
			
		case -1:
			previousPage();
			return;
			
		// '*' steps to the previous bookmark and stops at index 0. Leaving this part's range opens
		// the part whose label.y equals this part's searchFrom, that is, the one ending where this
		// one starts.
		case 42:
			if ( app.bookmarkList != null ) 
			{
				app.verseIndex--;
				if ( app.verseIndex < 0 ) 
				{
					app.verseIndex = 0;
					return;
				}
	
				// Going back, the part opened is the one whose label.y equals this part's
				// searchFrom, that is, the one ending where this one starts.
				if ( app.reader.searchFrom > app.verseIndex || app.verseIndex >= app.reader.searchEnd ) 
				{
					for ( int i = 0; i < app.verseList.size(); i++ ) 
					{
						Label label = (Label) app.verseList.elementAt(i);
						
						if ( label.y == app.reader.searchFrom ) 
						{
							String verseName = "/0/" + label.text + ".dat";
							
							app.reader.cancelSelection();
							
							app.bookPage.cancelClock();
							app.bookPage = new BookPage(app,originX,originY,areaWidth,areaHeight,verseName);
							
							app.bookPage.loadPartIndex();
							
							break;
						}
					}
				}
				
				app.bookPage.seekTo(Integer.parseInt(app.bookmarkList.elementAt(app.verseIndex) + ""));
				app.repaint();
			
				return;
			}
			break;
			
		// These number keys go straight to reader.pageByKey, which gets the raw key code.
		case 49:
		case 51:
		case 55:
		case 57:
			app.reader.pageByKey(keyCode);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Common reset for both constructors: every new page starts frozen, in mode 0, at chunk 0 with
	 * no selection, and gets fresh pageOffsets and pendingSigns vectors.
	 */
	private void init() 
	{
		if ( BookCanvas.touchEnabled ) 
		{
	        app.virtualKeypad.stopAnimation();
	        app.virtualKeypad.setState(1);
			BookCanvas.inputMode = 1;
		}
		
		started = true;
		
        app.gameBoard.setInverted(true);
		mode = 0;
		pageOffsets = new Vector();
		pendingSigns = new Vector();
		frozen = true;
		selecting = false;
		noMarks = false;
		pageIndex = 0;
	}
	
	// Show one page
	public final void showPage(int index,int textIndex,boolean back)
	{
		// Loads chunk index into the reader and moves the reader and scroll bar to textIndex.
		// index + 1 must be a valid offset entry, so the last chunk is pageOffsets.size() - 2, the
		// value loadPreviousPart uses. The page is left frozen with no selection.
		backward = back;
		mode = 0;
		pageIndex = index;
		int ix = 0;
		
		chunkStart = Integer.parseInt(pageOffsets.elementAt(pageIndex) + "");
		chunkEnd = Integer.parseInt(pageOffsets.elementAt(pageIndex + 1) + "") - 1;
		pageChunk = null;
		pageChunk = new byte[(chunkEnd - chunkStart)];
		
		for ( int i = chunkStart; i < chunkEnd; i++ )
		{
			pageChunk[ix] = pageData[i];
			ix++;
		}
		
		if ( MBook.FULLSCR == 0 )
		{
			app.reader.setBounds(MBook.BORDER_LEFT + 10,MBook.BORDER_UP,BookCanvas.screenWidth - MBook.BORDER_LEFT - MBook.BORDER_RIGHT - 12,areaHeight);
		}
		else 
		{
			app.reader.setBounds(10,0,(BookCanvas.screenWidth - 12),(BookCanvas.screenHeight - 45));
		}
		
		app.reader.loadContent(pageChunk,chunkStart);
		app.reader.setPageIndex(textIndex);
		app.scrollBar.scrollBy(textIndex);
		
		frozen = true;
		selecting = false;
		noMarks = false;
	}
	
	// Load from jar
	private void loadPages(String path)
	{
		// Reads the whole resource into pageData, keeps an untouched copy, then splits it. A chunk
		// ends at a byte of -10 or -13 once at least LOAD bytes lie since the previous split; that
		// byte becomes -1 and the next offset is i + 1. With LOAD 100 and such bytes at 50, 130,
		// 180 and 240, splits fall at 130 and 240, giving offsets "0","131","241",...,length.
		short markCount = 0;
		pageOffsets.removeAllElements();
		pageOffsets.addElement("0"); // ensure first page
		InputStream stream = Sprite.openResource(path);
		
		try 
		{
			pageData = null;
			pageData = new byte[stream.available()];
			stream.read(pageData);
			stream.close();
		}
		catch (IOException ioe)
		{
		}
		
		// The last byte is forced to -1 before the split loop, so it can never start an extra
		// chunk and the final offset is never repeated.
		pageData[(pageData.length - 1)] = -1; // ensure terminating code of last line
		pageDataCopy = new byte[pageData.length];
		System.arraycopy(pageData,0,pageDataCopy,0,pageData.length);
		
		for ( int i = 0; i < pageData.length; i++ )
		{
			if ( markCount >= MBook.LOAD && (pageData[i] == -10 || pageData[i] == -13) )
			{
				pageOffsets.addElement((i + 1) + "");
				pageData[i] = -1;
				markCount = 0;
			}
			
			markCount++;
		}
		
		// The closing offset is the data length; chunkEnd for the last chunk is length - 1,
		// leaving out the -1 terminator.
		pageOffsets.addElement(pageData.length + ""); // ensure last page
	}
	
	private void loadPagesFromData()
	{
		// Same split as loadPages, but -6 also ends a chunk; it works on pageData as it is now,
		// which is how commitEdits recomputes chunks after merging.
		short markCount = 0;
		pageOffsets.removeAllElements();
		pageOffsets.addElement("0"); // ensure first page
		
		for ( int i = 0; i < (pageData.length); i++ )
		{
			if ( markCount >= MBook.LOAD && (pageData[i] == -10 || pageData[i] == -13 || pageData[i] == -6) )
			{
				pageOffsets.addElement((i + 1) + "");
				pageData[i] = -1;
				markCount = 0;
			}
			
			markCount++;
		}
		
		pageOffsets.addElement(pageData.length + ""); // ensure last page
	}
	
	private void nextPage()
	{
		// On an unfrozen page the reader moves within the chunk until atPageEnd. A further chunk
		// exists only while pageIndex + 2 < pageOffsets.size(): with 4 entries there are chunks 0
		// to 2, so from chunk 1 the next chunk is loaded and from chunk 2 the next part is tried.
		app.reader.stopScrollTimer();
		
		if ( !frozen )
		{
			if ( !app.reader.atPageEnd )
			{
				app.reader.handleKey(-2);
				return;
			}
			
			if ( pageIndex + 2 < pageOffsets.size() ) 
			{
				if ( app.reader.deletable && app.reader.dirty && pageIndex + 2 < pageOffsets.size() ) 
				{
					commitEdits();
				}
				
				// While a selection runs across the chunk boundary, the rest of this chunk's
				// tokens from markEnd onward (all but the last) are collected first, because
				// advanceChunk replaces the reader content; markEnd then restarts at 0 for the new
				// chunk.
				if ( app.reader.selecting && app.reader.cursorIndex >= app.reader.markStart ) 
				{
					for ( int i = app.reader.markEnd; i < app.reader.tokens.size() - 1; i++ ) 
					{
						app.reader.selectedTokens.addElement(app.reader.tokens.elementAt(i));
					}
					
					if ( pageIndex + 2 < pageOffsets.size() ) 
					{
						app.reader.markEnd = 0;
					}
					else 
					{
						app.reader.markEnd = app.reader.tokens.size() - 1;
					}
				}
				
				advanceChunk();
				
				if ( autoTurn )
				{
					app.reader.pendingJump = true;
				}
				app.reader.handleKey(-2);
				return;
			}
			
			// While a selection is open, the move into another part is refused.
			if ( !app.reader.selecting ) 
			{
				loadNextPart();
				return;
			}
		}
		else 
		{
			app.reader.handleKey(-2);
		}
	}
	
	private void previousPage()
	{
		// Mirror of nextPage toward the start. When going back with a selection open, tokens added
		// from this chunk are removed from the end of selectedTokens if the cursor is past
		// markStart; otherwise, at nestDepth 0, the whole list is cleared.
		app.reader.stopScrollTimer();
		
		if ( !frozen )
		{
			if ( !app.reader.atPageStart )
			{
				app.reader.handleKey(-1);
				return;
			}
			
			if ( pageIndex > 0 ) 
			{
				if ( app.reader.deletable && app.reader.dirty && pageIndex > 0 ) 
				{
					commitEdits();
				}
				
				if ( app.reader.selecting ) 
				{
					if ( app.reader.cursorIndex > app.reader.markStart ) // past hidden marks
					{
						for ( int i = 0; i < app.reader.markEnd; i++ )
						{
							app.reader.selectedTokens.removeElementAt(app.reader.selectedTokens.size() - 1);
						}
					}
					else if ( app.reader.nestDepth == 0 ) 
					{
						app.reader.selectedTokens.removeAllElements();
					}
				}
				
				retreatChunk();
				
				if ( autoTurn )
				{
					app.reader.pendingJump = true;
				}
				app.reader.handleKey(-1);
				return;
			}
			
			if ( !app.reader.selecting ) 
			{
				loadPreviousPart();
				return;
			}
		}
		else 
		{
			app.reader.handleKey(-1);
		}
	}
	
	private void nextPageFromUpper()
	{
		// A frozen page moves one chunk back here, not forward. Unfrozen, the reader gets -3 until
		// atBookEnd, and then the next chunk or part is loaded as in nextPage; the carried tokens
		// run from markEnd up to the cursor rather than to the chunk end.
		if ( frozen )
		{
			retreatChunk();
			app.repaint();
			return;
		}
		
		if ( app.reader.atBookEnd )
		{
			if ( pageIndex + 2 < pageOffsets.size() ) 
			{
				if ( app.reader.deletable && app.reader.dirty && pageIndex + 2 < pageOffsets.size() ) 
				{
					commitEdits();
				}
				
				if ( app.reader.selecting && app.reader.cursorIndex > app.reader.markStart ) 
				{
					for ( int i = app.reader.markEnd; i < app.reader.cursorIndex; i++ ) 
					{
						app.reader.selectedTokens.addElement(app.reader.tokens.elementAt(i));
					}
					
					if ( pageIndex + 2 < pageOffsets.size() ) 
					{
						app.reader.markEnd = 0;
					}
					else 
					{
						app.reader.markEnd = app.reader.tokens.size() - 1;
					}
				}
				
				advanceChunk();
				
				if ( autoTurn )
				{
					app.reader.pendingJump = true;
				}
				app.reader.handleKey(-3);
				return;
			}
			
			if ( !app.reader.selecting ) 
			{
				loadNextPart();
				return;
			}
		}
		else 
		{
			app.reader.handleKey(-3);
		}
	}
	
	private void previousPageFromLower()
	{
		// A frozen page moves one chunk forward here; unfrozen it mirrors previousPage, using the
		// reader's atBookStart flag and key -4.
		if ( frozen )
		{
			advanceChunk();
			app.repaint();
			return;
		}
		
		if ( app.reader.atBookStart )
		{
			if ( pageIndex > 0 ) 
			{
				if ( app.reader.deletable && app.reader.dirty && pageIndex > 0 ) 
				{
					commitEdits();
				}
				
				if ( app.reader.selecting ) 
				{
					if ( app.reader.cursorIndex > app.reader.markStart ) // past hidden marks
					{
						for ( int i = 0; i < app.reader.markEnd; i++ )
						{
							app.reader.selectedTokens.removeElementAt(app.reader.selectedTokens.size() - 1);
						}
					}
					else if ( app.reader.nestDepth == 0 ) 
					{
						app.reader.selectedTokens.removeAllElements();
					}
				}
				
				retreatChunk();
				
				if ( autoTurn )
				{
					app.reader.pendingJump = true;
				}
				app.reader.handleKey(-4);
				return;
			}
			
			if ( !app.reader.selecting ) 
			{
				loadPreviousPart();
				return;
			}
		}
		else 
		{
			app.reader.handleKey(-4);
		}
	}
	
	/**
	 * Loads the next chunk into the reader. autoTurn is set only when a chunk of this part was
	 * loaded, and callers then set pendingJump.
	 */
	public final void advanceChunk()
	{
		autoTurn = false;
		
		// The chunk after pageIndex exists only when pageIndex + 2 < pageOffsets.size(), since the
		// last entry is the end marker. At the end, loadNextPart replaces app.bookPage, so
		// autoTurn on this object stays false and callers do not set pendingJump.
		if ( pageIndex + 2 < pageOffsets.size() )
		{
			pageIndex++;
			int ix = 0;
			
			chunkStart = Integer.parseInt(pageOffsets.elementAt(pageIndex) + "");
			chunkEnd = Integer.parseInt(pageOffsets.elementAt(pageIndex + 1) + "") - 1;
			pageChunk = null;
			pageChunk = new byte[(chunkEnd - chunkStart)];
			
			for ( int i = chunkStart; i < chunkEnd; i++ )
			{
				pageChunk[ix] = pageData[i];
				ix++;
			}
			
			app.reader.loadContent(pageChunk,chunkStart);
			autoTurn = true;
			return;
		}
		
		if ( pageIndex + 2 >= pageOffsets.size() && !app.reader.selecting )
		{
			loadNextPart();
		}
	}
	
	private void retreatChunk()
	{
		// At chunk 0 the previous part is loaded instead, unless a selection is open, in which
		// case nothing moves and autoTurn stays false.
		autoTurn = false;
		
		if ( pageIndex > 0 )
		{
			pageIndex--;
			int ix = 0;
			
			chunkStart = Integer.parseInt(pageOffsets.elementAt(pageIndex) + "");
			chunkEnd = Integer.parseInt(pageOffsets.elementAt(pageIndex + 1) + "") - 1;
			pageChunk = null;
			pageChunk = new byte[(chunkEnd - chunkStart)];
			
			for ( int i = chunkStart; i < chunkEnd; i++ )
			{
				pageChunk[ix] = pageData[i];
				ix++;
			}
			
			app.reader.loadContent(pageChunk,chunkStart);
			autoTurn = true;
			return;
		}
		
		if ( !app.reader.selecting )
		{
			loadPreviousPart();
		}
	}

	private void handleSelect()
	{
		// A frozen page only unfreezes, and only when clockOn; otherwise the key does nothing. On
		// an unfrozen page the mode picks the action, and modes 4 and 17 fall through to the
		// repaint at the end.
		if ( frozen )
		{
			if ( clockOn )
			{
				frozen = false;
				app.reader.stopScrollTimer();
				app.reader.handleKey(-7);
				return;
			}
			return;
		}
		
		switch ( mode )
		{
		// Mode 0 opens the menu, or resumes the one already built; the choice made there is read
		// back as the new mode in paint.
		case 0:
			app.cursor.stop();
			app.cursor.setActive(true);
			app.gameBoard.stopAnimation();
			
            if ( app.menuScreen == null )
            {
            	app.menuScreen = new MenuScreen(app);
            }
            else 
            {
            	app.menuScreen.resume();
            }
			
			app.repaint();
			return;
			
		// Mode 1 saves the marks of this part under bookPath, then each PartMarks held from other
		// parts under its own book name, and reloads this part's groups so the reader shows the
		// stored set. It then shows the delayedKeyA/delayedKeyB banner and returns to mode 0.
		case 1:
			if ( !selecting && !moved )
			{
				// Save new highlights to store
				saveHighlights(app.reader.markStarts,bookPath);
				
				app.reader.markStarts.removeAllElements();
				
				// Save highlights of other parts
				for ( int i = 0; i < app.historyList.size(); i++ ) 
				{
					// Marks from other parts were pushed as PartMarks when that part was left,
					// and are saved under their own book name.
					PartMarks state = (PartMarks) app.historyList.elementAt(i);
					
					saveHighlights(state.savedItems,state.bookName);
				}
				
				try 
				{
					highlightStore = RecordStore.openRecordStore("highlightRS", true);
		
					// Records are filtered by the bookPath prefix and ordered by
					// RecordIdComparator. Each record "path:start:end" gives two strings: for
					// example "/0/12-3.dat:40:55" adds "40" and "55".
					RecordEnumeration re = highlightStore.enumerateRecords(new PrefixRecordFilter(this,bookPath), new RecordIdComparator(this), false);
					Vector groups = new Vector();
					
		            while (re.hasNextElement()) 
		            {
		                String record = new String(re.nextRecord());
		                int n = (record.indexOf(":") + 1);
		                String sub = record.substring(n);
		                int n2 = sub.indexOf(":");
		                
		                groups.addElement(Integer.parseInt(sub.substring(0,n2)) + "");
		                groups.addElement(Integer.parseInt(sub.substring(n2 + 1,sub.length())) + "");
		            }
		            
		            app.reader.setGroups(groups);
		            
		            highlightStore.closeRecordStore();
				}
				catch ( RecordStoreFullException rsfe ) 
				{
				}
				catch ( RecordStoreNotFoundException rsnfe ) 
				{
				}
				catch ( RecordStoreException rse ) 
				{
				}
				
				selecting = false;
				moved = true;
				
				if ( app.banner == null )
				{
					app.banner = new DelayedAction(app,app.delayedKeyA,app.delayedKeyB,1000L);
				}
				else
				{
					app.banner.update(app.delayedKeyA,app.delayedKeyB,1000L);
				}
				
				app.historyList.removeAllElements();
				app.searchList.removeAllElements();
				
				app.gameBoard.markFinished(true);
				
				if ( !BookCanvas.paused ) 
				{
					needsRedraw = true;
				}
				
				app.repaint();
				app.banner.start();
				
				app.reader.setMarking(false);
				selection = -1;
				app.reader.markStarts.removeAllElements();
				
				mode = 0;
				return;
			}
			return;
			
		// Mode 2 removes the highlight under the cursor.
		case 2:
			loadHighlightsNow();
			return;
			
		// Mode 3 strips control spans from searchList, turns the rest into bytes and hands them
		// with the current position to MmsComposer. -1 becomes 243; spans between matching 248 or
		// 249 codes, and 247 spans when SEND is 1, are removed with both codes; 250 to 252 are
		// dropped singly.
		case 3:
			if ( !selecting && (app.reader.markStarts.size() > 0 || app.searchList.size() > 0) )
			{
				app.cursor.stop();
				app.cursor.setActive(false);
				app.gameBoard.stopAnimation();

				for ( int i = 0; i < app.searchList.size(); i++ ) 
				{
					short num = Short.parseShort(app.searchList.elementAt(i) + "");
					
					if ( num == -1 )
					{
						app.searchList.setElementAt("243",i);
					}
					else if ( num == 247 && MBook.SEND == 1 )
					{
						app.searchList.removeElementAt(i);
						
						while ( Short.parseShort(app.searchList.elementAt(i) + "") != 247 ) 
						{
							app.searchList.removeElementAt(i);
						}
						
						app.searchList.removeElementAt(i);
					}
					else if ( num == 248 ) 
					{
						app.searchList.removeElementAt(i);
						
						while ( Short.parseShort(app.searchList.elementAt(i) + "") != 248 ) 
						{
							app.searchList.removeElementAt(i);
						}
						
						app.searchList.removeElementAt(i);
					}
					else if ( num == 249 )
					{
						app.searchList.removeElementAt(i);
						
						while ( Short.parseShort(app.searchList.elementAt(i) + "") != 249 ) 
						{
							app.searchList.removeElementAt(i);
						}
						
						app.searchList.removeElementAt(i);
					}
					else if ( num == 250 || num == 251 || num == 252 )
					{
						app.searchList.removeElementAt(i);
					}
				}
				
				pageChunk = null;
				pageChunk = new byte[app.searchList.size()];
				
				// Values above 127 are brought into signed byte range by subtracting 256, so 243
				// becomes -13; smaller values are cast directly.
				for ( int i = 0; i < app.searchList.size(); i++ ) 
				{
					short num = Short.parseShort(app.searchList.elementAt(i) + "");
					
					if ( num > 127 ) 
					{
						pageChunk[i] = (byte) (Short.parseShort(app.searchList.elementAt(i) + "") - 256);
					}
					else 
					{
						pageChunk[i] = (byte) Short.parseShort(app.searchList.elementAt(i) + "");
					}
				}
				
				app.historyList.removeAllElements();
				app.searchList.removeAllElements();
				
				// The clock is stopped because this page stops painting once bookPage is cleared
				// below.
				cancelClock();
				
				// The panel gets this position so it can return to it. Clearing bookPage hands
				// input to the panel.
				app.mmsComposer = new MmsComposer(app, originX, originY, areaWidth, areaHeight);
				app.mmsComposer.setPending(bookPath, pageIndex, app.reader.pageIndex, app.reader.rowIndex, app.reader.cursorIndex, backward);
				app.mmsComposer.autoSend = BookCanvas.paused;
				app.reader.cancelSelection();
				app.bookPage = null;
				app.mmsComposer.startSend(pageChunk);
				if ( BookCanvas.touchEnabled )
				{
					app.virtualKeypad.setDone(true);
				}
				else
				{
					app.gameBoard.markFinished(true);
				}
				app.repaint();
				return;
			}
			return;
			
		// Mode 4 opens a conversation view with pendingMode; its entries come back through paint
		// into pendingSigns and are then stored by saveSigns.
		case 4:
			app.cursor.stop();
			app.cursor.setActive(true);
			app.gameBoard.stopAnimation();
			
			app.conversationView = new ConversationView(app,app.pendingMode,3,true);
			break;
			
		// Mode 5 works like mode 4 with pendingMode2, and its entries are stored by saveNotes
		// together with searchList.
		case 5:
			if ( !selecting && (app.reader.markStarts.size() > 0 || app.searchList.size() > 0) ) 
			{
				app.cursor.stop();
				app.cursor.setActive(true);
				app.gameBoard.stopAnimation();
				
				app.conversationView = new ConversationView(app,app.pendingMode2,3,true);
				if ( !BookCanvas.paused ) 
				{
            		needsRedraw = true;
            	}
				app.repaint();
				return;
			}
			return;
			
		// Mode 12 builds bytes like mode 3 but always strips 247 spans, with bounds checks, and
		// hands the result to a BookView.
		case 12:
			if ( !selecting && (app.reader.markStarts.size() > 0 || app.searchList.size() > 0) )
			{
				app.cursor.stop();
				app.cursor.setActive(false);
				app.gameBoard.stopAnimation();

				for ( int i = 0; i < app.searchList.size(); i++ ) 
				{
					short num = Short.parseShort(app.searchList.elementAt(i) + "");
					
					if ( num == -1 )
					{
						app.searchList.setElementAt("243",i);
					}
					else if ( num == 247 )
					{
						app.searchList.removeElementAt(i);
						
						while ( i < app.searchList.size() && Short.parseShort(app.searchList.elementAt(i) + "") != 247 ) 
						{
							app.searchList.removeElementAt(i);
						}
						
						if ( i < app.searchList.size() )
						{
							app.searchList.removeElementAt(i);
						}
					}
					else if ( num == 248 ) 
					{
						app.searchList.removeElementAt(i);
						
						while ( Short.parseShort(app.searchList.elementAt(i) + "") != 248 ) 
						{
							app.searchList.removeElementAt(i);
						}
						
						app.searchList.removeElementAt(i);
					}
					else if ( num == 249 )
					{
						app.searchList.removeElementAt(i);
						
						while ( Short.parseShort(app.searchList.elementAt(i) + "") != 249 ) 
						{
							app.searchList.removeElementAt(i);
						}
						
						app.searchList.removeElementAt(i);
					}
					else if ( num == 250 || num == 251 || num == 252 )
					{
						app.searchList.removeElementAt(i);
					}
				}
				
				pageChunk = null;
				pageChunk = new byte[app.searchList.size()];
				
				for ( int i = 0; i < app.searchList.size(); i++ ) 
				{
					short num = Short.parseShort(app.searchList.elementAt(i) + "");
					
					if ( num > 127 ) 
					{
						pageChunk[i] = (byte) (Short.parseShort(app.searchList.elementAt(i) + "") - 256);
					}
					else 
					{
						pageChunk[i] = (byte) Short.parseShort(app.searchList.elementAt(i) + "");
					}
				}
				
				app.historyList.removeAllElements();
				app.searchList.removeAllElements();
				
				cancelClock();
				
				app.bookView = new BookView(app, originX, originY, areaWidth, areaHeight);
				app.bookView.setPending(bookPath, pageIndex, app.reader.pageIndex, app.reader.rowIndex, app.reader.cursorIndex, backward);
				app.bookView.paused = BookCanvas.paused;
				app.reader.cancelSelection();
				app.bookPage = null;
				app.bookView.loadFromBytes(pageChunk);
				if ( BookCanvas.touchEnabled )
				{
					app.virtualKeypad.setDone(true);
				}
				else
				{
					app.gameBoard.markFinished(true);
				}
				app.repaint();
				return;
			}
			return;
			
		// Mode 13 builds bytes like mode 3 without the SEND check on 247 and hands them to a
		// TextListPanel.
		case 13:
			if ( !selecting && (app.reader.markStarts.size() > 0 || app.searchList.size() > 0) )
			{
				app.cursor.stop();
				app.cursor.setActive(false);
				app.gameBoard.stopAnimation();

				for ( int i = 0; i < app.searchList.size(); i++ ) 
				{
					short num = Short.parseShort(app.searchList.elementAt(i) + "");
					
					if ( num == -1 )
					{
						app.searchList.setElementAt("243",i);
					}
					else if ( num == 247 )
					{
						app.searchList.removeElementAt(i);
						
						while ( Short.parseShort(app.searchList.elementAt(i) + "") != 247 ) 
						{
							app.searchList.removeElementAt(i);
						}
						
						app.searchList.removeElementAt(i);
					}
					else if ( num == 248 ) 
					{
						app.searchList.removeElementAt(i);
						
						while ( Short.parseShort(app.searchList.elementAt(i) + "") != 248 ) 
						{
							app.searchList.removeElementAt(i);
						}
						
						app.searchList.removeElementAt(i);
					}
					else if ( num == 249 )
					{
						app.searchList.removeElementAt(i);
						
						while ( Short.parseShort(app.searchList.elementAt(i) + "") != 249 ) 
						{
							app.searchList.removeElementAt(i);
						}
						
						app.searchList.removeElementAt(i);
					}
					else if ( num == 250 || num == 251 || num == 252 )
					{
						app.searchList.removeElementAt(i);
					}
				}
				
				pageChunk = null;
				pageChunk = new byte[app.searchList.size()];
				
				for ( int i = 0; i < app.searchList.size(); i++ ) 
				{
					short num = Short.parseShort(app.searchList.elementAt(i) + "");
					
					if ( num > 127 ) 
					{
						pageChunk[i] = (byte) (Short.parseShort(app.searchList.elementAt(i) + "") - 256);
					}
					else 
					{
						pageChunk[i] = (byte) Short.parseShort(app.searchList.elementAt(i) + "");
					}
				}
				
				app.historyList.removeAllElements();
				app.searchList.removeAllElements();
				
				cancelClock();
				
				app.textListPanel = new TextListPanel(app, originX, originY, areaWidth, areaHeight);
				app.textListPanel.setPending(bookPath, pageIndex, app.reader.pageIndex, app.reader.rowIndex, app.reader.cursorIndex, backward);
				app.textListPanel.paused = BookCanvas.paused;
				app.reader.cancelSelection();
				app.bookPage = null;
				app.textListPanel.loadFromBytes(pageChunk);
				if ( BookCanvas.touchEnabled )
				{
					app.virtualKeypad.setDone(true);
				}
				else
				{
					app.gameBoard.markFinished(true);
				}
				app.repaint();
				return;
			}
			return;
			
		// Mode 17 does the same for an OptionsPanel, and leaves through break to the final
		// repaint.
		case 17:
			if ( !selecting && (app.reader.markStarts.size() > 0 || app.searchList.size() > 0) )
			{
				app.cursor.stop();
				app.cursor.setActive(false);
				app.gameBoard.stopAnimation();

				for ( int i = 0; i < app.searchList.size(); i++ ) 
				{
					short num = Short.parseShort(app.searchList.elementAt(i) + "");
					
					if ( num == -1 )
					{
						app.searchList.setElementAt("243",i);
					}
					else if ( num == 247 )
					{
						app.searchList.removeElementAt(i);
						
						while ( Short.parseShort(app.searchList.elementAt(i) + "") != 247 ) 
						{
							app.searchList.removeElementAt(i);
						}
						
						app.searchList.removeElementAt(i);
					}
					else if ( num == 248 ) 
					{
						app.searchList.removeElementAt(i);
						
						while ( Short.parseShort(app.searchList.elementAt(i) + "") != 248 ) 
						{
							app.searchList.removeElementAt(i);
						}
						
						app.searchList.removeElementAt(i);
					}
					else if ( num == 249 )
					{
						app.searchList.removeElementAt(i);
						
						while ( Short.parseShort(app.searchList.elementAt(i) + "") != 249 ) 
						{
							app.searchList.removeElementAt(i);
						}
						
						app.searchList.removeElementAt(i);
					}
					else if ( num == 250 || num == 251 || num == 252 )
					{
						app.searchList.removeElementAt(i);
					}
				}
				
				pageChunk = null;
				pageChunk = new byte[app.searchList.size()];
				
				for ( int i = 0; i < app.searchList.size(); i++ ) 
				{
					short num = Short.parseShort(app.searchList.elementAt(i) + "");
					
					if ( num > 127 ) 
					{
						pageChunk[i] = (byte) (Short.parseShort(app.searchList.elementAt(i) + "") - 256);
					}
					else 
					{
						pageChunk[i] = (byte) Short.parseShort(app.searchList.elementAt(i) + "");
					}
				}
				
				app.historyList.removeAllElements();
				app.searchList.removeAllElements();
				
				cancelClock();
				
				app.optionsPanel = new OptionsPanel(app, originX, originY, areaWidth, areaHeight);
				app.optionsPanel.setPending(bookPath, pageIndex, app.reader.pageIndex, app.reader.rowIndex, app.reader.cursorIndex, backward);
				app.optionsPanel.confirmSave = BookCanvas.paused;
				app.reader.cancelSelection();
				app.bookPage = null;
				app.optionsPanel.loadFromBytes(pageChunk);
				if ( BookCanvas.touchEnabled )
				{
					app.virtualKeypad.setDone(true);
					break;
				}
				app.gameBoard.markFinished(true);
				break;
			}
			return;
			
		default:
			return;
		}
		
        app.repaint();
	}
	
	private void saveHighlights(Vector marks,String path)
	{
		// marks holds start/end pairs as strings, one record "path:start:end" per pair, so
		// "40","55","70","80" give two records; an odd last entry is ignored by the integer
		// division. The size check compares the bytes still free with the pair count.
		if ( marks.size() > 0 ) 
		{
			StringBuffer sb = new StringBuffer();
			
			try 
			{
				highlightStore = RecordStore.openRecordStore("highlightRS", true);
				
				if ( highlightStore.getSizeAvailable() > marks.size() / 2 ) 
				{
		            // Store each start/end pair
		            for ( int i = 0; i < marks.size() / 2; i++ )
		            {
		            	sb.append(path);
		            	sb.append(":");
		            	sb.append(Integer.parseInt(marks.elementAt(i << 1) + ""));
		            	sb.append(":");
		            	sb.append(Integer.parseInt(marks.elementAt((i << 1) + 1) + ""));
		            	
		                highlightStore.addRecord(sb.toString().getBytes(), 0, sb.length());
		                sb.delete(0, sb.length());
		            }
				}
	            
	            highlightStore.closeRecordStore();
			}
            catch (RecordStoreFullException e)
            {
            }
            catch (RecordStoreNotFoundException e)
            {
            }
            catch (RecordStoreException e)
            {
            }
		}
	}
	
	private void loadHighlights()
	{
		// Reads all highlight records of bookPath as start/end strings and passes them to
		// reader.setGroups; with no records, or after a store error, the reader gets whatever was
		// collected, possibly an empty vector.
		Vector groups = new Vector();
		
		try 
		{
			highlightStore = RecordStore.openRecordStore("highlightRS", true);

            RecordEnumeration re = highlightStore.enumerateRecords(new PrefixRecordFilter(this,bookPath), new RecordIdComparator(this), false);
            
            if ( re.numRecords() > 0 ) 
            {
	            while (re.hasNextElement()) 
	            {
	                // Record format is path:start:end
	                String record = new String(re.nextRecord());
	                int n = (record.indexOf(":") + 1);
	                String sub = record.substring(n);
	                int n2 = sub.indexOf(":");
	                
	                groups.addElement(Integer.parseInt(sub.substring(0,n2)) + "");
	                groups.addElement(Integer.parseInt(sub.substring(n2 + 1,sub.length())) + "");
	            }
            }
            
            re.destroy();
            highlightStore.closeRecordStore();
		}
		catch ( RecordStoreFullException rsfe ) 
		{
		}
		catch ( RecordStoreNotFoundException rsnfe ) 
		{
		}
		catch ( RecordStoreException rse ) 
		{
		}
		
		app.reader.setGroups(groups);
	}
	
	private void loadHighlightsNow()
	{
		// findGroup gives the position of the group under the cursor in the same filtered,
		// id-ordered enumeration, so that many records are skipped and the next one deleted: index
		// 2 skips two records and deletes the third. With no group at the cursor the
		// delayedKeyA/delayedKeyC banner is shown instead.
		int index = app.reader.findGroup(app.reader.cursorIndex);
		
		if ( index != -1 ) 
		{
			Vector groups = new Vector();
			
			try 
			{
				highlightStore = RecordStore.openRecordStore("highlightRS", true);
				
	            RecordEnumeration re = highlightStore.enumerateRecords(new PrefixRecordFilter(this,bookPath), new RecordIdComparator(this), false);
	            
	            for ( ; index > 0; index-- ) 
	            {
	            	re.nextRecord();
	            }
	            
	            highlightStore.deleteRecord(re.nextRecordId());
	            
	            // rebuild() drops the deleted record, and reset() starts the read-back of the remaining
	            // groups from the first record again.
	            re.rebuild();
	            re.reset();
	            
	            if ( re.numRecords() > 0 ) 
	            {
		            while (re.hasNextElement()) 
		            {
		                String record = new String(re.nextRecord());
		                int n = (record.indexOf(":") + 1);
		                String sub = record.substring(n);
		                int n2 = sub.indexOf(":");
		            
		                groups.addElement(Integer.parseInt(sub.substring(0,n2)) + "");
		                groups.addElement(Integer.parseInt(sub.substring(n2 + 1,sub.length())) + "");
		            }
	            }
	            
	            re.destroy();
	            
	            highlightStore.closeRecordStore();
			}
            catch (RecordStoreNotOpenException e)
            {
            }
            catch (InvalidRecordIDException e)
            {
            }
            catch (RecordStoreException e)
            {
            }
            
            app.reader.setGroups(groups);
            return;
		}
		
		app.cursor.stop();
		app.cursor.setActive(true);
		
		if ( app.banner == null ) 
		{
			app.banner = new DelayedAction(app,app.delayedKeyA,app.delayedKeyC,1000L);
		}
		else 
		{
			app.banner.update(app.delayedKeyA,app.delayedKeyC,1000L);
		}
		
		app.repaint();
		app.banner.start();
	}
	
	private void saveSigns()
	{
		// Writes one record "path:chunk:readerPage:v1:v2..." with one value per pending sign. Mode
		// returns to 0 and pendingSigns is emptied even when the save failed.
		StringBuffer sb = new StringBuffer();
		
		try 
		{
			signStore = RecordStore.openRecordStore("signRS", true);
			
			sb.append(bookPath);
			sb.append(":");
			sb.append(pageIndex);
			sb.append(":");
			sb.append(app.reader.pageIndex);
			
            for ( int i = 0; i < pendingSigns.size(); i++ ) 
            {
            	sb.append(":");
            	sb.append(Integer.parseInt(pendingSigns.elementAt(i) + ""));
            }
            
        	signStore.addRecord(sb.toString().getBytes(), 0, sb.length());
            signStore.closeRecordStore();
		} 
        catch (RecordStoreFullException e)
        {
        }
        catch (RecordStoreNotFoundException e)
        {
        }
        catch (RecordStoreException e)
        {
        }
        
        mode = 0;
        pendingSigns.removeAllElements();
	}
	
	private void saveNotes()
	{
		// Remove control sequences
		for ( int i = 0; i < app.searchList.size(); i++ ) 
		{
			short num = Short.parseShort(app.searchList.elementAt(i) + "");
			
			if ( num == -1 )
			{
				app.searchList.setElementAt("243",i);
			}
			else if ( num == 247 )
			{
				app.searchList.removeElementAt(i);
				
				while ( Short.parseShort(app.searchList.elementAt(i) + "") != 247 ) 
				{
					app.searchList.removeElementAt(i);
				}
				
				app.searchList.removeElementAt(i);
				i--;
			}
			else if ( num == 248 ) 
			{
				app.searchList.removeElementAt(i);
				
				while ( Short.parseShort(app.searchList.elementAt(i) + "") != 248 ) 
				{
					app.searchList.removeElementAt(i);
				}
				
				app.searchList.removeElementAt(i);
				i--;
			}
			else if ( num == 249 )
			{
				app.searchList.removeElementAt(i);
				
				while ( Short.parseShort(app.searchList.elementAt(i) + "") != 249 ) 
				{
					app.searchList.removeElementAt(i);
				}
				
				app.searchList.removeElementAt(i);
				i--;
			}
			else if ( num == 250 || num == 251 || num == 252 )
			{
				app.searchList.removeElementAt(i);
				i--;
			}
		}
		
		if ( app.searchList.size() > 0 ) 
		{
			StringBuffer sb = new StringBuffer();
			
			try 
			{
				noteStore = RecordStore.openRecordStore("noteRS", true);
				
				if ( noteStore.getSizeAvailable() > 0 ) 
				{
					// The record is the sign count, the signs, then the tokens, with values above
					// 127 minus 256. Signs "5","9" and tokens "72","243" give "2:5:9:72:-13"; the
					// record carries no path.
					sb.append(pendingSigns.size());
					
		            for ( int i = 0; i < pendingSigns.size(); i++ ) 
		            {
		            	sb.append(":");
		            	sb.append(Integer.parseInt(pendingSigns.elementAt(i) + ""));
		            }
		            
		            for ( int i = 0; i < app.searchList.size(); i++ ) 
		            {
		            	sb.append(":");
		            	
		            	short num = Short.parseShort(app.searchList.elementAt(i) + "");
		            	
		            	if ( num > 127 ) 
		            	{
		            		sb.append(num - 256);
		            	}
		            	else
		            	{
		            		sb.append(num);
		            	}
		            }
		            
	            	noteStore.addRecord(sb.toString().getBytes(), 0, sb.length());
	            	sb.delete(0, sb.length());
				}
	            
	            noteStore.closeRecordStore();
	        }
	        catch (RecordStoreFullException e)
	        {
	        }
	        catch (RecordStoreNotFoundException e)
	        {
	        }
	        catch (RecordStoreException e)
	        {
	        }
		}
        
        // Selection state and pending signs are reset whether or not a record was written.
        mode = 0;
		app.reader.markStarts.removeAllElements();
		app.reader.highlightColor = 16776994;
		selecting = false;
		selection = -1;
		pendingSigns.removeAllElements();
	}
	
	public final void seekTo(int index)
	{
		// Scans pageOffsets for the chunk holding byte offset index. With offsets 0,131,241,300
		// and index 200 the scan passes 0 and 131, stops at 241 and steps back to chunk 1; index
		// 241 matches an entry exactly and gives chunk 2.
		pageIndex = 0;
		
		// Find the page that contains the index
		while ( true )
		{
			if ( index >= Integer.parseInt(pageOffsets.elementAt(pageIndex) + "") )
			{
				if ( index == Integer.parseInt(pageOffsets.elementAt(pageIndex) + "") )
				{
					break;
				}
				
				pageIndex++;
				
				if ( pageIndex < pageOffsets.size() )
				{
					continue;
				}
			}
			
			pageIndex--;
			if ( pageIndex < 0 )
			{
				pageIndex = 0;
			}
			break;
		}
		
		int ix = 0;
		chunkStart = Integer.parseInt(pageOffsets.elementAt(pageIndex) + "");
		chunkEnd = Integer.parseInt(pageOffsets.elementAt(pageIndex + 1) + "") - 1;
		pageChunk = null;
		pageChunk = new byte[(chunkEnd - chunkStart)];
		
		for ( int i = chunkStart; i < chunkEnd; i++ )
		{
			pageChunk[ix] = pageData[i];
			ix++;
		}
		
		// Highlights and annotations are reloaded because the page may have just been built for
		// another part, and the reader is positioned at the offset inside the chunk: 200 - 131 =
		// 69 in the example above.
		loadHighlights();
		loadAnnotations();
		
		if ( MBook.FULLSCR == 0 )
		{
			app.reader.setBounds(originX,originY,areaWidth,areaHeight);
		}
		
		app.reader.loadContent(pageChunk,chunkStart);
		app.reader.seekToPage(index - chunkStart);
		app.reader.setMarking(false);
		app.scrollBar.reset();
		app.scrollBar.scrollBy(app.reader.pageIndex);
		
		selecting = false;
		noMarks = false;
	}
	
	private void saveLastPosition()
	{
		// Keeps one position record "path:chunk:readerPage": the first save adds it, and later
		// saves overwrite the record with id 1.
		StringBuffer sb = new StringBuffer();
		
		try 
		{
			lastStore = RecordStore.openRecordStore("lastRS", true);
			
			RecordEnumeration re = lastStore.enumerateRecords(null, null, false);
			
			if ( re.numRecords() > 0 ) 
			{
				sb.append(bookPath);
				sb.append(":");
				sb.append(Integer.parseInt(pageIndex + ""));
				sb.append(":");
				sb.append(Integer.parseInt(app.reader.pageIndex + ""));
				
            	lastStore.setRecord(1,sb.toString().getBytes(), 0, sb.length());
            	sb.delete(0, sb.length());
			}
			else 
			{
				sb.append(bookPath);
				sb.append(":");
				sb.append(Integer.parseInt(pageIndex + ""));
				sb.append(":");
				sb.append(Integer.parseInt(app.reader.pageIndex + ""));
				
            	lastStore.addRecord(sb.toString().getBytes(), 0, sb.length());
            	sb.delete(0, sb.length());
			}

            lastStore.closeRecordStore();
		} 
        catch (RecordStoreFullException e)
        {
        }
        catch (RecordStoreNotFoundException e)
        {
        }
        catch (RecordStoreException e)
        {
        }
	}
	
	/**
	 * Leaves the book for the drawer panel: saves the position, clears shared selection state,
	 * screens, timers, banner and audio, starts the transition, and clears app.bookPage last so
	 * input then goes to the panel.
	 */
	public final void close()
	{
		app.gameBoard.setSimpleMode(false);
		app.scrollBar.setBounds(MBook.BORDER_LEFT,MBook.BORDER_UP + 3,BookCanvas.screenHeight - MBook.BORDER_DOWN - 3);
		
		saveLastPosition();
		
		frozen = true;
		
		app.historyList.removeAllElements();
		app.searchList.removeAllElements();

		app.cursor.setActive(false);
		app.reader.cancelSelection();
		
		app.bookmarkList = null;
		
        app.cursor.stop();
        
        app.bookPageView = null;
        app.signListScreen = null;
        app.chapterList = null;
        if ( app.flingTimer != null ) 
        {
        	app.flingTimer.cancel();
        	app.flingTimer = null;
        }
        if ( app.banner != null ) 
        {
        	app.banner.stop();
        	app.banner = null;
        }
        app.conversationView = null;
        app.menuScreen = null;
        stopPlayer();
        
        cancelClock();
        
		app.slideOffset = BookCanvas.screenWidth;
		
		app.drawerPanel.resume();
		if (MBook.EFFECT == 1)
		{
			if (MBook.MSHOW == 0)
			{
				new TransitionAnimator(app, 2, new boolean[]
				{ false, false });
			}
			else
			{
				new TransitionAnimator(app, 2, new boolean[]
				{ true, false });
			}
		}
		else 
		{
			if (MBook.MSHOW == 0)
			{
				new TransitionAnimator(app, 2, new boolean[]
				{ false, false });
			}
			else
			{
				new TransitionAnimator(app, 2, new boolean[]
				{ true, false });
			}
		}
		
		app.bookPage = null;
	}
	
	public final void jumpToPage(int pi)
	{
		// The page number given is 1-based. In a multi-part book each part holds 51200 / (LOAD +
		// 1) chunks: with LOAD 99 that is 512, so page 601 (pi 600) is in part 600 / 512 + 1 = 2,
		// chunk 600 % 512 = 88, matching what drawPageNumbers shows for that chunk.
		pi--;
		
		if ( !BookCanvas.paused ) 
		{
			needsRedraw = true;
		}
		
		if ( pi >= 0 && pi < pageCount ) 
		{
			String path = bookPath;
			int n;

			if ( path != null && (n = path.lastIndexOf('-')) != -1 )
			{
				String prefix = path.substring(0,n);
				String sno = path.substring(n + 1);
				int dot = sno.indexOf('.');
				int sid = Integer.parseInt(sno.substring(0,dot));
				int pid = pi / (51200 / (MBook.LOAD + 1));
				
				if ( (pi % (51200 / (MBook.LOAD + 1))) >= 0 ) 
				{
					pid++;
				}
				
				if ( pid != sid )
				{
					String partPath = prefix + "-" + String.valueOf(pid) + ".dat";
					
					// These settings are saved first because cancelSelection() and the new BookPage
					// reinitialize the reader.
					boolean pausedState = BookCanvas.paused;
					boolean editState = app.reader.deletable;
					boolean small = app.reader.smallFont;
					
					// A different part is opened as a new BookPage at the target chunk; reader
					// settings saved above are put back, and handleSelect on the new, frozen page
					// unfreezes it when its clock is on.
					app.reader.exitSelection();
					app.reader.cancelSelection();
					app.bookPage = new BookPage(app,originX,originY,areaWidth,areaHeight,partPath);
					app.bookPage.showPage((pi % (51200 / (MBook.LOAD + 1))),0,false);
					app.bookPage.loadPartIndex();
					app.reader.deletable = editState;
					app.reader.smallFont = small;
					
					if ( pausedState ) 
					{
						BookCanvas.paused = false;
						app.reader.toggleFullscreen();
					}
					
					app.bookPage.handleSelect();
					return;
				}
				
				showPage((pi % (51200 / (MBook.LOAD + 1))),0,false);
				frozen = false;
				app.reader.cursorIndex = 0;
			}
			else 
			{
				showPage(pi,0,false);
				frozen = false;
				app.reader.cursorIndex = 0;
			}

			return;
		}
		
		// An out-of-range page shows the delayedKeyI/delayedKeyJ banner and leaves the position
		// unchanged.
		if ( app.banner == null ) 
		{
			app.banner = new DelayedAction(app,app.delayedKeyI,app.delayedKeyJ,1000L);
		}
		else 
		{
			app.banner.update(app.delayedKeyI,app.delayedKeyJ,1000L);
		}
			
		app.gameBoard.markFinished(true);
		
		app.repaint();
		app.banner.start();
	}
	
	// Merge the edited page back into the book data
	public final void commitEdits()
	{
		// Splices the reader's edited tokens, all but the last, into the data in place of the
		// current chunk. Data of 300 bytes, chunk 131 to 239 (109 bytes) and 121 tokens give 300 -
		// 109 + 120 = 311 bytes: bytes 0 to 130 come from the copy, the 120 new bytes fill 131 to
		// 250, and the rest comes from the copy starting at chunkEnd.
		if ( pageData.length > 1 && pageChunk != null )
		{
			byte[] merged = new byte[pageData.length - pageChunk.length + app.reader.originalTokens.size() - 1];
			pageChunk = null;
			pageChunk = new byte[app.reader.originalTokens.size() - 1];
			
			for ( int i = 0; i < pageChunk.length; i++ )
			{
				short code = Short.parseShort(app.reader.originalTokens.elementAt(i) + "");
				
				if ( code > 256 )
				{
					pageChunk[i] = (byte) (code - 256);
				}
				else 
				{
					pageChunk[i] = (byte) code;
				}
			}
			
			if ( chunkStart == 0 )
			{
				System.arraycopy(pageChunk,chunkStart,merged,chunkStart,pageChunk.length - chunkStart);
			}
			else 
			{
				System.arraycopy(pageDataCopy,0,merged,0,chunkStart);
				int ix = 0;
				
				for ( int i = chunkStart; i < chunkStart + pageChunk.length; i++ )
				{
					merged[i] = pageChunk[ix];
					ix++;
				}
			}
			
			// Copying resumes at chunkEnd in pageDataCopy, where the original boundary code still
			// stands, so the chunk break survives the merge.
			int src = chunkEnd;
			
			for ( int i = chunkStart + pageChunk.length; i < merged.length; i++ )
			{
				merged[i] = pageDataCopy[src];
				src++;
			}
			
			pageData = null;
			pageData = new byte[merged.length];
			pageDataCopy = null;
			pageDataCopy = new byte[merged.length];
			
			for ( int i = 0; i < merged.length; i++ )
			{
				pageData[i] = merged[i];
				pageDataCopy[i] = merged[i];
			}
		}
		else 
		{
			// With no chunk, or data of a single byte, the whole data is replaced by all the
			// reader's tokens.
			pageData = null;
			pageData = new byte[app.reader.originalTokens.size()];
			pageDataCopy = null;
			pageDataCopy = new byte[app.reader.originalTokens.size()];
			
			for ( int i = 0; i < app.reader.originalTokens.size(); i++ )
			{
				short code = Short.parseShort(app.reader.originalTokens.elementAt(i) + "");
				
				if ( code > 256 )
				{
					pageData[i] = (byte) (code - 256);
					pageDataCopy[i] = (byte) (code - 256);
				}
				else 
				{
					pageData[i] = (byte) code;
					pageDataCopy[i] = (byte) code;
				}
			}
		}
		
		// The chunk offsets are recomputed from the merged data, so later offsets can shift;
		// pageIndex is left as it was.
		app.reader.dirty = false;
		loadPagesFromData();
	}

	/**
	 * Draws one 6 by 11 pixel red seven-segment digit with its top-left corner at (x, y).
	 */
	private static void drawDigit(Graphics g,boolean segs[],int x,int y) 
	{
		g.setColor(0xff0000);
		
		if ( segs[0] ) 
		{
			g.drawLine(x + 1,y,x + 4,y);
		}
		
		if ( segs[1] ) 
		{
			g.drawLine(x + 5,y + 1,x + 5,y + 4);
		}
		
		if ( segs[2] ) 
		{
			g.drawLine(x + 5,y + 6,x + 5,y + 9);
		}
		
		if ( segs[3] ) 
		{
			g.drawLine(x + 1,y + 10,x + 4,y + 10);
		}
		
		if ( segs[4] ) 
		{
			g.drawLine(x,y + 6,x,y + 9);
		}
		
		if ( segs[5] ) 
		{
			g.drawLine(x,y + 1,x,y + 4);
		}
		
		// middle
		if ( segs[6] ) 
		{
			g.drawLine(x + 1,y + 5,x + 4,y + 5);
		}
	}
	
	/**
	 * Cancels the running clock timer and drops the task; nothing happens if the timer was never
	 * started.
	 */
	final void cancelClock()
	{
		if ( clockTimer != null ) // already scheduled
		{
	        clockTimer.cancel();
			clockTask = null;
			clockTimer = null;
		}
	}
	
	public final void paintClock(Graphics g)
	{
		// The box is 53 by 16 px at the top centre. Six digits sit at x offsets 0, 7, 16, 23, 33
		// and 40 from ix, with two-pixel colons at 14 and 31.
		if ( MBook.SHOWTIME == 1 && clockOn ) 
		{
			g.setColor(0xffffff);
			g.fillRoundRect((BookCanvas.screenWidth / 2) - 24,BitmapFont.altHeight - 3,53,16,5,5);
			g.setColor(0xff0000);
			g.drawRoundRect((BookCanvas.screenWidth / 2) - 24,BitmapFont.altHeight - 3,53,16,5,5);
			
			int ix = (BookCanvas.screenWidth / 2) - 20;
			int rows = BitmapFont.altHeight;
			
			drawDigit(g,digitSegments[clockTask.hourTens],ix,rows);
			drawDigit(g,digitSegments[clockTask.hourUnits],ix + 7,rows);
			
			// colon
			g.drawLine(ix + 14,rows + 4,ix + 14,rows + 4);
			g.drawLine(ix + 14,rows + 7,ix + 14,rows + 7);
			
			drawDigit(g,digitSegments[clockTask.minuteTens],ix + 16,rows);
			drawDigit(g,digitSegments[clockTask.minuteUnits],ix + 23,rows);
			
			// colon
			g.drawLine(ix + 31,rows + 4,ix + 31,rows + 4);
			g.drawLine(ix + 31,rows + 7,ix + 31,rows + 7);
			
			drawDigit(g,digitSegments[clockTask.secondTens],ix + 33,rows);
			drawDigit(g,digitSegments[clockTask.secondUnits],ix + 40,rows);
			
			// The timer is created on the first drawn frame, so the clock task only starts ticking
			// once the clock is painted, once per second from then on.
			if ( clockTimer == null ) // unscheduled yet
			{
				clockTimer = new Timer();
				clockTimer.schedule(clockTask,0L,1000L);
			}
		}
	}
	
	public final void openSign()
	{
		// A sign can be added only where the token under the cursor is neither 247 nor 246 and no
		// annotation anchor sits there. In that case it hands off to a CommandHandler with the
		// cursor position; the other two cases show the delayedKeyM or delayedKeyN banner.
		if ( Integer.parseInt(app.reader.tokens.elementAt(app.reader.cursorIndex) + "") != 247 &&
			 Integer.parseInt(app.reader.tokens.elementAt(app.reader.cursorIndex) + "") != 246 ) 
		{
			if ( app.reader.findAnchorIndex(app.reader.cursorIndex) != -1 ) 
			{
				app.cursor.setActive(true);
				app.cursor.start();
				
				BookCanvas.screenMode = 3;
				app.repaint();
				
				if ( app.banner == null ) 
				{
					app.banner = new DelayedAction(app,app.delayedKeyM,null,1000L);
					app.banner.start();
					return;
				}
				
				app.banner.update(app.delayedKeyM,null,1000L);
				app.banner.start();
				return;
			}
			
			app.cursor.stop();
			app.cursor.setActive(false);
			app.gameBoard.stopAnimation();
			cancelClock();
			
			app.commandHandler = new CommandHandler(app,originX,originY,areaWidth,areaHeight,app.reader.getCursorPos());
			app.commandHandler.prepareSave(bookPath,pageIndex,app.reader.pageIndex,app.reader.rowIndex,app.reader.cursorIndex,backward);
			app.commandHandler.resetState = BookCanvas.paused;
			app.reader.cancelSelection();
			
			if ( BookCanvas.touchEnabled ) 
			{
				app.virtualKeypad.setDone(true);
			}
			else 
			{
				app.gameBoard.markFinished(true);
			}
			
			app.commandHandler.newGame();
            app.repaint();
            return;
		}
		
		app.cursor.setActive(true);
		app.cursor.start();
		
		BookCanvas.screenMode = 3;
		app.repaint();
		
		if ( app.banner == null ) 
		{
			app.banner = new DelayedAction(app,app.delayedKeyN,null,1000L);
			app.banner.start();
			return;
		}
		
		app.banner.update(app.delayedKeyN,null,1000L);
		app.banner.start();
	}
	
	private void loadAnnotations()
	{
		// Fills annotations and the anchor list from all records of bookPath. The size field gives
		// the payload length, and every byte, the last included, must be followed by ':':
		// "p:40:2:5:-3:" gives anchor 40 and bytes {5, -3}. With no records annotations keeps its
		// earlier contents.
		Vector groups = new Vector();
		
		try 
		{
			annotateStore = RecordStore.openRecordStore("annotateRS", true);

			RecordEnumeration re = annotateStore.enumerateRecords(new PrefixRecordFilter(this,bookPath), new RecordIdComparator(this), false);
			
			if ( re.numRecords() > 0 ) 
			{
				int i = 0;
				annotations = new byte[re.numRecords()][];
				
	            while (re.hasNextElement()) 
	            {
	                // Record format is path:start:size:byte:byte:...
	                String record = new String(re.nextRecord());
	                int n = (record.indexOf(":") + 1);
	                String sub = record.substring(n);
	                int n2 = sub.indexOf(":");
	                
	                groups.addElement(Integer.parseInt(sub.substring(0,n2)) + "");
	                
	                String rm = sub.substring(n2 + 1);
	                int n3 = rm.indexOf(":");
	                
	                annotations[i] = new byte[Integer.parseInt(rm.substring(0,n3))];
	                rm = rm.substring(n3 + 1);
	                
	                for ( int ii = 0; ii < annotations[i].length; ii++ ) 
	                {
	    	            int n4 = rm.indexOf(":");
	    	            annotations[i][ii] = Byte.parseByte(rm.substring(0,n4) + "");
	    	            rm = rm.substring(n4 + 1);
	                }
	                
	                i++;
	            }
			}
			
			re.destroy();
			
			annotateStore.closeRecordStore();
		}
        catch (RecordStoreFullException e)
        {
        }
        catch (RecordStoreNotFoundException e)
        {
        }
        catch (RecordStoreException e)
        {
        }
		
        app.reader.setAnchors(groups);
	}
	
	public final void openAnnotation()
	{
		// Hands the payload of the anchor under the cursor to a ReaderState with the current
		// position; with no anchor the delayedKeyL banner is shown.
		int index = app.reader.findAnchorIndex(app.reader.cursorIndex);
		
		if ( index != -1 ) 
		{
			app.cursor.stop();
			app.cursor.setActive(false);
			app.gameBoard.stopAnimation();
			cancelClock();
			
			app.readerState = new ReaderState(app,originX,originY,areaWidth,areaHeight);
			app.readerState.setPendingPage(bookPath, pageIndex, app.reader.pageIndex, app.reader.rowIndex, app.reader.cursorIndex, backward);
			app.readerState.dirty = BookCanvas.paused;
			app.reader.cancelSelection();
			
			if ( BookCanvas.touchEnabled )
			{
				app.virtualKeypad.setDone(true);
			}
			else
			{
				app.gameBoard.markFinished(true);
			}
			app.bookPage = null;
			
			app.readerState.loadData(annotations[index]);

            app.repaint();
            return;
		}
		
		app.cursor.setActive(true);
		app.cursor.start();
		app.repaint();
		
		if ( app.banner == null ) 
		{
			app.banner = new DelayedAction(app,app.delayedKeyL,null,1000L);
			app.banner.start();
			return;
		}
		
		app.banner.update(app.delayedKeyL,null,1000L);
		app.banner.start();
	}
	
	public final void deleteAnnotation()
	{
		int ct = 0;
		// Deletes the record at the nearest anchor index and rebuilds anchors and payloads from
		// the others in the same order. With three records and index 1 the second is deleted, and
		// the first and third become annotations[0] and [1].
		int index = app.reader.findNearestAnchor(app.reader.cursorIndex);
		
		if ( index != -1 ) 
		{
			Vector groups = new Vector();
			
			try 
			{
				annotateStore = RecordStore.openRecordStore("annotateRS", true);
    			
				RecordEnumeration re = annotateStore.enumerateRecords(new PrefixRecordFilter(this,bookPath), new RecordIdComparator(this), false);
				
				if ( re.numRecords() > 0 ) 
				{
					int i = 0;
					annotations = new byte[re.numRecords() - 1][];
					
		            while (re.hasNextElement()) 
		            {
	    	            if ( index == ct ) 
	    	            {
	    	            	annotateStore.deleteRecord(re.nextRecordId());
	    	            }
	    	            else 
	    	            {
			                String record = new String(re.nextRecord());
			                int n = (record.indexOf(":") + 1);
			                String sub = record.substring(n);
			                int n2 = sub.indexOf(":");

			                groups.addElement(Integer.parseInt(sub.substring(0,n2)) + "");
			                
			                String rm = sub.substring(n2 + 1);
			                int n3 = rm.indexOf(":");
			                
			                annotations[i] = new byte[Integer.parseInt(rm.substring(0,n3))];
			                rm = rm.substring(n3 + 1);
			                
			                for ( int ii = 0; ii < annotations[i].length; ii++ ) 
			                {
			    	            int n4 = rm.indexOf(":");
			    	            annotations[i][ii] = Byte.parseByte(rm.substring(0,n4) + "");
			    	            rm = rm.substring(n4 + 1);
			                }
			                
			                i++;
	    	            }
	    	            
	    	            ct++;
		            }
				}
				
				re.destroy();
				
				annotateStore.closeRecordStore();
			}
	        catch (RecordStoreFullException e)
	        {
	        }
	        catch (RecordStoreNotFoundException e)
	        {
	        }
	        catch (RecordStoreException e)
	        {
	        }
			
	        app.reader.setAnchors(groups);
	        
	        app.repaint();
	        return;
		}
		
		app.cursor.setActive(true);
		app.cursor.start();
		app.repaint();
		
		if ( app.banner == null ) 
		{
			app.banner = new DelayedAction(app,app.delayedKeyL,null,1000L);
			app.banner.start();
			return;
		}
		
		app.banner.update(app.delayedKeyL,null,1000L);
		app.banner.start();
	}
	
	private void loadNextPart()
	{
		// Builds the next part's name by adding one to the number after the last '-', so
		// "/0/12-3.dat" becomes "/0/12-4.dat". Nothing happens if that resource cannot be opened
		// or the path has no '-'.
		String path = bookPath;
		int m;
		
		if ( path != null && (m = path.lastIndexOf('-')) != -1 )
		{
			String prefix = path.substring(0,m);
			String sno = path.substring(m + 1);
			int dot = sno.indexOf('.');
			int part = Integer.parseInt(sno.substring(0,dot));
			part++;
			
			String partPath = prefix + "-" + String.valueOf(part) + ".dat";
			InputStream stream = Sprite.openResource(partPath);
			closeStream(stream);
			
			if ( stream != null )
			{
				boolean pausedState = BookCanvas.paused;
				
				// Edits are merged first, since cancelSelection() discards the reader's content.
				if ( app.reader.dirty )
				{
					commitEdits();
				}
				
				// Reader settings are read before cancelSelection and the new BookPage reset them,
				// and are written back afterwards.
				int offset = app.reader.scrollOffset;
				boolean carry = app.reader.scrollLocked;
				boolean editState = app.reader.deletable;
				boolean small = app.reader.smallFont;
				
				// Marks made in this part are kept as a PartMarks in historyList so a mode-1 save
				// can still store them under this part's name.
				if ( app.reader.markStarts.size() > 0 )
				{
					app.historyList.addElement(new PartMarks(app));
				}
				
				cancelClock();
				stopPlayer();
				app.reader.exitSelection();
				app.reader.cancelSelection();
				app.bookPage = new BookPage(app,originX,originY,areaWidth,areaHeight,partPath);
				app.bookPage.loadPartIndex();
				// The new page takes over this page's mode and display flags, so a marking or
				// reading state carries across the part boundary.
				app.bookPage.mode = mode;
				app.bookPage.backward = backward;
				app.bookPage.needsRedraw = needsRedraw;
				app.bookPage.frozen = frozen;
				app.bookPage.clockOn = clockOn;
				app.reader.scrollLocked = carry;
				app.reader.deletable = editState;
				app.reader.smallFont = small;
				app.reader.scrollOffset = offset;
				
				// A PartMarks saved for the part being entered is restored and removed from
				// historyList.
				if ( carry )
				{
					// Continue at the start of the new part
					app.reader.cursorIndex = 0;
					app.reader.atPageStart = true;
					app.reader.atPageEnd = false;
					app.reader.atBookStart = true;
					app.reader.atBookEnd = false;
					app.reader.pendingJump = false;
					app.reader.pageIndex = 0;
					app.reader.rowIndex = 0;
					
					PartMarks state = null;
					
					for ( int i = 0; i < app.historyList.size(); i++ )
					{
						if ( (state = (PartMarks) app.historyList.elementAt(i)).bookName.compareTo(partPath) == 0 )
						{
							app.historyList.removeElementAt(i);
							break;
						}
						state = null;
					}
					
					if ( state != null )
					{
						state.restore();
					}
				}
				
				if ( pausedState )
				{
					BookCanvas.paused = false;
					app.reader.toggleFullscreen();
				}
				
				app.repaint();
				
				if ( carry )
				{
					app.cursor.start();
					app.cursor.setActive(true);
				}
			}
		}
	}
	
	private void loadPreviousPart()
	{
		// Same as loadNextPart toward the previous part number, but the new page is shown at its
		// last chunk.
		String path = bookPath;
		int m;
		
		if ( path != null && (m = path.lastIndexOf('-')) != -1 )
		{
			String prefix = path.substring(0,m);
			String sno = path.substring(m + 1);
			int dot = sno.indexOf('.');
			int part = Integer.parseInt(sno.substring(0,dot));
			part--;
			
			String partPath = prefix + "-" + String.valueOf(part) + ".dat";
			InputStream stream = Sprite.openResource(partPath);
			closeStream(stream);
			
			if ( stream != null )
			{
				boolean pausedState = BookCanvas.paused;
				
				if ( app.reader.dirty )
				{
					commitEdits();
				}
				
				int offset = app.reader.scrollOffset;
				boolean carry = app.reader.scrollLocked;
				boolean editState = app.reader.deletable;
				boolean small = app.reader.smallFont;
				
				if ( app.reader.markStarts.size() > 0 )
				{
					app.historyList.addElement(new PartMarks(app));
				}
				
				cancelClock();
				stopPlayer();
				app.reader.exitSelection();
				app.reader.cancelSelection();
				app.bookPage = new BookPage(app,originX,originY,areaWidth,areaHeight,partPath);
				app.bookPage.showPage(app.bookPage.pageOffsets.size() - 2,0,false);
				app.bookPage.loadPartIndex();
				app.bookPage.mode = mode;
				app.bookPage.backward = backward;
				app.bookPage.needsRedraw = needsRedraw;
				app.bookPage.frozen = frozen;
				app.bookPage.clockOn = clockOn;
				app.reader.scrollLocked = carry;
				app.reader.deletable = editState;
				app.reader.smallFont = small;
				app.reader.scrollOffset = offset;
				
				// With scrollLocked, the cursor is placed at the end of the previous part.
				if ( carry )
				{
					// Continue at the end of the new part
					app.scrollBar.scrollToEnd();
					app.reader.cursorIndex = app.reader.tokens.size() - 1;
					app.reader.atPageStart = false;
					app.reader.atPageEnd = true;
					app.reader.atBookStart = false;
					app.reader.atBookEnd = true;
					app.reader.pendingJump = false;
					app.reader.pageIndex = app.reader.lineOffsets.size() / 2 - app.reader.visibleRows;
					app.reader.rowIndex = app.reader.visibleRows - 1;
					
					PartMarks state = null;
					
					for ( int i = 0; i < app.historyList.size(); i++ )
					{
						if ( (state = (PartMarks) app.historyList.elementAt(i)).bookName.compareTo(partPath) == 0 )
						{
							app.historyList.removeElementAt(i);
							break;
						}
						state = null;
					}
					
					if ( state != null )
					{
						state.restore();
					}
				}
				
				if ( pausedState )
				{
					BookCanvas.paused = false;
					app.reader.toggleFullscreen();
				}
				
				app.repaint();
				
				if ( carry )
				{
					app.cursor.start();
					app.cursor.setActive(true);
				}
			}
		}
	}
	
	public final void loadPartIndex()
	{
		// Sets the reader's bookmark range for this part from the verseList label whose text
		// equals the file name without folder and extension, "12-3" for "/0/12-3.dat"; if several
		// match, the last one wins. A single-part book gets the whole bookmark list.
		app.reader.searchFrom = 0;
		app.reader.searchEnd = 0;
		
		String path = bookPath;

		if ( path != null && path.lastIndexOf('-') != -1 )
		{
			String name = path.substring(0,path.indexOf("."));
			name = name.substring(name.lastIndexOf('/') + 1);
			
			if ( app.verseList != null ) 
			{
				for ( int i = 0; i < app.verseList.size(); i++ ) 
				{
					Label label = (Label) app.verseList.elementAt(i);
					
					if ( label.text.compareTo(name) == 0 ) 
					{
						app.reader.searchFrom = label.x;
						app.reader.searchEnd = label.y;
					}
				}
			}
		}
		else if ( app.bookmarkList != null ) 
		{
			app.reader.searchEnd = app.bookmarkList.size();
		}
	}
	
	public final byte[] getPageDataCopy()
	{
		// Returns the array itself, so changes by the caller affect this page's copy.
		return pageDataCopy;
	}

	private void drawPageNumbers(Graphics g)
	{
		// The shown number counts chunks over all parts: part 2, chunk 88 with LOAD 99 shows (2 -
		// 1) * 512 + 88 + 1 = 601. The count glyphs are drawn forward from the separator, and the
		// current page's glyphs backward from before it, last element first.
		Vector v = BookCanvas.numberToWords(((partNumber - 1) * (51200 / (MBook.LOAD + 1))) + pageIndex + 1);
		Vector v2 = BookCanvas.numberToWords(pageCount);
		// When paused, the numbers run down a column at x = BitmapFont.altHeight. Otherwise they run
		// along a row 15 px above the bottom, with glyph 228 between them.
		int x = 0;
		int y = 0;
		
		// Separator
		if ( BookCanvas.paused ) 
		{
			int mid = originY + (areaHeight / 2);
			
			MBook.fonts.drawAlt(g,BitmapFont.altHeight,mid + (BitmapFont.altWidth(228) / 2),228);
			
			y = originY + (areaHeight / 2) + BitmapFont.altWidth(228);
		}
		else
		{
			int mid = (BookCanvas.screenWidth / 2);
			
			MBook.fonts.drawAlt(g,mid + (BitmapFont.altWidth(228) / 2),BookCanvas.screenHeight - 15 - BitmapFont.altHeight,228);
			
			x = (BookCanvas.screenWidth / 2) + BitmapFont.altWidth(228);
		}
		
		// Page count
		for ( int i = 0; i < v2.size(); i++ ) 
		{
			if ( BookCanvas.paused ) 
			{
				y += BitmapFont.altWidth(Integer.parseInt(v2.elementAt(i) + ""));
				MBook.fonts.drawAlt(g,BitmapFont.altHeight,y,Integer.parseInt(v2.elementAt(i) + ""));
			}
			else 
			{
				x += BitmapFont.altWidth(Integer.parseInt(v2.elementAt(i) + ""));
				MBook.fonts.drawAlt(g,x,BookCanvas.screenHeight - 15 - BitmapFont.altHeight,Integer.parseInt(v2.elementAt(i) + ""));
			}
		}
		
		if ( BookCanvas.paused ) 
		{
			y = originY + (areaHeight / 2) - BitmapFont.altWidth(228);
		}
		else 
		{
			x = (BookCanvas.screenWidth / 2) - BitmapFont.altWidth(228);
		}
		
		// Current page number
		for ( int i = (v.size() - 1); i >= 0; i-- ) 
		{
			if ( BookCanvas.paused ) 
			{
				MBook.fonts.drawAlt(g,BitmapFont.altHeight,y,Integer.parseInt(v.elementAt(i) + ""));
				y -= BitmapFont.altWidth(Integer.parseInt(v.elementAt(i) + ""));
			}
			else 
			{
				MBook.fonts.drawAlt(g,x,BookCanvas.screenHeight - 15 - BitmapFont.altHeight,Integer.parseInt(v.elementAt(i) + ""));
				x -= BitmapFont.altWidth(Integer.parseInt(v.elementAt(i) + ""));
			}
		}
	}
	
	/**
	 * Plays "/2/<name>.mp3" at volume 75 through page.player. If that resource is missing, it
	 * plays the file of the first entry in pageRanges for that number instead, unless that entry
	 * is 0. Any failure, such as a non-numeric name on the fallback path, is swallowed.
	 */
	static void playAudio(BookPage page,String name)
	{
		// audioTask is cleared first, so the canvas no longer holds the task once playback starts.
		page.app.audioTask = null;
		
		try 
		{
			InputStream stream = Sprite.openResource("/2/" + name + ".mp3");
			
			if ( stream != null )
			{
				page.player = Manager.createPlayer(stream,"audio/mpeg");
				page.player.realize();
				page.player.prefetch();
				page.volume = (VolumeControl) page.player.getControl("javax.microedition.media.control.VolumeControl");
		
				if ( page.volume != null ) 
				{
					page.volume.setLevel(75);
				}
				
				page.player.addPlayerListener(page);
				page.player.start();
				stream.close();
				return;
			}
			
			// Fall back to the audio of the first page in the range
			int first = page.app.pageRanges[Integer.parseInt(name)][0];
			
			if ( first != 0 )
			{
				InputStream stream2 = Sprite.openResource("/2/" + first + ".mp3");
				
				if ( stream2 != null )
				{
					page.player = Manager.createPlayer(stream2,"audio/mpeg");
					page.player.realize();
					page.player.prefetch();
					page.volume = (VolumeControl) page.player.getControl("javax.microedition.media.control.VolumeControl");
			
					if ( page.volume != null ) 
					{
						page.volume.setLevel(75);
					}
					
					page.player.addPlayerListener(page);
					page.player.start();
					stream2.close();
				}
			}
		}
		catch (Exception e) 
		{
		}
	}
	
	/**
	 * Static accessor that gives code outside this class the canvas held in the private app field.
	 */
	static BookCanvas getApp(BookPage page)
	{
		return page.app;
	}
}

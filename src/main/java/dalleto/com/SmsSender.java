/*
 * Sends one SMS on a background thread, building the address and text from glyph-coded Vectors and
 * using mode to choose the message form and what follows a send. Mode 3 first checks that the text
 * begins with the first three digits of the canvas's extraCount, then appends "$" and a string
 * derived from a Digest of extraCount and the device id. After a successful send, a sent banner is
 * shown; mode 1 then stores a record in the "smsRS" store, and mode 2 drops MBook.SECURITY from 2
 * to 0 and saves settings. Any exception during sending closes the connection and shows an error
 * banner. The canvas banner is created once and reused.
 */
package dalleto.com;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable 
{
	private BookCanvas canvas;
    private int mode;
	private RecordStore recordStore;	
 	/**
 	 * Glyph-coded texts passed to the banner when the mode 3 prefix check fails.
 	 */
 	private short[] encodedTextOne = new short[] {115, 26, 67, 7, 29, 25, 97, 26, 69};
 	private short[] encodedTextTwo = new short[] {7, 97, 84, 80, 8, 69, 7, 95, 14};
 	
 	private Vector phoneDigits;
 	private Vector payload;

	public SmsSender(BookCanvas parent, Vector phone, Vector text, int mode)
	{		
		this.mode = -1;		
		canvas = parent;
	  
 		phoneDigits = new Vector();
 		for(int i=0; i<phone.size(); i++)
 			phoneDigits.addElement(phone.elementAt(i));
 			
 		payload = new Vector();
 		for(int i=0; i<text.size(); i++)
 			payload.addElement(text.elementAt(i));

		this.mode = mode;
	}
	
	/**
	 * Runs run on a new thread so the blocking send does not hold up the caller.
	 */
	public final void start2()
	{
		Thread t;
		t = new Thread(this);			
		t.start();
	}

	public final void run()
	{
		MessageConnection conn = null;
		try 
		{
			String address = "sms://";
			int idx = 0;
			// leading digit codes 206 and 216 are written as zeros
			while(Integer.parseInt("" + phoneDigits.elementAt(idx)) == 206 || Integer.parseInt("" + phoneDigits.elementAt(idx)) == 216)
			{							
	  			address += "0";
	  			idx++;

	  			// Stops at the end of the Vector, so a number made only of these codes does not
	  			// read past it.
	  			if(idx == phoneDigits.size())
	  				break;
			}
			
			String dest = address + BookCanvas.decodeNumber(phoneDigits);

			if(mode == 3)
			{
				// the text must start with the first three digits of the user code
				if(!BookCanvas.decodeText(payload).startsWith(String.valueOf(canvas.extraCount).substring(0, 3)))
				{
					// On a mismatch, a banner shows the two encoded texts for 1000 ms and no
					// message is sent.
					if(canvas.banner == null)
					{
						canvas.banner = new DelayedAction(canvas, encodedTextOne, encodedTextTwo, 1000L);
						canvas.banner.start();
					}
					else
					{					
						canvas.banner.update(encodedTextOne, encodedTextTwo, 1000L);
						canvas.banner.start();				
					}						
					
					return;
				}
			}
				
			conn = (MessageConnection) Connector.open(dest);
			TextMessage msg = (TextMessage)conn.newMessage("text");
						
			if(mode == 1)
			{
				msg.setPayloadText(BookCanvas.decodeText(payload) + canvas.titleText);				
			}
			else if(mode == 3)
			{
				// The digest input is extraCount's decimal text followed by the device id; only
				// the first half of the hex string is used, each character mapped by toHexDigit,
				// so 40 hex characters give 20 appended characters.
				byte[] data = new Digest(new String("" + canvas.extraCount + canvas.getDeviceId()).getBytes()).digest();
				String hex = Digest.toHex(data);
				
				StringBuffer buf = new StringBuffer();
				
				for(int i = 0; i < (hex.length()/2); ++i)	
				{
					buf.append(BookCanvas.toHexDigit(hex.charAt(i)));
				}
				
				msg.setPayloadText(BookCanvas.decodeText(payload) + "$" + buf.toString());
			}
			else
			{
				msg.setPayloadText(BookCanvas.decodeText(payload));							
			}			
						
			// The connection is closed only after a successful send; if any step throws, the catch
			// closes it if it was opened.
			conn.send(msg);
			conn.close();
			
			// An existing banner is reused: update replaces its texts, then start runs it again.
			if(canvas.banner == null)
			{
				canvas.banner = new DelayedAction(canvas, canvas.sentText, null, 1000L);
				canvas.repaint();
				canvas.banner.start();
			}
			else
			{					
				canvas.banner.update(canvas.sentText, null, 1000L);
				canvas.repaint();
				canvas.banner.start();				
			}
						
			// These follow-ups run only after a successful send.
			switch(mode)
			{
				case 1:
					storeRecord();					
					break;					
					
				case 2:	
					if(MBook.SECURITY == 2)
					{
						MBook.SECURITY = 0;
						canvas.saveSettings();
					}
					break;
			}
			return;
		} 
		catch (Exception e) 
		{			
			if(conn != null)
			{
				try { conn.close(); } catch (Exception ce) {}
			}
			if(canvas.banner == null)
			{
				canvas.banner = new DelayedAction(canvas, canvas.sendErrorText, null, 1000L);
				canvas.banner.start();
			}
			else
			{					
				canvas.banner.update(canvas.sendErrorText, null, 1000L);
				canvas.banner.start();				
			}			
		}
		return;
	}
	
	/**
	 * Close failures are ignored, since this runs only on paths that already failed.
	 */
	private void closeStore()
	{
		if(recordStore != null)
		{
			try { recordStore.closeRecordStore(); } catch (RecordStoreException e) {}
		}
	}

	private void storeRecord()
	{			
		// Every payload element except the last becomes one byte; values above 127 wrap into the
		// signed range, so 200 becomes -56.
		byte[] msg = new byte[payload.size() - 1];
		
		for(int i = 0; i < msg.length; i++)
		{		
			short val = Short.parseShort("" + payload.elementAt(i));
			
			if(val > 127)
			{
				val = (short) (val - 256);
				msg[i] = (byte) val;
			}
			else
			{
				msg[i] = (byte) val;
			}
		}
				
		StringBuffer sb = new StringBuffer();		
		
		try 
		{
			recordStore = null;
			recordStore = RecordStore.openRecordStore("smsRS", true);

			// A record is added only while the store reports free space. Its text is the digit
			// count, then the digits in reverse order, then the message bytes, all separated by
			// colons: digits 1,2,3 and bytes 72,105 give "3:3:2:1:72:105".
			if(recordStore.getSizeAvailable() > 0)
			{
				sb.append(phoneDigits.size());
													
				for (int i = phoneDigits.size()-1; i >= 0 ; i--)
				{
					sb.append(":");
					sb.append(Integer.parseInt("" + phoneDigits.elementAt(i)));
				}
						
				for (int k = 0; k < msg.length; k++)
				{					
					sb.append(":");
					sb.append(msg[k]);					
				 }

				recordStore.addRecord(sb.toString().getBytes(), 0, sb.length());
				sb.delete(0, sb.length());				 
			}
			
			recordStore.closeRecordStore();
		}
		catch (RecordStoreFullException rsfe)
		{
			closeStore();
			return;
		}
		catch (RecordStoreNotFoundException rsnfe)
		{
			closeStore();
			return;
		}
		catch (RecordStoreException e)
		{
			// Each record store failure closes the store and returns without telling the user.
			closeStore();
			return;
		}
	
		return;
	}
}

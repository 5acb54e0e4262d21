/*
 * Writes a given text to a numbered file on the memory card on its own thread, then reports the
 * outcome through a banner on the options panel's canvas. The thread starts itself from the
 * constructor. The file name is the vendor name plus ".data" and a counter kept in the record
 * store "fileNameRS". The file URL is built from the memory-card root property. Each of the three
 * outcomes (written, write failed, no card root) replaces the canvas banner with a new
 * DelayedAction of 1500, repaints, and starts it.
 */
package dalleto.com;

import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;

final class DataExporter extends Thread {

	private RecordStore store;
	private String content;
    private final OptionsPanel screen;

	public DataExporter(OptionsPanel _screen, String _content) {
		screen = _screen;
		content = _content;
		// The start call comes after both assignments, so run never sees screen or content unset.
		this.start();
	}

	public final void run() {
		StringBuffer s;
		(s = new StringBuffer()).append(MBook.vendor);
		s.append(".data");

		try {
			// Record 1 holds the next file number. The first export uses 1 and stores 2; later ones use the
			// stored value and store it plus one, giving names such as vendor.data1.txt, then
			// vendor.data2.txt. If the record store fails, the name has no number.
			store = RecordStore.openRecordStore("fileNameRS", true);
			String curr;
			if (store.getNumRecords() > 0) {
				curr = new String(store.getRecord(1));
				String next = (Integer.parseInt(curr) + 1) + "";
				store.setRecord(1, next.getBytes(), 0, (next.getBytes()).length);
			} else {
				curr = "1";
				store.addRecord("2".getBytes(), 0, 1);
			}

			s.append(curr);
			store.closeRecordStore();
		} catch (Exception e) {
			e.toString();
		}

		Connection connection = null;
		OutputStream outputStream = null;

		// JSR-75 returns null here when the device exposes no memory-card root, which leads to the
		// no-device banner instead of an attempt to open a file.
		String url = System.getProperty("fileconn.dir.memorycard");
		if (url != null) { 
		    url = url + s.toString() + ".txt";
		    try {
		        FileConnection fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
                connection = fc;
		        // A missing file is created. An existing one is cut to zero length, so a shorter
		        // export leaves no tail of older bytes.
		        if (!fc.exists()) {
		            fc.create();
		        }
		        else{
		           // if file exist clear text
                   fc.truncate(0);
		        }
		        // open stream
		        outputStream = fc.openOutputStream();
		        outputStream.write(content.getBytes("UTF-8"));
		        outputStream.flush();


                // The old banner is dropped and a new success banner is built and shown; this runs
                // only once the write and flush did not throw.
                OptionsPanel.getCanvas(screen).banner = null;
                OptionsPanel.getCanvas(screen).banner = new DelayedAction(OptionsPanel.getCanvas(screen),OptionsPanel.getCanvas(screen).successY,OptionsPanel.getCanvas(screen).successText, 1500);
                OptionsPanel.getCanvas(screen).repaint();
                OptionsPanel.getCanvas(screen).banner.start();
		    }
		    catch (Exception e) {
                OptionsPanel.getCanvas(screen).banner = null;
                OptionsPanel.getCanvas(screen).banner = new DelayedAction(OptionsPanel.getCanvas(screen),OptionsPanel.getCanvas(screen).failureText,null,1500);
                OptionsPanel.getCanvas(screen).repaint();
                OptionsPanel.getCanvas(screen).banner.start();
		    }
            finally{
                 // The stream is closed before the connection that opened it. Close errors are
                 // swallowed so they cannot change the banner already shown.
                 try{
                    if(outputStream != null)
                        outputStream.close();
                    if(connection != null )
                        connection.close();
                }
                catch(Exception e){}
            }
		} else{
            OptionsPanel.getCanvas(screen).banner = null;
            OptionsPanel.getCanvas(screen).banner = new DelayedAction(OptionsPanel.getCanvas(screen),OptionsPanel.getCanvas(screen).noDeviceText,OptionsPanel.getCanvas(screen).noDeviceDetail,1500);
            OptionsPanel.getCanvas(screen).repaint();
            OptionsPanel.getCanvas(screen).banner.start();
        }
	}
	
}

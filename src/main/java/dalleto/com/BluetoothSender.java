/*
 * Finds nearby Bluetooth devices, lets the user pick one from the canvas list panel, and pushes
 * the current page data to it over an OBEX PUT. startInquiry starts a general inquiry with this
 * object as listener. deviceDiscovered and inquiryCompleted fill `devices` and the on-screen name
 * list. searchDevice then searches the chosen device for the UUID service, and servicesDiscovered
 * and serviceSearchCompleted collect the records. sendFile connects to the first record and
 * streams the bytes. The fields carry the discovery and transfer objects between these callbacks,
 * and close releases them. Every failure ends in showError or showStatus, which reset the canvas
 * input state, show a one-second banner and call close.
 */
package dalleto.com;

import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

/**
 * Each DiscoveryListener callback runs on the thread the Bluetooth stack uses, so any UI work done
 * there only changes canvas fields and then calls repaint.
 */
public final class BluetoothSender implements DiscoveryListener {
	private BookCanvas canvas;
    private LocalDevice localDevice= null;
    private DiscoveryAgent agent= null;
    /**
     * RemoteDevice objects in discovery order; an index here matches the same index in deviceNames
     * and in the list panel items.
     */
    private Vector devices= new Vector();
    /**
     * ServiceRecords from the latest service search; sendFile reads element 0, so at least one
     * record must be present before it runs.
     */
    private Vector services= new Vector();
    /**
     * The session, operation and output stream are opened by sendFile and released either by
     * sendFile itself or by close.
     */
    private ClientSession session;
    private Operation operation= null;
    private OutputStream output;
    private HeaderSet headers;
    private String[] deviceNames;  
    /**
     * Current device: used as the loop variable while names are built, then as the target of the
     * service search.
     */
    private RemoteDevice cDev;
    
	/**
	 * Discovery work is handed to a StartupTask2 on a new thread, so the constructor returns at
	 * once.
	 */
	public BluetoothSender(BookCanvas bookCanvas) {
		this.canvas = bookCanvas;
		(new Thread(new StartupTask2(this))).start();
		
	}

	/**
	 * Devices are appended without checking for duplicates, and the device class is ignored.
	 */
	public final void deviceDiscovered(RemoteDevice rDev, DeviceClass dC) {
        this.devices.addElement(rDev);
	}

	/**
	 * May be called more than once per search; each batch of records is appended.
	 */
	public final void servicesDiscovered(int transID, ServiceRecord[] records) {
		for (int i= 0; i < records.length; i= i+1) {
	        this.services.addElement(records[i]);
	    }
	}
	
    public final void serviceSearchCompleted(int transID, int respCode) {
        switch (respCode) {
			// On success the follow-up runs in a ShutdownTask on its own thread rather than inside
			// the stack's callback.
			case SERVICE_SEARCH_COMPLETED  : {
	            (new Thread(new ShutdownTask(this))).start();
				break;
				}
			// The four failure codes all fall through to the same send-failed message; any other
			// code is ignored.
			case SERVICE_SEARCH_DEVICE_NOT_REACHABLE  :
			case SERVICE_SEARCH_ERROR  :
			case SERVICE_SEARCH_NO_RECORDS  :
			case SERVICE_SEARCH_TERMINATED  : {
	            this.showError(this.canvas.msgSendFailed);
				break;
				}
        }

    }

    public final void inquiryCompleted(int discType) {
		switch (discType) {
			case INQUIRY_COMPLETED: {
			    // With no devices the user sees msgNoDevices instead of an empty list.
			    if (this.devices.size() > 0) {
			        this.deviceNames= new String[devices.size()];
			        for (int i= 0; i < deviceNames.length; i= i+1) {
			        	cDev= (RemoteDevice) devices.elementAt(i);
			            try {
			            	// The cached friendly name is used where possible; if the lookup
			            	// throws, the Bluetooth address is shown instead.
			            	deviceNames[i]= cDev.getFriendlyName(false);
			            } catch (Exception ex) {
			            	deviceNames[i]= cDev.getBluetoothAddress();
			            }
			        }
					this.canvas.hideAllScreens();
					if(this.canvas.textListPanel != null) {
						this.canvas.textListPanel.items = deviceNames;
						this.canvas.textListPanel.showItems = true;
						this.canvas.textListPanel.setActive(true);
					}
					
					this.canvas.scrollBar.reset();
					this.canvas.banner = null;
					
					// Touch devices switch the keypad to state 1 and input mode 1; other devices
					// invert the game board instead.
					if(BookCanvas.touchEnabled) {
						this.canvas.virtualKeypad.setEnabled(true);
						this.canvas.virtualKeypad.setState(1);
						BookCanvas.inputMode = 1;
					}
					else
						this.canvas.gameBoard.setInverted(true);
					this.canvas.gameBoard.setSimpleMode(false);
					BookCanvas.started = true;
					this.canvas.repaint();
			        
			    } else {
			        this.showStatus(this.canvas.msgNoDevices);
			    }
				break;
				}
			case INQUIRY_ERROR: {
	            this.showStatus(this.canvas.msgSearchFailed);
				break;
				}
			case INQUIRY_TERMINATED: {
	            this.showStatus(this.canvas.msgSearchFailed);
				break;
				}
        }

    }
    
    public final void searchDevice(int selectedDevice) {
        UUID[] uuid= new UUID[1];
        uuid[0]= new UUID(0x1105); // OBEX Object Push service
        int[] attrs= new int[1];
        attrs[0]= 0x0000;
        // Records from an earlier search are cleared so sendFile cannot use a record from another
        // device.
        this.services.removeAllElements();
        int[] transIds= new int[devices.size()];
        // selectedDevice must be a valid index into devices; this call is outside the try, so a
        // bad index throws to the caller.
        this.cDev= (RemoteDevice) this.devices.elementAt(selectedDevice);
        try {
            transIds[selectedDevice]= agent.searchServices(attrs, uuid, cDev, this);
        } catch (Exception ex) {
        	this.showError(this.canvas.msgSendFailed);
        }

    }
	
	/**
	 * Failure path: closes the list, applies its pending state, and sets touch mode 1. After
	 * close, it drops the list panel so later code sees none.
	 */
	private void showError(short[] text) {
		this.canvas.banner = null;
		if(this.canvas.textListPanel != null) {
			this.canvas.textListPanel.listOpen = false;
			this.canvas.textListPanel.applyPending();
		}
		
		BookCanvas.started = true;
		if(BookCanvas.touchEnabled) {
			this.canvas.virtualKeypad.setEnabled(true);
			this.canvas.virtualKeypad.setState(1);
			BookCanvas.inputMode = 1;
		}
		else
			this.canvas.gameBoard.setInverted(true);
		// The banner is built before the repaint and started after it, so the first frame already
		// includes it.
		this.canvas.banner = new DelayedAction(this.canvas, text, null, 1000);
		this.canvas.repaint();
		this.canvas.banner.start();
		try {
			// close may rethrow a stream error unchecked; it is swallowed here so the UI reset
			// still finishes.
			this.close();
		} catch (Exception e) {
		}
        if(this.canvas.textListPanel != null) {
			this.canvas.textListPanel.pageState = null;
			this.canvas.textListPanel = null;
		}
	}
    
	/**
	 * This requires canvas.banner to be set, since it is cancelled first. It keeps the send
	 * screen, uses touch mode 2, and restores full screen when MBook.FULLSCR is 1.
	 */
	private void showStatus(short[] text) {
		this.canvas.banner.stop();
		this.canvas.banner = null;		
		
		if(this.canvas.textListPanel != null)
			this.canvas.textListPanel.listOpen =false;
		
		BookCanvas.started = true;
		// Unlike showError, this restores simple mode when full screen is on and keeps the list
		// panel, clearing only its page state.
		if(MBook.FULLSCR == 1) {
			this.canvas.gameBoard.setSimpleMode(true);
		}
		if(BookCanvas.touchEnabled) {
			this.canvas.virtualKeypad.setEnabled(true);
			this.canvas.virtualKeypad.setState(2);
			BookCanvas.inputMode = 2;
		}
		else
			this.canvas.gameBoard.setInverted(true);
		this.canvas.banner = new DelayedAction(this.canvas, text, null, 1000);
		this.canvas.repaint();
		this.canvas.banner.start();
		
		try {
			this.close();
		} catch (Exception e) {
		}
		if(this.canvas.textListPanel != null)
			this.canvas.textListPanel.pageState = null;
	}
    
	/**
	 * This closes the output stream, then the operation, then the session. An error from the stream
	 * or the operation still lets the later ones close; the first error is then rethrown
	 * unchecked, so callers wrap this call in try/catch.
	 */
	public final void close() {
		Throwable failure= null;
		try {
		    if (this.localDevice != null) {
		        localDevice= null;
		    }
		    if (this.agent != null) {
		    	// The inquiry is cancelled whenever an agent is held, even if it has already
		    	// finished.
		    	agent.cancelInquiry(this);
		        agent= null;
		    }
		    if (this.headers != null) {
		    	headers= null;
		    }
		    if (this.output != null) {
		        try {
		            output.close();
		        } catch (Throwable t) {
		            failure= t;
		        }
		        output= null;
		    }
		    if (this.operation != null) {
		        try {
		            operation.close();
		        } catch (Throwable t) {
		            if (failure == null) failure= t;
		        }
		        operation= null;
		    }
		    if (this.session != null) {
		        // An exception from session.close goes straight to the outer catch, without the
		        // stream or operation error.
		        session.close();
		        session= null;
		    }
		    if (failure != null) {
		        throw failure;
		    }
		} catch (Throwable t) {
			// rethrow throws on its own; the throw keyword here only tells the compiler that this
			// path ends.
			throw rethrow(t);
		}

	}

	/**
	 * Results arrive later through deviceDiscovered and inquiryCompleted; an exception while
	 * starting goes to showStatus with msgSearchFailed.
	 */
	static void startInquiry(BluetoothSender sender) {
		try {
			sender.localDevice = LocalDevice.getLocalDevice();
			sender.agent = sender.localDevice.getDiscoveryAgent();
			sender.agent.startInquiry(DiscoveryAgent.GIAC, sender);
		} catch (Exception e) {
			sender.showStatus(sender.canvas.msgSearchFailed);
		}
	}

	static void sendFile(BluetoothSender sender) {
		// No authentication or encryption is requested, and the connection does not ask to be
		// master.
		String url = ((ServiceRecord) sender.services.elementAt(0)).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		try {
			sender.session = (ClientSession) Connector.open(url);
		} catch (Exception e) {
			sender.showError(sender.canvas.msgSendFailed);
			return;
		}
		try {
			sender.headers = sender.session.connect(sender.headers);
		} catch (Exception e) {
			sender.showError(sender.canvas.msgSendFailed);
			return;
		}
		// Pending edits are committed before the page data is copied, so the sent text includes
		// them.
		sender.canvas.bookPage.commitEdits();
		// store each byte as its unsigned value
		Vector values = new Vector();
		// Each signed byte becomes its decimal unsigned value, e.g. -1 gives "255" and 65 gives
		// "65"; decodeText turns that list back into text.
		for (int i = 0; i < sender.canvas.bookPage.getPageDataCopy().length; i++) {
			if (sender.canvas.bookPage.getPageDataCopy()[i] < 0)
				values.addElement("" + (sender.canvas.bookPage.getPageDataCopy()[i] + 256));
			else
				values.addElement("" + sender.canvas.bookPage.getPageDataCopy()[i]);
		}
		int sent = 0;
		// A fresh header set replaces the one returned by connect before the name, type and length
		// are set.
		sender.headers = sender.session.createHeaderSet();
		sender.headers.setHeader(HeaderSet.NAME, MBook.vendor + ".txt");
		sender.headers.setHeader(HeaderSet.TYPE, "text/vCard");
		byte[] bytes;
		int length;
		try {
			bytes = BookCanvas.decodeText(values).getBytes("UTF-8");
			// LENGTH is the UTF-8 byte count, not the character count, because the stream carries
			// those bytes.
			length = bytes.length;
		} catch (Exception e) {
			sender.showError(sender.canvas.msgSendFailed);
			return;
		}
		sender.headers.setHeader(HeaderSet.LENGTH, new Long(length));
		try {
			sender.operation = sender.session.put(sender.headers);
		} catch (Exception e) {
			sender.showError(sender.canvas.msgSendFailed);
			return;
		}
		try {
			sender.output = sender.operation.openDataOutputStream();
		} catch (Exception e) {
			sender.showError(sender.canvas.msgSendFailed);
			return;
		}
		try {
			// Data under 256 bytes, or any data without the list panel, is written in one call,
			// with no progress shown.
			if (length < 256 || sender.canvas.textListPanel == null) {
				sender.output.write(bytes);
			} else if (sender.canvas.textListPanel != null) {
				sender.canvas.textListPanel.categoryIndex = 0;
				sender.canvas.textListPanel.setActive(true);
				sender.canvas.textListPanel.showNumbers = true;
				// write in chunks of 256 bytes and update the progress
				while (sent != bytes.length) {
					// Example: 600 bytes go out as 256, 256 and 88, and categoryIndex becomes 42,
					// 85 and then 100.
					int chunk = bytes.length - sent > 256 ? 256 : bytes.length - sent;
					sender.output.write(bytes, sent, chunk);
					sent += chunk;
					sender.canvas.textListPanel.categoryIndex = sent * 100 / length;
					sender.canvas.repaint();
				}
				sender.canvas.textListPanel.showNumbers = false;
			}
			// Closing the stream ends the PUT body; the response code is read only after this.
			sender.output.close();
		} catch (Exception e) {
			sender.showError(sender.canvas.msgSendFailed);
			return;
		}
		int code;
		try {
			// The stream is already closed, so the field is cleared to keep close from closing it
			// again.
			sender.output = null;
			code = sender.operation.getResponseCode();
			sender.operation.close();
			sender.operation = null;
			sender.session.close();
			sender.session = null;
		} catch (Exception e) {
			sender.showError(sender.canvas.msgSendFailed);
			return;
		}
		// Any response other than OBEX_HTTP_OK counts as a failed send, even after all bytes were
		// written.
		if (code != ResponseCodes.OBEX_HTTP_OK) {
			sender.showError(sender.canvas.msgSendFailed);
			return;
		}
		sender.canvas.banner = null;
		if (sender.canvas.textListPanel != null) {
			sender.canvas.textListPanel.listOpen = false;
			sender.canvas.textListPanel.applyPending();
		}
		BookCanvas.started = true;
		if (BookCanvas.touchEnabled) {
			sender.canvas.virtualKeypad.setEnabled(true);
			sender.canvas.virtualKeypad.setState(1);
			BookCanvas.inputMode = 1;
		}
		else
			sender.canvas.gameBoard.setInverted(true);
		sender.canvas.banner = new DelayedAction(sender.canvas, sender.canvas.msgSent, null, 1000);
		sender.canvas.repaint();
		try {
			// Session and operation are already null here, so close only cancels the inquiry and
			// clears the remaining fields.
			sender.close();
		} catch (Exception e) {
		}
		sender.canvas.banner.start();
		if (sender.canvas.textListPanel != null) {
			sender.canvas.textListPanel = null;
		}
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original throwable leaves unchanged; at the
		// call site T is inferred as RuntimeException.
		throw (T) thrown;
	}
	
	}

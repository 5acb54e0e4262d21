/*
 * Sends an MmsMessage as a WMA multipart message on its own thread, then reports the outcome
 * through the app's banner for 1000 ms. Success text shows after send returns, and error text
 * after any exception. The connection is opened with the same address string the message is sent
 * to, and closed after either outcome.
 */
package dalleto.com;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

public final class SmsSenderThread extends Thread {
    private BookCanvas app;
    private MmsMessage message;
    private String phoneNumber;

    public SmsSenderThread(BookCanvas app, MmsMessage message, String phoneNumber) {
        this.app = app;
        this.message = message;
        this.phoneNumber = phoneNumber;
    }

    public final void run() {
        // The destination is the message's address, a colon, then the phone number.
        String smsAddress = message.getAddress() + ":" + this.phoneNumber;
        MessageConnection msgConnection = null;

        try {
            msgConnection = (MessageConnection) Connector.open(smsAddress);
            MultipartMessage msg = (MultipartMessage) msgConnection.newMessage("multipart");
            msg.setAddress(smsAddress);

            // Every part and the subject are copied from the MmsMessage onto the new message
            // before sending.
            MessagePart[] parts = this.message.getParts();
            for (int i = 0; i < parts.length; i++) {
                msg.addMessagePart(parts[i]);
            }

            msg.setSubject(this.message.getSubject());
            msgConnection.send(msg);

            if (this.app.banner == null) {
                this.app.banner = new DelayedAction(this.app, this.app.successText, null, 1000L);
                this.app.banner.start();
            } else {
                this.app.banner.update(this.app.successText, null, 1000L);
                this.app.banner.start();
            }
        } catch (Exception e) {
            if (this.app.banner == null) {
                this.app.banner = new DelayedAction(this.app, this.app.errorText, null, 1000L);
                this.app.banner.start();
            } else {
                this.app.banner.update(this.app.errorText, null, 1000L);
                this.app.banner.start();
            }
        }
        // This runs after both paths; a connection that never opened is still null and is skipped.
        if (msgConnection != null) {
            try {
                msgConnection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

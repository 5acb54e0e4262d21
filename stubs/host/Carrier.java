/*
 * Stand-in for the carrier network (SMS and MMS). MicroEmulator's own sms connection is an empty
 * stub, so this one is registered for sms:// and mms:// (MicroEmulator option --impl host.Carrier).
 * Each message sent is delivered as a file into the outbox folder (system property mbook.outbox):
 * NNNN-sms.txt or NNNN-mms.txt with its address, subject and text, and one file per MMS part. An
 * address whose number is not 3 to 15 digits cannot be delivered: send throws an IOException, as
 * a network refuses it.
 */
package host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Both schemes are registered to this one object, so each open gives a Link. The Link's newMessage
 * builds a Text for TEXT_MESSAGE and a Multipart for any other type. Its send passes the message
 * to the synchronized deliver, so one file counter numbers the output of every link in order.
 */
public class Carrier extends ConnectorAdapter implements ImplementationInitialization {
    private static int sequence;

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
        ImplFactory.registerGCF("mms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new Link(name);
    }

    /** The number of an address such as sms://09121234567 or mms://09121234567:app.id. */
    static String number(String address) {
        String rest = address.substring(address.indexOf("://") + 3);
        int colon = rest.indexOf(':');
        return colon < 0 ? rest : rest.substring(0, colon);
    }

    static synchronized File deliver(Message message, String kind) throws IOException {
        String to = message.getAddress();
        if (to == null || !number(to).matches("\\+?[0-9]{3,15}")) {
            throw new IOException("cannot deliver to " + to);
        }
        File outbox = new File(System.getProperty("mbook.outbox", "target/host/outbox"));
        outbox.mkdirs();
        String stem = String.format("%04d-%s", ++sequence, kind);
        StringBuilder text = new StringBuilder("to: " + to + "\n");
        if (message instanceof TextMessage) {
            text.append("\n").append(((TextMessage) message).getPayloadText());
        } else {
            MultipartMessage mms = (MultipartMessage) message;
            text.append("subject: ").append(mms.getSubject()).append("\n");
            MessagePart[] parts = mms.getMessageParts();
            for (int i = 0; i < parts.length; i++) {
                String name = stem + "-part" + (i + 1) + "-" + parts[i].getContentID();
                text.append("part: ").append(name).append(" ").append(parts[i].getMIMEType()).append("\n");
                write(new File(outbox, name), parts[i].getContent());
            }
        }
        File file = new File(outbox, stem + ".txt");
        write(file, text.toString().getBytes("UTF-8"));
        return file;
    }

    private static void write(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    static final class Link implements MessageConnection {
        private final String url;

        Link(String url) {
            this.url = url;
        }

        public Message newMessage(String type) {
            return newMessage(type, url);
        }

        public Message newMessage(String type, String address) {
            Envelope message = TEXT_MESSAGE.equals(type) ? new Text() : new Multipart();
            message.setAddress(address);
            return message;
        }

        /**
         * Always 1 in this stub, unlike JSR-120, which counts the segments the payload needs.
         */
        public int numberOfSegments(Message message) {
            return 1;
        }

        /**
         * Every receive throws, and the listener set below is ignored.
         */
        public Message receive() throws IOException, InterruptedIOException {
            throw new IOException("this phone only sends");
        }

        public void send(Message message) throws IOException, InterruptedIOException {
            deliver(message, url.startsWith("mms") ? "mms" : "sms");
        }

        public void setMessageListener(MessageListener listener) {
        }

        public void close() {
        }
    }

    static class Envelope implements Message {
        private String address;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }
    }

    static final class Text extends Envelope implements TextMessage {
        private String text;

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    static final class Multipart extends Envelope implements MultipartMessage {
        private final Vector parts = new Vector();
        private String subject;

        public void addMessagePart(MessagePart part) {
            parts.addElement(part);
        }

        public MessagePart[] getMessageParts() {
            MessagePart[] out = new MessagePart[parts.size()];
            parts.copyInto(out);
            return out;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }
    }
}

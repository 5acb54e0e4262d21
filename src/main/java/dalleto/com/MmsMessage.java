package dalleto.com;

import java.util.Vector;

import javax.wireless.messaging.MessagePart;

public final class MmsMessage 
{
	private String subject;
	private String address;
	private Vector parts = new Vector();

	public final String getSubject() {
		return subject;
	}
	public final void setSubject(String subject) {
		this.subject = subject;
	}
	public final String getAddress() {
		return address;
	}
	public final void setAddress(String address) {
        final String PREFIX = "mms://";
        boolean valid = false;
        if (address.startsWith(PREFIX))
        {
            String s = address.substring(PREFIX.length());
            char[] c;
            if ((c = s.toCharArray()).length != 0) {
                valid = true;
                //an optional leading '+', every other character must be a digit
                int pos = 0;
                if (c[0] == '+') {
                    pos = 1;
                    valid = c.length > 1;
                }
                while (pos < c.length) {
                    if (!Character.isDigit(c[pos])) {
                        valid = false;
                        break;
                    }

                    pos++;
                }
            }
        }

        if (!valid) {
            throw new IllegalArgumentException("Invalid phone number");
        }

		this.address = address;
	}
	public final MessagePart[] getParts() {
		MessagePart[] out;
		// Returns a new array of the parts in the order they were added.
		out = new MessagePart[parts.size()];
		parts.copyInto(out);
		return out;
	}
	public final void addPart(MessagePart part) {
		this.parts.addElement(part);
	}
	
}

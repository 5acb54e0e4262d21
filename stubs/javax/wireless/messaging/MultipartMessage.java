/*
 * Stand-in API (JSR-205 MultipartMessage): no registry serves it. Only the members the code and
 * the stand-in carrier network call.
 */
package javax.wireless.messaging;

public interface MultipartMessage extends Message {
    void addMessagePart(MessagePart part);

    MessagePart[] getMessageParts();

    void setSubject(String subject);

    String getSubject();
}

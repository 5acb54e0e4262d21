/*
 * Holds one sign entry's text, count, position, index and selection.
 */
package dalleto.com;

final class SignRecord {
    String text;
    int count;
    int posX;
    int posY;
    int index;
    boolean selected;

    SignRecord(CommandHandler handler) {
    }
}

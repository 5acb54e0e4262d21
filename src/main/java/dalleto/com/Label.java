/*
 * Holds a piece of text together with the x and y position it belongs at.
 */
package dalleto.com;

public final class Label {
    int x;
    int y;
    String text;
}

/*
 * Mutable holder for an item's label, code, selection and counters; neither constructor stores
 * anything.
 */
package dalleto.com;

final class ItemData {
    String label;
    int code;
    boolean selected;
    int total;
    int count;
    int limit;

    private ItemData( BookView bv, byte b ) {
    }

    ItemData( BookView bv ) {
        this( bv, (byte)0 );
    }

}

/*
 * Orders records laid out as "count:k1:k2:...:", with every field, including the last, followed by
 * a colon. It reads each record's leading count, then compares the first min(count1, count2)
 * integer fields pair by pair. It returns -1 or 1 at the first difference and 0 if all compared
 * fields match, so a record whose fields are a prefix of another's ties with it. For example
 * "2:3:5:" against "3:3:7:1:" compares 3=3, then 5<7, giving -1.
 */
package dalleto.com;

import javax.microedition.rms.RecordComparator;

public final class RecordKeyComparator implements RecordComparator {
    private int idx1;
    private int key1;
    private int idx2;
    private int key2;
    private int minLen;

    public RecordKeyComparator( ContactList contactList ) {
    }

    public final int compare( byte[] rec1, byte[] rec2 ) {
        String s1 = new String( rec1 );
        idx1 = s1.indexOf( ":" );
        key1 = Integer.parseInt( s1.substring( 0, idx1 ) );
        s1 = s1.substring( idx1 + 1 );
        String s2 = new String( rec2 );
        idx2 = s2.indexOf( ":" );
        key2 = Integer.parseInt( s2.substring( 0, idx2 ) );
        s2 = s2.substring( idx2 + 1 );
        minLen = Math.min( key1, key2 );
        for (int i = 0; i < minLen; i++ ) {
            idx1 = s1.indexOf( ":" );
            key1 = Integer.parseInt( s1.substring( 0, idx1 ) );
            idx2 = s2.indexOf( ":" );
            key2 = Integer.parseInt( s2.substring( 0, idx2 ) );
            s1 = s1.substring( idx1 + 1 );
            s2 = s2.substring( idx2 + 1 );
            if ( key1 < key2 ) {
                return -1;
            }
            else if ( key1 > key2 ) {
                return 1;
            }
        }
        return 0;
    }

}

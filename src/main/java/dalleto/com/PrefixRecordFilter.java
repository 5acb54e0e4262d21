/*
 * Record-store filter that accepts a record when its text before the first colon equals the given
 * prefix exactly.
 */
package dalleto.com;

import javax.microedition.rms.RecordFilter;

final class PrefixRecordFilter implements RecordFilter {
    private String prefix;
    private String str;
    private int idx;

    public PrefixRecordFilter( BookPage contacts, String match ) {
        prefix = match;
    }

    public final boolean matches( byte[] candidate ) {
        str = new String( candidate );
        // A record with no colon gives -1 here, and the substring call below then throws.
        idx = str.indexOf( ":" );
        if (prefix.compareTo( str.substring( 0, idx ) ) == 0) {
            return true;
        }
        return false;
    }

}

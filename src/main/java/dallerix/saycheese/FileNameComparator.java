/*
 * Orders File objects by last-modified time, oldest first, with equal times giving 0. The raw
 * compare casts both arguments to File, so any other type throws ClassCastException.
 */
package dallerix.saycheese;

import java.io.File;
import java.util.Comparator;

public class FileNameComparator implements Comparator {
	public int compareByModified( File f1, File f2 ) {
		if ( f1.lastModified() > f2.lastModified() )
			return 1;
		else if ( f1.lastModified() == f2.lastModified() )
			return 0;
		else
			return -1;
	}

	@Override
	public int compare( Object arg0, Object arg1 ) {
		return compareByModified( (File) arg0, (File) arg1 );
	}
}

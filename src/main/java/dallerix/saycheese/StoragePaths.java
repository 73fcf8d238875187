/*
 * Gives the photo folder: SayCheese inside the public DCIM directory, resolved once at class load.
 */
package dallerix.saycheese;

import android.os.Environment;

public class StoragePaths {
	public static final String photoDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/SayCheese";
}

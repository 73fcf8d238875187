package dallerix.saycheese;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {

	/**
	 * Returns a new bitmap turned clockwise by the given degrees; the source bitmap is left as is.
	 */
	public static Bitmap rotate( Bitmap bitmap, int degrees ) {
		Matrix matrix = new Matrix();
		matrix.postRotate( degrees );
		return Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true );
	}
}

/*
 * Requests and checks runtime permissions chosen by an integer code. Both methods act only from
 * API level 23; below it nothing is requested and hasPermission returns true for any code.
 */
package dallerix.saycheese;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import dallerix.saycheese_free.R;

public class PermissionUtil {

	// request codes: 1 camera, 2 audio recording, 3 storage
	public static void requestPermission( int requestCode, final Activity activity ) {
		if ( Build.VERSION.SDK_INT >= 23 ) {
			// Each case requests only while the permission is denied. It first shows a long toast
			// when the system says a rationale should be shown. The same number is passed as the
			// request code, so the activity's result callback sees the code it was called with.
			// Unknown codes do nothing.
			switch ( requestCode ) {
			
				case 1:
					if ( ContextCompat.checkSelfPermission( activity, Manifest.permission.CAMERA ) == PackageManager.PERMISSION_DENIED ) {
						if ( ActivityCompat.shouldShowRequestPermissionRationale( activity, Manifest.permission.CAMERA ) ) {
							Toast.makeText( activity, activity.getString( R.string.camera_is_required ), Toast.LENGTH_LONG ).show();
						}
						ActivityCompat.requestPermissions( activity, new String [] { Manifest.permission.CAMERA }, 1 );
					}
					break;
				case 2:
					if ( ContextCompat.checkSelfPermission( activity, Manifest.permission.RECORD_AUDIO ) == PackageManager.PERMISSION_DENIED ) {
						if ( ActivityCompat.shouldShowRequestPermissionRationale( activity, Manifest.permission.RECORD_AUDIO ) ) {
							Toast.makeText( activity, activity.getString( R.string.record_audio_is_required ), Toast.LENGTH_LONG ).show();
						}
						ActivityCompat.requestPermissions( activity, new String [] { Manifest.permission.RECORD_AUDIO }, 2 );
					}
					break;

				case 3:
					if ( ContextCompat.checkSelfPermission( activity, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_DENIED ) {
						if ( ActivityCompat.shouldShowRequestPermissionRationale( activity, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
							Toast.makeText( activity, activity.getString( R.string.write_storage_is_required ), Toast.LENGTH_LONG ).show();
						}
						ActivityCompat.requestPermissions( activity, new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 3 );
					}
					break;
			}
		}
	}

	/**
	 * From API 23, an unknown code gives false.
	 */
	public static boolean hasPermission( Activity activity, int requestCode ) {
		boolean bResult = true;

		if ( Build.VERSION.SDK_INT >= 23 ) {
			switch ( requestCode ) {
				case 1:
					bResult = ContextCompat.checkSelfPermission( activity, Manifest.permission.CAMERA ) == PackageManager.PERMISSION_GRANTED;
					break;
				case 2:
					bResult = ContextCompat.checkSelfPermission( activity, Manifest.permission.RECORD_AUDIO ) == PackageManager.PERMISSION_GRANTED;
					break;
				case 3:
					bResult = ContextCompat.checkSelfPermission( activity, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED;
					break;
				default:
					bResult = false;
					break;
			}
		}

		return bResult;
	}

}

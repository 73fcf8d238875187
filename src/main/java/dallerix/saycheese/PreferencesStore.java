/*
 * Reads and writes boolean settings in one private SharedPreferences file named by the caller.
 */
package dallerix.saycheese;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesStore {
	private Context context = null;
	private SharedPreferences preferences;

	public PreferencesStore( Context context, String fileName ) {
		this.context = context;
		preferences = context.getSharedPreferences( fileName, Context.MODE_PRIVATE );
	}

	/**
	 * commit writes synchronously before returning; a null value throws NullPointerException when
	 * unboxed for putBoolean.
	 */
	public void setBoolean( String prefName, Boolean value ) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean( prefName, value );
		editor.commit();
	}

	public boolean getBoolean( String prefName, boolean defaultValue ) {
		return preferences.getBoolean( prefName, defaultValue );
	}
}

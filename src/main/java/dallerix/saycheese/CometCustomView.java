package dallerix.saycheese;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * Holds the custom widgets that layouts name as CometCustomView$Name.
 */
public class CometCustomView {

	/**
	 * Two-state switch; checked means video mode on the remote.
	 */
	public static class CometSwitch extends Switch {

		public CometSwitch( Context context, AttributeSet attrs ) {
			super( context, attrs );
		}
	}
}

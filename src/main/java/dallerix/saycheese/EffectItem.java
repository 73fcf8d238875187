/*
 * Holds an integer code and its text label, both fixed at construction.
 */
package dallerix.saycheese;

public class EffectItem {
	public final int code;
	public final String label;

	public EffectItem( int code, String label ) {
		this.code = code;
		this.label = label;
	}
}

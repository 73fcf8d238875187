/*
 * Receives orientation angles in degrees and one call each time the device turns to another side.
 */
package dallerix.saycheese;

public interface CameraCommandListener {
	public void onOrientationChanged ( float azimuth, float pitch, float roll );
	public void onTop ();
	public void onBottom ();
	public void onRight ();
	public void onLeft ();
}

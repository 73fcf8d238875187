package dallerix.saycheese;

/**
 * The remote's copy of the camera's settings, one byte each as they travel in the frames.
 * soundOn starts at 1, as the camera starts with its sound on. captureMode 1 lets takePicture run
 * the on-screen countdown; nothing changes it.
 */
public class RemoconState {
	public byte zoomLevel = 0;
	public byte zoomMax = 0;
	public byte cameraIndex = 0;
	public byte cameraCount = 0;
	public byte saveMode = 0;
	public byte flashOn = 0;
	public byte soundOn = 1;
	public byte timerSeconds = 0;
	public byte captureMode = 1;
}

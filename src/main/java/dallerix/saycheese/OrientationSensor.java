/*
 * Turns accelerometer and magnetometer readings into azimuth, pitch and roll in degrees and into
 * one of four sides, and reports both to a single CameraCommandListener. All state is static and
 * shared. init stores the context and listener and picks the default sensors, start registers one
 * SensorEventListener for both sensors, and stop unregisters it. The listener gets every reading's
 * angles, but a side callback only when the side differs from the last one reported.
 */
package dallerix.saycheese;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationSensor {

	public enum Orientation {
		TOP, BOTTOM, LEFT, RIGHT, UNKNOWN
	}

	private static Context context;
	private static SensorManager sensorManager = null;
	private static Sensor accelerometer = null;
	private static Sensor magnetometer = null;
	private static CameraCommandListener listener = null;
	private static boolean listening = false;
	/**
	 * Boxed so null means not yet checked; the first isSupported result is cached for good.
	 */
	private static Boolean hasSensors;
	private static Orientation orientation = Orientation.TOP;
	private static Orientation lastOrientation = Orientation.UNKNOWN;

	private static SensorEventListener sensorListener = new SensorEventListener() {
		private float[] gravity = null;
		private float[] geomagnetic = null;
		private Float azimuth;
		private Float pitch;
		private Float roll;
		private float[] angles = new float[3];
		private float[] rotationMatrix = new float[9];
		private float[] inclinationMatrix = new float[9];

		@Override
		public void onAccuracyChanged( Sensor sensor, int accuracy ) {
		}

		@Override
		public void onSensorChanged( SensorEvent event ) {

			// Copies are kept because the event's values array may be reused for later events.
			if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER )
				gravity = event.values.clone();

			if ( event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD )
				geomagnetic = event.values.clone();

			// Nothing is computed until both sensors have reported at least once.
			if ( gravity != null && geomagnetic != null ) {

				// When getRotationMatrix returns false, the reading is skipped.
				if ( SensorManager.getRotationMatrix( rotationMatrix, inclinationMatrix, gravity, geomagnetic ) ) {

					SensorManager.getOrientation( rotationMatrix, angles );
					angles[0] = (float) Math.toDegrees( angles[0] );
					// Azimuth is shifted into 0 to 360; for example, -90 becomes 270.
					if ( angles[0] < 0 ) angles[0] += 360;
					
					azimuth = angles[0];
					pitch = (float) Math.toDegrees( angles[1] );
					roll = (float) Math.toDegrees( angles[2] );

					// Pitch between -135 and -45 means TOP, and between 45 and 135 means BOTTOM.
					// Otherwise, roll above 45 means RIGHT and below -45 means LEFT. With pitch
					// -60 the side is TOP whatever the roll; with pitch 10 and roll 20 no branch
					// matches and the previous side is kept.
					if ( -45 > pitch && pitch > -135 )
						orientation = Orientation.TOP;
					else if ( 45 < pitch && pitch < 135 )
						orientation = Orientation.BOTTOM;
					else if ( 45 < roll )
						orientation = Orientation.RIGHT;
					else if ( -45 > roll )
						orientation = Orientation.LEFT;

					listener.onOrientationChanged( azimuth, pitch, roll );

					// lastOrientation is updated only when a new side is reported.
					if ( orientation != null && !orientation.equals( lastOrientation ) ) {

						switch ( orientation ) {
							case TOP:
								listener.onTop();
								break;
							case BOTTOM:
								listener.onBottom();
								break;
							case LEFT:
								listener.onLeft();
								break;
							case RIGHT:
								listener.onRight();
								break;
							default:
								break;
						}

						lastOrientation = orientation;
					}
				}
			}
		}
	};

	public static void init( Context context, CameraCommandListener listener ) {
		OrientationSensor.context = context;
		OrientationSensor.listener = listener;
		sensorManager = (SensorManager) OrientationSensor.context.getSystemService( Context.SENSOR_SERVICE );

		// isSupported runs after sensorManager is set, so its cached answer reflects the hardware;
		// calling it before init would cache false.
		if ( isSupported() ) {
			accelerometer = sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );
			magnetometer = sensorManager.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD );
		}
	}

	public static boolean isSupported() {

		if ( hasSensors == null ) {
			if ( context == null || sensorManager == null )
				hasSensors = false;
			else {
				boolean hasAccelerometer = sensorManager.getSensorList( Sensor.TYPE_ACCELEROMETER ).size() > 0;

				if ( hasAccelerometer )
					hasSensors = sensorManager.getSensorList( Sensor.TYPE_MAGNETIC_FIELD ).size() > 0;
				else
					hasSensors = false;
			}
		}
		return hasSensors;
	}

	/**
	 * Resetting lastOrientation to UNKNOWN makes the first classified reading after start fire a
	 * side callback even if the side is unchanged.
	 */
	public static void start() {

		if ( sensorManager != null ) {
			listening = true;
			orientation = Orientation.TOP;
			lastOrientation = Orientation.UNKNOWN;

			sensorManager.registerListener( sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI );
			sensorManager.registerListener( sensorListener, magnetometer, SensorManager.SENSOR_DELAY_UI );
		}
	}

	public static void stop() {

		if ( sensorManager != null ) {
			listening = false;
			sensorManager.unregisterListener( sensorListener );
		}
	}
}

package dallerix.saycheese;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import dallerix.saycheese_free.R;

public class SoundEffectPlayer extends SoundPlayerBase {
	private static SoundEffectPlayer instance = null;


	private float volume = 0.0f;
	private Context context = null;

	public SoundEffectPlayer( Context context ) {
		this.context = context;
		this.volume = computeVolume();
		loadSounds();
	}

	/**
	 * Keeps the context of the first caller for the life of the instance.
	 */
	public static SoundEffectPlayer getInstance( Context context ) {
		if ( instance == null )
			instance = new SoundEffectPlayer( context );

		return instance;
	}

	private float computeVolume() {
		AudioManager audioManager = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE );
		float currentVolume = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
		float maxVolume = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
		if ( currentVolume < maxVolume / 2f ) return 0.5f;

		// Below half volume this gives 0.5, and at or above it the ratio. For example, 12 of 15
		// gives 0.8.
		return currentVolume / maxVolume;
	}

	public void loadSounds() {

		if ( sounds == null )
			sounds = new SparseArray<SoundSlot>();

		SoundSlot shutterSlot = new SoundSlot();
		shutterSlot.soundId = soundPool.load( context, R.raw.shutter, 1 );
		// Keys 0 (shutter) and 1 (beep) are the ids passed to playSound.
		sounds.put( 0, shutterSlot );

		SoundSlot beepSlot = new SoundSlot();
		beepSlot.soundId = soundPool.load( context, R.raw.beep, 1 );
		sounds.put( 1, beepSlot );
	}

	/**
	 * rate goes to SoundPool as the playback rate. Loudness comes from the computed volume, and loop
	 * is the loop count (-1 repeats forever).
	 */
	public void playSound( int soundId, float rate, int loop ) {

		SoundSlot soundSlot = sounds.get( soundId );

		if ( soundSlot != null ) {

			if ( soundSlot.streamId != 0 ) {

				soundSlot.streamId = soundPool.play( soundSlot.soundId, volume, volume, 0, loop, rate );

			} else {

				// retry until the sound has finished loading
				while ( soundSlot.streamId == 0 ) {

					// play returns 0 while the sample is still loading. Each failed attempt blocks
					// the calling thread for 500 ms.
					soundSlot.streamId = soundPool.play( soundSlot.soundId, volume, volume, 0, loop, rate );

					if ( soundSlot.streamId == 0 )
						SystemClock.sleep( 500 );

					Log.e( "SoundPool", "StreamID : " + soundSlot.streamId );
				}
			}

		} else
			Log.e( "SOUND Mgr ->", "can't find sound" );
	}
}

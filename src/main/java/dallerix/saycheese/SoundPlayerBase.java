/*
 * Base for sound players: builds the SoundPool at construction, and subclasses load sounds into it
 * and record them in the sounds array.
 */
package dallerix.saycheese;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseArray;

public abstract class SoundPlayerBase {

	public SoundPool soundPool = null;
	public SparseArray<SoundSlot> sounds = null;

	public int maxStreams = 15;
	public int streamType = AudioManager.STREAM_MUSIC;
	public int flags = 0;

	public SoundPlayerBase() {
		// Field initializers run before this body, so the pool gets 15 streams on the music stream
		// type, with 0 as the third argument.
		soundPool = new SoundPool( maxStreams, streamType, flags );
	}
}

/*
 * Holds a SoundPool sound id and the stream id from its last play; 0 means none yet.
 */
package dallerix.saycheese;

public class SoundSlot {
	public int soundId = 0;
	public int streamId = 0;
}

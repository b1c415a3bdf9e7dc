/*
 * Loads six sounds from one packed resource and plays them one at a time. The constructor splits
 * the decoded resource with loadSoundData and wraps each slice in a Sound kept in a static field;
 * each playSoundN call stops all six before starting its own.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class SoundManager {
	private byte[][] soundData = new byte[6][];

	static Sound sound0;

	static Sound sound1;

	static Sound sound2;

	static Sound sound3;

	static Sound sound4;

	static Sound sound5;

	public SoundManager(MIDlet midlet) {
		try {
			// Creation runs from sound5 down to sound0; an exception stops the rest, leaving their
			// fields null.
			soundData = loadSoundData(0);
			sound5 = SoundManager.createSound(soundData[5], 5);
			sound4 = SoundManager.createSound(soundData[4], 5);
			sound3 = SoundManager.createSound(soundData[3], 5);
			sound2 = SoundManager.createSound(soundData[2], 5);
			sound1 = SoundManager.createSound(soundData[1], 5);
			sound0 = SoundManager.createSound(soundData[0], 5);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Reads a packed resource (each byte shifted by 5) and splits it into the individual sounds
	protected byte[][] loadSoundData(int packIndex) {
		// The resource is named by packIndex plus this base, so pack 0 reads "/17.png".
		int firstResource = 17;
		int sum[] = { 20364 };
		// Slice lengths in stream order must add up to sum[packIndex]:
		// 3358+3362+3180+3388+3544+3532 = 20364.
		int size[][] = { { 3358, 3362, 3180, 3388, 3544, 3532 } };
		byte[][] soundData = new byte[size[packIndex].length][];
		byte[] data = new byte[sum[packIndex]];
		int sumOffset = 0;
		try {
			InputStream in = getClass().getResourceAsStream(
					"/" + (packIndex + firstResource) + ".png");
			for (int i = 0; i < sum[packIndex]; i++) {
				// Each stored byte is the sound byte plus 5, so a stored 72 yields 67.
				data[i] = (byte) (in.read() - 5);
			}
			for (int i = 0; i < size[packIndex].length; i++) {
				soundData[i] = new byte[size[packIndex][i]];
				System.arraycopy(data, sumOffset, soundData[i], 0,
						size[packIndex][i]);
				// Slices are laid end to end: slice 1 starts at offset 3358, slice 2 at 6720.
				sumOffset += size[packIndex][i];
			}
			in.close();
			in = null;
			data = null;
			System.gc();
			Thread.yield();
		} catch (Exception e) {
			System.out.println("createSound:" + (packIndex + firstResource) + ".png");
			e.printStackTrace();
		}
		return soundData;
	}

	public static Sound createSound(byte[] soundData, int type)
			throws Exception {
		return new Sound(soundData, type);
	}

	public void stopAll() {
		sound0.stop();
		sound1.stop();
		sound2.stop();
		sound3.stop();
		sound4.stop();
		sound5.stop();
	}

	public void playSound4() {
		// Stopping first keeps at most one sound playing.
		stopAll();
		play(sound4);
	}

	public void playSound1() {
		stopAll();
		play(sound1);
	}

	public void playSound0() {
		stopAll();
		play(sound0);
	}

	public void playSound2() {
		stopAll();
		play(sound2);
	}

	public void playSound3() {
		stopAll();
		play(sound3);
	}

	public void playSound5() {
		stopAll();
		play(sound5);
	}

	public void play(Sound sound) {
		// Sounds whose state is 0 are skipped; others are played with argument 1.
		if (sound.getState() != 0) {
			sound.play(1);
		}
	}
}
